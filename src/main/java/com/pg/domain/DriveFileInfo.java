/*
 * Holds one item of a backup batch as a document in driveFileInfos. It records where the item sits
 * (path, name, item and parent ids, site and list), whose it is (device, user, Graph user and
 * mailbox), and flags for the workload and kind of run it belongs to. Records are tied to a device
 * by deviceUUID and to a batch by backupBatchId. The failed flag is what DaoTest's failed-file
 * count is taken over. The class only carries data and applies no checks.
 */
package com.pg.domain;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * An item queued for upload by a backup batch.
 */
@Document("driveFileInfos")
public class DriveFileInfo {

	/**
	 * Mapped to _id and assigned on insert when left null.
	 */
	private ObjectId id;
	/**
	 * The key that the per-device counts in MSUtilDao filter on, as DaoTest shows for
	 * getTotaFailedlFilesFromPrevBackup.
	 */
	private String deviceUUID;
	/**
	 * A string reference to the batch, not an ObjectId, so lookups must compare it as text.
	 */
	private String backupBatchId;
	private String itemPath;
	private String itemName;
	private String itemId;
	private String parentItemId;
	private String userName;
	private String operation;
	private String versionId;
	private String graphUserId;
	private String userMailId;
	private String siteId;
	private String listId;
	/**
	 * The workload and kind flags are independent booleans that are all false by default; nothing
	 * here stops more than one from being set.
	 */
	private boolean folder;
	private boolean filePresent;
	private boolean fullBackup;
	private boolean mail;
	private boolean contact;
	private boolean tasks;
	private boolean calendar;
	private boolean inPlaceArchive;
	private boolean sharePoint;
	/**
	 * Boxed, so an unknown size stays null instead of reading as 0.
	 */
	private Long size;
	/**
	 * Primitive, so a missing value reads as 0.
	 */
	private long o365LastModifiedTime;
	/**
	 * With two failed records and one record not failed for device d1, DaoTest expects a failed
	 * count of 2.
	 */
	private boolean failed;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getBackupBatchId() {
		return backupBatchId;
	}

	public void setBackupBatchId(String backupBatchId) {
		this.backupBatchId = backupBatchId;
	}

	public String getItemPath() {
		return itemPath;
	}

	public void setItemPath(String itemPath) {
		this.itemPath = itemPath;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getParentItemId() {
		return parentItemId;
	}

	public void setParentItemId(String parentItemId) {
		this.parentItemId = parentItemId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getVersionId() {
		return versionId;
	}

	public void setVersionId(String versionId) {
		this.versionId = versionId;
	}

	public String getGraphUserId() {
		return graphUserId;
	}

	public void setGraphUserId(String graphUserId) {
		this.graphUserId = graphUserId;
	}

	public String getUserMailId() {
		return userMailId;
	}

	public void setUserMailId(String userMailId) {
		this.userMailId = userMailId;
	}

	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public String getListId() {
		return listId;
	}

	public void setListId(String listId) {
		this.listId = listId;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public boolean isFilePresent() {
		return filePresent;
	}

	public void setFilePresent(boolean filePresent) {
		this.filePresent = filePresent;
	}

	public boolean isFullBackup() {
		return fullBackup;
	}

	public void setFullBackup(boolean fullBackup) {
		this.fullBackup = fullBackup;
	}

	public boolean isMail() {
		return mail;
	}

	public void setMail(boolean mail) {
		this.mail = mail;
	}

	public boolean isContact() {
		return contact;
	}

	public void setContact(boolean contact) {
		this.contact = contact;
	}

	public boolean isTasks() {
		return tasks;
	}

	public void setTasks(boolean tasks) {
		this.tasks = tasks;
	}

	public boolean isCalendar() {
		return calendar;
	}

	public void setCalendar(boolean calendar) {
		this.calendar = calendar;
	}

	public boolean isInPlaceArchive() {
		return inPlaceArchive;
	}

	public void setInPlaceArchive(boolean inPlaceArchive) {
		this.inPlaceArchive = inPlaceArchive;
	}

	public boolean isSharePoint() {
		return sharePoint;
	}

	public void setSharePoint(boolean sharePoint) {
		this.sharePoint = sharePoint;
	}

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public long getO365LastModifiedTime() {
		return o365LastModifiedTime;
	}

	public void setO365LastModifiedTime(long o365LastModifiedTime) {
		this.o365LastModifiedTime = o365LastModifiedTime;
	}

	public boolean isFailed() {
		return failed;
	}

	public void setFailed(boolean failed) {
		this.failed = failed;
	}
}
