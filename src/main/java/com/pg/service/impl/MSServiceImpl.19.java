package com.pg.service.impl;

import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.requests.UserCollectionPage;
import com.microsoft.graph.requests.UserCollectionRequest;
import com.parablu.paracloud.element.CloudPropertyElement;
import com.parablu.pcbd.dao.BackUpImageDao;
import com.parablu.pcbd.dao.BackupOverViewDao;
import com.parablu.pcbd.dao.CloudDao;
import com.parablu.pcbd.dao.DeviceDao;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.dao.UserDao;
import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudProperties;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.User;
import com.pg.dao.UtilDao;
import com.pg.domain.BackupAttempt;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.odb.util.RetryPolicyFactory;
import com.pg.service.MSService;
import java.text.SimpleDateFormat;
import java.util.Date;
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
    private RetryPolicyFactory retryPolicyFactory;

    /**
     * Resolves the directory id for an address by trying three Graph filters in turn: mail, then
     * userPrincipalName equal to the address, then userPrincipalName equal to the stored user
     * name. Each query asks for one result, so the loops take at most one id. Returns "" when
     * nothing matches or a Graph error other than 429 is raised.
     */
    private String getAzureUserId(String emailId) {
        String userId = "";

        try {

            // single quotes are doubled so the value stays inside the OData string literal
            UserCollectionPage iUserCollectionPage = retryPolicyFactory.executeWithRetry(() -> ((UserCollectionRequest) getGraphClient().users()
                    .buildRequest(new Option[0]))
                    .filter(
                            "mail eq '" + StringUtils.replace(emailId, "'", "''") + "'")
                    .top(1)
                    .get());

            for (com.microsoft.graph.models.User userObj : iUserCollectionPage
                    .getCurrentPage()) {
                logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);

                userId = userObj.id;
            }
            if (StringUtils.isEmpty(userId)) {

                iUserCollectionPage = retryPolicyFactory.executeWithRetry(() -> ((UserCollectionRequest) getGraphClient().users()
                        .buildRequest(new Option[0]))
                        .filter(
                                "userPrincipalName eq '" + StringUtils.replace(emailId, "'", "''") + "'")
                        .top(1)
                        .get());

                for (com.microsoft.graph.models.User userObj : iUserCollectionPage
                        .getCurrentPage()) {
                    logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);

                    userId = userObj.id;
                }
            }
            if (StringUtils.isEmpty(userId)) {

                // The third attempt uses the stored user record for this address, looked up with
                // the fixed first argument 1, because its user name can differ from the address.
                User user = userDao.getUserDetailsForEmail(1, emailId);
                if (user != null) {
                    iUserCollectionPage = retryPolicyFactory.executeWithRetry(() -> ((UserCollectionRequest) getGraphClient().users()
                            .buildRequest(new Option[0]))
                            .filter(
                                    "userPrincipalName eq '" + StringUtils.replace(user.getUserName(), "'", "''") + "'")
                            .top(1)
                            .get());

                    for (com.microsoft.graph.models.User userObj : iUserCollectionPage
                            .getCurrentPage()) {
                        logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);

                        userId = userObj.id;
                    }
                }
            }
        } catch (GraphServiceException ee) {
            // On 429 (too many requests) it waits 120000 ms, two minutes, and then repeats the
            // whole lookup from the mail filter through a recursive call.
            if (ee.getResponseCode() == 429) {

                try {
                    Thread.sleep(120000);
                } catch (InterruptedException e) {
                }
                userId = getAzureUserId(emailId);

            }

        }
        return userId;
    }

    @Override
    public CloudPropertyElement getCloudPropertyElement(int cloudId) {

        CloudProperties cloudProperties = cloudDao.getCloudProperties(cloudId);
        CloudPropertyElement cloudPropertyElement = null;
        // Returns null when the cloud has no stored properties.
        if (cloudProperties != null) {
            cloudPropertyElement = new CloudPropertyElement();
            BeanUtils.copyProperties(cloudProperties, cloudPropertyElement);

        }
        return cloudPropertyElement;

    }

    /**
     * Marks the batch QUEUED, saves it, saves a matching attempt with error code "0", and then
     * refreshes the device overview. Any failure is logged and swallowed, so callers always get a
     * batch object back.
     */
    public BackupBatch startQueuedBackupBatch( BackupBatch backupBatchOdb, Cloud cloud, int uploadedFiles, final long totalFiles, int errorCode, long batchStartTimestamp,boolean fullBackup) {
        logger.debug("calling start backup Batch ..."+uploadedFiles);
        BackupBatch backupBatch = new BackupBatch();
        try {
            int cloudId = cloud.getCloudId();
            String jobType = "BACKUP";
            String totalNoOfFiles = "" + backupBatchOdb.getNoOfFiles();
            String deviceUUID = backupBatchOdb.getDeviceUUID();
            logger.debug(" ************ "+backupBatchOdb.getErrorCode());
            Device device = deviceDao.getDeviceInfoByUUID(cloudId, "", deviceUUID);

            if (!StringUtils.isEmpty(totalNoOfFiles)) {
                int tot = Integer.parseInt(totalNoOfFiles);
                if (tot < totalFiles) {
                    totalNoOfFiles = "" + totalFiles;
                }
            }
            DeviceBackupOverView deviceBackupOverView = deviceDao.getDeviceBkpOverviewForDeviceUUID(cloudId, deviceUUID);

            // A full backup is forced when the device has no overview yet or the overview never
            // recorded a first start time. This check must stay ahead of updateBackupOverview,
            // which creates the overview or fills that start time.
            if (deviceBackupOverView == null
                    || (!fullBackup && StringUtils.isEmpty(deviceBackupOverView.getFirstBkpStartTime()))) {
                fullBackup = true;
            }
            backupBatch.setMsBatch(false);
            backupBatch.setId(backupBatchOdb.getId());
            backupBatch.setUserName(backupBatchOdb.getUserName());
            backupBatch.setDeviceName(backupBatchOdb.getDeviceName());
            backupBatch.setDeviceUUID(deviceUUID);
            backupBatch.setStatus(PCHelperConstant.BACKUP_STATUS.QUEUED.toString());
            backupBatch.setJobType(jobType);
            backupBatch.setBatchStartTimestamp(batchStartTimestamp);

            // If no device is found for the UUID, this line throws. The catch below only logs, so
            // the batch is returned partly filled and is never saved.
            backupBatch.setDeviceName(device.getDeviceName());
            // The end time is set to now so that updateBackupOverview records the last end time
            // from the batch rather than from its own fallback.
            backupBatch.setBatchEndTimestamp(System.currentTimeMillis());
            backupBatch.setErrorCode(backupBatchOdb.getErrorCode());
            backupBatch.setFullBackup(fullBackup);

            backupBatch.setDeviceType(device.getDeviceType());
            utilDao.saveBackupBatch(cloudId, backupBatch);
            BackupAttempt attempt = new BackupAttempt();
            BeanUtils.copyProperties(backupBatch, attempt);
            attempt.setBatchId(backupBatch.getId().toString());
            // copyProperties also copies the batch id into the attempt. Clearing it keeps the
            // attempt from carrying that id; the batch is referenced only through batchId.
            attempt.setId(null);
            attempt.setErrorCode("0");
            attempt.setBatchStartTimestamp(batchStartTimestamp);
            attempt.setStatus(PCHelperConstant.BACKUP_STATUS.QUEUED.toString());
            utilDao.saveBackupAttempt(cloudId, attempt);
            updateBackupOverview(cloudId, jobType, deviceUUID, device, backupBatch, errorCode);
            logger.debug(" after updateoverview..");

        }catch (Exception e) {
            logger.trace("Error failed to save backupBatch ..."+e);
            logger.error("Error failed to save backupBatch ..."+e.getMessage());
        }
        logger.debug("end of calling method backup Batch ...");


        return backupBatch;
    }

    /**
     * Same sequence as startQueuedBackupBatch but with status SCANNING. It does not set the end
     * time, device type or msBatch flag, and it does not force a full backup.
     */
    public BackupBatch startScanningBackupBatch( BackupBatch backupBatchOdb, Cloud cloud, int uploadedFiles, final long totalFiles, int errorCode, long batchStartTimestamp,boolean fullBackup) {
        logger.debug("calling start backup Batch ..."+uploadedFiles);
        BackupBatch backupBatch = new BackupBatch();
        try {
            int cloudId = cloud.getCloudId();
            String jobType = "BACKUP";
            String totalNoOfFiles = "" + backupBatchOdb.getNoOfFiles();
            String deviceUUID = backupBatchOdb.getDeviceUUID();
            logger.debug(" ************ "+backupBatchOdb.getErrorCode());

            Device device = deviceDao.getDeviceInfoByUUID(cloudId, "", deviceUUID);
            if (!StringUtils.isEmpty(totalNoOfFiles)) {
                int tot = Integer.parseInt(totalNoOfFiles);
                if (tot < totalFiles) {
                    totalNoOfFiles = "" + totalFiles;
                }
            }
            backupBatch.setId(backupBatchOdb.getId());
            backupBatch.setUserName(backupBatchOdb.getUserName());
            backupBatch.setDeviceName(backupBatchOdb.getDeviceName());
            backupBatch.setDeviceUUID(deviceUUID);
            backupBatch.setStatus(PCHelperConstant.BACKUP_STATUS.SCANNING.toString());
            backupBatch.setJobType(jobType);
            backupBatch.setBatchStartTimestamp(batchStartTimestamp);
            backupBatch.setDeviceName(device.getDeviceName());
            backupBatch.setErrorCode(backupBatchOdb.getErrorCode());
            backupBatch.setFullBackup(fullBackup);

            utilDao.saveBackupBatch(cloudId, backupBatch);
            BackupAttempt attempt = new BackupAttempt();
            BeanUtils.copyProperties(backupBatch, attempt);
            attempt.setBatchId(backupBatch.getId().toString());
            attempt.setId(null);
            attempt.setErrorCode("0");
            attempt.setStatus(PCHelperConstant.BACKUP_STATUS.SCANNING.toString());
            utilDao.saveBackupAttempt(cloudId, attempt);
            updateBackupOverview(cloudId, jobType, deviceUUID, device, backupBatch, errorCode);
            updateOverViewStatusScan(cloudId, deviceUUID, PCHelperConstant.BACKUP_STATUS.SCANNING.toString());
            logger.debug(" after updateoverview..");

        }catch (Exception e) {
            logger.trace("Error failed to save backupBatch ..."+e);
            logger.error("Error failed to save backupBatch ..."+e.getMessage());
        }
        logger.debug("end of calling method backup Batch ...");

        return backupBatch;
    }

    // Update DeviceBackupOverView
    private void updateBackupOverview(int cloudId, String jobType, String deviceUUID, Device device, BackupBatch backupBatch, int errorCode) {

        // Get deviceBackupOverView object from database & updated values
        DeviceBackupOverView overView = deviceDao.getDeviceBkpOverviewForDeviceUUID(cloudId, deviceUUID);
        // When no overview exists, a new one is built from stored history, and none of this
        // batch's values are applied on this call.
        if (overView == null) {
            logger.debug(" No device backup ....");
            // Create a new DeviceBackupOverView
            saveDeviceBackupOverView(cloudId, device);
        } else {
            logger.debug(backupBatch + " update device backup ...." + backupBatch.getBatchStartTimestamp());
            // The first start time is written only once and later batches never overwrite it.
            if (StringUtils.isEmpty(overView.getFirstBkpStartTime())) {
                String firstBkpStartTime = getDateInFormat(backupBatch.getBatchStartTimestamp());
                overView.setFirstBkpStartTime(firstBkpStartTime);
            }

            String lastBkpStartTime = getDateInFormat(backupBatch.getBatchStartTimestamp());
            overView.setLastBkpStartTime(lastBkpStartTime);
            if (backupBatch.getBatchEndTimestamp() > 0) {
                overView.setLastBkpEndTime(getDateInFormat(backupBatch.getBatchEndTimestamp()));
            } else {
                overView.setLastBkpEndTime(getDateInFormat(System.currentTimeMillis()));
            }
            overView.setLastBkpStatus(backupBatch.getStatus());
            overView.setTotalNoOfFiles(backupBatch.getTotalNoOfFiles());
            logger.debug("TotalNoOfFiles : " + backupBatch.getTotalNoOfFiles() + " UploadedFiles : "
                    + backupBatch.getUploadedFiles());
            overView.setNoOfFilesRemaining(getNoOfFilesRemaining(backupBatch.getTotalNoOfFiles(), backupBatch.getUploadedFiles()));
            logger.debug(overView.getNoOfSuccessfulBackups() + "Backup/Restore Status*" + backupBatch.getStatus() + "**");

            logger.debug(errorCode + "...noofsuccessfulbkps... " + overView.getNoOfSuccessfulBackups());
            // Only a COMPLETED status, compared ignoring case, counts as a success and updates the
            // size and file totals.
            if (BackupBatch.STATUS.COMPLETED.toString().equalsIgnoreCase(backupBatch.getStatus())) {
                String lastSuccessfulBkp = getDateInFormat(backupBatch.getBatchEndTimestamp());
                overView.setLastSuccessfulBkp(lastSuccessfulBkp);
                overView.setLastSuccessfulBackupStartTime(backupBatch.getBatchStartTimestamp());
                overView.setLastSuccessfulBackupEndTime(backupBatch.getBatchEndTimestamp());
                logger.debug(device.getUserName() + " @#@# Backup  Completed ........." + device.getDeviceName());

                logger.debug("...totalfilllll....." + backupBatch.getUploadedFiles() + "..." + backupBatch.getTotalNoOfFiles());

                long noOfSuccessfulBackups = overView.getNoOfSuccessfulBackups();
                    overView.setNoOfSuccessfulBackups(noOfSuccessfulBackups + 1);

                    // The first-backup fields are filled only once. The end time prefers the
                    // earliest end date the DAO returns and otherwise uses this batch's end.
                    if (StringUtils.isEmpty(overView.getFirstBkpEndTime())) {
                    logger.debug(" ..firstbkp empty....");
                    Long firstBkpEndTime = utilDao.getFirstBackupEndDate(cloudId, device.getUserName(), device.getDeviceUUID());
                    logger.debug(" ..firstbkp empty...." + firstBkpEndTime);

                    if (firstBkpEndTime != null) {
                        String firstSuccessfulEndBkp = getDateInFormat(firstBkpEndTime);
                        overView.setFirstBkpEndTime(firstSuccessfulEndBkp);
                    } else {
                        overView.setFirstBkpEndTime(lastSuccessfulBkp);
                    }
                        if (StringUtils.isNotEmpty(backupBatch.getUploadedSize())) {
                            // Uploaded size is parsed as a long and divided by 1024, for example
                            // "5242880" becomes 5120. A non-numeric value throws out of this
                            // method into the caller's catch.
                            overView.setFirstFullBkpTotalSizeOfFiles(Long.parseLong(backupBatch.getUploadedSize()) / 1024);
                        } else {
                            overView.setFirstFullBkpTotalSizeOfFiles(0);
                        }
                        overView.setFirstFullBkpNoOfFiles(getActualUploadedFiles(backupBatch.getUploadedFiles()));
                    }
                    if (StringUtils.isNotEmpty(backupBatch.getUploadedSize())) {
                        overView.setLastSucessfulBkpTotalSizeOfFiles(Long.parseLong(backupBatch.getUploadedSize()) / 1024);

                    } else {
                        overView.setLastSucessfulBkpTotalSizeOfFiles(0);
                    }
                    overView.setLastSucessfulBkpNoOfFiles(getActualUploadedFiles(backupBatch.getUploadedFiles()));
                overView.setCurrentlyRunningBkpNoOfFiles(0);
                overView.setCurrentlyRunningBkpTotalSizeOfFiles(0);
            }
            overView.setReason(backupBatch.getErrorCode());
            // ABORTED is matched case-sensitively, unlike COMPLETED above. It clears the running
            // counters the same way a completed batch does.
            if (!StringUtils.isEmpty(backupBatch.getStatus()) && backupBatch.getStatus().equals("ABORTED")) {
                overView.setCurrentlyRunningBkpNoOfFiles(0);
                overView.setCurrentlyRunningBkpTotalSizeOfFiles(0);
            }

            overView.setTotalSizeToUpload(backupBatch.getTotalSizeToUpload());
            logger.debug(backupBatch.getStatus() + "...end-noofsuccessfulbkps... " + overView.getNoOfSuccessfulBackups());
            overView.setLastBkpStatus(backupBatch.getStatus());
            utilDao.updateDeviceBackupOverView(cloudId, overView);

        }
    }

    /**
     * Reads the uploaded count from an "uploaded/total" string, for example "37/120" gives 37. An
     * empty value counts as 0, and a value without a slash such as "42" gives 42.
     */
    long getActualUploadedFiles(String uploadedFiles) {
        if (StringUtils.isEmpty(uploadedFiles)) {
            uploadedFiles = "0/0";
        }
        String[] parts = uploadedFiles.split("/");
        return Long.parseLong(parts[0]);

    }

    /**
     * Remaining files equal total minus uploaded from "uploaded/total", for example "37/120" gives
     * "83". An empty value falls back to "0/" plus the batch total, so 120 gives "120". A missing
     * second part or any parse error returns "0", and the result goes negative if uploaded exceeds
     * total.
     */
    private String getNoOfFilesRemaining(String totalNoOfFilesFromBatch, String uploadedFilesBatchTemp) {
        String uploadedFilesBatch = uploadedFilesBatchTemp;
        Integer noOfFilesRemaining = 0;
        logger.debug(" Files ********************** " + uploadedFilesBatch);
        if (StringUtils.isEmpty(uploadedFilesBatch)) {
            uploadedFilesBatch = "0/" + totalNoOfFilesFromBatch;
        }
        String[] parts = uploadedFilesBatch.split("/");
        try {
            Integer actualNoOfFiles = Integer.parseInt(parts[1]);
            Integer noOfFilesBackedup = Integer.parseInt(parts[0]);
            noOfFilesRemaining = actualNoOfFiles - noOfFilesBackedup;
        } catch (Exception e) {

        }

        return noOfFilesRemaining.toString();
    }


    /**
     * Builds a new overview from backup history and job counts, copies user and device details
     * into it, saves it, and then writes the user id and name back onto the device.
     */
    public void saveDeviceBackupOverView(int cloudId, Device device) {

        DeviceBackupOverView backupOverView = new DeviceBackupOverView();
        User user = userDao.getUserByName(cloudId, device.getUserName());
        ObjectId deviceId = device.getId();

        // The array is read by position: 0 is the last successful time, 1 the first start, 2 to 4
        // the status, reason and start of the last batch, and 5 and 6 the total and remaining
        // files. Slots 5 and 6 are read without a null check.
        Object[] arr = utilDao.getBackupDateHistoryElement(cloudId, "", device.getUserName(), device.getDeviceUUID());
        if (arr[0] != null) {
            String lastSuccessfulBkp = getDateInFormat((Long) arr[0]);

            backupOverView.setLastSuccessfulBkp(lastSuccessfulBkp);
        }

        if (arr[1] != null) {
            String firstSuccessfulBkp = getDateInFormat((Long) arr[1]);
            backupOverView.setFirstBkpStartTime(firstSuccessfulBkp);
        }

        // Reason and start time are read whenever a status is present, so slots 3 and 4 must be
        // non-null in that case.
        if (arr[2] != null) {
            backupOverView.setLastBkpStatus(arr[2].toString());
            backupOverView.setReason(arr[3].toString());
            backupOverView.setLastBkpStartTime(getDateInFormat((Long) arr[4]));
        }
        backupOverView.setTotalNoOfFiles(arr[5].toString());
        backupOverView.setNoOfFilesRemaining(arr[6].toString());

        //To get storage utilized
        String userName = user.getUserName();
        long storageUsed = backUpImageDao.getTotalSizeUsedByUserForDevice(cloudId, userName, deviceId);
        backupOverView.setStorageUtilized(storageUsed);

        //Get Count for Backup and restore Jobs
        Object[] countArr = utilDao.getCountForJobType(cloudId, device.getDeviceUUID(), device.getUserName());
        // In countArr, slot 1 holds successful backups and slot 0 holds successful restores.
        if (countArr[1] != null) {
            Long noOfSuccessfulBackups = (Long) countArr[1];
            logger.debug(" ############### ....  ..... " + noOfSuccessfulBackups);
            backupOverView.setNoOfSuccessfulBackups(noOfSuccessfulBackups);
        }
        if (countArr[0] != null) {
            Long noOfSuccessfulRestores = (Long) countArr[0];
            logger.debug(" #####@@@@@@######### ....  ..... " + noOfSuccessfulRestores);
            backupOverView.setNoOfSuccessfulRestores(noOfSuccessfulRestores);
        }

        // The device takes its user id and name from the user record. These values persist only
        // through the updateDevice call at the end.
        device.setUserId(user.getUserId());
        device.setUserName(user.getUserName());
        backupOverView.setUserName(user.getUserName());
        backupOverView.setEmailId(user.getEmailId());
        backupOverView.setUserActive(user.isActive());
        backupOverView.setUserDeleted(user.isDeleted());
        backupOverView.setPolicyName(user.getPolicyName());
        backupOverView.setDeviceBolcked(device.isBlocked());
        backupOverView.setDeviceUUID(device.getDeviceUUID());
        backupOverView.setClientVersion(device.getClientVersion());
        backupOverView.setEpaInstallationDate(device.getDeviceCreatedDate());
        backupOverView.setDeviceName(device.getDeviceName());
        backupOverView.setDeviceDeleted(device.isDeleted());

        backupOverViewDao.saveDeviceBackupOverView(cloudId, backupOverView);
        deviceDao.updateDevice(cloudId, device);

    }

    /**
     * Formats epoch milliseconds as "dd-MMM-yyyy HH:mm:ss" in the default locale and time zone,
     * for example 0 gives "01-Jan-1970 00:00:00" in UTC. A null argument throws on unboxing. A new
     * formatter is made per call because SimpleDateFormat is not thread-safe.
     */
    private String getDateInFormat(Long deviceCreatedDate) {
        SimpleDateFormat df2 = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
        Date dateD = new Date(deviceCreatedDate);
        return df2.format(dateD);
    }

    @Override
    public String saveBatchDetails(int cloudId, ODBBackupBatch backupBatch, String policyName, long batchStartTime) {
        return msUtilDao.saveBatchDetails(cloudId, backupBatch, policyName, batchStartTime);

    }
}
