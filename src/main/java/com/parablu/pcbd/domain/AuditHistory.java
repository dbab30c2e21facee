package com.parablu.pcbd.domain;

/**
 * Audit entry of an automatic action.
 */
public class AuditHistory {

	private String action;
	private String actionByUserName;
	private long timestamp;
	private int actionType;
	private int cloudId;

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getActionByUserName() {
		return actionByUserName;
	}

	public void setActionByUserName(String actionByUserName) {
		this.actionByUserName = actionByUserName;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getActionType() {
		return actionType;
	}

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}
}
