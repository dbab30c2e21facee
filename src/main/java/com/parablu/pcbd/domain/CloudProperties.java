package com.parablu.pcbd.domain;

/**
 * Stored properties of a cloud.
 */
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
