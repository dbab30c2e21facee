package com.pg.service.impl;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.options.HeaderOption;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.DriveItemCollectionPage;
import com.microsoft.graph.requests.DriveItemCollectionRequestBuilder;
import com.microsoft.graph.requests.DriveItemRequestBuilder;
import com.parablu.pcbd.dao.BackUpImageDao;
import com.parablu.pcbd.dao.DeviceDao;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.pg.dao.UtilDao;
import com.pg.domain.BackupAttempt;
import com.pg.domain.DriveFileInfo;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.odb.util.RetryPolicyFactory;
import com.pg.service.MSService;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Builds OneDrive backup batches and file records from Microsoft Graph drive items.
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

    /**
     * Turns one delta result into a batch. It picks or recreates the queued ODB batch and records
     * the backup attempt. It saves deleted images and stores a DriveFileInfo per new file, then
     * saves the counts and moves the batch to WAITING_FOR_BACKUP.
     */
    private String handleModifiedPolicyItems(List<DriveItem> newItems, List<DriveItem> deletedItems, String deviceUUID,
            String userName, Cloud cloud, OfficeBackupPolicy oneDriveBackupPolicy, String deviceDestCollection,
            String eventHubId, long batchStartTime, boolean isFullBackup, boolean emptyToken) {

        int file = 0;
        int folder = 0;
        int noOfFiles = 0;
        int totalSizeToUpload = 0;
        int cloudId = cloud.getCloudId();

        Device device = deviceDao.getDeviceInfoByUUID(cloudId, "", deviceUUID);
        ODBBackupBatch backupBatch = msUtilDao.getQueuedBatch(deviceUUID, oneDriveBackupPolicy.getPolicyName(),
                BackupBatch.STATUS.QUEUED.name());

        String batchId = "";
        if (backupBatch != null) {
            batchId = backupBatch.getId().toString();
        }

        BackupBatch batch = null;
        if (!StringUtils.isEmpty(batchId)) {
            batch = backUpImageDao.getBackupBatchById(cloudId, batchId);
        }

        // There is no usable queued batch, so the device's current batch is copied into a new
        // ODBBackupBatch with the same id. The result of deleteAndCreateBatch becomes backupBatch.
        if (batch == null) {
            logger.debug("....user1...." + userName);
            batch = backUpImageDao.getBackupBatchByDeviceUUID(cloudId, deviceUUID);
            batchId = batch.getId().toString();

            logger.debug(batchId + "....user2...." + userName + "...." + batch.getStatus());
            logger.debug(batchId + "....user2 delete batch...." + userName + "...." + batch.getStatus());

            ODBBackupBatch odbBackupBatch = new ODBBackupBatch();
            BeanUtils.copyProperties(batch, odbBackupBatch);
            odbBackupBatch.setId(new ObjectId(batchId));
            backupBatch = msUtilDao.deleteAndCreateBatch(deviceUUID, oneDriveBackupPolicy.getPolicyName(),
                    odbBackupBatch);
        }

        backupBatch.setStatus("STARTED");

        // The last attempt is read before the full-backup update below. Its status decides whether
        // it is reused as scanning or a new attempt is created.
        BackupAttempt backupAttempt = utilDao.getLastBackupAttemptById(cloudId, batchId);

        if (emptyToken) {
            // With an empty delta token the batch is flagged via updateFullBkpforBatch. It is then
            // reloaded so the local copy carries what the DAO wrote.
            msUtilDao.updateFullBkpforBatch(cloudId, batchId);
            batch = backUpImageDao.getBackupBatchById(cloudId, batchId);
        }

        // A queued attempt is reused: it takes this batch id and an end time, and both batch
        // copies move to SCANNING.
        if (backupAttempt != null && backupAttempt.getStatus().equalsIgnoreCase(BackupBatch.STATUS.QUEUED.name())) {
            backupAttempt.setBatchId(batchId);
            backupAttempt.setBatchEndTimestamp(System.currentTimeMillis());
            utilDao.saveBackupAttempt(cloudId, backupAttempt);
            msUtilDao.updateMsgBatchStatus(backupBatch.getId(), oneDriveBackupPolicy.getPolicyName());
            // Reloaded after updateMsgBatchStatus so the overview below is built from current
            // device data.
            device = deviceDao.getDeviceInfoByUUID(cloudId, "", deviceUUID);
            if (!PCHelperConstant.BACKUP_STATUS.SCANNING.toString().equalsIgnoreCase(backupAttempt.getStatus())) {
                addScanningAttempt(cloudId, batchId, backupBatch);
            }
            backupBatch.setStatus(PCHelperConstant.BACKUP_STATUS.SCANNING.toString());
            batch.setStatus(PCHelperConstant.BACKUP_STATUS.SCANNING.toString());
            updateBackupOverview(cloudId, "BACKUP", deviceUUID, device, batch, 0);
        }

        // With no earlier attempt, a new one is built from the ODB batch. Its id is cleared so it
        // does not carry the batch's id. It gets error code "0" and the batch's start time and
        // status.
        if (backupAttempt == null) {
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

        // Reloaded so the updates below start from the stored state after the attempt and status
        // changes above.
        batch = backUpImageDao.getBackupBatchById(cloudId, batchId);

        // A deletion is recorded once: a deleted image is saved only when none exists yet for the
        // same path and file name. Failures are logged per item and do not stop the loop.
        for (DriveItem deletedItem : deletedItems) {
            try {
                BackUpImage backUpImageold = msUtilDao.getBackupImageForItemId(cloudId, deletedItem.id,
                        deviceDestCollection, deviceUUID);
                if (backUpImageold != null) {
                    BackUpImage latestBkpImage = msUtilDao.getDeletedBkpImageforPathandFile(cloudId, deviceUUID,
                            backUpImageold.getDevicePath(), backUpImageold.getFileName(), deviceDestCollection);
                    if (latestBkpImage == null) {
                        BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
                        msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImage, deviceDestCollection);
                    }
                }
            } catch (Exception e) {
                logger.error(".... unable to delete..... " + e.getMessage());
            }
        }

        for (DriveItem driveItem : newItems) {
            logger.debug("...ssitems.val.. " + driveItem);
            boolean isFolder = false;
            if (driveItem.folder != null) {
                isFolder = true;
            }
            String basePath = "";
            boolean isPresent = true;

            String itemName = driveItem.name;
            // Only items that are not the drive root pass this check. The comparison ignores case,
            // and a nameless item also passes. Folders are dropped at the next check, so only
            // non-folder items become DriveFileInfo records.
            if (StringUtils.isEmpty(driveItem.name) || !driveItem.name.equalsIgnoreCase("root")) {
                if (driveItem.folder != null) {
                    continue;
                } else {

                    if (driveItem.folder != null) {
                        if (!StringUtils.isEmpty(itemName)) {
                            if (!driveItem.name.equalsIgnoreCase("root")) {
                                logger.debug("..folder.." + driveItem.name + "...." + driveItem.folder.childCount);
                                String parentPath = StringUtils.substringAfterLast(driveItem.parentReference.path,
                                        "root:");
                                basePath = parentPath;
                                String newPath = parentPath + "/" + driveItem.name;
                                logger.debug(parentPath + "..... folder to be added .... " + newPath);
                                folder++;
                            }
                        }
                    } else if (driveItem.file != null) {
                        file++;
                        // substringAfterLast keeps the part after "root:". For example,
                        // "/drive/root:/Docs/Reports" gives "/Docs/Reports" and the item path
                        // "Files/Docs/Reports". For an item directly under the root the result is
                        // "" and the path is just "Files".
                        String parentPath = StringUtils.substringAfterLast(driveItem.parentReference.path, "root:");
                        basePath = parentPath;

                    }
                    DriveFileInfo driveFileInfo = new DriveFileInfo();
                    driveFileInfo.setDeviceUUID(deviceUUID);
                    driveFileInfo.setItemPath("Files" + basePath);
                    driveFileInfo.setItemName(itemName);
                    driveFileInfo.setItemId(driveItem.id);
                    driveFileInfo.setFolder(isFolder);
                    driveFileInfo.setFilePresent(isPresent);
                    driveFileInfo.setOperation("FILE");
                    driveFileInfo.setBackupBatchId(batchId);
                    driveFileInfo.setFullBackup(false);
                    // Falls back to the creation time when no modification time is given. The
                    // value is stored as epoch milliseconds.
                    if (driveItem.lastModifiedDateTime != null) {
                        driveFileInfo.setO365LastModifiedTime(driveItem.lastModifiedDateTime.toInstant().toEpochMilli());
                    } else {
                        driveFileInfo.setO365LastModifiedTime(driveItem.createdDateTime.toInstant().toEpochMilli());
                    }
                    logger.debug(itemName + ".....filetime..." + driveFileInfo.getO365LastModifiedTime());
                    if (driveItem.parentReference != null) {
                        driveFileInfo.setParentItemId(driveItem.parentReference.id);
                    }
                    driveFileInfo.setUserName(userName);
                    driveFileInfo.setSize(driveItem.size);
                    totalSizeToUpload += driveItem.size.intValue();
                    // noOfFiles counts only items the DAO reports as saved. The event hub time is
                    // updated for every item either way.
                    boolean itemSaved = msUtilDao.saveDriveItem(cloudId, driveFileInfo);
                    msUtilDao.updateEventHubTime(cloudId, eventHubId);
                    if (itemSaved) {
                        noOfFiles++;
                    }
                }
            } else {
                logger.debug("...rooot vaal so skip...");
            }
        }
        backupBatch.setId(new ObjectId(batchId));
        backupBatch.setStatus("COMPLETED");
        backupBatch.setNoOfFiles(noOfFiles);
        backupBatch.setTotalSizeToUpload(totalSizeToUpload);

        // The final count is the device's file total plus the failures carried over from the
        // previous backup. It replaces the noOfFiles value set above.
        long totalFilesCount = msUtilDao.getTotalFilesCountByDeviceUUID(backupBatch.getDeviceUUID());//latest one
        long totalFailedCount = msUtilDao.getTotaFailedlFilesFromPrevBackup(deviceUUID); //from previous
        totalFilesCount += totalFailedCount;
        backupBatch.setNoOfFiles(totalFilesCount);
        // The backup batch keeps 0 as its file count, and the total goes into totalNoOfFiles as a
        // string on both batches.
        batch.setNoOfFiles(0L);
        batch.setTotalNoOfFiles("" + totalFilesCount);
        backupBatch.setTotalNoOfFiles("" + totalFilesCount);

        logger.debug(
                oneDriveBackupPolicy.getPolicyName() + "...update batch for completion..." + backupBatch.getId().toString());

        msUtilDao.updateBatchDetails(cloudId, backupBatch, oneDriveBackupPolicy.getPolicyName(), batchStartTime);
        msUtilDao.updateBkpBatchDetails(cloudId, batch, batchStartTime);

        // Both batches are saved before the overload check and the wait-for-backup attempt. The
        // batch is then set to WAITING_FOR_BACKUP and saved again, and the overview shows that
        // final status.
        updateInterruptedStatusForPgOverLoadLimit(cloudId, oneDriveBackupPolicy, backupBatch, batch);
        addWaitForBackupAttempt(cloudId, batchId, backupBatch);
        batch.setStatus(BackupBatch.STATUS.WAITING_FOR_BACKUP.toString());

        msUtilDao.updateBkpBatchDetails(cloudId, batch, batchStartTime);
        updateBackupOverview(cloudId, "BACKUP", deviceUUID, device, batch, 0);

        logger.debug(folder + ".....folder + file......." + file);
        logger.debug(".....nooffiles....." + noOfFiles);

        // This is the id stamped on every DriveFileInfo saved above.
        return batchId;
    }

    /**
     * Filters one page of delta items down to the files handleElement allows, given the parent
     * path, name and size. The root and folders are never returned.
     */
    private List<DriveItem> getAllFilesForPolicy(List<DriveItem> currentPage, String deviceUUID, String userName,
            int cloudId, OfficeBackupPolicy oneDriveBackupPolicy, String deviceDestCollection, boolean isMail) {
        List<DriveItem> list = new ArrayList<>();
        int i = 0;
        for (DriveItem driveItem : currentPage) {
            String basePath = "";
            String itemName = driveItem.name;
            if (StringUtils.isEmpty(driveItem.name) || !driveItem.name.equalsIgnoreCase("root")) {
                if (driveItem.folder != null) {
                    continue;
                } else {

                    if (driveItem.folder != null) {
                        if (!StringUtils.isEmpty(itemName)) {
                            if (!driveItem.name.equalsIgnoreCase("root")) {
                                logger.debug("..folder.." + driveItem.name + "...." + driveItem.folder.childCount);
                                String parentPath = StringUtils.substringAfterLast(driveItem.parentReference.path, "root:");
                                basePath = parentPath;
                                String newPath = parentPath + "/" + driveItem.name;
                                logger.debug(parentPath + "..... folder to be added .... " + newPath);
                            }
                        }
                    } else if (driveItem.file != null) {
                        String parentPath = StringUtils.substringAfterLast(driveItem.parentReference.path, "root:");
                        basePath = parentPath;
                    }
                    // substringAfterLast returns null when parentReference.path is null. This
                    // turns that into "" before handleElement.
                    if (StringUtils.isEmpty(basePath)) {
                        basePath = "";
                    }

                    boolean isFileAllowed = handleElement(basePath, itemName, driveItem.size, oneDriveBackupPolicy,
                            deviceUUID, userName, cloudId, isMail);
                    // Counts only items that reached handleElement, for the progress log.
                    i++;
                    logger.debug("..processed files......" + i + "/" + currentPage.size());
                    if (isFileAllowed) {
                        list.add(driveItem);
                    }
                }
            } else {
                logger.debug("...rooot vaal so skip...");
                continue;
            }
        }
        return list;
    }

    /**
     * Collects children of folders whose stored path no longer matches, or that have no stored
     * image. It lists the folder's direct children, then the children of each folder returned by
     * getSubfolderItems. The result holds files and folders as the service returns them.
     */
    private List<DriveItem> getModifiedFolderFiles(int cloudId, String deviceDestCollection, List<DriveItem> folders,
            String deviceUUID, String driveId, String deltaToken) {
        List<DriveItem> listItems = new ArrayList<DriveItem>();
        logger.debug("....iterating getModifiedFolderFiles......");
        for (DriveItem folderItem : folders) {
            try {
                BackUpImage backUpImageold = msUtilDao.getBackupImageFolderForItemIdForModified(cloudId, folderItem.id,
                        deviceDestCollection);
                logger.debug(folderItem.name + ".... folder idbaa ss .... " + folderItem.id + "....." + backUpImageold);
                if (backUpImageold != null) {
                    String newPathVal = backUpImageold.getDevicePath() + "/" + backUpImageold.getFileName();
                    logger.debug(".... bkp image latest.... " + backUpImageold.getFileName() + "..."
                            + backUpImageold.getDevicePath());
                    String parentPath = StringUtils.substringAfterLast(folderItem.parentReference.path, "root:");
                    logger.debug("... parentpath ... " + parentPath);
                    // Builds the current path in the same form as the stored one. Parent
                    // "/drive/root:/A" with name "B" gives "Files/A/B", and a folder at the root
                    // gives "Files/B".
                    if (StringUtils.isEmpty(parentPath)) {
                        parentPath = "Files/";
                    } else {
                        parentPath = "Files" + parentPath + "/";
                    }
                    String newPath = parentPath + folderItem.name;
                    // Compares the stored location (devicePath + "/" + fileName) with the current
                    // one. It differs whenever the folder's name or parent changed since that
                    // image was stored.
                    boolean isPathChanged = !newPathVal.equals(newPath);
                    logger.debug(isPathChanged + "...." + newPathVal + ".... isPathChanged..." + newPath + "....."
                            + folderItem.name);
                    if (isPathChanged) {

                        boolean isNextPageExists = false;
                        // Only obtaining the request builder runs under retryPolicyFactory. The
                        // get() calls that fetch pages are not wrapped, so their failures reach
                        // the catch blocks below.
                        DriveItemRequestBuilder items = retryPolicyFactory
                                .executeWithRetry(() -> getGraphClient().drives(driveId).items(folderItem.id));
                        List<Option> requestOptions = new ArrayList<>();
                        // Asks for at most 40 items per page. A non-empty delta token is sent as
                        // the "token" query option.
                        HeaderOption headerOption = new HeaderOption("Prefer", "odata.maxpagesize=40");
                        requestOptions.add(headerOption);
                        if (!StringUtils.isEmpty(deltaToken)) {
                            QueryOption queryOption = new QueryOption("token", deltaToken);
                            requestOptions.add(queryOption);
                        }

                        DriveItemCollectionPage iDriveItemCollectionPage = items.children().buildRequest(requestOptions).get();
                        List<DriveItem> currentPage;
                        do {
                            logger.debug(folderItem.name + "... before getting items...." + listItems.size());

                            currentPage = iDriveItemCollectionPage.getCurrentPage();
                            listItems.addAll(currentPage);
                            logger.debug(folderItem.name + "... after getting items1...." + folderItem.id + "..."
                                    + listItems.size());

                            DriveItemCollectionRequestBuilder nextPage = iDriveItemCollectionPage.getNextPage();
                            // Paging ends on the first empty page or when there is no next link.
                            // The break is the only real exit, because isNextPageExists is never
                            // reset to false inside the loop.
                            if (currentPage.size() > 0 && nextPage != null) {
                                isNextPageExists = true;
                                // requestOptions is reused for every page, so the page-size header
                                // and any delta token are sent with each next-page request as
                                // well.
                                iDriveItemCollectionPage = iDriveItemCollectionPage.getNextPage().buildRequest(requestOptions)
                                        .get();
                            } else {
                                break;
                            }

                        } while (isNextPageExists);
                        logger.debug("...files under folder..." + folderItem.name + "...." + listItems.size());

                        List<DriveItem> foldlistItems = new ArrayList<DriveItem>();
                        foldlistItems = getSubfolderItems(cloudId, driveId, folderItem, foldlistItems, deltaToken);
                        if (!CollectionUtils.isEmpty(foldlistItems)) {
                            for (DriveItem driItem : foldlistItems) {
                                isNextPageExists = false;
                                items = retryPolicyFactory
                                        .executeWithRetry(() -> getGraphClient().drives(driveId).items(driItem.id));

                                iDriveItemCollectionPage = items.children().buildRequest(requestOptions).get();
                                do {
                                    logger.debug("... before getting subfolder items...." + listItems.size());

                                    currentPage = iDriveItemCollectionPage.getCurrentPage();
                                    listItems.addAll(currentPage);
                                    logger.debug(listItems.size() + "... after getting subdfolder items1...." + driItem.id
                                            + "..." + driItem.name);

                                    DriveItemCollectionRequestBuilder nextPage = iDriveItemCollectionPage.getNextPage();
                                    if (currentPage.size() > 0 && nextPage != null) {
                                        isNextPageExists = true;
                                        iDriveItemCollectionPage = iDriveItemCollectionPage.getNextPage()
                                                .buildRequest(requestOptions).get();
                                    } else {
                                        break;
                                    }

                                } while (isNextPageExists);
                            }

                        }
                        logger.debug("...files after subfolder..." + folderItem.name + "...." + listItems.size());

                        //delete files under folder based on folder
                        msUtilDao.deleteAllFilesUnderFolder(cloudId, newPathVal, deviceUUID, deviceDestCollection);
                    } else {
                        logger.debug("... no children foor path");
                    }
                } else {
                    // A folder with no stored image is listed the same way, but nothing is deleted
                    // because there is no earlier path.
                    logger.debug(".... no images...." + folderItem.name);
                    boolean isNextPageExists = false;
                    DriveItemRequestBuilder items = retryPolicyFactory
                            .executeWithRetry(() -> getGraphClient().drives(driveId).items(folderItem.id));
                    List<Option> requestOptions = new ArrayList<>();
                    HeaderOption headerOption = new HeaderOption("Prefer", "odata.maxpagesize=40");
                    requestOptions.add(headerOption);
                    if (!StringUtils.isEmpty(deltaToken)) {
                        QueryOption queryOption = new QueryOption("token", deltaToken);
                        requestOptions.add(queryOption);
                    }

                    DriveItemCollectionPage iDriveItemCollectionPage = items.children().buildRequest(requestOptions).get();
                    List<DriveItem> currentPage;
                    do {
                        logger.debug(folderItem.name + "... before getting items...." + listItems.size());

                        currentPage = iDriveItemCollectionPage.getCurrentPage();
                        listItems.addAll(currentPage);
                        logger.debug(folderItem.name + "... after getting items1...." + folderItem.id + "..."
                                + listItems.size());

                        DriveItemCollectionRequestBuilder nextPage = iDriveItemCollectionPage.getNextPage();
                        if (currentPage.size() > 0 && nextPage != null) {
                            isNextPageExists = true;
                            iDriveItemCollectionPage = iDriveItemCollectionPage.getNextPage().buildRequest(requestOptions)
                                    .get();
                        } else {
                            break;
                        }

                    } while (isNextPageExists);
                    logger.debug("...files under folder..." + folderItem.name + "...." + listItems.size());
                    List<DriveItem> foldlistItems = new ArrayList<DriveItem>();
                    foldlistItems = getSubfolderItems(cloudId, driveId, folderItem, foldlistItems, deltaToken);
                    if (!CollectionUtils.isEmpty(foldlistItems)) {
                        for (DriveItem driItem : foldlistItems) {
                            isNextPageExists = false;
                            items = retryPolicyFactory.executeWithRetry(() -> getGraphClient().drives(driveId).items(driItem.id));

                            iDriveItemCollectionPage = items.children().buildRequest(requestOptions).get();
                            do {
                                logger.debug("... before getting subfolder items...." + listItems.size());

                                currentPage = iDriveItemCollectionPage.getCurrentPage();
                                listItems.addAll(currentPage);
                                logger.debug(listItems.size() + "... after getting subdfolder items1...." + driItem.id
                                        + "..." + driItem.name);

                                DriveItemCollectionRequestBuilder nextPage = iDriveItemCollectionPage.getNextPage();
                                if (currentPage.size() > 0 && nextPage != null) {
                                    isNextPageExists = true;
                                    iDriveItemCollectionPage = iDriveItemCollectionPage.getNextPage().buildRequest(requestOptions)
                                            .get();
                                } else {
                                    break;
                                }

                            } while (isNextPageExists);
                        }

                    }
                    logger.debug("...files after subfolder..." + folderItem.name + "...." + listItems.size());

                }
            } catch (Error e) {
                logger.error("... ERRORR...... " + e.getMessage());
            } catch (ClientException gg) {
                logger.error("... ERRORR...... " + gg.getMessage());
            } catch (RuntimeException gg) {
                logger.error("... ERRORR...... " + gg.getMessage());
            } catch (Exception ee) {
                logger.error("... ERRORR...... " + ee.getMessage());
            }
        }
        return listItems;
    }

}
