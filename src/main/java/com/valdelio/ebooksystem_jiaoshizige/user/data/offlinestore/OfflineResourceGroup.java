/*
 * Collects OfflineResource items under one group name and summarizes them for display. Resources
 * are added one at a time to a lazily created list. The summary methods call each item's getStatus
 * and getLocalSize, so they reflect the rechecks those getters make and may update the items'
 * in-memory status.
 */
package com.valdelio.ebooksystem_jiaoshizige.user.data.offlinestore;

import java.util.LinkedList;
import java.util.List;

public class OfflineResourceGroup {
	public String groupName = "";
	public List<OfflineResource> resources = null;
	
	/**
	 * Null resources are ignored.
	 */
	public void addResource(OfflineResource resource) {
		if (resource == null) {
			return;
		}
		if (this.resources == null) {
			this.resources = new LinkedList<OfflineResource>();
		}
		this.resources.add(resource);
	}
	
	/**
	 * Counts successful and running items and sums the local sizes of all items. If any item is
	 * running, the text gives both counts; otherwise it gives the cached count and the total size
	 * formatted by byte2KB2MB.
	 */
	public String getStatusDetail() {
		long localSize = 0;
		int cachedCount = 0;
		int cachingCount = 0;
		for (OfflineResource resource : resources) {
			if (resource.getStatus() == OfflineResource.OfflineResourceStatus.DOWNLOAD_SUCCESSFUL) {
				cachedCount++;
			} else if (resource.getStatus() == OfflineResource.OfflineResourceStatus.DOWNLOAD_RUNNING) {
				cachingCount++;
			}
			localSize += resource.getLocalSize();
		}
		String statusStr = "";
		if (cachingCount > 0) {
			statusStr = String.format("正在缓存%d个文件, 已缓存%d个文件", cachingCount, cachedCount);
		} else {
			statusStr = String.format("已缓存%d个文件, 共%s", cachedCount, OfflineResource.byte2KB2MB(localSize));
		}
		return statusStr;
	}
	
	/**
	 * Sums getLocalSize over all items, so successful items contribute their current file lengths.
	 */
	public long getLocalSize() {
		long localSize = 0;
		for (OfflineResource resource : resources) {
			localSize += resource.getLocalSize();
		}
		return localSize;
	}
	
	/**
	 * Returns the first non-empty icon URL in insertion order, or null when there is none.
	 */
	public String getGroupIconUrl() {
		if (resources == null) {
			return null;
		}
		for (OfflineResource resource : resources) {
			String iconUrl =  resource.getIconUrl();
			if (iconUrl != null && !iconUrl.isEmpty()) {
				return iconUrl;
			}
		}
		return null;
	}
}
