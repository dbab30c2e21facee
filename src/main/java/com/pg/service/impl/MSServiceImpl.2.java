package com.pg.service.impl;

import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.Drive;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.DriveItemDeltaParameterSet;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.DriveItemDeltaCollectionPage;
import com.microsoft.graph.requests.DriveItemDeltaCollectionRequestBuilder;
import com.microsoft.graph.requests.DriveRequestBuilder;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.UserCollectionPage;
import com.parablu.pcbd.dao.BackUpImageDao;
import com.parablu.pcbd.dao.DeviceDao;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.pg.dao.UtilDao;
import com.pg.domain.BackupAttempt;
import com.pg.graph.helper.Graph;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.odb.util.RetryPolicyFactory;
import com.pg.service.MSService;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import okhttp3.Request;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service that reads OneDrive items through Microsoft Graph delta queries and closes out
 * queued backup batches for users that cannot be backed up.
 */
@Service
public class MSServiceImpl extends BaseUploadService implements MSService {
	private static Logger logger = LogManager.getLogger(MSServiceImpl.class);

	private DeviceDao deviceDao;
	private MSUtilDao msUtilDao;

	@Autowired
	private UtilDao utilDao;

	private BackUpImageDao backUpImageDao;

	@Autowired
	private RetryPolicyFactory retryPolicyFactory;

	/*
	 * Creates and marks the current batch for target which does not have odserver
	 * assigned
	 */
	private void createBatchForTargetUnAssignedUser(final int cloudId, String deviceUUID, String userName,
			OfficeBackupPolicy oneDriveBackupPolicy, long batchStartTime) {
		// The queued record must exist here, because its id is used both to find the backup batch
		// and to remove the od-server entry below.
		ODBBackupBatch backupBatch = msUtilDao.getQueuedBatch(deviceUUID, oneDriveBackupPolicy.getPolicyName(),
				BackupBatch.STATUS.QUEUED.name());
		String batchId = backupBatch.getId().toString();
		BackupBatch batch = backUpImageDao.getBackupBatchById(cloudId, batchId);
		logger.debug(batchId + "....user...." + userName);
		// When no backup batch has the queued record's id, the batch found by device UUID is used
		// instead.
		if (batch == null) {
			logger.debug("....user1...." + userName);
			batch = backUpImageDao.getBackupBatchByDeviceUUID(cloudId, backupBatch.getDeviceUUID());
			batchId = batch.getId().toString();
			logger.debug(batchId + "....user2...." + userName + "...." + batch.getStatus());
		}
		// check whether batch status is marked as queued, if so mark as aborted
		if (batch != null && PCHelperConstant.BACKUP_STATUS.QUEUED.toString().equalsIgnoreCase(batch.getStatus())) {
			logger.debug("..... in queued ...." + batch.getStatus());

			BackupAttempt backupAttempt = utilDao.getLastBackupAttemptById(cloudId, backupBatch.getId().toString());
			backupAttempt.setBatchId(batchId);
			backupAttempt.setBatchEndTimestamp(System.currentTimeMillis());
			backupAttempt.setStatus(PCHelperConstant.BACKUP_STATUS.ABORTED.name());
			// Only a batch still queued is aborted. Each of the four close-out methods records its
			// own code (543, 544, 545, 546) on both the attempt and the batch.
			backupAttempt.setErrorCode("543");
			utilDao.saveBackupAttempt(cloudId, backupAttempt);

			msUtilDao.updateMsgBatchStatus(backupBatch.getId(), oneDriveBackupPolicy.getPolicyName());
			Device device = deviceDao.getDeviceInfoByUUID(cloudId, "", deviceUUID);

			batch.setStatus(PCHelperConstant.BACKUP_STATUS.ABORTED.name());
			batch.setErrorCode("543");
			// The overview update receives 0, while the batch itself carries the error code.
			final int errorCode = 0;
			updateBackupOverview(cloudId, "BACKUP", deviceUUID, device, batch,
					errorCode);
		}

		// remove the batch from the od server
		msUtilDao.deleteBatchFromOdServer(backupBatch.getId(), oneDriveBackupPolicy.getPolicyName());

		// Removal from the od server and zeroed counts happen whether or not the batch was queued,
		// so a batch past the queued state is still closed with no files.
		batch.setNoOfFiles(0L);
		batch.setTotalNoOfFiles("0");
		logger.debug(oneDriveBackupPolicy.getPolicyName() + "...update batch for completion..."
				+ backupBatch.getId().toString());
		msUtilDao.updateBkpBatchDetails(cloudId, batch, batchStartTime);
	}

