/*
 * Implements MSUtilDao with one MongoTemplate and no other shared state. Queue records and backup
 * batches move between QUEUED, STARTED, SCANNING and PAUSED, and the recovery updates reset
 * unfinished ones to QUEUED. Event hub entries are chosen by action and odStatus and aged out by
 * timestamp, so saveEventHubAction and updateEventHubTime keep them alive. Image queries are
 * composed from small criteria helpers (current and under) and run against whatever collection the
 * caller passes, so each query's result depends on that name being the device's destCollection.
 */
package com.parablu.pcbd.dao;

import com.parablu.pcbd.domain.AuditHistory;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.DeltaPath;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.parablu.pcbd.domain.EWSAppSetting;
import com.parablu.pcbd.domain.EventHub;
import com.parablu.pcbd.domain.FolderFileInfo;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.SiteDeltaPath;
import com.parablu.pcbd.domain.UserPolicy;
import com.parablu.pcbd.domain.UsersWOBackup;
import com.pg.domain.DriveFileInfo;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.impl.MSServiceImpl;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

/**
 * Records of the Microsoft 365 backups on MongoDB. Backup images live in the collection that the
 * device names (its destCollection); the newest revision of an item is the one stored last.
 */
public class MSUtilDaoImpl extends MongoDao implements MSUtilDao {

	/**
	 * The revision status string of deleted images, compared against each image's status field.
	 */
	private static final String DELETED = PCHelperConstant.REVISION_STATUS.DELETED.name();

	/**
	 * The action name that every start-backup event hub query filters on.
	 */
	private static final String START_BACKUP = "START_BACKUP";

	/**
	 * Batch statuses that count as unfinished; a batch with any other status is never picked up or
	 * reset by the incomplete queries.
	 */
	private static final List<String> INCOMPLETE = List.of(BackupBatch.STATUS.QUEUED.name(),
			BackupBatch.STATUS.STARTED.name(), BackupBatch.STATUS.SCANNING.name(), BackupBatch.STATUS.PAUSED.name());

	public MSUtilDaoImpl(MongoTemplate mongo) {
		super(mongo);
	}

	// settings

	@Override
	public EWSAppSetting getEwsAppSettingDetail(int cloudId) {
		// The query is empty, so findOne gives whichever EWSAppSetting document comes first,
		// whatever the cloudId.
		return mongo.findOne(new Query(), EWSAppSetting.class);
	}

	/**
	 * No EWS token is stored: one is asked for with the cloud's EWS app registration.
	 */
	@Override
	public String getEWSToken(int cloudId) {
		EWSAppSetting setting = getEwsAppSettingDetail(cloudId);
		// A missing setting gives an empty string without calling MSServiceImpl.
		return setting == null ? "" : MSServiceImpl.getEWSAccesToken(setting);
	}

	/**
	 * The thread size stored on the cloud record, 0 when none is.
	 */
	@Override
	public long getThreadSize(int cloudId, String cloudName) {
		// Reads the raw document from the clouds collection so that threadSize needs no field on a
		// mapped class.
		Document cloud = mongo.findOne(where("cloudId", cloudId), Document.class, "clouds");
		Object size = cloud == null ? null : cloud.get("threadSize");
		// A missing cloud, a missing field, or a non-numeric value such as the string "8" all give
		// 0. A Double of 8.7 gives 8 through longValue.
		return size instanceof Number ? ((Number) size).longValue() : 0;
	}

	// policies

	@Override
	public List<OfficeBackupPolicy> getAllOfficeBackupPolicies(int cloudId, String policyType) {
		return mongo.find(where("policyType", policyType), OfficeBackupPolicy.class);
	}

	@Override
	public List<OfficeBackupPolicy> getAllOfficePolicies(int cloudId, String policyType) {
		// Delegates, so this list is exactly the one getAllOfficeBackupPolicies gives.
		return getAllOfficeBackupPolicies(cloudId, policyType);
	}

