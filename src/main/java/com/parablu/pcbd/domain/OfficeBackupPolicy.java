/*
 * Maps one backup policy to the policies collection: its name and type, the switches for what it
 * backs up, the folders and file filters it applies, its schedules, and optional outlookFilters.
 * The four lists start empty, so a newly built policy returns empty lists rather than null until a
 * setter replaces them. outlookFilters has no such default. Setters store the caller's list or map
 * itself and getters return it unchanged, so changing a returned list changes the policy.
 */
package com.parablu.pcbd.domain;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A backup policy of one type (ODB, Exchange, Sharepoint) and what it includes.
 */
@Document("policies")
public class OfficeBackupPolicy {

	/**
	 * Named id, so Spring Data maps it to the document _id.
	 */
	private ObjectId id;
	private String policyName;
	private String policyType;
	private String msAppBluKrypt;
	private boolean active;
	private boolean msStorageBackupEnabled;
	/**
	 * Starts as an empty list rather than null, but setSchedules(null) can still leave it null.
	 */
	private List<Schedule> schedules = new ArrayList<>();
	private List<BackupFolders> backupFolders = new ArrayList<>();
	private List<ExcludedFolders> excludedFolders = new ArrayList<>();
	private List<InclusionFilter> inclusionFilter = new ArrayList<>();
	/**
	 * A free string; nothing here ties its value to the inclusionFilter list.
	 */
	private String filterType;
	/**
	 * A String that defaults to "-1" on a new object. It is never parsed here, so a non-numeric
	 * value is stored unchanged.
	 */
	private String maxFileSize = "-1";
	private boolean legalHoldEnabled;
	private boolean createLinkEnabled;
	private boolean createMailLinkEnabled;
	/**
	 * Stored apart from crawlVersions; nothing here keeps the two in step.
	 */
	private boolean backupAllVersions;
	/**
	 * An int that defaults to 0; no range is enforced.
	 */
	private int crawlVersions;
	private boolean contactsEnabled;
	private boolean tasksEnabled;
	private boolean calendarEnabled;
	private boolean inPlaceMailArchiveEnabled;
	/**
	 * Null until set, unlike the lists above, so callers must check it before reading entries.
	 */
	private Map<String, String> outlookFilters;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public String getPolicyType() {
		return policyType;
	}

	public void setPolicyType(String policyType) {
		this.policyType = policyType;
	}

	public String getMsAppBluKrypt() {
		return msAppBluKrypt;
	}

	public void setMsAppBluKrypt(String msAppBluKrypt) {
		this.msAppBluKrypt = msAppBluKrypt;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isMsStorageBackupEnabled() {
		return msStorageBackupEnabled;
	}

	public void setMsStorageBackupEnabled(boolean msStorageBackupEnabled) {
		this.msStorageBackupEnabled = msStorageBackupEnabled;
	}

	public List<Schedule> getSchedules() {
		return schedules;
	}

	public void setSchedules(List<Schedule> schedules) {
		this.schedules = schedules;
	}

	public List<BackupFolders> getBackupFolders() {
		return backupFolders;
	}

	public void setBackupFolders(List<BackupFolders> backupFolders) {
		this.backupFolders = backupFolders;
	}

	public List<ExcludedFolders> getExcludedFolders() {
		return excludedFolders;
	}

	public void setExcludedFolders(List<ExcludedFolders> excludedFolders) {
		this.excludedFolders = excludedFolders;
	}

	public List<InclusionFilter> getInclusionFilter() {
		return inclusionFilter;
	}

	public void setInclusionFilter(List<InclusionFilter> inclusionFilter) {
		this.inclusionFilter = inclusionFilter;
	}

	public String getFilterType() {
		return filterType;
	}

	public void setFilterType(String filterType) {
		this.filterType = filterType;
	}

	public String getMaxFileSize() {
		return maxFileSize;
	}

	public void setMaxFileSize(String maxFileSize) {
		this.maxFileSize = maxFileSize;
	}

	public boolean isLegalHoldEnabled() {
		return legalHoldEnabled;
	}

	public void setLegalHoldEnabled(boolean legalHoldEnabled) {
		this.legalHoldEnabled = legalHoldEnabled;
	}

	public boolean isCreateLinkEnabled() {
		return createLinkEnabled;
	}

	public void setCreateLinkEnabled(boolean createLinkEnabled) {
		this.createLinkEnabled = createLinkEnabled;
	}

	public boolean isCreateMailLinkEnabled() {
		return createMailLinkEnabled;
	}

	public void setCreateMailLinkEnabled(boolean createMailLinkEnabled) {
		this.createMailLinkEnabled = createMailLinkEnabled;
	}

	public boolean isBackupAllVersions() {
		return backupAllVersions;
	}

	public void setBackupAllVersions(boolean backupAllVersions) {
		this.backupAllVersions = backupAllVersions;
	}

	public int getCrawlVersions() {
		return crawlVersions;
	}

	public void setCrawlVersions(int crawlVersions) {
		this.crawlVersions = crawlVersions;
	}

	public boolean isContactsEnabled() {
		return contactsEnabled;
	}

	public void setContactsEnabled(boolean contactsEnabled) {
		this.contactsEnabled = contactsEnabled;
	}

	public boolean isTasksEnabled() {
		return tasksEnabled;
	}

	public void setTasksEnabled(boolean tasksEnabled) {
		this.tasksEnabled = tasksEnabled;
	}

	public boolean isCalendarEnabled() {
		return calendarEnabled;
	}

	public void setCalendarEnabled(boolean calendarEnabled) {
		this.calendarEnabled = calendarEnabled;
	}

	public boolean isInPlaceMailArchiveEnabled() {
		return inPlaceMailArchiveEnabled;
	}

	public void setInPlaceMailArchiveEnabled(boolean inPlaceMailArchiveEnabled) {
		this.inPlaceMailArchiveEnabled = inPlaceMailArchiveEnabled;
	}

	public Map<String, String> getOutlookFilters() {
		return outlookFilters;
	}

	public void setOutlookFilters(Map<String, String> outlookFilters) {
		this.outlookFilters = outlookFilters;
	}
}
