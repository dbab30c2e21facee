/*
 * Carries a rule's id, status and last run time as plain strings with no parsing or checks, so the
 * time keeps whatever text form it was given.
 */
package com.pg.element;

/**
 * Status and last run of a mailbox inclusion rule.
 */
public class MailboxInclusionRuleStatus {

	private String ruleId;
	private String status;
	private String lastRunDateTime;

	public String getRuleId() {
		return ruleId;
	}

	public void setRuleId(String ruleId) {
		this.ruleId = ruleId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getLastRunDateTime() {
		return lastRunDateTime;
	}

	public void setLastRunDateTime(String lastRunDateTime) {
		this.lastRunDateTime = lastRunDateTime;
	}
}
