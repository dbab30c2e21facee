/*
 * Maps a cloudProperties record holding the same cloudId and cloudName pair as Cloud; nothing here
 * links the two or checks that they match.
 */
package com.parablu.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Stored properties of a cloud.
 */
@Document("cloudProperties")
public class CloudProperties {

	private int cloudId;
	private String cloudName;

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}
}
