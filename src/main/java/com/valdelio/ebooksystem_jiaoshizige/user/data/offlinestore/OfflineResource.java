/*
 * Describes one downloadable offline item (PDF, audio or video) both as a row of the
 * offline_resource table and as a JSON object, with one column constant and one matching
 * serialized-name constant per field. Besides plain accessors it derives values at read time. The
 * local path is built from the offline directory, user id, an MD5 of the group name and the id.
 * Status is rechecked against the download manager and the file system, and local size is read
 * from the file once a download has succeeded. setField copies raw query results in by column
 * name, and byte2KB2MB formats byte counts for the size and progress strings.
 */
package com.valdelio.ebooksystem_jiaoshizige.user.data.offlinestore;

import com.valdelio.ebooksystem_jiaoshizige.app.App;
import com.valdelio.ebooksystem_jiaoshizige.common.AppDef;
import com.valdelio.ebooksystem_jiaoshizige.crypt.MD5;
import com.valdelio.ebooksystem_jiaoshizige.data.mtdownloader.bizs.DLManager;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

@DatabaseTable(tableName = "offline_resource")
public class OfflineResource implements Serializable {
	private static final String separator = "#";
	private static final long serialVersionUID = 1L;
	public enum OfflineResourceType {
		UNKNOWN, 
		PDF, 
		AUDIO, 
		VIDEO
	}
	
	/**
	 * ORMLite column names; setField matches incoming names against these, ignoring case.
	 */
	public static final String columnNameForId = "id"; // resource id
	public static final String columnNameForUserId = "user_id";
	public static final String columnNameForType = "type"; // category type
	public static final String columnNameForSubject = "subject";
	public static final String columnNameForStatus = "status";

	public static final String columnNameForResourceUrl = "resource_url";
	public static final String columnNameForResourceLocalPath = "resource_local_path";
	public static final String columnNameForTag1 = "tag1";	//ORM name和Filed name一一对应不方便，其实这里应该是fileName和groupName
	public static final String columnNameForTag2 = "tag2";
	public static final String columnNameForTag3 = "tag3";
	public static final String columnNameForTag4 = "tag4";
	public static final String columnNameForTag5 = "tag5";
	public static final String columnNameForTag6 = "tag6";
	public static final String columnNameForIconUrl = "icon_url";
	public static final String columnNameForIconLocalPath = "icon_local_path";
	public static final String columnNameForMediaLen = "media_len";
	public static final String columnNameForRemoteSize = "remote_size";
	public static final String columnNameForLocalSize = "local_size";
	public static final String columnNameForCreateTime = "create_time";
	public static final String columnNameForUpdateTime = "update_time";
	
	/**
	 * Gson JSON keys; each equals the column name of the same field.
	 */
	public static final String serializedNameForId = "id"; // resource id
	public static final String serializedNameForUserId = "user_id";
	public static final String serializedNameForType = "type"; // category type
	public static final String serializedNameForSubject = "subject";
	public static final String serializedNameForStatus = "status";

	public static final String serializedNameForResourceUrl = "resource_url";
	public static final String serializedNameForResourceLocalPath = "resource_local_path";
	public static final String serializedNameForTag1 = "tag1";
	public static final String serializedNameForTag2 = "tag2";
	public static final String serializedNameForTag3 = "tag3";
	public static final String serializedNameForTag4 = "tag4";
	public static final String serializedNameForTag5 = "tag5";
	public static final String serializedNameForTag6 = "tag6";
	public static final String serializedNameForIconUrl = "icon_url";
	public static final String serializedNameForIconLocalPath = "icon_local_path";
	public static final String serializedNameForMediaLen = "media_len";
	public static final String serializedNameForRemoteSize = "remote_size";
	public static final String serializedNameForLocalSize = "local_size";
	public static final String serializedNameForCreateTime = "create_time";
	public static final String serializedNameForUpdateTime = "update_time";
	
	
	
	/**
	 * Same value as the tableName in the DatabaseTable annotation.
	 */
	public static final String dbTableName = "offline_resource";
	
