/*
 * Maps one user, or one site, to the users collection. Unlike the other domain classes here, its
 * key is marked with @Id and has a name other than id. It holds the identity strings, the policy
 * name and flags for which backups apply and whether the record is active, deleted or has no
 * mailbox. Every flag defaults to false and nothing here keeps them consistent; for example, a
 * record can be both active and deleted.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A user (or, with site set, a SharePoint site) of a cloud.
 */
@Document("users")
public class User {

	@Id
	private ObjectId userId;
	private String userName;
	private String emailId;
	/**
	 * UtilDao.updateAzureUniqueId takes a cloud id, a user name and this value, so it can be
	 * written separately from the rest of the record.
	 */
	private String azureUniqueId;
	private String displayName;
	/**
	 * Nothing here requires siteId to be non-null when site is true, or null when site is false.
	 */
	private String siteId;
	private boolean site;
	private boolean backupTargetAssigned;
	private boolean exchangeBkpEnabled;
	private boolean onedriveBkpEnabled;
	private boolean active;
	private boolean deleted;
	/**
	 * Holds a policy name as a plain string, not a reference, so renaming a policy does not change
	 * it.
	 */
	private String policyName;
	private boolean mailBoxNotFound;

	public ObjectId getUserId() {
		return userId;
	}

	public void setUserId(ObjectId userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public String getAzureUniqueId() {
		return azureUniqueId;
	}

	public void setAzureUniqueId(String azureUniqueId) {
		this.azureUniqueId = azureUniqueId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public boolean isSite() {
		return site;
	}

	public void setSite(boolean site) {
		this.site = site;
	}

	public boolean isBackupTargetAssigned() {
		return backupTargetAssigned;
	}

	public void setBackupTargetAssigned(boolean backupTargetAssigned) {
		this.backupTargetAssigned = backupTargetAssigned;
	}

	public boolean isExchangeBkpEnabled() {
		return exchangeBkpEnabled;
	}

	public void setExchangeBkpEnabled(boolean exchangeBkpEnabled) {
		this.exchangeBkpEnabled = exchangeBkpEnabled;
	}

	public boolean isOnedriveBkpEnabled() {
		return onedriveBkpEnabled;
	}

	public void setOnedriveBkpEnabled(boolean onedriveBkpEnabled) {
		this.onedriveBkpEnabled = onedriveBkpEnabled;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public boolean isMailBoxNotFound() {
		return mailBoxNotFound;
	}

	public void setMailBoxNotFound(boolean mailBoxNotFound) {
		this.mailBoxNotFound = mailBoxNotFound;
	}
}
