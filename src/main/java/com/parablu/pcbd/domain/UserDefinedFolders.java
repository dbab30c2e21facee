/*
 * Maps one device folder path to the userDefinedFolders collection. The class has no id field, so
 * the generated _id is not read back. Each record holds one path, so a device with several paths
 * has several records, and nothing here stops duplicates.
 */
package com.parablu.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A device-level folder path, included or excluded.
 */
@Document("userDefinedFolders")
public class UserDefinedFolders {

	private String deviceUUID;
	private String userName;
	private String folderPath;
	private boolean exclusion;

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getFolderPath() {
		return folderPath;
	}

	public void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}

	public boolean isExclusion() {
		return exclusion;
	}

	public void setExclusion(boolean exclusion) {
		this.exclusion = exclusion;
	}
}
