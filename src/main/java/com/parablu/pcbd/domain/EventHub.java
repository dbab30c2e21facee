/*
 * Maps one pending device action to a document in the eventHubs collection. The record is keyed by
 * device UUID and user name, and carries an action string, a status string, odStatus, blukrypt and
 * a timestamp. Nothing here checks any value, so any rule about which action or status strings are
 * valid is kept by the code that reads and writes these records.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A pending device action, such as START_BACKUP or FULL_BACKUP.
 */
@Document("eventHubs")
public class EventHub {

	private ObjectId id;
	private String deviceUUID;
	private String userName;
	private String deviceType;
	private String action;
	private String status;
	private boolean odStatus;
	private boolean blukrypt;
	/**
	 * A plain long whose unit is not fixed here; it stays 0 until set.
	 */
	private long timestamp;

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

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public boolean isOdStatus() {
		return odStatus;
	}

	public void setOdStatus(boolean odStatus) {
		this.odStatus = odStatus;
	}

	public boolean isBlukrypt() {
		return blukrypt;
	}

	public void setBlukrypt(boolean blukrypt) {
		this.blukrypt = blukrypt;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