	/**
	 * The policies of that type that this component runs (msAppBluKrypt names it, ignoring case).
	 */
	@Override
	public List<OfficeBackupPolicy> getAllOfficeBackupPoliciesForBluKrypt(int cloudId, String policyType) {
		// Pattern.quote escapes any regex characters in the component name, and the anchors demand
		// a whole-value match. For example, a name ab.c matches AB.C but neither abxc nor ab.c2.
		Pattern component = Pattern.compile("^" + Pattern.quote(PCHelperConstant.getComponentName()) + "$",
				Pattern.CASE_INSENSITIVE);
		return mongo.find(new Query(Criteria.where("policyType").is(policyType).and("msAppBluKrypt").regex(component)),
				OfficeBackupPolicy.class);
	}

	@Override
	public void saveOfficeBackupPolicy(int cloudId, OfficeBackupPolicy policy) {
		// Without an id, save would insert a second policy with the same name. Borrowing the
		// stored policy's id makes save replace it instead; when none is stored, the id stays null
		// and save inserts.
		if (policy.getId() == null) {
			OfficeBackupPolicy stored = getOfficeBackupPolicyFromLocal(cloudId, policy.getPolicyName());
			policy.setId(stored == null ? null : stored.getId());
		}
		mongo.save(policy);
	}

	@Override
	public OfficeBackupPolicy getOfficeBackupPolicyFromLocal(int cloudId, String policyName) {
		return mongo.findOne(where("policyName", policyName), OfficeBackupPolicy.class);
	}

	@Override
	public UserPolicy getUserPolicy(String userName, String type) {
		return mongo.findOne(where("userName", userName, "policyType", type), UserPolicy.class);
	}

	@Override
	public void saveUserPolicy(UserPolicy userPolicy) {
		// The delete runs first so the insert never sits beside an older policy for the same user
		// and type.
		deleteUserPolicy(userPolicy.getUserName(), userPolicy.getPolicyType());
		mongo.insert(userPolicy);
	}

	@Override
	public void deleteUserPolicy(String userName, String policyType) {
		mongo.remove(where("userName", userName, "policyType", policyType), UserPolicy.class);
	}

	@Override
	public void saveUserBeforeBackup(UsersWOBackup usersWOBackup) {
		mongo.insert(usersWOBackup);
	}

	@Override
	public void deleteUserAfterBackup(UsersWOBackup usersWOBackup) {
		// Only the user name is matched, so every row of that user is removed whatever else the
		// passed object holds.
		mongo.remove(where("userName", usersWOBackup.getUserName()), UsersWOBackup.class);
	}

	// queue records: one per device and policy

	@Override
	public ODBBackupBatch getQueuedBatch(String deviceUUID, String policyName, String status) {
		// Status must match exactly. If several records match, findOne gives one of them.
		return mongo.findOne(where("deviceUUID", deviceUUID, "policyName", policyName, "status", status),
				ODBBackupBatch.class);
	}

	@Override
	public ODBBackupBatch deleteAndCreateBatch(String deviceUUID, String policyName, ODBBackupBatch batch) {
		// Every record of the device and policy is removed first, so afterwards the saved batch is
		// the only one for the pair.
		mongo.remove(where("deviceUUID", deviceUUID, "policyName", policyName), ODBBackupBatch.class);
		// The policy name is set before saving so the new record carries the name it was cleared
		// under.
		batch.setPolicyName(policyName);
		return mongo.save(batch);
	}

	@Override
	public String saveBatchDetails(int cloudId, ODBBackupBatch batch, String policyName, long batchStartTime) {
		batch.setPolicyName(policyName);
		batch.setBatchStartTimestamp(batchStartTime);
		// insert assigns the id onto the batch object, and its hex string is returned for later
		// lookups.
		return mongo.insert(batch).getId().toString();
	}

	@Override
	public void updateBatchDetails(int cloudId, ODBBackupBatch batch, String policyName, long batchStartTime) {
		// Only status and the three counts are written, matched by the batch id; every other
		// stored field keeps its value.
		mongo.updateFirst(where("_id", batch.getId()), Update.update("status", batch.getStatus())
				.set("noOfFiles", batch.getNoOfFiles()).set("totalNoOfFiles", batch.getTotalNoOfFiles())
				.set("totalSizeToUpload", batch.getTotalSizeToUpload()), ODBBackupBatch.class);
	}

