/*
 * Maps one overviews record that summarises a device's backups in a flat shape: first, last and
 * last-successful run times, run status and reason, counts and sizes for the first full, last
 * successful and currently running backups, storage used, and owner and device details. Each value
 * is stored as given, and no accessor computes one from another, so keeping them consistent falls
 * to whoever writes the record. Some times and counts are text and others are longs.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Backup summary of a device. Times are text "dd-MMM-yyyy HH:mm:ss".
 */
@Document("overviews")
public class DeviceBackupOverView {

	private ObjectId id;
	/**
	 * Compared as strings, these text times order by day of month first, so ordering them needs
	 * parsing with that pattern; its MMM month part depends on the locale used when parsing.
	 */
	private String firstBkpStartTime;
	private String firstBkpEndTime;
	private String lastBkpStatus;
	private String reason;
	private String lastBkpStartTime;
	private String lastBkpEndTime;
	/**
	 * This one is text, while lastSuccessfulBackupStartTime and lastSuccessfulBackupEndTime are
	 * longs that read 0 when unset; nothing here keeps the text and number forms in step.
	 */
	private String lastSuccessfulBkp;
	private long lastSuccessfulBackupStartTime;
	private long lastSuccessfulBackupEndTime;
	/**
	 * This count is a primitive long that reads 0 when unset, but noOfSuccessfulRestores below is
	 * a boxed Long that can be null, so long n = getNoOfSuccessfulRestores() then throws
	 * NullPointerException.
	 */
	private long noOfSuccessfulBackups;
	private Long noOfSuccessfulRestores;
	/**
	 * Both file counts here are text; Long.parseLong throws NumberFormatException on null or
	 * non-digit values, so they must be checked before any arithmetic.
	 */
	private String totalNoOfFiles;
	private String noOfFilesRemaining;
	/**
	 * Sizes and counts from here on are primitive longs with no unit fixed in this class, and 0
	 * cannot be told apart from unset.
	 */
	private long totalSizeToUpload;
	private long storageUtilized;
	private long firstFullBkpTotalSizeOfFiles;
	/**
	 * The stored key follows the field name as spelled, Sucessful here and in
	 * lastSucessfulBkpNoOfFiles, so renaming either field changes which key is read and leaves
	 * existing records unmatched.
	 */
	private long lastSucessfulBkpTotalSizeOfFiles;
	private long currentlyRunningBkpNoOfFiles;
	private long currentlyRunningBkpTotalSizeOfFiles;
	private long firstFullBkpNoOfFiles;
	private long lastSucessfulBkpNoOfFiles;
	/**
	 * Owner details sit beside the device fields; nothing in this class refreshes them from the
	 * user record, so they hold whatever was last written.
	 */
	private String userName;
	private String emailId;
	private boolean userActive;
	private boolean userDeleted;
	private String policyName;
	/**
	 * deviceBolcked is the stored key as spelled, and isDeviceBolcked and setDeviceBolcked give
	 * the same JavaBeans property name, so a rename must change all three together with the stored
	 * data.
	 */
	private boolean deviceBolcked;
	private String deviceUUID;
	private String clientVersion;
	/**
	 * A long like the other numeric times, 0 when unset; the class gives no unit for it.
	 */
	private long epaInstallationDate;
	private String deviceName;
	/**
	 * deviceDeleted and deviceBolcked are independent flags that both default to false, so a
	 * record may be deleted, blocked, both or neither.
	 */
	private boolean deviceDeleted;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getFirstBkpStartTime() {
		return firstBkpStartTime;
	}

	public void setFirstBkpStartTime(String firstBkpStartTime) {
		this.firstBkpStartTime = firstBkpStartTime;
	}

	public String getFirstBkpEndTime() {
		return firstBkpEndTime;
	}

	public void setFirstBkpEndTime(String firstBkpEndTime) {
		this.firstBkpEndTime = firstBkpEndTime;
	}

	public String getLastBkpStatus() {
		return lastBkpStatus;
	}

