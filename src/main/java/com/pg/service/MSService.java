/*
 * Declares the service that the jobs use for Microsoft 365 backup. It covers policy, user and
 * device look-ups, batch and event-hub record handling, the delta crawls for each workload, and
 * the Backup Storage policy and rule calls. DaoTest runs the record methods against MongoDB
 * through MSServiceImpl, and what it expects is noted on the methods below.
 */
package com.pg.service;

import com.parablu.paracloud.element.CloudPropertyElement;
import com.parablu.pcbd.domain.AuditHistory;
import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.parablu.pcbd.domain.EventHub;
import com.parablu.pcbd.domain.MSAppSetting;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.RestoreEvents;
import com.parablu.pcbd.domain.User;
import com.parablu.pcbd.domain.UserDefinedFolders;
import com.parablu.pcbd.domain.UserPolicy;
import com.parablu.pcbd.domain.UsersWOBackup;
import com.pg.element.RuleExecutionResult;
import java.util.List;
import org.bson.types.ObjectId;

/**
 * Backup service for Microsoft 365 tenants: the crawls, the scheduled queueing and the Microsoft 365
 * Backup Storage calls that the Quartz jobs make, and the record look-ups behind them.
 */
public interface MSService {

	Cloud getCloud(int cloudId);

	List<OfficeBackupPolicy> getAllOfficeBackupPolicies(int cloudId, String policyType);

	/**
	 * DaoTest expects every policy of the type here, two for Exchange. The BluKrypt variant keeps
	 * only the one whose component is BACKEND.
	 */
	List<OfficeBackupPolicy> getAllOfficePolicies(int cloudId, String policyType);

	/**
	 * DaoTest finds Exchange users through their saved UserPolicy even when the User has no
	 * policyName, and finds ODB users through User.policyName.
	 */
	List<User> getAllUsersForOfficeBackupPolicy(int cloudId, String policyName, String productType);

	void processDeltaChangesForUserDrive(User userObj, Cloud cloud, OfficeBackupPolicy oneDriveBackupPolicy, OfficeBackupPolicy oldBackupPolicy, boolean isPolicyModified, String eventHubId, long batchStartTime);

	/**
	 * DaoTest counts only START_BACKUP actions here, old ones included until removeOldEventHub
	 * runs; FULL_BACKUP actions are not listed.
	 */
	List<EventHub> getStartBackupEventHubList(int cloudId);

	/**
	 * In DaoTest this removes the device's actions of the given kind and leaves its other actions.
	 */
	void deleteActionBasedOnBackupBatchStatus(int cloudId, String deviceUUID, String action);

	List<EventHub> getEventHubForDeviceUUID(int cloudId, String deviceUUID);

	/**
	 * DaoTest expects null for a user who has only a SharePoint device.
	 */
	Device getODDeviceForUserName(int cloudId, String userName);

	/**
	 * DaoTest resolves the policy through a UserPolicy for Exchange and through User.policyName
	 * for ODB.
	 */
	OfficeBackupPolicy getOfficeBackupPolicyForUserName(int cloudId, String userName, String policyType);

	/**
	 * Once an action is marked, it no longer appears in getStartBackupEventHubList for its device
	 * type.
	 */
	void updateEventHubOdStatus(int cloudId, ObjectId eventHubId);

	/**
	 * After updatePauseBkp for a device and policy, DaoTest expects true here and false from
	 * isPrevBkpDeferred for the same pair.
	 */
	boolean isPrevBkpPaused(String actionToDeviceUUID, String policyName);

	void updatePauseBkp(String actionToDeviceUUID, String policyName);

	User getUserInfo(int cloudId, String userName);

	long getThreadSize(int cloudId, String cloudName);

	void saveOfficeBackupPolicy(int cloudId, OfficeBackupPolicy oneDriveBackupPolicy);

	OfficeBackupPolicy getOfficeBackupPolicyFromLocal(int cloudId, String policyName);

	/**
	 * DaoTest expects the batch stored by saveBatchDetails for the same device, user and policy.
	 * The result is empty for any other policy name, and empty again once the batch is deleted.
	 */
	List<ODBBackupBatch> getCurrentBatch(String policyName, String userName, String deviceUUID);

	void processDeltaChangesForUserMail(User userObj, Cloud cloud, OfficeBackupPolicy oneDriveBackupPolicy, boolean isPolicyModified, boolean isFullBackup, String eventHubId, long batchStartTime, Device device);

	/**
	 * The returned id is what updateEventHubOdStatus and deleteEventHub take.
	 */
	ObjectId saveEventHubAction(int cloudId, EventHub eventHub);

	void saveStatisticToDatabase(int cloudId, AuditHistory auditHistory);

	List<UserDefinedFolders> getAllUserDefinedInclusionFolders(int cloudId, String deviceUUID, String userName);

	List<UserDefinedFolders> getAllUserDefinedExclusionFolders(int cloudId, String deviceUUID, String userName);

	/**
	 * DaoTest expects this method and getOutlookDeviceForUserName to return the same OUTLOOK
	 * device.
	 */
	Device getMailDeviceForUserName(int cloudId, String userName);

	RestoreEvents getRestoreEventsByUUID(int cloudId, String deviceUUID);

	boolean isPrevBkpDeferred(String actionToDeviceUUID, String policyName);