	public enum OfflineResourceStatus {
		NOT_DOWNLOAD,
		DOWNLOAD_PENDING,
		DOWNLOAD_RUNNING,
		DOWNLOAD_PAUSED,
		DOWNLOAD_SUCCESSFUL,
		DOWNLOAD_FAILED
	}
	
	public enum OfflineResourceSubject {
		/**
		 * Gson reads and writes a subject as these numeric strings, while setField expects the
		 * constant name, such as TEACHER.
		 */
		@SerializedName("-1")
		UNKNOWN(-1),
		@SerializedName("0")
		POST_GRADUATE(0),
		@SerializedName("1")
		TEACHER(1);
		
		private final int code;
		private OfflineResourceSubject(int code) {
	        this.code = code;
	    }
		public int getCode() {
			return this.code;
		}
	}
	
	/**
	 * Primary key of the table; getResourceLocalPath also uses it to build the file name.
	 */
	@SerializedName(serializedNameForId)
	@DatabaseField(columnName = columnNameForId, id = true)
	private String id = null;
	
	@SerializedName(serializedNameForUserId)
	@DatabaseField(columnName = columnNameForUserId, index = true)
	private String userId = null;
	
	@SerializedName(serializedNameForType)
	@DatabaseField(columnName = columnNameForType, index = true)
	private OfflineResourceType type = OfflineResourceType.UNKNOWN;
	
	@SerializedName(serializedNameForSubject)
	@DatabaseField(columnName = columnNameForSubject, index = true)
	private OfflineResourceSubject subject = OfflineResourceSubject.UNKNOWN;
	
	@SerializedName(serializedNameForStatus)
	@DatabaseField(columnName = columnNameForStatus, index = true)
	private OfflineResourceStatus status = OfflineResourceStatus.NOT_DOWNLOAD;
	
	@SerializedName(serializedNameForResourceUrl)
	@DatabaseField(columnName = columnNameForResourceUrl, index = true)
	private String resourceUrl = null;
	
	@SerializedName(serializedNameForResourceLocalPath)
	@DatabaseField(columnName = columnNameForResourceLocalPath, index = true)
	private String resourceLocalPath = null;
	
	/**
	 * Tags default to empty strings; getGroupName scans them from tag1 forward and getResourceName
	 * from tag6 backward.
	 */
	@SerializedName(serializedNameForTag1)
	@DatabaseField(columnName = columnNameForTag1, index = true)
	private String tag1 = "";
	
	@SerializedName(serializedNameForTag2)
	@DatabaseField(columnName = columnNameForTag2, index = true)
	private String tag2 = "";
	
	@SerializedName(serializedNameForTag3)
	@DatabaseField(columnName = columnNameForTag3, index = true)
	private String tag3 = "";
	
	@SerializedName(serializedNameForTag4)
	@DatabaseField(columnName = columnNameForTag4, index = true)
	private String tag4 = "";
	
	@SerializedName(serializedNameForTag5)
	@DatabaseField(columnName = columnNameForTag5, index = true)
	private String tag5 = "";
	
	@SerializedName(serializedNameForTag6)
	@DatabaseField(columnName = columnNameForTag6, index = true)
	private String tag6 = "";
	
	@SerializedName(serializedNameForIconUrl)
	@DatabaseField(columnName = columnNameForIconUrl, index = true)
	private String iconUrl = null;
	
	@SerializedName(serializedNameForIconLocalPath)
	@DatabaseField(columnName = columnNameForIconLocalPath, index = true)
	private String iconLocalPath = null;
	
	@SerializedName(serializedNameForMediaLen)
	@DatabaseField(columnName = columnNameForMediaLen, index = true)
	private String mediaTimeLen = null;
	
	/**
	 * -1 marks an unknown size; getLocalSizeStr and getDownloadProgressDetail return empty strings
	 * for it.
	 */
	@SerializedName(serializedNameForRemoteSize)
	@DatabaseField(columnName = columnNameForRemoteSize, index = true)
	private long remoteSize = -1L;
	
	@SerializedName(serializedNameForLocalSize)
	@DatabaseField(columnName = columnNameForLocalSize, index = true)
	private long localSize = -1L;
	
