/*
 * Reads and writes the MongoDB records behind Microsoft 365 backups through the MongoTemplate that
 * MongoDao holds: app settings, users, devices, backup batches and their attempts, per-user
 * protection times and restore events. Each method is a single query or write and keeps no state
 * of its own. Filters come from the inherited where and newest helpers. Statuses are compared
 * against the COMPLETED string.
 */
package com.pg.dao;

import com.parablu.pcbd.dao.MongoDao;
import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.parablu.pcbd.domain.MSAppSetting;
import com.parablu.pcbd.domain.RestoreEvents;
import com.parablu.pcbd.domain.User;
import com.pg.domain.BackupAttempt;
import java.util.List;
import org.bson.types.ObjectId;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

public class UtilDaoImpl extends MongoDao implements UtilDao {

	/** Latest Microsoft 365 Backup Storage protection time of a user, per workload. */
	public static final String PROTECTION_TIMES = "protectionTimes";

	/**
	 * The enum's name, so queries compare against plain status strings such as the "COMPLETED"
	 * that DaoTest stores.
	 */
	private static final String COMPLETED = BackupBatch.STATUS.COMPLETED.name();

	public UtilDaoImpl(MongoTemplate mongo) {
		super(mongo);
	}

	@Override
	public MSAppSetting getMSAppSettingsDetails(int cloudId) {
		// An empty query matches every settings record, so this returns whichever one MongoDB
		// yields first, or null when there is none.
		return mongo.findOne(new Query(), MSAppSetting.class);
	}

	@Override
	public void updateServiceAppId(int cloudId, String serviceAppId) {
		// An upsert on an empty query updates the first settings record or, when none exists,
		// creates one that holds only serviceAppId.
		mongo.upsert(new Query(), Update.update("serviceAppId", serviceAppId), MSAppSetting.class);
	}

	@Override
	public void updateAzureUniqueId(int cloudId, String userName, String azureUniqueId) {
		// updateMulti changes every User with this userName, not just the first one found.
		mongo.updateMulti(where("userName", userName), Update.update("azureUniqueId", azureUniqueId), User.class);
	}

	@Override
	public void updateMSExchangeProtectionTime(int cloudId, String userName, long protectionTime, String groupName,
			String status, String type) {
		// Keeps one record per user and workload type in the protectionTimes collection. The first
		// call inserts it with userName and type copied from the query, and later calls overwrite
		// the time, group and status.
		mongo.upsert(where("userName", userName, "type", type), Update.update("protectionTime", protectionTime)
				.set("groupName", groupName).set("status", status), PROTECTION_TIMES);
	}

	@Override
	public Device getDeviceInfoByUUID(int cloudId, String deviceUUID) {
		return mongo.findOne(where("deviceUUID", deviceUUID), Device.class);
	}

	@Override
	public void saveBackupBatch(int cloudId, BackupBatch backupBatch) {
		mongo.save(backupBatch);
	}

	@Override
	public void updateBackBatch(int cloudId, ObjectId batchId, String status, int errorCode) {
		// The numeric code is stored as a string, so 0 becomes "0".
		mongo.updateFirst(where("_id", batchId), Update.update("status", status).set("errorCode", String.valueOf(errorCode)),
				BackupBatch.class);
	}

	/**
	 * The Microsoft 365 Backup Storage batches not completed yet.
	 */
	@Override
	public List<BackupBatch> getMsRestoreBatches(int cloudId) {
		// $ne also matches batches that have no status field at all.
		return mongo.find(new Query(Criteria.where("msBatch").is(true).and("status").ne(COMPLETED)), BackupBatch.class);
	}

	@Override
	public BackupAttempt getLastBackupAttemptById(int cloudId, String batchId) {
		// Several attempts can share one batchId; newest decides which one comes back, and null
		// comes back when none match.
		return mongo.findOne(newest(where("batchId", batchId)), BackupAttempt.class);
	}

	@Override
	public void saveBackupAttempt(int cloudId, BackupAttempt backupAttempt) {
		mongo.save(backupAttempt);
	}