	void updateDeferredBkp(String actionToDeviceUUID, String policyName);

	DeviceBackupOverView getDeviceBackupOverViewForDevice(int cloudId, String deviceUUID);

	List<EventHub> getStartBackupEventHubListForBlukrypt(int cloudId);

	/**
	 * In DaoTest this drops an action stamped two days back, while fresh actions stay.
	 */
	void removeOldEventHub(int cloudId);

	void deleteEventHub(int cloudId, ObjectId eventHubId);

	Device getSharePointDeviceForUserName(int cloudId, String userName);

	void processDeltaChangesForSite(User userObj, int cloudId, OfficeBackupPolicy spPolicy, boolean isPolicyModified, boolean isFullBkp, String eventHubId, long batchStartTime, String siteId);

	/**
	 * DaoTest expects the users flagged as sites under the policy.
	 */
	List<User> getAllSitesForOfficeBackupPolicy(int cloudId, String policyName);

	void updateOverViewStatus(int cloudId, String actionToDeviceUUID, int errorCode);

	List<User> getAllUsers(int cloudId);

	List<DeviceBackupOverView> getAllOfficeOverViews(int cloudId, String userName);

	/**
	 * DaoTest expects the batch with the latest start for this user and device, whatever its
	 * status, and null when there is none.
	 */
	BackupBatch getLastBackupOnly(int cloudId, String userName, String deviceUUID);

	UserPolicy getUserPolicy(String userName, String type);

	void saveUserPolicy(UserPolicy userPolicy);

	void deleteUserPolicy(String userName, String policyType);

	void deleteUserAfterBackup(UsersWOBackup usersWOBackup);

	void saveUserBeforeBackup(UsersWOBackup usersWOBackup);

	CloudPropertyElement getCloudPropertyElement(int cloudId);

	/**
	 * Returns the stored id as a string, which is the id that getCurrentBatch results carry.
	 */
	String saveBatchDetails(int cloudId, ODBBackupBatch backupBatch, String policyName, long batchStartTime);

	void createQueuedBatch(Cloud cloud, OfficeBackupPolicy officeBackupPolicy, long batchStartTime, User user, boolean isFullBackup, Device device);

	Device getOutlookDeviceForUserName(int cloudId, String userName);

	/**
	 * DaoTest expects true when the device has a FULL_BACKUP action and false when it has only
	 * START_BACKUP.
	 */
	boolean isFullBkpStarted(Cloud cloud, Device device, String userName);

	/**
	 * The same list limited to one device type, so "ONEDRIVE" returns only the OneDrive action.
	 */
	List<EventHub> getStartBackupEventHubList(int cloudId, String deviceType);

	/**
	 * DaoTest expects false for an id that matches no batch; otherwise the result depends on the
	 * stored batch.
	 */
	boolean isBkpStopped(int cloudId, String batchId);

	List<OfficeBackupPolicy> getAllOfficeBackupPoliciesForBluKrypt(int cloudId, String policyType);

	boolean isBkpAllowed(int cloudId, Device device, String userName, String policyName);

	List<EventHub> getFailedStartEventHubList(int cloudId, String deviceType);

	List<BackupBatch> getAllIncompleteBatch(int cloudId, String deviceType);

	void updateAllIncompleteBatchQueueStatus(int cloudId, String deviceType);

	BackupBatch getIncompleteBatch(int cloudId, String deviceType);

	long getNextScheduledMinute(OfficeBackupPolicy oneDriveBackupPolicy);

	void checkBatchExistsOrNot(BackupBatch backupBatchVal, String policyName);

	void deleteQueuedEntry(int cloudId, String userName, String deviceUUID, String policyName);

	String fetchExchangePolicyId();

	String fetchODBPolicyId();

	void ensureBackupRestoreEnabled(String billingTenantId);

	void createMSStroageBatch(Cloud cloud, OfficeBackupPolicy officeBackupPolicy, long batchStartTime, User user, boolean isFullBkp, Device device, String policyId, String runId, String ruleId);

	RuleExecutionResult createAndGetMailBoxInclusionRuleId(int cloudId, List<User> users, String policyId);

	BackupBatch getIncompleteBatch(int cloudId, String deviceType, boolean msStorage);

	void updateAllIncompleteBatchQueueStatusMSStorage(int cloudId, String deviceType);

	void updateCompletedBatches(int cloudId, BackupBatch backupBatch);

	void updateProtectionDateForUsers(int cloudId, List<User> finalUsersList, String policyId, String type);

	RuleExecutionResult createAndGetODBInclusionRuleId(int cloudId, List<User> users, String policyId);

	String fetchSPPolicyId();

	void createAndGetSPInclusionRuleId(int cloudId, List<User> finalSPUsersList, String policyId);

	void removeAllUsersFromGroupAndUpdateInclusionRuleId(int cloudId, List<User> finalExUsersList, String policyId);

	void removeAllUsersFromGroupAndUpdateInclusionRuleIdODB(int cloudId, List<User> finalODBUsersList, String policyId);

	void removeAllUsersFromGroupAndUpdateInclusionRuleIdSP(int cloudId, List<User> finalSPUsersList, String policyId);

	MSAppSetting getMSAppSettingsDetails(int cloudId);

	void updateServiceAppId(int cloudId);

	void updateSuccessFullMSBatch(int cloudId);
}