	/**
	 * The record is taken up: it is no longer queued.
	 */
	@Override
	public void updateMsgBatchStatus(ObjectId batchId, String policyName) {
		// Marks the record STARTED, so QUEUED-only queries such as getQueuedBatch with QUEUED and
		// deleteQueuedEntry no longer find it.
		mongo.updateFirst(where("_id", batchId), Update.update("status", BackupBatch.STATUS.STARTED.name()),
				ODBBackupBatch.class);
	}

	@Override
	public void updateDeferedBatchStatusInOdServer(ObjectId batchId, String policyName) {
		// Sets deferred on this one record only; isPrevBkpDeferred reads the same flag.
		mongo.updateFirst(where("_id", batchId), Update.update("deferred", true), ODBBackupBatch.class);
	}

	@Override
	public void deleteBatchFromOdServer(ObjectId batchId, String policyName) {
		mongo.remove(where("_id", batchId), ODBBackupBatch.class);
	}

	/**
	 * Hands the record to the component that now runs the policy.
	 */
	@Override
	public void saveBatch(int cloudId, String batchId, String orgPolicyName, String newPolicyName, String eventHubId,
			String msAppBluKrypt) {
		// new ObjectId throws IllegalArgumentException on a string that is not valid hex. Only
		// policyName and msAppBluKrypt change.
		mongo.updateFirst(where("_id", new ObjectId(batchId)),
				Update.update("policyName", newPolicyName).set("msAppBluKrypt", msAppBluKrypt), ODBBackupBatch.class);
	}

	@Override
	public List<ODBBackupBatch> getCurrentBatch(String policyName, String userName, String deviceUUID) {
		return mongo.find(where("policyName", policyName, "userName", userName, "deviceUUID", deviceUUID),
				ODBBackupBatch.class);
	}

	/**
	 * The user's last batch is still under way: its queue record is written again when it is gone.
	 */
	@Override
	public void checkBatchExistsOrNot(BackupBatch lastBatch, String policyName) {
		// A batch with a null id is skipped. The exists check stops a second record with the same
		// id from being inserted.
		if (lastBatch.getId() != null && !mongo.exists(where("_id", lastBatch.getId()), ODBBackupBatch.class)) {
			ODBBackupBatch record = new ODBBackupBatch();
			// copyProperties copies every property both classes share by name and compatible type.
			// When that includes the id, the new record reuses the batch's id, which is what the
			// exists check looks for next time.
			BeanUtils.copyProperties(lastBatch, record);
			record.setPolicyName(policyName);
			mongo.insert(record);
		}
	}

	@Override
	public void deleteQueuedEntry(int cloudId, String userName, String deviceUUID, String policyName) {
		// Only QUEUED records are removed, so a backup already taken up keeps its record.
		mongo.remove(where("userName", userName, "deviceUUID", deviceUUID, "policyName", policyName, "status",
				BackupBatch.STATUS.QUEUED.name()), ODBBackupBatch.class);
	}

	@Override
	public boolean isPrevBkpPaused(String deviceUUID, String policyName) {
		// True as soon as any record of the pair has paused true. No method in this class sets it
		// back to false.
		return mongo.exists(where("deviceUUID", deviceUUID, "policyName", policyName, "paused", true), ODBBackupBatch.class);
	}

	@Override
	public void updatePauseBkp(String deviceUUID, String policyName) {
		// updateMulti flags every record of the device and policy, not just one.
		mongo.updateMulti(where("deviceUUID", deviceUUID, "policyName", policyName), Update.update("paused", true),
				ODBBackupBatch.class);
	}

	@Override
	public boolean isPrevBkpDeferred(String deviceUUID, String policyName) {
		return mongo.exists(where("deviceUUID", deviceUUID, "policyName", policyName, "deferred", true),
				ODBBackupBatch.class);
	}

