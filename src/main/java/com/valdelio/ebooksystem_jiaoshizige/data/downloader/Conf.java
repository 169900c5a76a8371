/*
 * Lists the download error kinds, each with a numeric code from 1000 upward and the message shown
 * to the user; several kinds share a message.
 */
package com.valdelio.ebooksystem_jiaoshizige.data.downloader;

public class Conf {

	public static enum DownloadError {
		DOWNLOAD_ERROR_UNKNOWN(1000, "下载失败"),
		DOWNLOAD_ERROR_NETWORK(1001, "网络不给力，下载失败"),
		DOWNLOAD_ERROR_NO_SPACE(1002, "存储空间不足"),
		DOWNLOAD_ERROR_RENAME_DOWNLOAD_FILE(1003, "保存下载文件失败"),
		DOWNLOAD_ERROR_THREAD_START_BIGGER_END(1004, "下载失败"),
		DOWNLOAD_ERROR_RETURN_CONTENT_LENGTH_1(1005, "服务器返回内容有误"),
		DOWNLOAD_ERROR_RETURN_CONTENT_LENGTH_ERROR(1006, "服务器返回内容有误"),
		DOWNLOAD_ERROR_RESONSE_CODE_ERROR(1007, "服务器返回错误"),
		DOWNLOAD_ERROR_HOST_206_THEN_200(1008, "服务器返回错误");

		private final int errorCode;
		private final String messageForUser;

		/**
		 * DownloadException.getErrorMsgForUser returns the message, and KnowledgeManager reports
		 * the code in download statistics.
		 */
		private DownloadError(int errorCode, String messageForUser) {
			this.errorCode = errorCode;
			this.messageForUser = messageForUser;
		}

		public int errorCode() {
			return errorCode;
		}

		public String messageForUser() {
			return messageForUser;
		}
	}
}
