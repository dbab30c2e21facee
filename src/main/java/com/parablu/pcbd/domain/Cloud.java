/*
 * Maps one clouds record: the numeric and named tenant identity, licensed feature names and
 * licence fields, behind plain accessors with no checks.
 */
package com.parablu.pcbd.domain;

import java.util.ArrayList;
import java.util.List;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A tenant with its licence details.
 */
@Document("clouds")
public class Cloud {

	private int cloudId;
	private String cloudName;
	/**
	 * Starts as an empty list, so a new Cloud returns an empty list rather than null; the setter
	 * keeps the caller's list itself, null included, so changes through either reference show in
	 * both.
	 */
	private List<CloudCustomisableDetails> cloudCustomisableDetails = new ArrayList<>();
	/**
	 * This is an int, not a boolean, and validityPeriod is a long with no unit fixed here; both
	 * read 0 when unset.
	 */
	private int mailRecoverableItemsEnabled;
	private long validityPeriod;
	private String statusCode;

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

	public List<CloudCustomisableDetails> getCloudCustomisableDetails() {
		return cloudCustomisableDetails;
	}

	public void setCloudCustomisableDetails(List<CloudCustomisableDetails> cloudCustomisableDetails) {
		this.cloudCustomisableDetails = cloudCustomisableDetails;
	}

	public int getMailRecoverableItemsEnabled() {
		return mailRecoverableItemsEnabled;
	}

	public void setMailRecoverableItemsEnabled(int mailRecoverableItemsEnabled) {
		this.mailRecoverableItemsEnabled = mailRecoverableItemsEnabled;
	}

	public long getValidityPeriod() {
		return validityPeriod;
	}

	public void setValidityPeriod(long validityPeriod) {
		this.validityPeriod = validityPeriod;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}
}
