/*
 * Declares every storage operation the Microsoft 365 backup code needs, grouped as settings,
 * policies, queue records, batches, event hub actions, delta positions, images, upload items and
 * overviews. Image methods take the destCollection to search, so callers must first read it from
 * the device. Queue records (ODBBackupBatch) are keyed by device UUID and policy name. Delta
 * positions are keyed by path and user, path, user and list, or site and list. Batches and queue
 * records move through statuses, and several methods here put unfinished ones back to QUEUED after
 * a failure.
 */
package com.parablu.pcbd.dao;

import com.parablu.pcbd.domain.AuditHistory;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.DeltaPath;
import com.parablu.pcbd.domain.EWSAppSetting;
import com.parablu.pcbd.domain.EventHub;
import com.parablu.pcbd.domain.FolderFileInfo;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.SiteDeltaPath;
import com.parablu.pcbd.domain.UserPolicy;
import com.parablu.pcbd.domain.UsersWOBackup;
import com.pg.domain.DriveFileInfo;
import java.util.List;
import org.bson.types.ObjectId;

/**
 * Records of the Microsoft 365 backups: policies, queue records, batches, event hub actions, delta
 * positions, backup images and the items queued for upload.
 */
public interface MSUtilDao {

	// settings
	EWSAppSetting getEwsAppSettingDetail(int cloudId);

	/**
	 * The implementation asks for a fresh token with the stored EWS app setting, and gives an
	 * empty string when no setting exists.
	 */
	String getEWSToken(int cloudId);

	/**
	 * The implementation reads threadSize from the cloud's raw record and gives 0 when the record
	 * or field is missing or not a number.
	 */
	long getThreadSize(int cloudId, String cloudName);

	// policies
	List<OfficeBackupPolicy> getAllOfficeBackupPolicies(int cloudId, String policyType);

	/**
	 * Gives the same list as getAllOfficeBackupPolicies in the implementation.
	 */
	List<OfficeBackupPolicy> getAllOfficePolicies(int cloudId, String policyType);

	/**
	 * Narrows the list to policies whose msAppBluKrypt equals this component's name, compared
	 * without case.
	 */
	List<OfficeBackupPolicy> getAllOfficeBackupPoliciesForBluKrypt(int cloudId, String policyType);

	/**
	 * Reuses the id of a stored policy with the same name when the passed policy has none, so
	 * saving updates rather than duplicates.
	 */
	void saveOfficeBackupPolicy(int cloudId, OfficeBackupPolicy policy);

	OfficeBackupPolicy getOfficeBackupPolicyFromLocal(int cloudId, String policyName);

	UserPolicy getUserPolicy(String userName, String type);

	/**
	 * Deletes any stored policy with the same user and type before inserting, so at most one is
	 * kept per pair through this call.
	 */
	void saveUserPolicy(UserPolicy userPolicy);

	void deleteUserPolicy(String userName, String policyType);

	void saveUserBeforeBackup(UsersWOBackup usersWOBackup);

	/**
	 * The implementation removes every row with the passed object's user name.
	 */
	void deleteUserAfterBackup(UsersWOBackup usersWOBackup);

	// queue records
	ODBBackupBatch getQueuedBatch(String deviceUUID, String policyName, String status);

	/**
	 * Removes all queue records of the device and policy before saving the new one, so this batch
	 * is the only record left for that pair.
	 */
	ODBBackupBatch deleteAndCreateBatch(String deviceUUID, String policyName, ODBBackupBatch batch);

	/**
	 * Returns the hex string of the id assigned on insert.
	 */
	String saveBatchDetails(int cloudId, ODBBackupBatch batch, String policyName, long batchStartTime);

	void updateBatchDetails(int cloudId, ODBBackupBatch batch, String policyName, long batchStartTime);

	void updateMsgBatchStatus(ObjectId batchId, String policyName);

	void updateDeferedBatchStatusInOdServer(ObjectId batchId, String policyName);

	void deleteBatchFromOdServer(ObjectId batchId, String policyName);