	/**
	 * Milliseconds since the epoch, taken when the object is constructed.
	 */
	@SerializedName(serializedNameForCreateTime)
	@DatabaseField(columnName = columnNameForCreateTime, index = true)
	private long createTime = (new Date()).getTime();
	
	/**
	 * Initialized from createTime, which is declared earlier and so is already set; a new object
	 * therefore starts with both times equal.
	 */
	@SerializedName(serializedNameForUpdateTime)
	@DatabaseField(columnName = columnNameForUpdateTime, index = true)
	private long updateTime = getCreateTime();
	
	
	public OfflineResource() {
	}
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getResourceUrl() {
		return resourceUrl;
	}

	public void setResourceUrl(String resourceUrl) {
		this.resourceUrl = resourceUrl;
	}

	/**
	 * Builds the path lazily and stores it in the field, so later calls return the cached value.
	 * It first tries offlineDir/userId/MD5(groupName)/id. If no file exists there, it switches to
	 * the same folder with MD5(id) as the file name and keeps that second path even if it does not
	 * exist either. Changing the tags or id after the first call does not change the cached path.
	 */
	public String getResourceLocalPath() {
		if (resourceLocalPath == null || resourceLocalPath.isEmpty()) {
			resourceLocalPath =  AppDef.appExternalDirForOffline() + "/"
				+ getUserId() + "/" 
				+ MD5.stringMD5(getGroupName()) + "/" 
				+ this.id;
			if (!(new File(resourceLocalPath).exists())) {
				resourceLocalPath =  AppDef.appExternalDirForOffline() + "/"
						+ getUserId() + "/" 
						+ MD5.stringMD5(getGroupName()) + "/" 
						+ MD5.stringMD5(this.id);
			}
		}
		
		return resourceLocalPath;
	}

