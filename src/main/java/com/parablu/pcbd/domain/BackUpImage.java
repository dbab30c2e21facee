/*
 * Carries every kind of backed-up item in one flat shape: shared fields (names, paths, device,
 * user, times, size, checksum, status flags) plus mail, task and contact fields that stay null or
 * false unless set. It has no @Document annotation, so Spring Data falls back to a collection name
 * derived from the class name when it is stored or read by class. Every accessor only reads or
 * writes its field, with no validation or copying.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

/**
 * One stored revision of a backed-up item (file, folder, mail, contact, task).
 */
public class BackUpImage {

	/**
	 * Spring Data maps a field named id to _id; if it is left null, an ObjectId is assigned on
	 * insert, so a new record has no id until it is saved.
	 */
	private ObjectId id;
	/**
	 * Text id of the revision, kept apart from the ObjectId; nothing here requires it to be set or
	 * unique.
	 */
	private String versionId;
	private String devicePath;
	private String fileName;
	/**
	 * Ties the revision to a device by value only, since Device and BackupBatch also carry a
	 * deviceUUID; nothing here checks that such a device exists.
	 */
	private String deviceUUID;
	/**
	 * The booleans from here on default to false, so a record loaded without one of these fields
	 * reads as false rather than unknown.
	 */
	private boolean folder;
	private boolean present;
	private boolean linkGenerated;
	private boolean mailLinkGenerated;
	private boolean mail;
	private String status;
	/**
	 * The two modified times and size are primitive longs with no unit fixed in this class; 0
	 * stands for unset and cannot be told apart from a real zero.
	 */
	private long lastServerModifiedTime;
	private boolean baseBackup;
	private String subject;
	/**
	 * The checksum is kept as text in whatever form the writer stored; nothing here recomputes or
	 * compares it.
	 */
	private String md5Checksum;
	private String fSPath;
	private String userName;
	private long lastClientModifiedTime;
	private long size;
	private String odItemId;
	private String gatewayName;
	private String from;
	private String bodyContent;
	/**
	 * Each recipient list is a single string, not a collection, so splitting it depends on the
	 * separator the writer used.
	 */
	private String bccRecipients;
	private String ccRecipients;
	private String toRecipients;
	private boolean hasAttachments;
	private String taskSubject;
	/**
	 * Task dates and the reminder time are plain text, so ordering or comparing them needs parsing
	 * in the format they were written in.
	 */
	private String taskStartDate;
	private String taskReminderTime;
	private String taskDueDate;
	/**
	 * Each address part is a separate string, and any of them may be null independently of the
	 * others.
	 */
	private String contactMobile;
	private String contactAddrStreet;
	private String contactAddrCity;
	private String contactAddrState;
	private String contactAddrCountry;
	private String contactAddrPostalCode;
	/**
	 * Holds its contents as one string, not as a list.
	 */
	private String chunkFiles;
	private String ewsId;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getVersionId() {
		return versionId;
	}

	public void setVersionId(String versionId) {
		this.versionId = versionId;
	}

	public String getDevicePath() {
		return devicePath;
	}