	/**
	 * Moves a queue record to another policy name and component, identified by the batch id as an
	 * ObjectId hex string.
	 */
	void saveBatch(int cloudId, String batchId, String orgPolicyName, String newPolicyName, String eventHubId,
			String msAppBluKrypt);

	List<ODBBackupBatch> getCurrentBatch(String policyName, String userName, String deviceUUID);

	/**
	 * Writes a queue record for the batch only when none with its id exists.
	 */
	void checkBatchExistsOrNot(BackupBatch lastBatch, String policyName);

	/**
	 * Removes only records still QUEUED; started ones stay.
	 */
	void deleteQueuedEntry(int cloudId, String userName, String deviceUUID, String policyName);

	/**
	 * True once any record of the device and policy carries paused, which updatePauseBkp sets.
	 */
	boolean isPrevBkpPaused(String deviceUUID, String policyName);

	void updatePauseBkp(String deviceUUID, String policyName);

	/**
	 * True once any record of the pair carries deferred, which updateDeferredBkp and
	 * updateDeferedBatchStatusInOdServer set.
	 */
	boolean isPrevBkpDeferred(String deviceUUID, String policyName);

	void updateDeferredBkp(String deviceUUID, String policyName);

	// backup batches
	BackupBatch getLastBackupOnly(int cloudId, String userName, String deviceUUID);

	BackupBatch getQueueBatchForFailedMailBox(int cloudId, String deviceUUID);

	void updateFullBkpforBatch(int cloudId, String batchId);

	void updateBkpBatchDetails(int cloudId, BackupBatch batch, long batchStartTime);

	void updateBkpBatchDetailsEndTime(int cloudId, BackupBatch batch);

	void updateBatch(int cloudId, BackupBatch batch);

	/**
	 * Puts the device's STARTED or SCANNING batches back to QUEUED.
	 */
	void updateQueueOrScanProcessing(int cloudId, String deviceUUID);

	List<BackupBatch> getAllIncompleteBatch(int cloudId, String deviceType);

	BackupBatch getIncompleteBatch(int cloudId, String deviceType);

	/**
	 * msStorage chooses between batches flagged msBatch and all others; the two-argument form
	 * reads the others.
	 */
	BackupBatch getIncompleteBatch(int cloudId, String deviceType, boolean msStorage);

	/**
	 * Resets every incomplete batch of the type to QUEUED, PAUSED ones included.
	 */
	void updateAllIncompleteBatchQueueStatus(int cloudId, String deviceType);

	void updateAllIncompleteBatchQueueStatusMSStorage(int cloudId, String deviceType);

	// event hub
	List<EventHub> getEventHubForDeviceUUID(int cloudId, String deviceUUID);

	/**
	 * Lists START_BACKUP actions not yet marked handled through updateEventHubOdStatus.
	 */
	List<EventHub> getStartBackupEventHubList(int cloudId);

	List<EventHub> getStartBackupEventHubList(int cloudId, String deviceType);

	List<EventHub> getStartBackupEventHubListForBlukrypt(int cloudId);

	List<EventHub> getFailedStartEventHubList(int cloudId, String deviceType);

	/**
	 * Stamps the current time when the entry's timestamp is 0, and returns the id assigned on
	 * insert.
	 */
	ObjectId saveEventHubAction(int cloudId, EventHub eventHub);

	/**
	 * Refreshes an entry's timestamp so that removeOldEventHub keeps it for another day.
	 */
	void updateEventHubTime(int cloudId, String eventHubId);

	void updateEventHubOdStatus(int cloudId, ObjectId eventHubId);

	void deleteEventHub(int cloudId, ObjectId eventHubId);

	void deleteEventHub(int cloudId, String userName, String status);

	/**
	 * Removes entries whose timestamp is more than a day old.
	 */
	void removeOldEventHub(int cloudId);

	void deleteActionBasedOnBackupBatchStatus(int cloudId, String deviceUUID, String action);

	// delta positions
	String getDeltaLinkForPathAndUser(String path, String userName);

	void updateDeltaForPathAndUser(String path, String userName, String deltaLink);

	List<DeltaPath> getAllDeltaLinkUser(String userName);

	void deletedeltPathForUser(String path, String userName);

