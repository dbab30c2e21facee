/*
 * Declares the store operations that the backup jobs share, each scoped first by an int cloud id.
 * They cover reading and updating app settings and user fields, saving and updating batches and
 * attempts, and reading history figures. Several results are untyped Object arrays whose layout is
 * fixed by the implementation, not by this interface.
 */
package com.pg.dao;

import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.parablu.pcbd.domain.MSAppSetting;
import com.pg.domain.BackupAttempt;
import java.util.List;
import org.bson.types.ObjectId;

/**
 * Batches, attempts, overviews and settings shared by the backup components.
 */
public interface UtilDao {

	MSAppSetting getMSAppSettingsDetails(int cloudId);

	void updateServiceAppId(int cloudId, String serviceAppId);

	void updateAzureUniqueId(int cloudId, String userName, String azureUniqueId);

	void updateMSExchangeProtectionTime(int cloudId, String userName, long protectionTime, String groupName,
			String status, String type);

	Device getDeviceInfoByUUID(int cloudId, String deviceUUID);

	void saveBackupBatch(int cloudId, BackupBatch backupBatch);

	/**
	 * Takes the batch ObjectId and an int error code, unlike the String errorCode on
	 * ODBBackupBatch.
	 */
	void updateBackBatch(int cloudId, ObjectId batchId, String status, int errorCode);

	List<BackupBatch> getMsRestoreBatches(int cloudId);

	/**
	 * Takes the batch id as a String, while updateBackBatch takes an ObjectId.
	 */
	BackupAttempt getLastBackupAttemptById(int cloudId, String batchId);

	void saveBackupAttempt(int cloudId, BackupAttempt backupAttempt);

	void updateAttemptForRestart(int cloudId, ObjectId attemptId, String errorCode);

	void updateDeviceBackupOverView(int cloudId, DeviceBackupOverView overView);

	Object[] getBackupDateHistoryElement(int cloudId, String cloudName, String userName, String deviceUUID);

	Object[] getCountForJobType(int cloudId, String deviceUUID, String userName);

	/**
	 * The boxed Long return type allows a null result, and unboxing a null throws a
	 * NullPointerException.
	 */
	Long getFirstBackupEndDate(int cloudId, String userName, String deviceUUID);
}