	@Override
	public void updateDeferredBkp(String deviceUUID, String policyName) {
		// Like updatePauseBkp, this flags every record of the pair.
		mongo.updateMulti(where("deviceUUID", deviceUUID, "policyName", policyName), Update.update("deferred", true),
				ODBBackupBatch.class);
	}

	// backup batches

	@Override
	public BackupBatch getLastBackupOnly(int cloudId, String userName, String deviceUUID) {
		// Gives the device's batch picked by newest on batchStartTimestamp, or null when the user
		// has none for that device.
		return mongo.findOne(newest(where("userName", userName, "deviceUUID", deviceUUID), "batchStartTimestamp"),
				BackupBatch.class);
	}

	@Override
	public BackupBatch getQueueBatchForFailedMailBox(int cloudId, String deviceUUID) {
		// Only QUEUED batches are considered.
		return mongo.findOne(newest(where("deviceUUID", deviceUUID, "status", BackupBatch.STATUS.QUEUED.name()),
				"batchStartTimestamp"), BackupBatch.class);
	}

	@Override
	public void updateFullBkpforBatch(int cloudId, String batchId) {
		// The id must be valid ObjectId hex, or the constructor throws before any update runs.
		mongo.updateFirst(where("_id", new ObjectId(batchId)), Update.update("fullBackup", true), BackupBatch.class);
	}

	@Override
	public void updateBkpBatchDetails(int cloudId, BackupBatch batch, long batchStartTime) {
		// Writes status, the two file counts and errorCode by id; other stored fields keep their
		// values.
		mongo.updateFirst(where("_id", batch.getId()), Update.update("status", batch.getStatus())
				.set("noOfFiles", batch.getNoOfFiles()).set("totalNoOfFiles", batch.getTotalNoOfFiles())
				.set("errorCode", batch.getErrorCode()), BackupBatch.class);
	}

	@Override
	public void updateBkpBatchDetailsEndTime(int cloudId, BackupBatch batch) {
		// Only the end timestamp is written.
		mongo.updateFirst(where("_id", batch.getId()), Update.update("batchEndTimestamp", batch.getBatchEndTimestamp()),
				BackupBatch.class);
	}

	@Override
	public void updateBatch(int cloudId, BackupBatch batch) {
		// Writes status and end timestamp together, in one update.
		mongo.updateFirst(where("_id", batch.getId()),
				Update.update("status", batch.getStatus()).set("batchEndTimestamp", batch.getBatchEndTimestamp()),
				BackupBatch.class);
	}

	/**
	 * After a failed crawl, the device's batch that was being scanned is queued again.
	 */
	@Override
	public void updateQueueOrScanProcessing(int cloudId, String deviceUUID) {
		// updateMulti resets every STARTED or SCANNING batch of the device; PAUSED and QUEUED ones
		// are left as they are.
		mongo.updateMulti(new Query(Criteria.where("deviceUUID").is(deviceUUID).and("status")
				.in(BackupBatch.STATUS.STARTED.name(), BackupBatch.STATUS.SCANNING.name())),
				Update.update("status", BackupBatch.STATUS.QUEUED.name()), BackupBatch.class);
	}

	/**
	 * Shared by every incomplete-batch read and reset so that all of them select the same batches.
	 */
	private static Query incomplete(String deviceType, boolean msStorage) {
		Criteria criteria = Criteria.where("deviceType").is(deviceType).and("status").in(INCOMPLETE);
		// msStorage true needs msBatch true, while false also matches batches with no msBatch
		// field. The sort by start timestamp, then _id, makes findOne give the earliest batch. For
		// example, two batches both started at 100 go in _id order.
		return new Query(msStorage ? criteria.and("msBatch").is(true) : criteria.and("msBatch").ne(true))
				.with(Sort.by("batchStartTimestamp", "_id"));
	}

	@Override
	public List<BackupBatch> getAllIncompleteBatch(int cloudId, String deviceType) {
		return mongo.find(incomplete(deviceType, false), BackupBatch.class);
	}