	public void setLastBkpStatus(String lastBkpStatus) {
		this.lastBkpStatus = lastBkpStatus;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getLastBkpStartTime() {
		return lastBkpStartTime;
	}

	public void setLastBkpStartTime(String lastBkpStartTime) {
		this.lastBkpStartTime = lastBkpStartTime;
	}

	public String getLastBkpEndTime() {
		return lastBkpEndTime;
	}

	public void setLastBkpEndTime(String lastBkpEndTime) {
		this.lastBkpEndTime = lastBkpEndTime;
	}

	public String getLastSuccessfulBkp() {
		return lastSuccessfulBkp;
	}

	public void setLastSuccessfulBkp(String lastSuccessfulBkp) {
		this.lastSuccessfulBkp = lastSuccessfulBkp;
	}

	public long getLastSuccessfulBackupStartTime() {
		return lastSuccessfulBackupStartTime;
	}

	public void setLastSuccessfulBackupStartTime(long lastSuccessfulBackupStartTime) {
		this.lastSuccessfulBackupStartTime = lastSuccessfulBackupStartTime;
	}

	public long getLastSuccessfulBackupEndTime() {
		return lastSuccessfulBackupEndTime;
	}

	public void setLastSuccessfulBackupEndTime(long lastSuccessfulBackupEndTime) {
		this.lastSuccessfulBackupEndTime = lastSuccessfulBackupEndTime;
	}

	public long getNoOfSuccessfulBackups() {
		return noOfSuccessfulBackups;
	}

	public void setNoOfSuccessfulBackups(long noOfSuccessfulBackups) {
		this.noOfSuccessfulBackups = noOfSuccessfulBackups;
	}

	public Long getNoOfSuccessfulRestores() {
		return noOfSuccessfulRestores;
	}

	public void setNoOfSuccessfulRestores(Long noOfSuccessfulRestores) {
		this.noOfSuccessfulRestores = noOfSuccessfulRestores;
	}

	public String getTotalNoOfFiles() {
		return totalNoOfFiles;
	}

	public void setTotalNoOfFiles(String totalNoOfFiles) {
		this.totalNoOfFiles = totalNoOfFiles;
	}

	public String getNoOfFilesRemaining() {
		return noOfFilesRemaining;
	}

	public void setNoOfFilesRemaining(String noOfFilesRemaining) {
		this.noOfFilesRemaining = noOfFilesRemaining;
	}

	public long getTotalSizeToUpload() {
		return totalSizeToUpload;
	}

	public void setTotalSizeToUpload(long totalSizeToUpload) {
		this.totalSizeToUpload = totalSizeToUpload;
	}

	public long getStorageUtilized() {
		return storageUtilized;
	}

	public void setStorageUtilized(long storageUtilized) {
		this.storageUtilized = storageUtilized;
	}

	public long getFirstFullBkpTotalSizeOfFiles() {
		return firstFullBkpTotalSizeOfFiles;
	}

	public void setFirstFullBkpTotalSizeOfFiles(long firstFullBkpTotalSizeOfFiles) {
		this.firstFullBkpTotalSizeOfFiles = firstFullBkpTotalSizeOfFiles;
	}

	public long getLastSucessfulBkpTotalSizeOfFiles() {
		return lastSucessfulBkpTotalSizeOfFiles;
	}

	public void setLastSucessfulBkpTotalSizeOfFiles(long lastSucessfulBkpTotalSizeOfFiles) {
		this.lastSucessfulBkpTotalSizeOfFiles = lastSucessfulBkpTotalSizeOfFiles;
	}

	public long getCurrentlyRunningBkpNoOfFiles() {
		return currentlyRunningBkpNoOfFiles;
	}

	public void setCurrentlyRunningBkpNoOfFiles(long currentlyRunningBkpNoOfFiles) {
		this.currentlyRunningBkpNoOfFiles = currentlyRunningBkpNoOfFiles;
	}

	public long getCurrentlyRunningBkpTotalSizeOfFiles() {
		return currentlyRunningBkpTotalSizeOfFiles;
	}

	public void setCurrentlyRunningBkpTotalSizeOfFiles(long currentlyRunningBkpTotalSizeOfFiles) {
		this.currentlyRunningBkpTotalSizeOfFiles = currentlyRunningBkpTotalSizeOfFiles;
	}

	public long getFirstFullBkpNoOfFiles() {
		return firstFullBkpNoOfFiles;
	}

	public void setFirstFullBkpNoOfFiles(long firstFullBkpNoOfFiles) {
		this.firstFullBkpNoOfFiles = firstFullBkpNoOfFiles;
	}

	public long getLastSucessfulBkpNoOfFiles() {
		return lastSucessfulBkpNoOfFiles;
	}

	public void setLastSucessfulBkpNoOfFiles(long lastSucessfulBkpNoOfFiles) {
		this.lastSucessfulBkpNoOfFiles = lastSucessfulBkpNoOfFiles;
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

	public boolean isUserActive() {
		return userActive;
	}

	public void setUserActive(boolean userActive) {
		this.userActive = userActive;
	}

	public boolean isUserDeleted() {
		return userDeleted;
	}

	public void setUserDeleted(boolean userDeleted) {
		this.userDeleted = userDeleted;
	}

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public boolean isDeviceBolcked() {
		return deviceBolcked;
	}

	public void setDeviceBolcked(boolean deviceBolcked) {
		this.deviceBolcked = deviceBolcked;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getClientVersion() {
		return clientVersion;
	}

	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}

	public long getEpaInstallationDate() {
		return epaInstallationDate;
	}

	public void setEpaInstallationDate(long epaInstallationDate) {
		this.epaInstallationDate = epaInstallationDate;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public boolean isDeviceDeleted() {
		return deviceDeleted;
	}

	public void setDeviceDeleted(boolean deviceDeleted) {
		this.deviceDeleted = deviceDeleted;
	}
}
