/*
 * Maps one auditHistory record: the action text, the user name it is credited to, a long timestamp
 * and an int action type, behind plain accessors with no checks; unset strings stay null and unset
 * numbers stay 0.
 */
package com.parablu.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Audit entry of an automatic action.
 */
@Document("auditHistory")
public class AuditHistory {

	private String action;
	private String actionByUserName;
	private long timestamp;
	private int actionType;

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

}