	String getDeltaLinkForPathAndUserTasks(String path, String userName, String listId);

	/**
	 * Takes listId before userName, unlike getDeltaLinkForPathAndUserTasks, which takes it last.
	 */
	void updateDeltaForPathAndUserTasks(String path, String listId, String userName, String deltaToken);

	List<String> getListIdsForSiteId(String siteId);

	List<SiteDeltaPath> getDeltaTokenForSite(String siteId);

	SiteDeltaPath getDeltaTokenForSiteAndList(String siteId, String listId);

	/**
	 * Creates the row when missing.
	 */
	void updateDeltaTokenForSiteAndList(String siteId, String listId, String deltaToken, String listName);

	void deleteDeltaTokenForSiteAndList(String siteId, String listId);

	// backup images
	BackUpImage getBackupImageForItemId(int cloudId, String itemId, String destCollection, String deviceUUID);

	/**
	 * Also requires the image's devicePath to be basePath itself or somewhere below it.
	 */
	BackUpImage getBackupImageForItemId(int cloudId, String itemId, String basePath, String destCollection,
			String deviceUUID);

	/**
	 * Includes DELETED revisions, unlike getBackupImageForItemId.
	 */
	BackUpImage getBackupImageForItemIdWOStatus(int cloudId, String itemId, String destCollection, String deviceUUID);

	BackUpImage getBackupImageForItemIdAndVersionId(int cloudId, String itemId, String versionId,
			String destCollection, String deviceUUID);

	/**
	 * True only when the item's newest revision, deleted ones included, has DELETED status.
	 */
	boolean isLastVersionDeletedForItemId(int cloudId, String itemId, String deviceUUID, String destCollection);

	BackUpImage getBackupImageFolder(int cloudId, String parentPath, String folderName, String destCollection,
			String deviceUUID);

	BackUpImage getBackupImageFolderForItemIdForModified(int cloudId, String itemId, String destCollection);

	BackUpImage getDeletedBkpImageforPathandFile(int cloudId, String deviceUUID, String devicePath, String fileName,
			String destCollection);

	/**
	 * Direct children only: images whose devicePath equals the path.
	 */
	List<BackUpImage> getChildrenByFolder(int cloudId, String path, String deviceUUID, String destCollection);

	/**
	 * The whole subtree, including images whose devicePath is the path itself.
	 */
	List<BackUpImage> getALLSubChildrenByFolder(int cloudId, String path, String deviceUUID, String destCollection);

	/**
	 * Stores the image as a new document, never overwriting the earlier revision.
	 */
	void saveDeletedBackupImage(int cloudId, BackUpImage image, String destCollection);

	void saveDeletedBackupImageForMail(int cloudId, BackUpImage image, String destCollection);

	void checkAndDeleteCPFile(int cloudId, String itemId, String deviceUUID, String productType,
			BackUpImage deletedImage, String destCollection);

	void deleteMailsForPath(int cloudId, String path, String deviceUUID, String destCollection);

	/**
	 * Removes every image under the path from the collection, deleted revisions included.
	 */
	void deleteAllFilesUnderFolder(int cloudId, String path, String deviceUUID, String destCollection);

	// items queued for upload
	boolean saveDriveItem(int cloudId, DriveFileInfo driveFileInfo);

	/**
	 * Counts the items queued for upload that carry that batch id.
	 */
	long getTotalFilesCountByBatchId(String batchId, String deviceUUID);

	long getTotalFilesCountByDeviceUUID(String deviceUUID);

	/**
	 * Counts items flagged failed; getTotalFilesCountByDeviceUUID counts the rest.
	 */
	long getTotaFailedlFilesFromPrevBackup(String deviceUUID);

	void saveFolderItem(FolderFileInfo folderFileInfo);

	// overviews and audit
	void updateOverViewStatus(int cloudId, String deviceUUID, int errorCode);

	/**
	 * Writes the scan status on the device's overview.
	 */
	void updateOverViewStatusScan(int cloudId, String deviceUUID, String status);

	void saveStatisticToDatabase(int cloudId, AuditHistory auditHistory);
}
