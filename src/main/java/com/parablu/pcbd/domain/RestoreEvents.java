/*
 * Maps one restore request to the restoreEvents collection by its id and device UUID. Spring Data
 * treats the field named id as the document _id.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A restore request of a device.
 */
@Document("restoreEvents")
public class RestoreEvents {

	private ObjectId id;
	private String deviceUUID;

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
}
