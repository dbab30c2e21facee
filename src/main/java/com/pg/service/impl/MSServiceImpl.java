package com.pg.service.impl;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.Drive;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.UserCollectionPage;
import com.parablu.pcbd.dao.BackUpImageDao;
import com.parablu.pcbd.dao.BackupOverViewDao;
import com.parablu.pcbd.dao.CloudDao;
import com.parablu.pcbd.dao.DeviceDao;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.dao.UserDao;
import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudCustomisableDetails;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.User;
import com.pg.dao.UtilDao;
import com.pg.domain.BackupAttempt;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.odb.util.RetryPolicyFactory;
import com.pg.service.MSService;
import com.pg.service.RetryService;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MSServiceImpl extends BaseUploadService implements MSService {

	private static Logger logger = LogManager.getLogger(MSServiceImpl.class);

	private static final String ENABLE_URL = "https://graph.microsoft.com/v1.0/solutions/backupRestore/enable";

	private static final String SERVICE_APPS_URL = "https://graph.microsoft.com/v1.0/solutions/backupRestore/serviceApps";

	private static final String GROUP_EX_DISPLAY_NAME = "Acme-EX-BKP-Group";

	private static final String GROUP_ODB_DISPLAY_NAME = "ACME-ODB-BKP-Group";

	private static final String GROUP_SP_DISPLAY_NAME = "Acme-SP-BKP-Group";

	private static final String BASE_FOLDER = "Files";

	public static final String INTERRUPTED_STATUS = "INTERRUPTED";

	public static final int STATUS_LICENSE_ACTIVE = 1500;

	public static final int STATUS_LICENSE_EXPIRED = 1501;

	private static final String IN_PLACE_ARCHIVE = "In-Place Archive/";

	private static final String RESOURCE = "https://outlook.office365.com";

	private static final String SERVICE_ROOT = "https://graph.microsoft.com";

	private static final int[] EXPONENTIAL = {1, 3, 5, 8, 10};

	private static final String AUTHORITY = "https://login.microsoftonline.com/";

	private static final String EWS_URL = "https://outlook.office365.com/EWS/Exchange.asmx";



	private static final String GRAPH_URL = "https://graph.microsoft.com/v1.0";

	private static final String GRAPH_BASE = "https://graph.microsoft.com/v1.0";

	private UserDao userDao;

	private DeviceDao deviceDao;



	private CloudDao cloudDao;



	private MSUtilDao msUtilDao;

	@Autowired

	private UtilDao utilDao;

	private BackUpImageDao backUpImageDao;

	@Autowired
	private BackupOverViewDao backupOverViewDao;

	@Autowired
	private RetryService<?> retryService;

	@Autowired

	private RetryPolicyFactory retryPolicyFactory;


	public BackupOverViewDao getBackupOverViewDao() {
		return backupOverViewDao;
	}

	public void setBackupOverViewDao(BackupOverViewDao backupOverViewDao) {
		this.backupOverViewDao = backupOverViewDao;
	}

	public UtilDao getUtilDao() {
		return utilDao;
	}

	public void setUtilDao(UtilDao utilDao) {
		this.utilDao = utilDao;
	}

	public RetryService<?> getRetryService() {
		return retryService;
	}

	public void setRetryService(RetryService<?> retryService) {
		this.retryService = retryService;
	}

	public void setCloudDao(CloudDao cloudDao) {

		this.cloudDao = cloudDao;
	}

	public void setUserDao(UserDao userDao) {

		this.userDao = userDao;
	}

	public void setDeviceDao(DeviceDao deviceDao) {
		this.deviceDao = deviceDao;
	}

	public void setMsUtilDao(MSUtilDao msUtilDao) {
		this.msUtilDao = msUtilDao;
	}

	public BackUpImageDao getBackUpImageDao() {
		return backUpImageDao;
	}

	public void setBackUpImageDao(BackUpImageDao backUpImageDao) {
		this.backUpImageDao = backUpImageDao;
	}

	@Override
	public Cloud getCloud(int cloudId) {
		return (Cloud) cloudDao.getAllClouds().stream().findFirst().orElse(null);
	}

	@Override
	public List<OfficeBackupPolicy> getAllOfficeBackupPolicies(int cloudId, String policyType) {
		return msUtilDao.getAllOfficeBackupPolicies(cloudId, policyType);
	}

	@Override
	public List<OfficeBackupPolicy> getAllOfficePolicies(int cloudId, String policyType) {
		return msUtilDao.getAllOfficePolicies(cloudId, policyType);
	}



	@Override
	public List<User> getAllUsersForOfficeBackupPolicy(int cloudId, String policyName, String productType) {
		return userDao.getAllUsersForOfficeBackupPolicy(cloudId, policyName, productType);
	}



	/**
	 * True as soon as one entry is named "ODB Enabled", ignoring case; null entries and null names
	 * are skipped, and an empty list gives false.
	 */
	private boolean isODBEnabled(List<CloudCustomisableDetails> licenseDetails) {
		String name ;
		boolean isODBEnabled = false;
		for (CloudCustomisableDetails license : licenseDetails) {
			if (null == license) {
				continue;
			}
			name = license.getName();

			if (null == name) continue;

			if ("ODB Enabled".equalsIgnoreCase(name)) {
				isODBEnabled = true;
				break;
			}
		}

		return isODBEnabled;
	}

	// Crawls the user's OneDrive (full or delta) and updates the batch, attempts and device token.
	@Override

	public void processDeltaChangesForUserDrive(User userObj, Cloud cloud, OfficeBackupPolicy oneDriveBackupPolicy,
			OfficeBackupPolicy oldBackupPolicy, boolean isPolicyModified, String eventHubId, long batchStartTime) {
		String userName = userObj.getUserName();

		int cloudId = cloud.getCloudId();

		Device device = deviceDao.getODDeviceForUserName(cloudId, userName);
		if (null == device) {

			logger.debug("... no onedrive device for user... " + userName);

			return;

		}

		if (device.isBlocked() || device.isDeleted()) {
			logger.debug("... device blocked for user... " + userName);
			return;
		}

		boolean isFullBackup = isFullBkpStarted(cloud, device, userName);
		// With ODB licensing on, a user without a backup target gets a batch recorded, and this
		// event hub entry plus the user's STARTED entries are removed so the event is not handled
		// again.
		if (isODBEnabled(cloud.getCloudCustomisableDetails()) && userObj != null && !userObj.isBackupTargetAssigned()) {
			logger.debug(".....backupTargetAssigned is false so return..." + userName);

			createBatchForTargetUnAssignedUser(cloudId, device.getDeviceUUID(), userName, oneDriveBackupPolicy,
					batchStartTime);

			deleteEventHub(cloudId, new ObjectId(eventHubId));

			deleteEventHubForUser(cloudId, userName, "STARTED");

			return;

		}

		String deviceUUID = device.getDeviceUUID();

		String productType = device.getDeviceType();

		String batchId = "";

		boolean emptyToken = false;

		try {

			logger.debug(isFullBackup + ".....policy is modified........." + isPolicyModified);

			String deltaToken = device.getDeltaToken();

			// An empty stored token forces a full crawl; emptyToken is kept apart from
			// isFullBackup so the batch can later be flagged through updateFullBkpforBatch.
			if (StringUtils.isEmpty(device.getDeltaToken())) {
				isFullBackup = true;
				emptyToken = true;
			}

			// A full crawl starts from an empty token and ignores any policy change, so the
			// policy-diff path runs only for incremental crawls.
			if (isFullBackup) {

				deltaToken = "";

				isPolicyModified = false;

			}

			List<DriveItem> listItems = new ArrayList<>();

			// Holds the token from before this run; it is stored alongside the new token and used
			// to re-crawl in the policy-diff path.
			String prevDeviceToken = deltaToken;
			String emailId = userObj.getEmailId();
			Drive drive = null;
			try {
				List<Option> requestOptions = new ArrayList<Option>();

				// OData string literals escape a single quote by doubling it
				requestOptions.add(new QueryOption("$filter","mail eq '" + StringUtils.replace(emailId, "'", "''")+"'"));

				// Looks up the Graph user by mail, taking at most one result; userId stays empty
				// when nothing matches.
				UserCollectionPage iUserCollectionPage =  retryPolicyFactory.executeWithRetry(() -> getGraphClient().users().buildRequest(requestOptions).top(1).get());

				String userId = "";

				for(com.microsoft.graph.models.User userObj1: iUserCollectionPage.getCurrentPage()){

					logger.debug(userObj1.userPrincipalName+ "... vals..." + userObj1.givenName);
					userId = userObj1.id;
				}

				logger.debug(userId+ ".. get drive1 for user given name.... " + emailId);
				drive = getDrive(getGraphClient(), userId);

			} catch (GraphServiceException e) {
				e.printStackTrace();
				logger.error( "..error..."+e.getMessage());
				logger.debug("..od not availabe latest ...."+ e.getResponseCode());
				// A 404 from Graph records a failed OneDrive batch and stops; other Graph errors
				// fall through and processing continues with drive left null.
				if (e.getResponseCode() == 404) {
					
					createBatchForFailedOneDrive(cloudId, deviceUUID, userName, oneDriveBackupPolicy);
					
					return;
				}

			} catch (Exception e) {
				// Same outcome when the not-found code appears only in the exception message.
				if (e.getMessage().contains("Request_ResourceNotFound")) {
					
					createBatchForFailedOneDrive(cloudId, deviceUUID, userName, oneDriveBackupPolicy);
					
					return;
				}

			}

			// On a policy change the whole drive is listed from an empty token and both the old
			// and the new policy are applied to that same listing, so the two results can be
			// compared item by item.
			if (isPolicyModified) {

				listItems = new ArrayList<>();

				logger.debug(".... policymodified new log .... " + deviceUUID);

				deltaToken = findFiles(deviceUUID, "", listItems, userName, userObj.getEmailId(), cloud);
				
				List<DriveItem> currentPolicyItems = getAllFilesForPolicy(listItems, deviceUUID, userName, cloudId,
						oneDriveBackupPolicy, device.getDestCollection(), false);
				
				List<DriveItem> prevPolicyItems = getAllFilesForPolicy(listItems, deviceUUID, userName, cloudId,
						oldBackupPolicy, device.getDestCollection(), false);

				List<DriveItem> newItems = new ArrayList<>(currentPolicyItems);
				
				List<DriveItem> itemsToBeDeleted = new ArrayList<>(prevPolicyItems);

				// The diffs run in both directions: current against previous feeds the new items,
				// previous against current feeds the items to delete.
				List<DriveItem> finalNewITems = getDiffItems(newItems, prevPolicyItems);

				List<DriveItem> finalDeleteITems = getDiffItems(itemsToBeDeleted, currentPolicyItems);

				// When the change adds nothing, a second crawl from the previous token is diffed
				// against both policy sets and whatever remains is added.
				if (finalNewITems.size() == 0) {
					List<DriveItem> listItems1 = new ArrayList<>();
					findFiles(deviceUUID, prevDeviceToken, listItems1, userName, userObj.getEmailId(), cloud);
					List<DriveItem> finalprevDiffNewITems2 = getDiffItems(prevPolicyItems, listItems1);
					List<DriveItem> finalNewITemsprev = getDiffItems(newItems, finalprevDiffNewITems2);
					finalNewITems.addAll(finalNewITemsprev);
				}

				// If the policy change yields no work at all, the crawl is redone from the
				// previous token into finalNewITems, so the returned token continues from where
				// the last run stopped rather than from the fresh full listing.
				if (CollectionUtils.isEmpty(finalDeleteITems) && CollectionUtils.isEmpty(finalNewITems)) {
					logger.debug(prevDeviceToken + "....checkingzero files case ... " + deltaToken);
					deltaToken = findFiles(deviceUUID, prevDeviceToken, finalNewITems, userName, userObj.getEmailId(),
							cloud);
					
				}

				batchId = handleModifiedPolicyItems(finalNewITems, finalDeleteITems, deviceUUID, userName, cloud,
						oneDriveBackupPolicy, device.getDestCollection(), eventHubId, batchStartTime, isFullBackup,
						emptyToken);

				// The policy-change path returns here and does not save the device delta token in
				// this method.
				return;

			} else {

				logger.debug("... backup token.... " + deltaToken);

				// A QUEUED batch for this device and policy is reused; otherwise the device's
				// latest backup batch is copied into an ODB batch under the same id through
				// deleteAndCreateBatch.
				ODBBackupBatch backupBatch = msUtilDao.getQueuedBatch(deviceUUID , oneDriveBackupPolicy.getPolicyName() , BackupBatch.STATUS.QUEUED.name()   );
				
				batchId = "";

				if (null != backupBatch)
					batchId = backupBatch.getId().toString();

				BackupBatch batch = null;

				if (!StringUtils.isEmpty(batchId)) {
					batch = backUpImageDao.getBackupBatchById(cloudId, batchId);
				}

				logger.debug(batchId + "....user...." + userName);

				if (null == batch) {
					logger.debug("....user1...." + userName);

					batch = backUpImageDao.getBackupBatchByDeviceUUID(cloudId, deviceUUID);

					batchId = batch.getId().toString();

					logger.debug(batchId + "....user2...." + userName + "...." + batch.getStatus());

					logger.debug(batchId + "....user2 delete batch...." + userName + "...." + batch.getStatus());

					ODBBackupBatch odbBackupBatch = new ODBBackupBatch();
					BeanUtils.copyProperties(batch, odbBackupBatch); 
					odbBackupBatch.setId(new ObjectId(batchId));

					backupBatch = msUtilDao.deleteAndCreateBatch(deviceUUID, oneDriveBackupPolicy.getPolicyName(), odbBackupBatch);

				}

				backupBatch.setStatus("STARTED");

				BackupAttempt backupAttempt = utilDao.getLastBackupAttemptById(cloudId, batchId);

				// Only while the last attempt is still QUEUED: close it, update the message batch,
				// add a SCANNING attempt and pause 15 seconds twice before publishing SCANNING to
				// the overview, so this branch takes at least 30 seconds.
				if (null != backupAttempt && backupAttempt.getStatus().equalsIgnoreCase(BackupBatch.STATUS.QUEUED.name())) {

					backupAttempt.setBatchId(batchId);

					backupAttempt.setBatchEndTimestamp(System.currentTimeMillis());

					utilDao.saveBackupAttempt(cloudId, backupAttempt);

					logger.debug("......firstattempt.....");

					Thread.sleep(TimeUnit.SECONDS.toMillis(15));

					msUtilDao.updateMsgBatchStatus(backupBatch.getId(), oneDriveBackupPolicy.getPolicyName());

					device = deviceDao.getDeviceInfoByUUID(cloudId, "", deviceUUID);

					if (!PCHelperConstant.BACKUP_STATUS.SCANNING.toString().equalsIgnoreCase(backupAttempt.getStatus())) {
						addScanningAttempt(cloudId, batchId, backupBatch);
					}

					logger.debug("......secondtattempt.....");

					Thread.sleep(TimeUnit.SECONDS.toMillis(15));

					backupBatch.setStatus(PCHelperConstant.BACKUP_STATUS.SCANNING.toString());

					batch.setStatus(PCHelperConstant.BACKUP_STATUS.SCANNING.toString());

					updateBackupOverview(cloudId, "BACKUP", deviceUUID, device, batch, 0);

				}


				// With no attempt on record, a first attempt copied from the batch is saved with
				// the batch's status, followed by a SCANNING attempt.
				if (null == backupAttempt) {

					backupAttempt = new BackupAttempt();

					BeanUtils.copyProperties(backupBatch, backupAttempt);

					backupAttempt.setBatchId(backupBatch.getId().toString());
					backupAttempt.setId(null);
					backupAttempt.setErrorCode("0");
					backupAttempt.setBatchStartTimestamp(batch.getBatchStartTimestamp());

					backupAttempt.setBatchEndTimestamp(System.currentTimeMillis());

					backupAttempt.setStatus(batch.getStatus());

					utilDao.saveBackupAttempt(cloudId, backupAttempt);

					addScanningAttempt(cloudId, batchId, backupBatch);

				}


				// The batch is read again because the steps above changed it in storage; an empty
				// token also flags it as a full backup first.
				batch = backUpImageDao.getBackupBatchById(cloudId, batchId);

				if (emptyToken) {
					msUtilDao.updateFullBkpforBatch(cloudId, batchId);
					batch = backUpImageDao.getBackupBatchById(cloudId, batchId);
				}

				if (null == batch) {

					batch = backUpImageDao.getBackupBatchByDeviceUUID(cloudId, backupBatch.getDeviceUUID()); 

					batchId = batch.getId().toString();

				}

				// A stopped backup ends here before any crawl, so the device token is left
				// unchanged.
				if (isBkpStopped(cloudId, batchId)) {
					return;
				}

				// Keeps the starting token so a zero-file crawl can be repeated from the same
				// point.
				String retryToken = deltaToken;

				boolean firstCrawl = true;

				deltaToken = findOdFiles(deviceUUID, deltaToken, userName, oneDriveBackupPolicy, isFullBackup,
						device.getDestCollection(), false, backupBatch, batchId, eventHubId, userObj.getEmailId(), cloud,
						firstCrawl, productType);

				firstCrawl = false;

				// When the crawl returns this marker instead of a token, the batch and the
				// START_BACKUP action are removed and no token is saved.
				if ("DIFF-BLUKRYPT".equalsIgnoreCase(deltaToken)) {
					logger.debug("....diff blukrypt....");

					msUtilDao.deleteBatchFromOdServer(new ObjectId(batchId) , oneDriveBackupPolicy.getPolicyName());
					msUtilDao.deleteActionBasedOnBackupBatchStatus(cloudId, deviceUUID, "START_BACKUP");

					return;
				}

				long totalNoOfFiles = msUtilDao.getTotalFilesCountByBatchId(batchId , deviceUUID);

				// A crawl that recorded no files is retried once, after 5 seconds, from the same
				// starting token with firstCrawl false; a second zero result is accepted.
				if (totalNoOfFiles == 0L) {

					logger.debug("...retrt one more time wait for 5 sec because it is 0 files...");

					Thread.sleep(5 * 1000);

					logger.debug("...retrt one more time after 5 sec because it is 0 files...");

					deltaToken = retryToken;

					deltaToken = findOdFiles(deviceUUID, deltaToken, userName, oneDriveBackupPolicy, isFullBackup,
							device.getDestCollection(), false, backupBatch, batchId, eventHubId, userObj.getEmailId(),
							cloud, firstCrawl, productType);

					totalNoOfFiles = msUtilDao.getTotalFilesCountByBatchId(batchId , deviceUUID);
				}

				long totalSizeToUpload = 0;

				logger.debug("...total files and size...." + totalNoOfFiles + "...size..." + totalSizeToUpload);

				backupBatch.setId(new ObjectId(batchId));

				backupBatch.setStatus("COMPLETED");

				backupBatch.setTotalSizeToUpload(totalSizeToUpload);

				// The reported total is every file for the device plus files that failed in the
				// previous backup, e.g. 120 + 5 gives 125, stored as the string "125".
				long totalFilesCount = msUtilDao.getTotalFilesCountByDeviceUUID(backupBatch.getDeviceUUID());

				long totalFailedCount = msUtilDao.getTotaFailedlFilesFromPrevBackup(deviceUUID);

				totalFilesCount = totalFilesCount + totalFailedCount;
				backupBatch.setNoOfFiles(totalFilesCount);

				// noOfFiles is reset to 0 on this batch while totalNoOfFiles carries the count as
				// a string.
				batch.setNoOfFiles(0L);

				batch.setTotalNoOfFiles(totalFilesCount + "");

				backupBatch.setTotalNoOfFiles(totalFilesCount + "");

				logger.debug(oneDriveBackupPolicy.getPolicyName() + "...update batch for completion..."
						+ backupBatch.getId().toString());

				msUtilDao.updateBatchDetails(cloudId, backupBatch, oneDriveBackupPolicy.getPolicyName(), batchStartTime);

				msUtilDao.updateBkpBatchDetails(cloudId, batch, batchStartTime);

				logger.debug(listItems.size() + "...@@@@@@@@@@@@@@@@new delta token from deltapage...." + deltaToken);

				deviceDao.updateDeviceDeltaToken(cloudId, device.getDeviceUUID(), deltaToken, prevDeviceToken);

				addWaitForBackupAttempt(cloudId, batchId, backupBatch);


				batch.setStatus(BackupBatch.STATUS.WAITING_FOR_BACKUP.toString());


				msUtilDao.updateBkpBatchDetails(cloudId, batch, batchStartTime);

				updateInterruptedStatusForPgOverLoadLimit(cloudId, oneDriveBackupPolicy, backupBatch, batch);

				updateBackupOverview(cloudId, "BACKUP", deviceUUID, device, batch, 0);

				logger.debug(listItems.size() + "...@@@@@@@@@@@@@@@@new delta token from deltapage...." + deltaToken);

				deviceDao.updateDeviceDeltaToken(cloudId, device.getDeviceUUID(), deltaToken, prevDeviceToken);

				return;
			}
		} catch (Error e) {
			e.printStackTrace();
			logger.error(e.getMessage() + " ...error trying to process .. user ... " + userName);

			updateQueueOrScanProcessing(cloudId, deviceUUID);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(batchId + " ...exception trying to process .. user ... " + userName);
			updateQueueOrScanProcessing(cloudId, deviceUUID);
		}
	}

	/**
	 * Each call saves a separate attempt record; the id is cleared after copying so the batch's id
	 * is not carried into the attempt.
	 */
	private void addScanningAttempt(int cloudId, String batchId, ODBBackupBatch backupBatch) {

		BackupAttempt attempt = new BackupAttempt();
		BeanUtils.copyProperties(backupBatch, attempt);
		attempt.setId(null);
		attempt.setErrorCode("0");
		attempt.setBatchId(batchId);
		attempt.setStatus((PCHelperConstant.BACKUP_STATUS.SCANNING.toString()));
		attempt.setBatchStartTimestamp(System.currentTimeMillis());

		utilDao.saveBackupAttempt(cloudId, attempt);

	}

	/**
	 * Same shape as addScanningAttempt with WAITING_FOR_BACKUP status; the start timestamp is the
	 * time of this call, not the batch start.
	 */
	private void addWaitForBackupAttempt(int cloudId, String batchId, ODBBackupBatch backupBatch) {

		BackupAttempt attempt = new BackupAttempt();
		BeanUtils.copyProperties(backupBatch, attempt);
		attempt.setId(null);
		attempt.setErrorCode("0");
		attempt.setBatchId(batchId);
		attempt.setStatus(BackupBatch.STATUS.WAITING_FOR_BACKUP.toString());
		attempt.setBatchStartTimestamp(System.currentTimeMillis());

		utilDao.saveBackupAttempt(cloudId, attempt);

	}
}
