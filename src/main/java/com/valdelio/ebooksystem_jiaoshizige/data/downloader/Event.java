/*
 * Carries a download's state changes as events whose fields never change once built.
 */
package com.valdelio.ebooksystem_jiaoshizige.data.downloader;

public class Event {

	/**
	 * A download's state (2004 finished, 2005 failed, 2007 progress), with its progress and sizes where known.
	 */
	public static class DownloadStateChangeEvent {
		/**
		 * state is a plain int holding the codes listed above, so no other value is refused.
		 */
		private final int state;
		private final int progress;
		private final String url;
		private final long remoteSize;
		private final long localSize;

		public DownloadStateChangeEvent(String url, int state) {
			// Used where only the state matters; progress and both sizes are 0.
			this(state, 0, url, 0, 0);
		}

		public DownloadStateChangeEvent(int state, int progress, String url, long remoteSize, long localSize) {
			this.state = state;
			this.progress = progress;
			this.url = url;
			this.remoteSize = remoteSize;
			this.localSize = localSize;
		}

		public String getUrl() {
			return url;
		}

		public int getState() {
			return state;
		}

		public int getProgress() {
			return progress;
		}

		public long getRemoteSize() {
			return remoteSize;
		}

		public long getLocalSize() {
			return localSize;
		}
	}
}