	/*
	 * Creates and marks the current batch for failed mail box user
	 */
	private void createBatchForFailedMailBox(final int cloudId, String deviceUUID, String userName,
			OfficeBackupPolicy oneDriveBackupPolicy, long batchStartTime) {
		ODBBackupBatch backupBatch = msUtilDao.getQueuedBatch(deviceUUID, oneDriveBackupPolicy.getPolicyName(),
				BackupBatch.STATUS.QUEUED.name());

		BackupBatch batch = null;
		String batchId = "";
		ObjectId bkpObjectId = null;
		// The queued record may be absent in this variant, and the device-UUID lookup then
		// supplies the batch.
		if (backupBatch != null) {
			batchId = backupBatch.getId().toString();
			batch = backUpImageDao.getBackupBatchById(cloudId, batchId);
		}

		logger.debug(batchId + "....user...." + userName);
		if (batch == null) {
			logger.debug("....user1...." + userName);
			batch = backUpImageDao.getBackupBatchByDeviceUUID(cloudId, deviceUUID);
			batchId = batch.getId().toString();
			// bkpObjectId is set only in this branch. When the batch is found by the queued
			// record's id, it stays null for the status update and od-server removal below.
			bkpObjectId = batch.getId();
			logger.debug(batchId + "....user2...." + userName + "...." + batch.getStatus());
		}
		// check whether batch status is marked as queued, if so mark as aborted
		if (batch != null && PCHelperConstant.BACKUP_STATUS.QUEUED.toString().equalsIgnoreCase(batch.getStatus())) {
			logger.debug("..... in queued ...." + batch.getStatus());
			BackupAttempt backupAttempt = utilDao.getLastBackupAttemptById(cloudId, batch.getId().toString());
			backupAttempt.setBatchId(batchId);
			backupAttempt.setBatchEndTimestamp(System.currentTimeMillis());
			backupAttempt.setStatus(PCHelperConstant.BACKUP_STATUS.ABORTED.name());
			backupAttempt.setErrorCode("544");
			utilDao.saveBackupAttempt(cloudId, backupAttempt);

			msUtilDao.updateMsgBatchStatus(bkpObjectId, oneDriveBackupPolicy.getPolicyName());
			Device device = deviceDao.getDeviceInfoByUUID(cloudId, "", deviceUUID);

			batch.setStatus(PCHelperConstant.BACKUP_STATUS.ABORTED.name());
			batch.setErrorCode("544");
			final int errorCode = 0;
			updateBackupOverview(cloudId, "BACKUP", deviceUUID, device, batch,
					errorCode);
		}

		// remove the batch from the od server
		msUtilDao.deleteBatchFromOdServer(bkpObjectId, oneDriveBackupPolicy.getPolicyName());

		batch.setNoOfFiles(0L);
		batch.setTotalNoOfFiles("0");
		logger.debug(oneDriveBackupPolicy.getPolicyName() + "...update batch for completion..."
				+ batch.getId().toString());
		msUtilDao.updateBkpBatchDetails(cloudId, batch, batchStartTime);
	}

