package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

/**
 * A restore request of a device.
 */
public class RestoreEvents {

	private ObjectId id;
	private int cloudId;
	private String deviceUUID;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}
}
