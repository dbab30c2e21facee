/*
 * Maps one device's folder path to an item id in the folderInfos collection. The class has no id
 * field, so the _id that MongoDB assigns is never read back into the object.
 */
package com.parablu.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Item id of a device's folder path.
 */
@Document("folderInfos")
public class FolderFileInfo {

	private String itemId;
	private String itemPath;
	private String deviceUUID;

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getItemPath() {
		return itemPath;
	}

	public void setItemPath(String itemPath) {
		this.itemPath = itemPath;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}
}