	/*
	 * Creates and marks the current batch for failed sharepoint
	 */
	private void createBatchForFailedSP(final int cloudId, String deviceUUID, String userName,
			OfficeBackupPolicy oneDriveBackupPolicy) {
		ODBBackupBatch backupBatch = msUtilDao.getQueuedBatch(deviceUUID, oneDriveBackupPolicy.getPolicyName(),
				BackupBatch.STATUS.QUEUED.name());
		String batchId = backupBatch.getId().toString();
		BackupBatch batch = backUpImageDao.getBackupBatchById(cloudId, batchId);
		logger.debug(batchId + "....user...." + userName);
		if (batch == null) {
			logger.debug("....user1...." + userName);
			batch = backUpImageDao.getBackupBatchByDeviceUUID(cloudId, backupBatch.getDeviceUUID());
			batchId = batch.getId().toString();
			logger.debug(batchId + "....user2...." + userName + "...." + batch.getStatus());
		}
		// check whether batch status is marked as queued, if so mark as aborted
		if (batch != null && PCHelperConstant.BACKUP_STATUS.QUEUED.toString().equalsIgnoreCase(batch.getStatus())) {
			logger.debug("..... in queued ...." + batch.getStatus());

			BackupAttempt backupAttempt = utilDao.getLastBackupAttemptById(cloudId, batch.getId().toString());
			backupAttempt.setBatchId(batchId);
			backupAttempt.setBatchEndTimestamp(System.currentTimeMillis());
			backupAttempt.setStatus(PCHelperConstant.BACKUP_STATUS.ABORTED.name());
			backupAttempt.setErrorCode("545");
			utilDao.saveBackupAttempt(cloudId, backupAttempt);

			msUtilDao.updateMsgBatchStatus(backupBatch.getId(), oneDriveBackupPolicy.getPolicyName());
			Device device = deviceDao.getDeviceInfoByUUID(cloudId, "", deviceUUID);

			batch.setStatus(PCHelperConstant.BACKUP_STATUS.ABORTED.name());
			batch.setErrorCode("545");
			final int errorCode = 0;
			updateBackupOverview(cloudId, "BACKUP", deviceUUID, device, batch,
					errorCode);
		}

		// remove the batch from the od server
		msUtilDao.deleteBatchFromOdServer(backupBatch.getId(), oneDriveBackupPolicy.getPolicyName());

		batch.setNoOfFiles(0L);
		batch.setTotalNoOfFiles("0");
		logger.debug(oneDriveBackupPolicy.getPolicyName() + "...update batch for completion..."
				+ batch.getId().toString());
		// The start time comes from the batch itself, unlike the unassigned-user and mailbox
		// variants, which take it as a parameter.
		msUtilDao.updateBkpBatchDetails(cloudId, batch, batch.getBatchStartTimestamp());
	}

	/*
	 * Creates and marks the current batch for failed one drive
	 */
	private void createBatchForFailedOneDrive(final int cloudId, String deviceUUID, String userName,
			OfficeBackupPolicy oneDriveBackupPolicy) {
		ODBBackupBatch backupBatch = msUtilDao.getQueuedBatch(deviceUUID, oneDriveBackupPolicy.getPolicyName(),
				BackupBatch.STATUS.QUEUED.name());
		String batchId = backupBatch.getId().toString();
		BackupBatch batch = backUpImageDao.getBackupBatchById(cloudId, batchId);
		logger.debug(batchId + "....user...." + userName);
		if (batch == null) {
			logger.debug("....user1...." + userName);
			batch = backUpImageDao.getBackupBatchByDeviceUUID(cloudId, backupBatch.getDeviceUUID());
			batchId = batch.getId().toString();
			logger.debug(batchId + "....user2...." + userName + "...." + batch.getStatus());
		}
		// check whether batch status is marked as queued, if so mark as aborted
		if (batch != null && PCHelperConstant.BACKUP_STATUS.QUEUED.toString().equalsIgnoreCase(batch.getStatus())) {
			logger.debug("..... in queued ...." + batch.getStatus());

			BackupAttempt backupAttempt = utilDao.getLastBackupAttemptById(cloudId, batch.getId().toString());
			backupAttempt.setBatchId(batchId);
			backupAttempt.setBatchEndTimestamp(System.currentTimeMillis());
			backupAttempt.setStatus(PCHelperConstant.BACKUP_STATUS.ABORTED.name());
			backupAttempt.setErrorCode("546");
			utilDao.saveBackupAttempt(cloudId, backupAttempt);

			msUtilDao.updateMsgBatchStatus(backupBatch.getId(), oneDriveBackupPolicy.getPolicyName());
			Device device = deviceDao.getDeviceInfoByUUID(cloudId, "", deviceUUID);

			batch.setStatus(PCHelperConstant.BACKUP_STATUS.ABORTED.name());
			batch.setErrorCode("546");
			final int errorCode = 0;
			updateBackupOverview(cloudId, "BACKUP", deviceUUID, device, batch,
					errorCode);
		}
		// remove the batch from the od server
		msUtilDao.deleteBatchFromOdServer(backupBatch.getId(), oneDriveBackupPolicy.getPolicyName());

		batch.setNoOfFiles(0L);
		batch.setTotalNoOfFiles("0");
		// Only this variant stamps an end time, and it writes that end time separately after the
		// detail update.
		batch.setBatchEndTimestamp(System.currentTimeMillis());
		logger.debug(oneDriveBackupPolicy.getPolicyName() + "...update batch for completion..."
				+ batch.getId().toString());
		msUtilDao.updateBkpBatchDetails(cloudId, batch, batch.getBatchStartTimestamp());
		msUtilDao.updateBkpBatchDetailsEndTime(cloudId, batch);
		// delete eventhub if exists for the user when he is in failed state
		deleteEventHubForUser(cloudId, userName, "STARTED");
		// Event hub records in both the STARTED and PROCESSED states are removed.
		deleteEventHubForUser(cloudId, userName, "PROCESSED");
	}