	public void setResourceLocalPath(String resourceLocalPath) {
		this.resourceLocalPath = resourceLocalPath;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getIconLocalPath() {
		return iconLocalPath;
	}

	public void setIconLocalPath(String iconLocalPath) {
		this.iconLocalPath = iconLocalPath;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public long getRemoteSize() {
		return remoteSize;
	}

	public void setRemoteSize(long remoteSize) {
		this.remoteSize = remoteSize;
	}

	/**
	 * While the raw status field is DOWNLOAD_SUCCESSFUL, the size is read from the file on each
	 * call, and File.length gives 0 for a missing file. Otherwise the stored value, possibly -1,
	 * is returned.
	 */
	public long getLocalSize() {
		long localSize = this.localSize;
		if (status == OfflineResourceStatus.DOWNLOAD_SUCCESSFUL) {
			localSize = (new File(getResourceLocalPath())).length();
		}
		return localSize;
	}

	/**
	 * E.g. 1536 bytes give "1.5K"; an unknown size of -1 gives an empty string.
	 */
	public String getLocalSizeStr() {
		long localSize = getLocalSize();
		if (localSize != -1) {
			return byte2KB2MB(localSize);
		}
		return "";
	}
	
	public void setLocalSize(long localSize) {
		this.localSize = localSize;
	}

	/**
	 * Copies one column value in by name, as when rows come from a raw query. Enum columns need
	 * the constant name (e.g. PDF or DOWNLOAD_PAUSED), and size and time columns need a decimal
	 * long. An empty or non-numeric value in those columns therefore returns false, and so does
	 * any unrecognized column name.
	 */
	public boolean setField(String name, String value) {
		boolean ret = true;
		try {
			if (name.equalsIgnoreCase(columnNameForId)) {
				setId(value);
			} else if (name.equalsIgnoreCase(columnNameForUserId)) {
				setUserId(value);
			} else if (name.equalsIgnoreCase(columnNameForType)) {
				OfflineResourceType type = OfflineResourceType.valueOf(value);
				setType(type);
			} else if (name.equalsIgnoreCase(columnNameForSubject)) {
				OfflineResourceSubject subject = OfflineResourceSubject.valueOf(value);
				setSubject(subject);
			} else if (name.equalsIgnoreCase(columnNameForStatus)) {
				OfflineResourceStatus status = OfflineResourceStatus.valueOf(value);
				setStatus(status);
			} else if (name.equalsIgnoreCase(columnNameForResourceUrl)) {
				setResourceUrl(value);
			} else if (name.equalsIgnoreCase(columnNameForResourceLocalPath)) {
				setResourceLocalPath(value);
			} else if (name.equalsIgnoreCase(columnNameForTag1)) {
				setTag1(value);
			} else if (name.equalsIgnoreCase(columnNameForTag2)) {
				setTag2(value);
			} else if (name.equalsIgnoreCase(columnNameForTag3)) {
				setTag3(value);
			} else if (name.equalsIgnoreCase(columnNameForTag4)) {
				setTag4(value);
			} else if (name.equalsIgnoreCase(columnNameForTag5)) {
				setTag5(value);
			} else if (name.equalsIgnoreCase(columnNameForTag6)) {
				setTag6(value);
			} else if (name.equalsIgnoreCase(columnNameForIconUrl)) {
				setIconUrl(value);
			} else if (name.equalsIgnoreCase(columnNameForIconLocalPath)) {
				setIconLocalPath(value);
			} else if (name.equalsIgnoreCase(columnNameForMediaLen)) {
				setMediaTimeLen(value);
			} else if (name.equalsIgnoreCase(columnNameForRemoteSize)) {
				long remoteSize = Long.parseLong(value);
				setRemoteSize(remoteSize);
			} else if (name.equalsIgnoreCase(columnNameForLocalSize)) {
				long localSize = Long.parseLong(value);
				setLocalSize(localSize);
			} else if (name.equalsIgnoreCase(columnNameForCreateTime)) {
				long createTime = Long.parseLong(value);
				setCreateTime(createTime);
			} else if (name.equalsIgnoreCase(columnNameForUpdateTime)) {
				long updateTime = Long.parseLong(value);
				setUpdateTime(updateTime);
			}  else {
				ret = false;
			}
		} catch(Exception e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}
	
	public OfflineResourceType getType() {
		return type;
	}

	public void setType(OfflineResourceType type) {
		this.type = type;
	}

	public OfflineResourceSubject getSubject() {
		return subject;
	}

	public void setSubject(OfflineResourceSubject subject) {
		this.subject = subject;
	}

	public String getMediaTimeLen() {
		return mediaTimeLen;
	}

	public void setMediaTimeLen(String mediaTimeLen) {
		this.mediaTimeLen = mediaTimeLen;
	}

	public String getTag1() {
		return tag1;
	}

	public void setTag1(String tag1) {
		this.tag1 = tag1;
	}

	public String getTag2() {
		return tag2;
	}

	public void setTag2(String tag2) {
		this.tag2 = tag2;
	}

	public String getTag3() {
		return tag3;
	}

	public void setTag3(String tag3) {
		this.tag3 = tag3;
	}

	public String getTag4() {
		return tag4;
	}

	public void setTag4(String tag4) {
		this.tag4 = tag4;
	}

	public String getTag5() {
		return tag5;
	}

	public void setTag5(String tag5) {
		this.tag5 = tag5;
	}

	public String getTag6() {
		return tag6;
	}

	public void setTag6(String tag6) {
		this.tag6 = tag6;
	}

	/**
	 * Corrects a stale status before returning it, writing the correction into the field only. A
	 * pending or running item that the download manager is not downloading takes the stored
	 * record's status if that status is settled, and otherwise becomes DOWNLOAD_PAUSED. A
	 * successful item whose file is gone becomes NOT_DOWNLOAD. All other statuses are returned
	 * unchanged.
	 */
	public OfflineResourceStatus getStatus() {
		if (status == OfflineResourceStatus.DOWNLOAD_RUNNING
				|| status == OfflineResourceStatus.DOWNLOAD_PENDING
				) {
			if (!DLManager.getInstance(App.getInstance())
					.isDownloading(getResourceUrl())) {
				//不在下载队列中  表示 实际下载失败
				List<OfflineResource> offlineResources = 
						OfflineResourceManager.queryOfflineResource(App.getInstance(), 			
								this.getId(), 
								null, null, null, null, null, 
								null, null, null, null, null, null);
				// The fresh copy is looked up by id. Its status is adopted only when it is neither
				// running nor pending, since copying either of those would keep the stale state.
				if (offlineResources != null && offlineResources.size() > 0  
						&& offlineResources.get(0)!= null 
						&& (offlineResources.get(0).status != OfflineResourceStatus.DOWNLOAD_RUNNING)
						&& (offlineResources.get(0).status != OfflineResourceStatus.DOWNLOAD_PENDING)) {
					status = offlineResources.get(0).status;
				} else {
					status = OfflineResourceStatus.DOWNLOAD_PAUSED;
				}
			}
		} else if (status == OfflineResourceStatus.DOWNLOAD_SUCCESSFUL) {
			if (!(new File(this.getResourceLocalPath()).exists())) {
				status = OfflineResourceStatus.NOT_DOWNLOAD;
			}
		}
		return status;
	}

	public void setStatus(OfflineResourceStatus status) {
		this.status = status;
	}
	
	/**
	 * Returns the first non-empty tag from tag1 to tag6, or "" if all are empty, with null tags
	 * counting as empty; e.g. tag1 "", tag2 "Math", tag3 "Ch1" gives "Math".
	 */
	public String getGroupName() {
		String ret = "";
		List<String> tags = new LinkedList<String>();
		tags.add(tag1 != null ? tag1 : "");
		tags.add(tag2 != null ? tag2 : "");
		tags.add(tag3 != null ? tag3 : "");
		tags.add(tag4 != null ? tag4 : "");
		tags.add(tag5 != null ? tag5 : "");
		tags.add(tag6 != null ? tag6 : "");
		
		for (String tag : tags) {
			if (tag != null && tag.length() > 0) {
				ret = tag;
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * The same scan in reverse, tag6 down to tag1, so the example tags give "Ch1". With a single
	 * non-empty tag, group name and resource name are equal.
	 */
	public String getResourceName() {
		String ret = "";
		List<String> tags = new LinkedList<String>();
		tags.add(tag6 != null ? tag6 : "");
		tags.add(tag5 != null ? tag5 : "");
		tags.add(tag4 != null ? tag4 : "");
		tags.add(tag3 != null ? tag3 : "");
		tags.add(tag2 != null ? tag2 : "");
		tags.add(tag1 != null ? tag1 : "");
		
		for (String tag : tags) {
			if (tag != null && tag.length() > 0) {
				ret = tag;
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * Formats local/remote size; e.g. 512 and 2048 bytes give "512.0B/2.0K". Returns empty when
	 * either size is -1.
	 */
	public String getDownloadProgressDetail() {
		if (getLocalSize() == -1 || getRemoteSize() == -1) {
			return "";
		}
		
		return byte2KB2MB(getLocalSize()) + "/" + byte2KB2MB(getRemoteSize());
	}
	
	/**
	 * Scales by powers of 1024. exp is the integer part of log base 1024 of size and picks the
	 * prefix letter; e.g. 1536 gives exp 1, 'K' and "1.5K". Values under 1024 keep the float form,
	 * so 500 becomes "500.0B".
	 */
	public static String byte2KB2MB(float size) {
		String sizeStr = "";
		int unit = 1024;
		if (size < unit) {
			sizeStr = size + "B";
		} else {
			int exp = (int) (Math.log(size) / Math.log(unit));
			String pre = ("" + "KMGTPE".charAt(exp - 1));
			sizeStr = String.format("%.1f%s", size / Math.pow(unit, exp), pre);
		}
		
		return sizeStr;
	}

	//返回一个资源是不是已经可以使用的
	public boolean isReadyToUse() {
		// Requires a successful status after getStatus's rechecks and an existing file. When the
		// remote size is known (above 0), the file length must also equal it; e.g. a remote size
		// of 2048 with a 1024-byte file gives false.
		if (this.getStatus() == OfflineResourceStatus.DOWNLOAD_SUCCESSFUL
				&& (new File(this.getResourceLocalPath()).exists())
				&& (this.getRemoteSize() <= 0
					|| ((new File(this.getResourceLocalPath()).exists())
							&& (new File(this.getResourceLocalPath()).length() == this.getRemoteSize())))) {
			return true;
		}
		
		return false;
	}

}