	public void setDevicePath(String devicePath) {
		this.devicePath = devicePath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public boolean isPresent() {
		return present;
	}

	public void setPresent(boolean present) {
		this.present = present;
	}

	public boolean isLinkGenerated() {
		return linkGenerated;
	}

	public void setLinkGenerated(boolean linkGenerated) {
		this.linkGenerated = linkGenerated;
	}

	public boolean isMailLinkGenerated() {
		return mailLinkGenerated;
	}

	public void setMailLinkGenerated(boolean mailLinkGenerated) {
		this.mailLinkGenerated = mailLinkGenerated;
	}

	public boolean isMail() {
		return mail;
	}

	public void setMail(boolean mail) {
		this.mail = mail;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public long getLastServerModifiedTime() {
		return lastServerModifiedTime;
	}

	public void setLastServerModifiedTime(long lastServerModifiedTime) {
		this.lastServerModifiedTime = lastServerModifiedTime;
	}

	public boolean isBaseBackup() {
		return baseBackup;
	}

	public void setBaseBackup(boolean baseBackup) {
		this.baseBackup = baseBackup;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getMd5Checksum() {
		return md5Checksum;
	}

	public void setMd5Checksum(String md5Checksum) {
		this.md5Checksum = md5Checksum;
	}

	/**
	 * The lower-case f after get keeps the JavaBeans property name equal to the field fSPath;
	 * getFSPath would instead name a property FSPath.
	 */
	public String getfSPath() {
		return fSPath;
	}

	public void setfSPath(String fSPath) {
		this.fSPath = fSPath;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public long getLastClientModifiedTime() {
		return lastClientModifiedTime;
	}

	public void setLastClientModifiedTime(long lastClientModifiedTime) {
		this.lastClientModifiedTime = lastClientModifiedTime;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getOdItemId() {
		return odItemId;
	}

	public void setOdItemId(String odItemId) {
		this.odItemId = odItemId;
	}

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getBodyContent() {
		return bodyContent;
	}

	public void setBodyContent(String bodyContent) {
		this.bodyContent = bodyContent;
	}

	public String getBccRecipients() {
		return bccRecipients;
	}

	public void setBccRecipients(String bccRecipients) {
		this.bccRecipients = bccRecipients;
	}

	public String getCcRecipients() {
		return ccRecipients;
	}

	public void setCcRecipients(String ccRecipients) {
		this.ccRecipients = ccRecipients;
	}

	public String getToRecipients() {
		return toRecipients;
	}

	public void setToRecipients(String toRecipients) {
		this.toRecipients = toRecipients;
	}

	/**
	 * JavaBeans reads isHasAttachments as the property hasAttachments, which matches the field.
	 */
	public boolean isHasAttachments() {
		return hasAttachments;
	}

	public void setHasAttachments(boolean hasAttachments) {
		this.hasAttachments = hasAttachments;
	}

	public String getTaskSubject() {
		return taskSubject;
	}

	public void setTaskSubject(String taskSubject) {
		this.taskSubject = taskSubject;
	}

	public String getTaskStartDate() {
		return taskStartDate;
	}

	public void setTaskStartDate(String taskStartDate) {
		this.taskStartDate = taskStartDate;
	}

	public String getTaskReminderTime() {
		return taskReminderTime;
	}

	public void setTaskReminderTime(String taskReminderTime) {
		this.taskReminderTime = taskReminderTime;
	}

	public String getTaskDueDate() {
		return taskDueDate;
	}

	public void setTaskDueDate(String taskDueDate) {
		this.taskDueDate = taskDueDate;
	}

	public String getContactMobile() {
		return contactMobile;
	}

	public void setContactMobile(String contactMobile) {
		this.contactMobile = contactMobile;
	}

	public String getContactAddrStreet() {
		return contactAddrStreet;
	}

	public void setContactAddrStreet(String contactAddrStreet) {
		this.contactAddrStreet = contactAddrStreet;
	}

	public String getContactAddrCity() {
		return contactAddrCity;
	}

	public void setContactAddrCity(String contactAddrCity) {
		this.contactAddrCity = contactAddrCity;
	}

	public String getContactAddrState() {
		return contactAddrState;
	}

	public void setContactAddrState(String contactAddrState) {
		this.contactAddrState = contactAddrState;
	}

	public String getContactAddrCountry() {
		return contactAddrCountry;
	}

	public void setContactAddrCountry(String contactAddrCountry) {
		this.contactAddrCountry = contactAddrCountry;
	}

	public String getContactAddrPostalCode() {
		return contactAddrPostalCode;
	}

	public void setContactAddrPostalCode(String contactAddrPostalCode) {
		this.contactAddrPostalCode = contactAddrPostalCode;
	}

	public String getChunkFiles() {
		return chunkFiles;
	}

	public void setChunkFiles(String chunkFiles) {
		this.chunkFiles = chunkFiles;
	}

	public String getEwsId() {
		return ewsId;
	}

	public void setEwsId(String ewsId) {
		this.ewsId = ewsId;
	}

}