	@Override
	public void updateAttemptForRestart(int cloudId, ObjectId attemptId, String errorCode) {
		// Stamps the attempt's end with the current clock time alongside the error code; its other
		// fields are left as they were.
		mongo.updateFirst(where("_id", attemptId),
				Update.update("errorCode", errorCode).set("batchEndTimestamp", System.currentTimeMillis()), BackupAttempt.class);
	}

	@Override
	public void updateDeviceBackupOverView(int cloudId, DeviceBackupOverView overView) {
		// save inserts when the overview has no id and replaces the whole stored document when it
		// has one.
		mongo.save(overView);
	}

	/**
	 * From the device's batches: [0] end of the last completed one, [1] start of the first one, [2]
	 * status, [3] error code and [4] start of the latest one, [5] its total and [6] remaining files.
	 */
	@Override
	public Object[] getBackupDateHistoryElement(int cloudId, String cloudName, String userName, String deviceUUID) {
		// When the device has no batch, the timestamps, status and code stay null and both counts
		// stay "0".
		Object[] history = { null, null, null, null, null, "0", "0" };
		Query ofDevice = where("userName", userName, "deviceUUID", deviceUUID);
		// Built afresh instead of from ofDevice, because ofDevice gets an ascending sort further
		// down.
		BackupBatch completed = mongo.findOne(newest(where("userName", userName, "deviceUUID", deviceUUID, "status", COMPLETED),
				"batchEndTimestamp"), BackupBatch.class);
		if (completed != null) {
			history[0] = completed.getBatchEndTimestamp();
		}
		// Query.of copies ofDevice, so the sort added to ofDevice below does not reach this query;
		// swapping the two look-ups would let that sort leak in.
		BackupBatch latest = mongo.findOne(newest(Query.of(ofDevice), "batchStartTimestamp"), BackupBatch.class);
		if (latest != null) {
			// The same filter sorted by ascending start gives the earliest batch. It is non-null
			// here because latest matched the same filter.
			BackupBatch first = mongo.findOne(ofDevice.with(Sort.by("batchStartTimestamp")),
					BackupBatch.class);
			history[1] = first.getBatchStartTimestamp();
			history[2] = latest.getStatus();
			history[3] = latest.getErrorCode() == null ? "" : latest.getErrorCode();
			history[4] = latest.getBatchStartTimestamp();
			// Both counts are stored as strings; a value that is not a number throws
			// NumberFormatException.
			long total = latest.getTotalNoOfFiles() == null ? 0 : Long.parseLong(latest.getTotalNoOfFiles());
			// Only the part before the slash is used, so "40/100" gives 40.
			String uploaded = latest.getUploadedFiles() == null ? "0" : latest.getUploadedFiles().split("/")[0];
			history[5] = String.valueOf(total);
			// Remaining is total less uploaded, floored at zero: a total of 100 with "40/100"
			// gives "60", while "120/100" gives "0".
			history[6] = String.valueOf(Math.max(0, total - Long.parseLong(uploaded)));
		}
		return history;
	}

	/**
	 * [0] restores and [1] completed backups of the device.
	 */
	@Override
	public Object[] getCountForJobType(int cloudId, String deviceUUID, String userName) {
		// Restores are counted by device alone; backups are counted only when user and device both
		// match and the status is COMPLETED.
		return new Object[] { mongo.count(where("deviceUUID", deviceUUID), RestoreEvents.class),
				mongo.count(where("deviceUUID", deviceUUID, "userName", userName, "status", COMPLETED), BackupBatch.class) };
	}

	@Override
	public Long getFirstBackupEndDate(int cloudId, String userName, String deviceUUID) {
		// Sorting by ascending end time puts the earliest completed batch first; the result is
		// null when the device has none.
		BackupBatch first = mongo.findOne(where("userName", userName, "deviceUUID", deviceUUID, "status", COMPLETED)
				.with(Sort.by("batchEndTimestamp")), BackupBatch.class);
		return first == null ? null : first.getBatchEndTimestamp();
	}
}