	@Override
	public BackupBatch getIncompleteBatch(int cloudId, String deviceType) {
		// The two-argument form always excludes msBatch batches.
		return getIncompleteBatch(cloudId, deviceType, false);
	}

	@Override
	public BackupBatch getIncompleteBatch(int cloudId, String deviceType, boolean msStorage) {
		return mongo.findOne(incomplete(deviceType, msStorage), BackupBatch.class);
	}

	@Override
	public void updateAllIncompleteBatchQueueStatus(int cloudId, String deviceType) {
		// Every unfinished non-msBatch batch of the type becomes QUEUED, so PAUSED, STARTED and
		// SCANNING ones are all reset.
		mongo.updateMulti(incomplete(deviceType, false), Update.update("status", BackupBatch.STATUS.QUEUED.name()),
				BackupBatch.class);
	}

	@Override
	public void updateAllIncompleteBatchQueueStatusMSStorage(int cloudId, String deviceType) {
		// Same reset, limited to batches flagged msBatch.
		mongo.updateMulti(incomplete(deviceType, true), Update.update("status", BackupBatch.STATUS.QUEUED.name()),
				BackupBatch.class);
	}

	// event hub: device actions; odStatus is set once an action is handled

	@Override
	public List<EventHub> getEventHubForDeviceUUID(int cloudId, String deviceUUID) {
		return mongo.find(where("deviceUUID", deviceUUID), EventHub.class);
	}

	@Override
	public List<EventHub> getStartBackupEventHubList(int cloudId) {
		// ne(true) also matches entries with no odStatus field, across every device type.
		return mongo.find(new Query(Criteria.where("action").is(START_BACKUP).and("odStatus").ne(true)), EventHub.class);
	}

	@Override
	public List<EventHub> getStartBackupEventHubList(int cloudId, String deviceType) {
		return mongo.find(new Query(Criteria.where("action").is(START_BACKUP).and("odStatus").ne(true).and("deviceType")
				.is(deviceType)), EventHub.class);
	}

	@Override
	public List<EventHub> getStartBackupEventHubListForBlukrypt(int cloudId) {
		// Gives the same list as getStartBackupEventHubList for the cloud.
		return getStartBackupEventHubList(cloudId);
	}

	@Override
	public List<EventHub> getFailedStartEventHubList(int cloudId, String deviceType) {
		// Matches the literal status "FAILED" and does not look at odStatus.
		return mongo.find(where("action", START_BACKUP, "status", "FAILED", "deviceType", deviceType), EventHub.class);
	}

	@Override
	public ObjectId saveEventHubAction(int cloudId, EventHub eventHub) {
		// A timestamp of 0 counts as unset. Without a stamp, the entry would be older than a day
		// and fall to the next removeOldEventHub.
		if (eventHub.getTimestamp() == 0) {
			eventHub.setTimestamp(System.currentTimeMillis());
		}
		// insert assigns the id, which is returned for later updates or deletes.
		return mongo.insert(eventHub).getId();
	}

	@Override
	public void updateEventHubTime(int cloudId, String eventHubId) {
		// A null or non-hex id is ignored silently rather than throwing.
		if (eventHubId != null && ObjectId.isValid(eventHubId)) {
			mongo.updateFirst(where("_id", new ObjectId(eventHubId)), Update.update("timestamp", System.currentTimeMillis()),
					EventHub.class);
		}
	}

	@Override
	public void updateEventHubOdStatus(int cloudId, ObjectId eventHubId) {
		// Once set, the entry drops out of both start-backup lists.
		mongo.updateFirst(where("_id", eventHubId), Update.update("odStatus", true), EventHub.class);
	}

	@Override
	public void deleteEventHub(int cloudId, ObjectId eventHubId) {
		mongo.remove(where("_id", eventHubId), EventHub.class);
	}

	@Override
	public void deleteEventHub(int cloudId, String userName, String status) {
		// Removes every entry of that user with that status, not just one.
		mongo.remove(where("userName", userName, "status", status), EventHub.class);
	}

