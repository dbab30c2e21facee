/*
 * Maps one document of the attempts collection. UtilDaoImpl finds attempts by batchId and, on a
 * restart, rewrites errorCode and batchEndTimestamp by id. The class only carries values and
 * checks nothing.
 */
package com.pg.domain;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * One attempt at a backup batch.
 */
@Document("attempts")
public class BackupAttempt {

	/**
	 * Mapped to the document's _id; it stays null until the first save assigns one.
	 */
	private ObjectId id;
	private String status;
	private String errorCode;
	/**
	 * Held as a string, unlike the ObjectId ids, and matched as a string by
	 * getLastBackupAttemptById.
	 */
	private String batchId;
	/**
	 * The timestamps and counts are primitive longs, so they read as 0 when the document lacks the
	 * field.
	 */
	private long batchStartTimestamp;
	private long batchEndTimestamp;
	private long totalNoOfFiles;
	private long noOfFiles;
	private String uploadedFiles;
	private String uploadedSize;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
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

	public String getBatchId() {
		return batchId;
	}

	public void setBatchId(String batchId) {
		this.batchId = batchId;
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

	public long getTotalNoOfFiles() {
		return totalNoOfFiles;
	}

	public void setTotalNoOfFiles(long totalNoOfFiles) {
		this.totalNoOfFiles = totalNoOfFiles;
	}

	public long getNoOfFiles() {
		return noOfFiles;
	}

	public void setNoOfFiles(long noOfFiles) {
		this.noOfFiles = noOfFiles;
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
}