	/*
	 * Returns the items of the new list whose id is not present in the previous
	 * list
	 */
	private static List<DriveItem> getDiffItems(List<DriveItem> newDriveItems, List<DriveItem> prevDriveItems) {
		Predicate<DriveItem> somePre;
		somePre = newItem -> {
			return prevDriveItems.stream().noneMatch(prevItem -> newItem.id.compareTo(prevItem.id) == 0);
		};

		// Keeps the new items whose id matches no previous id. For new [a, b, c] and prev [b] the
		// result is [a, c]. Each new item scans the whole previous list, so cost grows with the
		// product of the two sizes. toList keeps the order of newDriveItems even on a parallel
		// stream, and duplicate ids within the new list are all kept. prevDriveItems must not
		// change while the stream runs.
		List<DriveItem> newItemsToBeAdded = (List<DriveItem>) newDriveItems.stream().parallel().filter(somePre)
				.collect(Collectors.toList());

		logger.debug("..itemnewlogic.. " + newItemsToBeAdded.size());
		return newItemsToBeAdded;
	}

	private GraphServiceClient<Request> getGraphClient() {
		return Graph.getInstance().getGraphClient();
	}

	@SuppressWarnings("unchecked")
	private String getDriveIdForUser(Cloud cloud, String emailId) {
		Drive drive = null;
		try {
			List<Option> requestOptions = new ArrayList<Option>();
			requestOptions.add(new QueryOption("$filter", "mail eq '" + emailId + "'"));

			UserCollectionPage iUserCollectionPage = retryPolicyFactory
					.executeWithRetry(() -> getGraphClient().users().buildRequest(requestOptions).top(1).get());
			String userId = "";
			for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
				logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
				userId = userObj.id;
			}
			logger.debug(userId + ".. get drive1 for user given name.... " + emailId);
			drive = getDrive(getGraphClient(), userId);
			if (drive == null)
				return null;
			logger.debug(emailId + "....drive id for user ... " + drive.id);
			return drive.id;
		} catch (Exception ee) {
			logger.error(".... exception......" + ee.getMessage());
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	private Drive getDrive(GraphServiceClient<Request> graphClient, String userId) {
		Drive drive = null;
		drive = retryPolicyFactory
				.executeWithRetry(() -> graphClient.users(userId).drive().buildRequest(new Option[0]).get());

		return drive;
	}

	@SuppressWarnings("unchecked")
	private String findFiles(String deviceUUID, String deltaToken, List<DriveItem> listItems, String userName,
			String emailId, Cloud cloud) {
		String deltaLink = "";
		DriveItemDeltaCollectionPage deltaPage = null;
		logger.debug("... before drive..." + deviceUUID);

		int cloudId = cloud.getCloudId();
		String driveId = getDriveIdForUser(cloud, emailId);

		DriveRequestBuilder drives = getDrive(cloudId, driveId);

		logger.debug(driveId + "... after drive...");
		try {
			// An empty or null token starts a full enumeration from the drive root. A stored token
			// resumes from the point where that token was issued.
			if (!StringUtils.isEmpty(deltaToken)) {
				DriveItemDeltaParameterSet driveItemDeltaParameterSet = new DriveItemDeltaParameterSet();
				driveItemDeltaParameterSet.token = deltaToken;
				deltaPage = retryPolicyFactory.executeWithRetry(() -> drives.root()
						.delta(DriveItemDeltaParameterSet.newBuilder()
								.withToken(driveItemDeltaParameterSet.token)
								.build())
						.buildRequest(new Option[0]).get());
			} else {
				// get drive items
				deltaPage = retryPolicyFactory
						.executeWithRetry(() -> drives.root().delta().buildRequest(new Option[0]).get());
			}
		} catch (Error e) {
			logger.error(driveId + " ... unable to get drive so pause for 1 min ... " + userName);
		} catch (Exception e) {
			logger.error(e.getMessage() + " ...inside Exception unable to get drive so pause for 1 min ... " + userName);
		}
		logger.debug("... after deltapage..." + deltaPage);
		boolean isNextPageExists = false;
		List<DriveItem> currentPage = null;
		int i = 0;
		do {
			// get items for each page
			currentPage = deltaPage.getCurrentPage();
			logger.debug("... after currentpage...");
			listItems.addAll(currentPage);
			logger.debug(i + "... itempage size... " + currentPage.size());
			deltaLink = deltaPage.deltaLink();

			// The next-page builder is taken before deltaPage is replaced below, because the
			// loop's exit test must use the page just read, not the one fetched for the next pass.
			DriveItemDeltaCollectionRequestBuilder nextPage = deltaPage.getNextPage();
			// A page that is not the last carries no delta link, so the token is taken from the
			// next-page URL with the service root cut off. Only the last page carries a delta
			// link.
			if (deltaLink == null) {
				logger.error("... delta link is null... " + nextPage.getRequestUrl());

				// service root
				String serviceRoot = " https://graph.microsoft.com";
				deltaLink = deltaPage.getNextPage().getRequestUrl().replaceFirst(serviceRoot, "");
			}

			// After each pass deltaToken holds the token of the page just read. The value returned
			// comes from the last page, and a later call can pass it in to receive only the
			// changes since then.
			deltaToken = getDeltaToken(deltaLink);

			DriveItemDeltaParameterSet driveItemDeltaParameterSet = new DriveItemDeltaParameterSet();
			driveItemDeltaParameterSet.token = deltaToken;
			// get the nxt page
			deltaPage = retryPolicyFactory.executeWithRetry(() -> drives.root()
					.delta(DriveItemDeltaParameterSet.newBuilder().withToken(driveItemDeltaParameterSet.token).build())
					.buildRequest(new Option[0]).get());

			logger.debug("... after currentpage deltaToken...");
			i++;
			// if next page exists then try and get next page
			if (currentPage.size() > 0 && nextPage != null) {
				isNextPageExists = true;
			} else {
				isNextPageExists = false;
				break;
			}
		} while (isNextPageExists == true);
		return deltaToken;
	}

	private String findOdFiles(final String deviceUUID, String deltaToken, String userName,
			OfficeBackupPolicy oneDriveBackupPolicy, boolean isFullBackup, String deviceDestCollection, boolean isMail,
			ODBBackupBatch backupBatch, String batchId, String eventHubId, String emailId, Cloud cloud,
			boolean firstCrawl, String productType) {
		// get the files, retrying once on failure
		logger.debug("... before drive..." + deviceUUID);
		// There is only one retry. A GraphServiceException waits 120000 ms (2 minutes) first, and
		// any other exception retries at once. A failure of the retry is not caught and reaches
		// the caller. The first call threw before assigning, so the retry starts from the same
		// deltaToken.
		try {
			deltaToken = getODFiles(deviceUUID, deltaToken, userName, oneDriveBackupPolicy, isFullBackup,
					deviceDestCollection, backupBatch, batchId, eventHubId, emailId, cloud, firstCrawl, productType);
		} catch (GraphServiceException ee) {
			logger.error("...response code ....wait 2 mins.." + ee.getResponseCode());
			try {
				// An interrupt only ends the wait early, and the retry still runs.
				Thread.sleep(120000);
			} catch (InterruptedException e) {

			}
			logger.debug(" graph service exception found so retry ..... ");
			deltaToken = getODFiles(deviceUUID, deltaToken, userName, oneDriveBackupPolicy, isFullBackup,
					deviceDestCollection, backupBatch, batchId, eventHubId, emailId, cloud, firstCrawl, productType);
		} catch (Exception ee) {
			logger.debug(" od files exception found so retry ..... ");
			deltaToken = getODFiles(deviceUUID, deltaToken, userName, oneDriveBackupPolicy, isFullBackup,
					deviceDestCollection, backupBatch, batchId, eventHubId, emailId, cloud, firstCrawl, productType);
		}
		return deltaToken;
	}

}
