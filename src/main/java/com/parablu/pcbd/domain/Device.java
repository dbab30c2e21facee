/*
 * Maps one devices record: the device's UUID, type, name and client version, the owning user by
 * both name and ObjectId, a delta token, a destination collection name, blocked and deleted flags,
 * and a created date. Accessors only read and write their fields.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A backed-up mailbox, drive or site of a user.
 */
@Document("devices")
public class Device {

	/**
	 * TYPE is not the type of deviceType, which is a String; matching needs name() or valueOf,
	 * which throws IllegalArgumentException on other text, so stored values outside these three
	 * names cannot be converted.
	 */
	public enum TYPE {
		OUTLOOK, ONEDRIVE, SHAREPOINT
	}

	private ObjectId id;
	private String deviceUUID;
	private String deviceType;
	private String deviceName;
	private String deltaToken;
	/**
	 * A collection name held as data; nothing here checks that the collection exists.
	 */
	private String destCollection;
	/**
	 * userName and userId both identify the owner, and nothing in this class keeps them in
	 * agreement.
	 */
	private String userName;
	private ObjectId userId;
	private boolean blocked;
	private boolean deleted;
	private String clientVersion;
	private long deviceCreatedDate;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeltaToken() {
		return deltaToken;
	}

	public void setDeltaToken(String deltaToken) {
		this.deltaToken = deltaToken;
	}

	public String getDestCollection() {
		return destCollection;
	}

	public void setDestCollection(String destCollection) {
		this.destCollection = destCollection;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public ObjectId getUserId() {
		return userId;
	}

	public void setUserId(ObjectId userId) {
		this.userId = userId;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public String getClientVersion() {
		return clientVersion;
	}

	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}

	public long getDeviceCreatedDate() {
		return deviceCreatedDate;
	}

	public void setDeviceCreatedDate(long deviceCreatedDate) {
		this.deviceCreatedDate = deviceCreatedDate;
	}
}