	/**
	 * Drops the entries not touched for a day.
	 */
	@Override
	public void removeOldEventHub(int cloudId) {
		// The cutoff is 86,400,000 ms before now; for example, at 1,000,000,000 it is 913,600,000.
		long dayAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1);
		// lt never matches an entry with no timestamp field, so such entries are kept.
		mongo.remove(new Query(Criteria.where("timestamp").lt(dayAgo)), EventHub.class);
	}

	@Override
	public void deleteActionBasedOnBackupBatchStatus(int cloudId, String deviceUUID, String action) {
		// No batch is read here: every entry of the device with that action is removed.
		mongo.remove(where("deviceUUID", deviceUUID, "action", action), EventHub.class);
	}

	// delta positions

	@Override
	public String getDeltaLinkForPathAndUser(String path, String userName) {
		DeltaPath row = mongo.findOne(where("path", path, "userName", userName), DeltaPath.class);
		// Null both when no row exists and when the row has no deltaLink.
		return row == null ? null : row.getDeltaLink();
	}

	@Override
	public void updateDeltaForPathAndUser(String path, String userName, String deltaLink) {
		// upsert creates the row from the path and user name when it is missing, so the first call
		// needs no separate insert.
		mongo.upsert(where("path", path, "userName", userName), Update.update("deltaLink", deltaLink), DeltaPath.class);
	}

	@Override
	public List<DeltaPath> getAllDeltaLinkUser(String userName) {
		return mongo.find(where("userName", userName), DeltaPath.class);
	}

	@Override
	public void deletedeltPathForUser(String path, String userName) {
		mongo.remove(where("path", path, "userName", userName), DeltaPath.class);
	}

	@Override
	public String getDeltaLinkForPathAndUserTasks(String path, String userName, String listId) {
		// Unlike getDeltaLinkForPathAndUser, this also matches on listId.
		DeltaPath row = mongo.findOne(where("path", path, "userName", userName, "listId", listId), DeltaPath.class);
		return row == null ? null : row.getDeltaLink();
	}

	@Override
	public void updateDeltaForPathAndUserTasks(String path, String listId, String userName, String deltaToken) {
		// The parameters arrive as listId, then userName, while the getter takes userName, then
		// listId; mixing them up stores the link under the wrong key.
		mongo.upsert(where("path", path, "userName", userName, "listId", listId), Update.update("deltaLink", deltaToken),
				DeltaPath.class);
	}

	@Override
	public List<String> getListIdsForSiteId(String siteId) {
		// findDistinct gives each listId once, copied into an ArrayList the caller can change.
		return new ArrayList<>(mongo.findDistinct(where("siteId", siteId), "listId", SiteDeltaPath.class, String.class));
	}

	@Override
	public List<SiteDeltaPath> getDeltaTokenForSite(String siteId) {
		return mongo.find(where("siteId", siteId), SiteDeltaPath.class);
	}

	@Override
	public SiteDeltaPath getDeltaTokenForSiteAndList(String siteId, String listId) {
		return mongo.findOne(where("siteId", siteId, "listId", listId), SiteDeltaPath.class);
	}

	@Override
	public void updateDeltaTokenForSiteAndList(String siteId, String listId, String deltaToken, String listName) {
		// Creates the row when it is missing; listName is written to the siteName field.
		mongo.upsert(where("siteId", siteId, "listId", listId),
				Update.update("deltaToken", deltaToken).set("siteName", listName), SiteDeltaPath.class);
	}

	@Override
	public void deleteDeltaTokenForSiteAndList(String siteId, String listId) {
		mongo.remove(where("siteId", siteId, "listId", listId), SiteDeltaPath.class);
	}

	// backup images

	private BackUpImage newestImage(Criteria criteria, String destCollection) {
		// Picks one image through newest from the collection named by the caller, not from the
		// mapped class's own collection.
		return mongo.findOne(newest(new Query(criteria)), BackUpImage.class, destCollection);
	}

	private static Criteria current(Criteria criteria) {
		// ne(DELETED) also matches images with no status field.
		return criteria.and("status").ne(DELETED);
	}

	private static Criteria under(String path) {
		// Matches the path itself or anything below it. Quoting keeps regex characters in the path
		// literal, and the trailing slash is needed: path /a matches /a and /a/b but not /ab.
		return new Criteria().orOperator(Criteria.where("devicePath").is(path),
				Criteria.where("devicePath").regex("^" + Pattern.quote(path + "/")));
	}

	@Override
	public BackUpImage getBackupImageForItemId(int cloudId, String itemId, String destCollection, String deviceUUID) {
		return newestImage(current(Criteria.where("odItemId").is(itemId).and("deviceUUID").is(deviceUUID)), destCollection);
	}

	@Override
	public BackUpImage getBackupImageForItemId(int cloudId, String itemId, String basePath, String destCollection,
			String deviceUUID) {
		// andOperator adds the subtree condition alongside the item and device filters.
		return newestImage(current(Criteria.where("odItemId").is(itemId).and("deviceUUID").is(deviceUUID))
				.andOperator(under(basePath)), destCollection);
	}

	@Override
	public BackUpImage getBackupImageForItemIdWOStatus(int cloudId, String itemId, String destCollection,
			String deviceUUID) {
		// No status filter, so a DELETED revision can be the one returned.
		return newestImage(Criteria.where("odItemId").is(itemId).and("deviceUUID").is(deviceUUID), destCollection);
	}

	@Override
	public BackUpImage getBackupImageForItemIdAndVersionId(int cloudId, String itemId, String versionId,
			String destCollection, String deviceUUID) {
		return newestImage(current(Criteria.where("odItemId").is(itemId).and("versionId").is(versionId).and("deviceUUID")
				.is(deviceUUID)), destCollection);
	}

	@Override
	public boolean isLastVersionDeletedForItemId(int cloudId, String itemId, String deviceUUID, String destCollection) {
		BackUpImage last = getBackupImageForItemIdWOStatus(cloudId, itemId, destCollection, deviceUUID);
		// No image at all gives false; only a newest revision that is DELETED gives true.
		return last != null && DELETED.equals(last.getStatus());
	}

	@Override
	public BackUpImage getBackupImageFolder(int cloudId, String parentPath, String folderName, String destCollection,
			String deviceUUID) {
		// Finds a folder by its parent path plus its own name, skipping deleted revisions.
		return newestImage(current(Criteria.where("folder").is(true).and("devicePath").is(parentPath).and("fileName")
				.is(folderName).and("deviceUUID").is(deviceUUID)), destCollection);
	}

	@Override
	public BackUpImage getBackupImageFolderForItemIdForModified(int cloudId, String itemId, String destCollection) {
		// Matches on the folder flag and item id only, with deleted revisions included.
		return newestImage(Criteria.where("folder").is(true).and("odItemId").is(itemId), destCollection);
	}

	@Override
	public BackUpImage getDeletedBkpImageforPathandFile(int cloudId, String deviceUUID, String devicePath,
			String fileName, String destCollection) {
		// Only DELETED revisions of that path and name are considered.
		return newestImage(Criteria.where("deviceUUID").is(deviceUUID).and("devicePath").is(devicePath).and("fileName")
				.is(fileName).and("status").is(DELETED), destCollection);
	}

	@Override
	public List<BackUpImage> getChildrenByFolder(int cloudId, String path, String deviceUUID, String destCollection) {
		// devicePath must equal the path, so only direct children come back.
		return mongo.find(new Query(current(Criteria.where("devicePath").is(path).and("deviceUUID").is(deviceUUID))),
				BackUpImage.class, destCollection);
	}

	@Override
	public List<BackUpImage> getALLSubChildrenByFolder(int cloudId, String path, String deviceUUID,
			String destCollection) {
		// Uses under, so the result holds the whole subtree, including images whose devicePath is
		// the path itself.
		return mongo.find(new Query(current(Criteria.where("deviceUUID").is(deviceUUID)).andOperator(under(path))),
				BackUpImage.class, destCollection);
	}

	@Override
	public void saveDeletedBackupImage(int cloudId, BackUpImage image, String destCollection) {
		// Clearing the id makes insert create a new document rather than hit a duplicate-key error
		// on the earlier revision's _id. The passed object's id is changed as a side effect.
		image.setId(null);
		mongo.insert(image, destCollection);
	}

	@Override
	public void saveDeletedBackupImageForMail(int cloudId, BackUpImage image, String destCollection) {
		// Stores mail images the same way as any other image.
		saveDeletedBackupImage(cloudId, image, destCollection);
	}

	@Override
	public void checkAndDeleteCPFile(int cloudId, String itemId, String deviceUUID, String productType,
			BackUpImage deletedImage, String destCollection) {
		// A null image does nothing; otherwise it is stored as a new revision.
		if (deletedImage != null) {
			saveDeletedBackupImage(cloudId, deletedImage, destCollection);
		}
	}

	@Override
	public void deleteMailsForPath(int cloudId, String path, String deviceUUID, String destCollection) {
		// Documents are removed outright, not marked DELETED, and only those flagged mail under
		// the path.
		mongo.remove(new Query(Criteria.where("deviceUUID").is(deviceUUID).and("mail").is(true).andOperator(under(path))),
				destCollection);
	}

	@Override
	public void deleteAllFilesUnderFolder(int cloudId, String path, String deviceUUID, String destCollection) {
		// Removes every image of the device in the subtree, deleted revisions included.
		mongo.remove(new Query(Criteria.where("deviceUUID").is(deviceUUID).andOperator(under(path))), destCollection);
	}

	// items queued for upload

	@Override
	public boolean saveDriveItem(int cloudId, DriveFileInfo driveFileInfo) {
		mongo.insert(driveFileInfo);
		// Always true; a failing insert throws instead of returning false.
		return true;
	}

	@Override
	public long getTotalFilesCountByBatchId(String batchId, String deviceUUID) {
		// backupBatchId is matched as the string passed in.
		return mongo.count(where("backupBatchId", batchId, "deviceUUID", deviceUUID), DriveFileInfo.class);
	}

	@Override
	public long getTotalFilesCountByDeviceUUID(String deviceUUID) {
		// ne(true) counts items whose failed flag is false or missing, the complement of
		// getTotaFailedlFilesFromPrevBackup.
		return mongo.count(new Query(Criteria.where("deviceUUID").is(deviceUUID).and("failed").ne(true)), DriveFileInfo.class);
	}

	@Override
	public long getTotaFailedlFilesFromPrevBackup(String deviceUUID) {
		return mongo.count(where("deviceUUID", deviceUUID, "failed", true), DriveFileInfo.class);
	}

	@Override
	public void saveFolderItem(FolderFileInfo folderFileInfo) {
		// Keeps one row per device and item path. upsert inserts the row with those two fields
		// from the filter plus itemId, and later calls only overwrite itemId.
		mongo.upsert(where("deviceUUID", folderFileInfo.getDeviceUUID(), "itemPath", folderFileInfo.getItemPath()),
				Update.update("itemId", folderFileInfo.getItemId()), FolderFileInfo.class);
	}

	// overviews and audit

	@Override
	public void updateOverViewStatus(int cloudId, String deviceUUID, int errorCode) {
		// The error code is stored as text, for example 401 becomes "401", and only on the first
		// overview found for the UUID.
		mongo.updateFirst(where("deviceUUID", deviceUUID), Update.update("reason", String.valueOf(errorCode)),
				DeviceBackupOverView.class);
	}

	@Override
	public void updateOverViewStatusScan(int cloudId, String deviceUUID, String status) {
		// Writes lastBkpStatus on the first overview found for the UUID.
		mongo.updateFirst(where("deviceUUID", deviceUUID), Update.update("lastBkpStatus", status),
				DeviceBackupOverView.class);
	}

	@Override
	public void saveStatisticToDatabase(int cloudId, AuditHistory auditHistory) {
		// Each call adds a new audit record.
		mongo.insert(auditHistory);
	}
}
