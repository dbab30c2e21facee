/*
 * Maps one queue record to the odbBatches collection. It holds the owning device and user, the
 * policy name, status and error code, the file count and total upload size, the start time, and
 * whether the batch is paused or deferred. Every field is a plain value with no checks, so any
 * rule linking status, paused and deferred is kept by the code that reads and writes the record.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * The queue record of a device and policy, handed to the component that backs it up.
 */
@Document("odbBatches")
public class ODBBackupBatch {

	/**
	 * Named id, so Spring Data uses it as the document _id; it is null on a new object until the
	 * record is saved.
	 */
	private ObjectId id;
	private String policyName;
	private String msAppBluKrypt;
	private String status;
	/**
	 * Held as a String, unlike the int error code that UtilDao.updateBackBatch takes for
	 * BackupBatch records.
	 */
	private String errorCode;
	private String deviceUUID;
	private String userName;
	private long noOfFiles;
	private long totalSizeToUpload;
	/**
	 * A String, unlike the long noOfFiles field beside it; nothing here parses it or keeps the two
	 * fields in step.
	 */
	private String totalNoOfFiles;
	private long batchStartTimestamp;
	private boolean paused;
	private boolean deferred;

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

	public String getMsAppBluKrypt() {
		return msAppBluKrypt;
	}

	public void setMsAppBluKrypt(String msAppBluKrypt) {
		this.msAppBluKrypt = msAppBluKrypt;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public long getNoOfFiles() {
		return noOfFiles;
	}

	public void setNoOfFiles(long noOfFiles) {
		this.noOfFiles = noOfFiles;
	}

	public long getTotalSizeToUpload() {
		return totalSizeToUpload;
	}

	public void setTotalSizeToUpload(long totalSizeToUpload) {
		this.totalSizeToUpload = totalSizeToUpload;
	}

	public String getTotalNoOfFiles() {
		return totalNoOfFiles;
	}

	public void setTotalNoOfFiles(String totalNoOfFiles) {
		this.totalNoOfFiles = totalNoOfFiles;
	}

	public long getBatchStartTimestamp() {
		return batchStartTimestamp;
	}

	public void setBatchStartTimestamp(long batchStartTimestamp) {
		this.batchStartTimestamp = batchStartTimestamp;
	}

	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public boolean isDeferred() {
		return deferred;
	}

	public void setDeferred(boolean deferred) {
		this.deferred = deferred;
	}
}
