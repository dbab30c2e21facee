/*
 * Maps one batches record describing a device's backup run: owner and device identity, policy
 * name, status and error code, start and end timestamps, file and size progress, and the msBatch
 * flag with its ms ids. Fields are plain state with no checks and no derived values. Some counts
 * are text and others are longs, so readers must know which form each field holds.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A backup batch of one device, with its progress.
 */
@Document("batches")
public class BackupBatch {

	/**
	 * STATUS is not the type of the status field, which is a String; converting needs name() to
	 * write and valueOf to read, and valueOf throws IllegalArgumentException on text outside these
	 * names and NullPointerException on null.
	 */
	public enum STATUS {
		STARTED, PAUSED, QUEUED, SCANNING, WAITING_FOR_BACKUP, INTERRUPTED, COMPLETED
	}

	private ObjectId id;
	private String policyName;
	private String status;
	/**
	 * Text that is null until set; nothing here ties it to status.
	 */
	private String errorCode;
	/**
	 * Both timestamps are 0 until set, so a batch that has only a start recorded has an end of 0.
	 */
	private long batchStartTimestamp;
	private long batchEndTimestamp;
	/**
	 * noOfFiles and totalSizeToUpload are longs, while totalNoOfFiles, uploadedFiles and
	 * uploadedSize are Strings; arithmetic on the text ones needs parsing, and Long.parseLong
	 * throws NumberFormatException on null, blank or non-digit text such as "12 MB".
	 */
	private long noOfFiles;
	private String totalNoOfFiles;
	private String uploadedFiles;
	private String uploadedSize;
	private long totalSizeToUpload;
	private String deviceUUID;
	private String deviceName;
	private String deviceType;
	private String userName;
	private String jobType;
	/**
	 * Both flags default to false, so a record missing them loads as not full and not an msBatch.
	 */
	private boolean fullBackup;
	private boolean msBatch;
	private String msPolicyId;
	private String msBatchRuleId;
	private String msBatchRunId;
	private String azureUserId;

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

	public long getBatchStartTimestamp() {
		return batchStartTimestamp;
	}

	public void setBatchStartTimestamp(long batchStartTimestamp) {
		this.batchStartTimestamp = batchStartTimestamp;
	}

	public long getBatchEndTimestamp() {
		return batchEndTimestamp;
	}

	public void setBatchEndTimestamp(long batchEndTimestamp) {
		this.batchEndTimestamp = batchEndTimestamp;
	}

	public long getNoOfFiles() {
		return noOfFiles;
	}

	public void setNoOfFiles(long noOfFiles) {
		this.noOfFiles = noOfFiles;
	}

	public String getTotalNoOfFiles() {
		return totalNoOfFiles;
	}

	public void setTotalNoOfFiles(String totalNoOfFiles) {
		this.totalNoOfFiles = totalNoOfFiles;
	}

	public String getUploadedFiles() {
		return uploadedFiles;
	}

	public void setUploadedFiles(String uploadedFiles) {
		this.uploadedFiles = uploadedFiles;
	}

	public String getUploadedSize() {
		return uploadedSize;
	}

	public void setUploadedSize(String uploadedSize) {
		this.uploadedSize = uploadedSize;
	}

	public long getTotalSizeToUpload() {
		return totalSizeToUpload;
	}

	public void setTotalSizeToUpload(long totalSizeToUpload) {
		this.totalSizeToUpload = totalSizeToUpload;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getJobType() {
		return jobType;
	}

	public void setJobType(String jobType) {
		this.jobType = jobType;
	}

	public boolean isFullBackup() {
		return fullBackup;
	}

	public void setFullBackup(boolean fullBackup) {
		this.fullBackup = fullBackup;
	}

	public boolean isMsBatch() {
		return msBatch;
	}

	public void setMsBatch(boolean msBatch) {
		this.msBatch = msBatch;
	}

	public String getMsPolicyId() {
		return msPolicyId;
	}

	public void setMsPolicyId(String msPolicyId) {
		this.msPolicyId = msPolicyId;
	}

	public String getMsBatchRuleId() {
		return msBatchRuleId;
	}

	public void setMsBatchRuleId(String msBatchRuleId) {
		this.msBatchRuleId = msBatchRuleId;
	}

	public String getMsBatchRunId() {
		return msBatchRunId;
	}

	public void setMsBatchRunId(String msBatchRunId) {
		this.msBatchRunId = msBatchRunId;
	}

	public String getAzureUserId() {
		return azureUserId;
	}

	public void setAzureUserId(String azureUserId) {
		this.azureUserId = azureUserId;
	}
}
