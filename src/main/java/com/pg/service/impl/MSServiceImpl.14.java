package com.pg.service.impl;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.Site;
import com.parablu.pcbd.dao.BackUpImageDao;
import com.parablu.pcbd.dao.DeviceDao;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.domain.AuditHistory;
import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.User;
import com.pg.dao.UtilDao;
import com.pg.domain.BackupAttempt;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.odb.util.RetryPolicyFactory;
import com.pg.service.MSService;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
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

	private DeviceDao deviceDao;

	private MSUtilDao msUtilDao;

	@Autowired
	private UtilDao utilDao;

	private BackUpImageDao backUpImageDao;
	
	@Autowired
	private RetryPolicyFactory retryPolicyFactory;

	/**
	 * Runs one delta scan for a SharePoint site device. Every failure is caught and ends in
	 * updateQueueOrScanProcessing, so callers never see an exception.
	 */
	@Override
	public void processDeltaChangesForSite(User userObj, int cloudId, OfficeBackupPolicy spPolicy,
			boolean isPolicyModified, boolean isFullBkp, String eventHubId, long batchStartTime, String siteId) {

		String userName = userObj.getUserName();
		
		Device device = deviceDao.getSharePointDeviceForUserName(cloudId, userName);
		if (device == null) {
			logger.debug("... no onedrive device for user... " + userName);
			return;
		}
		if (device.isBlocked() || device.isDeleted()) {
			logger.debug("... device blocked for user... " + userName);
			return;
		}

		Cloud cloud = getCloud(cloudId);
		boolean isFullBackup = isFullBkpStarted(cloud, device, userName);

		if (isODBEnabled(cloud.getCloudCustomisableDetails()) && userObj != null && !userObj.isBackupTargetAssigned()) {
			logger.debug(".....backupTargetAssigned is false so return..." + userName);
			createBatchForTargetUnAssignedUser(cloudId, device.getDeviceUUID(), userName, spPolicy, batchStartTime);
			deleteEventHub(cloudId, new ObjectId(eventHubId));
			deleteEventHubForUser(cloudId, userName, "STARTED");
			return;
		}

		String deviceUUID = device.getDeviceUUID();

		String productType = device.getDeviceType();
		String batchId = "";
		
		
		try {
			
			
			logger.debug(isFullBackup+".....policy is modified........."+isPolicyModified);
			String deltaToken = device.getDeltaToken();
			// A device without a stored delta token has never been scanned, so it always gets a
			// full backup.
			if(StringUtils.isEmpty(deltaToken)) {
				isFullBackup = true;
			}

			
			// A full scan starts from an empty token and takes the else branch below, even when
			// the policy was modified.
			if (isFullBackup) {
				deltaToken = "";
				isPolicyModified = false;
			}

			List<DriveItem> listItems = new ArrayList<>();
            // The token from before this scan is kept so the store gets both the old and the new
            // token on update.
            String prevDeviceToken = deltaToken;  
            
            boolean siteActive = true;
            
            // a site that can no longer be found is blocked and gets a failed batch
            try {
            	 Site site = retryPolicyFactory.executeWithRetry(() -> getGraphClient().sites(siteId).buildRequest().get());
			}
            catch(GraphServiceException e) {
            	e.printStackTrace();
            	logger.error("..error..."+e.getMessage());
            	logger.debug("..site not availabe latest ...."+e.getResponseCode());
            	
            	// Only a 404 blocks the site and ends the run. Other Graph errors are logged and
            	// the scan goes ahead with siteActive still true.
            	if(e.getResponseCode() == 404) {
            		  AuditHistory audit = new AuditHistory();
            		  audit.setAction(" blocked the SharePoint Online site " + userName +  "  - unable to find the SharePoint site ");
            		  audit.setActionByUserName("AUTO");
            		  audit.setTimestamp(System.currentTimeMillis());
            		  audit.setActionType(14);
            		  
            		  saveStatisticToDatabase(cloudId, audit);
            		  deviceDao.blockUnblockDevice(cloudId, "", device, true);
            		  
            		  createBatchForFailedSP(cloudId, deviceUUID, userName, spPolicy);
            		  
            		  siteActive = false;
            	}
            }

			if (!siteActive) {
				return;
			}

			// batchId stays empty when no QUEUED batch exists for this device and policy. That
			// leads to the fallback below.
			ODBBackupBatch backupBatch = msUtilDao.getQueuedBatch(deviceUUID, spPolicy.getPolicyName(), BackupBatch.STATUS.QUEUED.name());
			batchId = backupBatch != null ? backupBatch.getId().toString():"";
			
			BackupBatch batch = null;
			if(!StringUtils.isEmpty(batchId)) {
				batch = backUpImageDao.getBackupBatchById(cloudId, batchId);
			}
			
			
			// Fallback: the device's latest batch is copied into a new ODBBackupBatch with the
			// same id. It replaces the stored one through deleteAndCreateBatch.
			if (batch == null) {
				
				logger.debug("....user1...."+ userName);
				
				batch = backUpImageDao.getBackupBatchByDeviceUUID(cloudId, deviceUUID);
				batchId = batch.getId().toString();
				logger.debug(batchId+"....user2 delete batch...."+ userName+"...."+batch.getStatus());

				ODBBackupBatch odbBackupBatch = new ODBBackupBatch();
				BeanUtils.copyProperties(batch, odbBackupBatch);
				odbBackupBatch.setId(new ObjectId(batchId));
				backupBatch = msUtilDao.deleteAndCreateBatch(deviceUUID, spPolicy.getPolicyName(), odbBackupBatch);
				
			}
			backupBatch.setStatus("STARTED");
			
			BackupAttempt backupAttempt = utilDao.getLastBackupAttemptById(cloudId, batchId);
			// Only a last attempt still in QUEUED state takes this path. The two sleeps below add
			// a fixed 30 seconds to the run.
			if(backupAttempt != null && backupAttempt.getStatus().equalsIgnoreCase(BackupBatch.STATUS.QUEUED.name())) {
				
				backupAttempt.setBatchId(batchId);
				backupAttempt.setBatchEndTimestamp(System.currentTimeMillis());
				utilDao.saveBackupAttempt(cloudId, backupAttempt);
				
				logger.debug("......firstattempt.....");
				Thread.sleep(TimeUnit.SECONDS.toMillis(15));
				
				msUtilDao.updateMsgBatchStatus(backupBatch.getId(), spPolicy.getPolicyName());
				
				device = deviceDao.getDeviceInfoByUUID(cloudId, "", deviceUUID);
				
				if(!PCHelperConstant.BACKUP_STATUS.SCANNING.toString().equalsIgnoreCase(backupAttempt.getStatus())) {
					addScanningAttempt(cloudId, batchId, backupBatch);
				}
				logger.debug("......secondtattempt.....");
				Thread.sleep(TimeUnit.SECONDS.toMillis(15));
				
				backupBatch.setStatus(PCHelperConstant.BACKUP_STATUS.SCANNING.toString());
				batch.setStatus(PCHelperConstant.BACKUP_STATUS.SCANNING.toString());
				updateBackupOverview(cloudId, "BACKUP", deviceUUID, device, batch, 0);
				
			}
			// With no prior attempt, one is built from backupBatch. Its id is cleared so saving
			// creates a new record rather than overwriting the batch's.
			if(backupAttempt == null) {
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
			
			// The batch is reloaded because the attempt and status writes above may have changed
			// the stored copy.
			batch = backUpImageDao.getBackupBatchById(cloudId, batchId);
			
			// The full-backup flag is written to the store first, then read back so the local
			// batch carries it.
			if(isFullBackup) {
				msUtilDao.updateFullBkpforBatch(cloudId, batchId);
				batch = backUpImageDao.getBackupBatchById(cloudId, batchId);
			}
			
			if(batch == null) {
				batch = backUpImageDao.getBackupBatchByDeviceUUID(cloudId,backupBatch.getDeviceUUID());
				batchId = batch.getId().toString();
			}
			
			
			// A stop requested while the batch was being prepared ends the run before any files
			// are listed.
			if(isBkpStopped(cloudId, batchId)) {
				return;
			}
			
			

			if (isPolicyModified) {
				String retryToken = deltaToken;
				logger.debug("... backup token.... " + deltaToken);
				deltaToken = findSPFiles(cloudId, deviceUUID, deltaToken, userName,
						spPolicy, isFullBackup, device.getDestCollection(), false, backupBatch,
						batchId, eventHubId, siteId, productType, cloud);
				
				
				// This sentinel from findSPFiles drops the batch and its START_BACKUP action. The
				// delta token is left unchanged.
				if ("DIFF-BLUKRYPT".equalsIgnoreCase(deltaToken)) {
					logger.debug("....diff blukrypt....");
					msUtilDao.deleteBatchFromOdServer(new ObjectId(batchId), spPolicy.getPolicyName());
					msUtilDao.deleteActionBasedOnBackupBatchStatus(cloudId, deviceUUID, "START_BACKUP");
					return;
				}

				long totalNoOfFiles = msUtilDao.getTotalFilesCountByBatchId(batchId, deviceUUID);
				
				// A scan that finds no files is retried once after 5 seconds. It starts again from
				// retryToken because the first call may have advanced the token. If it is still
				// zero, the run goes on with an empty batch.
				if(totalNoOfFiles == 0) {
					logger.debug("...retrt one more time wait for 5 sec because it is 0 files...");
					Thread.sleep(5000);
					logger.debug("...retrt one more time after 5 sec because it is 0 files...");
					
					deltaToken = retryToken;
					
					deltaToken = findSPFiles(cloudId, deviceUUID, deltaToken, userName,
							spPolicy, isFullBackup, device.getDestCollection(), false, backupBatch,
							batchId, eventHubId, siteId, productType, cloud);
					
					totalNoOfFiles = msUtilDao.getTotalFilesCountByBatchId(batchId, deviceUUID);
					
				}
				
				// The upload size is always recorded as 0 here.
				long totalSizeToUpload = 0;

				// In this branch the new token is saved before the batch is updated. A failure
				// after this point does not rescan these changes. The else branch saves the token
				// only at the end.
				deviceDao.updateDeviceDeltaToken(cloudId, device.getDeviceUUID(), deltaToken, prevDeviceToken);
				logger.debug("...total files and size...." + totalNoOfFiles + "...size..." + totalSizeToUpload);

				backupBatch.setId(new ObjectId(batchId));
				backupBatch.setStatus("COMPLETED");
				
				backupBatch.setTotalSizeToUpload(totalSizeToUpload);
				
				
				
				// Previously failed files are added to the device count, e.g. 120 listed plus 5
				// failed gives 125.
				long totalFilesCount = msUtilDao.getTotalFilesCountByDeviceUUID(backupBatch.getDeviceUUID());
				
				long totalFailedCount = msUtilDao.getTotaFailedlFilesFromPrevBackup(deviceUUID);
				
				totalFilesCount+=totalFailedCount;
				
				backupBatch.setNoOfFiles(totalFilesCount);
				// noOfFiles on the batch is reset to 0, while the total goes into totalNoOfFiles
				// as a string.
				batch.setNoOfFiles(0);

				batch.setTotalNoOfFiles(""+totalFilesCount);
				backupBatch.setTotalNoOfFiles(""+totalFilesCount);
				batch.setStatus(BackupBatch.STATUS.SCANNING.toString());
				
				logger.debug(spPolicy.getPolicyName() + "...update batch for completion..." + backupBatch.getId().toString());
				
				
				
				// The order matters here. Both batches are saved as completed first. Then the
				// overload check may mark them INTERRUPTED. Then a waiting attempt is added and
				// the batch moves to WAITING_FOR_BACKUP.
				msUtilDao.updateBatchDetails(cloudId, backupBatch, spPolicy.getPolicyName(), batchStartTime);
				msUtilDao.updateBkpBatchDetails(cloudId, batch, batchStartTime);
				
				updateInterruptedStatusForPgOverLoadLimit(cloudId,spPolicy,backupBatch,batch);
				addWaitForBackupAttempt(cloudId, batchId, backupBatch);
				batch.setStatus(BackupBatch.STATUS.WAITING_FOR_BACKUP.toString());
				msUtilDao.updateBkpBatchDetails(cloudId, batch, batchStartTime);
				
				updateBackupOverview(cloudId, "BACKUP", deviceUUID, device, batch, 0);
				
			} else {

					logger.debug("... backup token.... " + deltaToken);
					logger.debug("....BACKUPSTART...");
					String retryToken = deltaToken;
					
					deltaToken = findSPFiles(cloudId, deviceUUID, deltaToken, userName, spPolicy,
							isFullBackup, device.getDestCollection(), false, backupBatch, batchId, eventHubId,
							siteId, productType, cloud);
					
					

					if ("DIFF-BLUKRYPT".equalsIgnoreCase(deltaToken)) {
						logger.debug("....diff blukrypt....");
						msUtilDao.deleteBatchFromOdServer(new ObjectId(batchId), spPolicy.getPolicyName());
						msUtilDao.deleteActionBasedOnBackupBatchStatus(cloudId, deviceUUID, "START_BACKUP");
						return;
					}

					long totalNoOfFiles = msUtilDao.getTotalFilesCountByBatchId(batchId, deviceUUID);
					
					if(totalNoOfFiles == 0) {
						logger.debug("...retrt one more time wait for 5 sec because it is 0 files...");
						Thread.sleep(5000);
						logger.debug("...retrt one more time after 5 sec because it is 0 files...");
						
						deltaToken = retryToken;
						
						deltaToken = findSPFiles(cloudId, deviceUUID, deltaToken, userName,
								spPolicy, isFullBackup, device.getDestCollection(), false, backupBatch,
								batchId, eventHubId, siteId, productType, cloud);
						
						totalNoOfFiles =  msUtilDao.getTotalFilesCountByBatchId(batchId, deviceUUID);
						
					}

					long totalSizeToUpload = 0;

					logger.debug("...total files and size...." + totalNoOfFiles + "...size..." + totalSizeToUpload);

					backupBatch.setId(new ObjectId(batchId));
					backupBatch.setStatus("COMPLETED");
					backupBatch.setTotalSizeToUpload(totalSizeToUpload);
					
					long totalFilesCount = msUtilDao.getTotalFilesCountByDeviceUUID(backupBatch.getDeviceUUID());
					long totalFailedCount = msUtilDao.getTotaFailedlFilesFromPrevBackup(deviceUUID);
					
					totalFilesCount+=totalFailedCount;
					
					backupBatch.setNoOfFiles(totalFilesCount);
					
					batch.setNoOfFiles(0);
					batch.setTotalNoOfFiles(""+totalFilesCount);
					backupBatch.setTotalNoOfFiles(""+totalFilesCount);
					
					
					logger.debug(spPolicy.getPolicyName() + "...update batch for completion..." + backupBatch.getId().toString());
					
					
					msUtilDao.updateBatchDetails(cloudId, backupBatch, spPolicy.getPolicyName(), batchStartTime);
					msUtilDao.updateBkpBatchDetails(cloudId, batch, batchStartTime);
					
					updateInterruptedStatusForPgOverLoadLimit(cloudId,spPolicy,backupBatch,batch);
					addWaitForBackupAttempt(cloudId, batchId, backupBatch);
					batch.setStatus(BackupBatch.STATUS.WAITING_FOR_BACKUP.toString());
					msUtilDao.updateBkpBatchDetails(cloudId, batch, batchStartTime);
					updateBackupOverview(cloudId, "BACKUP", deviceUUID, device, batch, 0);
					
					logger.debug(listItems.size()+"...@@@@@@@@@@@@@@@@new delta token from deltapage...." + deltaToken);
					// Saving the token last means any exception above leaves the old token in
					// place, so the next run lists the same changes again.
					deviceDao.updateDeviceDeltaToken(cloudId, device.getDeviceUUID(), deltaToken, prevDeviceToken);
					

			}
		} catch(Error e) {
			e.printStackTrace();
			logger.error(e.getMessage()+" ...error trying to process .. user ... " + userName);
			updateQueueOrScanProcessing(cloudId, deviceUUID);
		}
		catch (Exception e) {
			e.printStackTrace();
			logger.error(batchId+" ...exception trying to process .. user ... " + userName);
			updateQueueOrScanProcessing(cloudId, deviceUUID);
		} 
	}
	
	/**
	 * When the overload limit is zero or less, the batch is deferred on the OD server and marked
	 * INTERRUPTED with error code 1996. Its attempt is updated to match.
	 */
	private void updateInterruptedStatusForPgOverLoadLimit(int cloudId, OfficeBackupPolicy spPolicy, ODBBackupBatch backupBatch,
			BackupBatch batch) {
		
		long threadSize = PCHelperConstant.getPGOverloadLimit();
		logger.debug(" ...updateInterruptedStatusForPgOverLoadLimit... "+threadSize);
		
		if(threadSize <= 0) {
			
			msUtilDao.updateDeferedBatchStatusInOdServer(backupBatch.getId(), spPolicy.getPolicyName());
			updateBatchAndOverview(cloudId, backupBatch.getId(), "INTERRUPTED", backupBatch.getDeviceUUID(), 1996);
			
            updateBatchAttempt(cloudId, batch, false, false, true, false);
		}
		
	}
	
	/**
	 * The device and batch are read back after the status write so the overview reflects the
	 * stored values rather than the caller's copies.
	 */
	private void updateBatchAndOverview(int cloudId,ObjectId backupBatchId, String status, String deviceUUID, int errorCode) {
		utilDao.updateBackBatch(cloudId, backupBatchId, status, errorCode);
		Device device = utilDao.getDeviceInfoByUUID(cloudId, deviceUUID);
		BackupBatch backupBatch = backUpImageDao.getBackupBatchById(cloudId, backupBatchId.toString());
		updateBackupOverview(cloudId, "BACKUP", deviceUUID, device, backupBatch, errorCode);

	}

}
