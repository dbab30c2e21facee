package com.pg.service.impl;

import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.Site;
import com.microsoft.graph.requests.ListCollectionPage;
import com.microsoft.graph.requests.ListCollectionRequestBuilder;
import com.parablu.pcbd.dao.BackUpImageDao;
import com.parablu.pcbd.dao.DeviceDao;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.domain.AuditHistory;
import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.SiteDeltaPath;
import com.pg.dao.UtilDao;
import com.pg.domain.BackupAttempt;
import com.pg.odb.util.RetryPolicyFactory;
import com.pg.service.MSService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MSServiceImpl extends BaseUploadService implements MSService {

    private static Logger logger = LogManager.getLogger(MSServiceImpl.class);
    private DeviceDao deviceDao;

    private MSUtilDao msUtilDao;

    private BackUpImageDao backUpImageDao;

    @Autowired
    private UtilDao utilDao;

    @Autowired
    private RetryPolicyFactory retryPolicyFactory;

    /**
     * Records a BackupAttempt for the batch. A first attempt copies the batch into a new attempt
     * record. On a normal call, a STARTED batch gets a new zero-count attempt record, and any
     * other status updates the latest attempt. With overLoad or licenseExpired set, the attempt is
     * marked INTERRUPTED.
     */
    private void updateBatchAttempt(int cloudId, BackupBatch batch,
            boolean isFirstAttempt, boolean startOp, boolean overLoad, boolean licenseExpired) {
        try {

            BackupBatch backupBatch = backUpImageDao.getBackupBatchById(cloudId, batch.getId().toString());

            // If the batch is not found, no attempt is written at all.
            if (backupBatch != null) {
                logger.debug(isFirstAttempt + "........updateBatchAttempt.status........" + backupBatch.getStatus());

                if (isFirstAttempt) {
                    BackupAttempt attempt = new BackupAttempt();
                    BeanUtils.copyProperties(backupBatch, attempt);
                    attempt.setBatchId(backupBatch.getId().toString());
                    // The id is cleared so the save creates a new attempt and does not reuse the
                    // id copied from the batch.
                    attempt.setId(null);                    
                    attempt.setErrorCode("0");
                    utilDao.saveBackupAttempt(cloudId, attempt);
                } else if (!overLoad && !licenseExpired) {
                    if (backupBatch.getStatus().equals("STARTED")) {
                        BackupAttempt attempt = utilDao.getLastBackupAttemptById(cloudId,backupBatch.getId().toString());
                       
                        logger.debug(startOp + "..." + (attempt != null ? attempt.getStatus() : null) + ".........attempt..new logic......" + attempt );
                        if (attempt != null) {
                            BackupAttempt lastBkpAttempt = new BackupAttempt();
                            BeanUtils.copyProperties(backupBatch, lastBkpAttempt);
                            lastBkpAttempt.setBatchStartTimestamp(System.currentTimeMillis());
                            lastBkpAttempt.setBatchEndTimestamp(System.currentTimeMillis());
                            lastBkpAttempt.setNoOfFiles(0L);
                            lastBkpAttempt.setTotalNoOfFiles(0L);
                            lastBkpAttempt.setBatchId(backupBatch.getId().toString());
                            lastBkpAttempt.setId(null);
                            
                            String currentUploadedFilesStatus = "";
                            int uploadedFiles = 0, updatedUploadedFiles = 0;
                            // The status string is only logged. For uploaded files "12/40" it
                            // becomes "12/0", because the total file count was just set to 0. A
                            // non-numeric prefix is caught and logged, and the string stays "".
                            if(StringUtils.isEmpty(lastBkpAttempt.getUploadedFiles())) {
                                currentUploadedFilesStatus = uploadedFiles + "/" + lastBkpAttempt.getTotalNoOfFiles();
                            }else {
                                String[] parts = backupBatch.getUploadedFiles().split("/");
                                try {
                                    Integer prevBkpFiles = Integer.parseInt(parts[0]);
                                    if (prevBkpFiles != null) {
                                        updatedUploadedFiles = uploadedFiles+ prevBkpFiles;
                                    }
                                    currentUploadedFilesStatus = updatedUploadedFiles + "/"+ lastBkpAttempt.getTotalNoOfFiles();
                                } catch (Exception e) {
                                    logger.trace("Exception  :" + e);
                                    logger.error("Exception  :" + e.getMessage());
                                }
                            }
                            logger.debug(backupBatch.getUploadedFiles() + ".......currentUploadedFilesStatus......" + currentUploadedFilesStatus);
                            logger.debug(lastBkpAttempt.getId() + ".......currentUploadedFilesStatus backupbatch......" + backupBatch.getStatus());
                            // The raw batch string is stored here, not the status computed above.
                            lastBkpAttempt.setUploadedFiles(backupBatch.getUploadedFiles());
                            lastBkpAttempt.setUploadedSize(backupBatch.getUploadedSize());
                            lastBkpAttempt.setStatus(backupBatch.getStatus());
                            utilDao.saveBackupAttempt(cloudId, lastBkpAttempt);
                        }
                        // The restart update targets the attempt read before the new record was
                        // saved, and only when that attempt was still STARTED.
                        if (attempt != null && startOp && attempt.getStatus().equalsIgnoreCase("STARTED")) {
                            utilDao.updateAttemptForRestart(cloudId, attempt.getId(), backupBatch.getErrorCode());
                        }
                    } else {
                        BackupAttempt bkpAttempt = utilDao.getLastBackupAttemptById(cloudId, backupBatch.getId().toString());
                        logger.debug(backupBatch.getErrorCode() + ".........attempt vla........" + bkpAttempt);
                        if (bkpAttempt != null) {
                            // A SCANNING attempt always gets error code "0", whatever error the
                            // batch carries.
                            if(bkpAttempt.getStatus().equalsIgnoreCase("SCANNING")) {
                                bkpAttempt.setErrorCode("0");
                            } else {
                                bkpAttempt.setErrorCode( backupBatch.getErrorCode() );
                            }
                            bkpAttempt.setUploadedSize(backupBatch.getUploadedSize());
                            bkpAttempt.setStatus(backupBatch.getStatus());
                            bkpAttempt.setBatchEndTimestamp(System.currentTimeMillis());
                            bkpAttempt.setUploadedFiles(backupBatch.getUploadedFiles());
                            bkpAttempt.setUploadedSize(backupBatch.getUploadedSize());
                            utilDao.saveBackupAttempt( cloudId, bkpAttempt );
                        }
                        if (bkpAttempt != null && startOp && bkpAttempt.getStatus().equalsIgnoreCase("STARTED")) {
                            logger.debug("...update code ..." + backupBatch.getErrorCode());
                            utilDao.updateAttemptForRestart( cloudId, bkpAttempt.getId(), backupBatch.getErrorCode());
                        }
                    }
                } else {  
                    BackupAttempt bkpAttempt = utilDao.getLastBackupAttemptById(cloudId, backupBatch.getId().toString());                    
                    logger.debug(backupBatch.getErrorCode() + "........overLoad........" + bkpAttempt);
                    // A last attempt in SCANNING or INTERRUPTED is left as it is, and a separate
                    // attempt record is added for this interruption.
                    if (bkpAttempt != null && (("SCANNING").equalsIgnoreCase(bkpAttempt.getStatus()) || ("INTERRUPTED").equalsIgnoreCase(bkpAttempt.getStatus()))) {
                        logger.debug("....stats Type..."+ bkpAttempt.getStatus());
                        bkpAttempt.setBatchEndTimestamp(System.currentTimeMillis());
                        BackupAttempt attempt = new BackupAttempt();
                        BeanUtils.copyProperties(backupBatch, attempt);
                        attempt.setBatchId( backupBatch.getId().toString() );
                        attempt.setId(null);
                        attempt.setBatchStartTimestamp(System.currentTimeMillis());                      
                        attempt.setErrorCode("1996");                        
                        attempt.setStatus("INTERRUPTED");
                        attempt.setBatchEndTimestamp(System.currentTimeMillis());
                        attempt.setNoOfFiles(0L);
                        attempt.setTotalNoOfFiles(0L);

                        String currentUploadedFilesStatus = "";
                        int uploadedFiles = 0, updatedUploadedFiles = 0;
                        if(StringUtils.isEmpty(attempt.getUploadedFiles())) {
                            currentUploadedFilesStatus = uploadedFiles + "/" + attempt.getTotalNoOfFiles();
                        }else {
                            String[] parts = backupBatch.getUploadedFiles().split("/");
                            try {
                                Integer prevBkpFiles = Integer.parseInt(parts[0]);
                                if (prevBkpFiles != null) {
                                    updatedUploadedFiles = uploadedFiles + prevBkpFiles;
                                }
                                currentUploadedFilesStatus = updatedUploadedFiles + "/" + attempt.getTotalNoOfFiles();
                            } catch (Exception e) {
                                logger.trace("Exception  :" + e);
                                logger.error("Exception  :" + e.getMessage());
                            }
                        }
                        logger.debug(backupBatch.getUploadedFiles() + ".......currentUploadedFilesStatus......" + currentUploadedFilesStatus);
                        logger.debug(attempt.getId() + ".......currentUploadedFilesStatus backupbatch......" + backupBatch.getStatus());
                        attempt.setUploadedFiles(backupBatch.getUploadedFiles());
                        attempt.setUploadedSize(backupBatch.getUploadedSize());
                        // The saved status is the batch's own, which replaces the INTERRUPTED
                        // value set above.
                        attempt.setStatus(backupBatch.getStatus());
                        utilDao.saveBackupAttempt( cloudId, attempt );
                        logger.debug("....SCANNING Type completed...");
                    } else if (bkpAttempt != null) {                        
                        logger.debug(backupBatch.getUploadedFiles() + "........overLoad.attempt......." + bkpAttempt.getUploadedSize());
                        // License expiry takes precedence. A PAUSED batch keeps its own error
                        // code, and anything else gets "1996".
                        if(licenseExpired) {
                            bkpAttempt.setErrorCode("1501");
                        }else {
                            if(("PAUSED").equalsIgnoreCase(backupBatch.getStatus())) {
                                bkpAttempt.setErrorCode( backupBatch.getErrorCode() );
                            }else {
                                bkpAttempt.setErrorCode("1996");
                            }
                            
                        }                        
                        bkpAttempt.setUploadedSize(bkpAttempt.getUploadedSize());
                        bkpAttempt.setStatus( "INTERRUPTED");
                        bkpAttempt.setBatchEndTimestamp(System.currentTimeMillis());
                        bkpAttempt.setUploadedFiles(backupBatch.getUploadedFiles());
                        utilDao.saveBackupAttempt(cloudId, bkpAttempt);
                    }
                }
            } else {
                logger.debug("...else attempt..... ");
            }
        } catch (Exception e) {
            logger.trace("Error failed to save BackupAttempt ..." + e);
            logger.error("Error failed to save BackupAttempt ..." + e);
        }

    }

    /**
     * Backs up every document library of a SharePoint site and stores a delta token per list.
     * Returns "" when the backup is stopped, otherwise the token from the last list processed.
     * With no lists, it returns the incoming deltaToken unchanged.
     */
    private String findSPFiles(int cloudId, String deviceUuid, String deltaToken, String userName,
            OfficeBackupPolicy spPolicy, boolean isFullBacup, String rootDir, boolean isMail,
            ODBBackupBatch backupBatch, String bkpId, String eventHubId, String siteId,
            String productType, Cloud cloud) {
        logger.debug(siteId + "... before drive..." + deviceUuid);

        List<String> listIds = new ArrayList<String>();

        String siteName = "";
        List<String> existListId = new ArrayList<String>();

        Map<String, String> listMap = new HashMap<String, String>();
        try {
            Site site = null;
            try {
                site = retryPolicyFactory.executeWithRetry(
                        () -> getGraphClient().sites(siteId).buildRequest().get());
            } catch (GraphServiceException e) {
                e.printStackTrace();
                logger.error("..error..." + e.getMessage());
                logger.debug("..site not availabe latest ...." + e.getResponseCode());
                // A 404 means the site no longer exists. The code writes an audit entry, blocks
                // the device and records a failed batch. siteName is still "" at this point.
                if (e.getResponseCode() == 404) {
                    AuditHistory audit = new AuditHistory();
                    audit.setAction(" blocked the SharePoint Online site " + userName
                            + "  - unable to find the SharePoint site ");
                    audit.setActionByUserName("AUTO");
                    audit.setTimestamp(System.currentTimeMillis());
                    audit.setActionType(14);
                    saveStatisticToDatabase(cloudId, audit);

                    Device device = deviceDao.getDeviceInfoByUUID(cloudId, "", deviceUuid);
                    deviceDao.blockUnblockDevice(cloudId, siteName, device, true);
                    createBatchForFailedSP(cloudId, deviceUuid, userName, spPolicy);
                }
            } catch (Exception e) {
                logger.error("..error..." + e.getMessage());
                logger.debug("..site not availabe ....");
            }

            // The stop check comes before any list is read or any token is written.
            if (isBkpStopped(cloudId, bkpId)) {
                return "";
            }
            // If the site lookup failed, site is null here. The outer catch then ends list
            // discovery, but the stored list ids are still processed below.
            siteName = site.displayName;
            logger.debug(site.displayName + "... before site..." + site.name);

            existListId = msUtilDao.getListIdsForSiteId(siteId);

            ListCollectionPage listCollectionPage = retryPolicyFactory.executeWithRetry(
                    () -> getGraphClient().sites(siteId).lists().buildRequest().get());
            List<com.microsoft.graph.models.List> currentListPageVal = null;
            ListCollectionRequestBuilder nextListPage = listCollectionPage.getNextPage();
            do {
                currentListPageVal = listCollectionPage.getCurrentPage();
                for (com.microsoft.graph.models.List list : listCollectionPage.getCurrentPage()) {

                    // Only document libraries are backed up. Other list templates are skipped and
                    // are not added to listIds.
                    if (!"documentLibrary".equals(list.list.template)) {
                        continue;
                    }
                    listIds.add(list.id);
                    listMap.put(list.id, list.name);

                    logger.debug(list.name + "....list.." + list.displayName + ".." + list.id);

                    
                    // Ids returned by Graph are removed from the stored ids. The addAll below then
                    // appends only stored lists missing from this listing, so they are still
                    // processed with their saved tokens.
                    existListId.remove(list.id);
                    
                }

                nextListPage = listCollectionPage.getNextPage();
                if (nextListPage != null) {
                    listCollectionPage = nextListPage.buildRequest().get();
                }
            } while (StringUtils.isEmpty(siteId) && currentListPageVal.size() > 0 && nextListPage != null
                    && listCollectionPage != null && nextListPage != null);

        } catch (Exception e) {
            logger.error("..error..." + e.getMessage());

        }

        
        listIds.addAll( existListId );
        
        
        List<SiteDeltaPath> siteDpLists = msUtilDao.getDeltaTokenForSite(siteId);
        // A site with no stored delta tokens is forced to a full backup, and the batch is marked
        // full to match.
        if(CollectionUtils.isEmpty(siteDpLists) ) {
            isFullBacup = true;
            if (isFullBacup) {
                msUtilDao.updateFullBkpforBatch( cloudId, bkpId );
            }   
        }
        
        for (String listId : listIds) {

            // Stopping returns "" immediately. Lists already processed keep their updated tokens,
            // and the remaining lists keep their old ones.
            if (isBkpStopped(cloudId, bkpId)) {
                return "";
            }

            String siteListName = siteName + "/" + listMap.get(listId);
            siteListName = listMap.get(listId);
            SiteDeltaPath deltaPath = msUtilDao.getDeltaTokenForSiteAndList(siteId, listId);
            // The token is reset for every list. Otherwise the token returned for the previous
            // list would be sent for this one.
            deltaToken = "";
            if (!isFullBacup) {

                if (deltaPath != null) {
                    logger.debug("...delta tokennnnnn...."+deltaPath.getDeltaToken());
                    deltaToken = deltaPath.getDeltaToken();
                    if(StringUtils.isEmpty(siteListName)) {
                        siteListName = deltaPath.getSiteName();
                    }
                }

            } else {
                deltaToken = "";
            }
            try {
                logger.debug(siteListName + "....." + siteId + "...listtoken..." + listId + "...." + deltaToken);
                logger.debug(isFullBacup + "....." + siteListName + "...listitera..." + listId + "...." + deltaToken);
                // Any failure gets exactly one retry. The retry call is not guarded, so a second
                // failure propagates out of this method before this list's token is stored.
                deltaToken = getSPFiles(cloudId, deviceUuid, deltaToken, userName, spPolicy, isFullBacup, rootDir,
                         backupBatch, bkpId, eventHubId, siteId, listId, siteListName, productType,
                        cloud);
            } catch (GraphServiceException ee) {
                logger.error("...response code ....wait 2 mins.." + ee.getResponseCode());

                try {
                    // The wait is 2 minutes (120000 ms) before retrying after a Graph error. An
                    // interrupt during the wait is ignored, and the retry still runs.
                    Thread.sleep(2 * 60 * 1000);
                } catch (InterruptedException e) {

                }
                logger.debug(" graph service exception found so retry ..... ");
                deltaToken = getSPFiles(cloudId, deviceUuid, deltaToken, userName, spPolicy, isFullBacup, rootDir,
                         backupBatch, bkpId, eventHubId, siteId, listId, siteListName, productType,
                        cloud);

            } catch (Exception ee) {
                logger.debug(" od files exception found so retry ..... ");
                deltaToken = getSPFiles(cloudId, deviceUuid, deltaToken, userName, spPolicy, isFullBacup, rootDir,
                         backupBatch, bkpId, eventHubId, siteId, listId, siteListName, productType,
                        cloud);
            }

            // The token is saved after each list, so a later stop or failure does not lose
            // progress on lists already finished.
            msUtilDao.updateDeltaTokenForSiteAndList(siteId, listId, deltaToken, siteListName);
        }
        return deltaToken;
    }

    
}
