/*
 * Carries a cloud's numeric id and its name as plain mutable properties, with no checks on either
 * value.
 */
package com.parablu.paracloud.element;

/**
 * Cloud properties as handed to callers.
 */
public class CloudPropertyElement {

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
