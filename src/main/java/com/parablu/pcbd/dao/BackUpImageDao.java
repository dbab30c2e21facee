/*
 * Declares lookups of backup batches by batch id or device UUID, and the stored size one user's
 * images take on one device.
 */
package com.parablu.pcbd.dao;

import com.parablu.pcbd.domain.BackupBatch;
import org.bson.types.ObjectId;

/**
 * Backup batches and the storage their images use.
 */
public interface BackUpImageDao {

	BackupBatch getBackupBatchById(int cloudId, String batchId);

	BackupBatch getBackupBatchByDeviceUUID(int cloudId, String deviceUUID);

	long getTotalSizeUsedByUserForDevice(int cloudId, String userName, ObjectId deviceId);
}
