package com.pg.service.impl;
import com.microsoft.graph.models.Contact;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.DriveItemDeltaParameterSet;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.requests.ContactDeltaCollectionPage;
import com.microsoft.graph.requests.ContactDeltaCollectionRequest;
import com.microsoft.graph.requests.ContactDeltaCollectionRequestBuilder;
import com.microsoft.graph.requests.DriveItemDeltaCollectionPage;
import com.microsoft.graph.requests.DriveItemDeltaCollectionRequestBuilder;
import com.parablu.pcbd.dao.DeviceDao;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.dao.UserDao;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.odb.util.RetryPolicyFactory;
import com.pg.service.MSService;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MSServiceImpl extends BaseUploadService implements MSService {

    private static Logger logger = LogManager.getLogger(MSServiceImpl.class.getName());
    /**
     * These are retry delays in minutes for the ClientException path. The array must hold at least
     * maxTries entries, or EXPONENTIAL[count] goes out of bounds.
     */
    private static final int[] EXPONENTIAL = { 1, 3, 5, 8, 10 };

    private UserDao userDao;

    private DeviceDao deviceDao;

    private MSUtilDao msUtilDao;

    @Autowired
    private RetryPolicyFactory retryPolicyFactory;

    /**
     * This method crawls through all backed up files existing in case of One drive
     */
    private String getODFiles(String deviceUUID, String deltaToken, String userName,
            OfficeBackupPolicy oneDriveBackupPolicy, boolean isFullBackup, String deviceDestCollection,
            ODBBackupBatch backupBatch, String batchId, String eventHubId, String emailId, Cloud cloud,
            boolean firstCrawl, String productType) {

        DriveItemDeltaCollectionPage deltaPage = null;
        String deltaLink = "";
        // The drive id is resolved once and reused for every request in this crawl.
        String driveId = getDriveIdForUser(cloud, emailId);
        // An empty drive id, or the literal "404", sets overview status 2003 and returns the
        // caller's token unchanged, so no position is lost.
        if (StringUtils.isEmpty(driveId)) {
            // update overview status to driveid not accessible
            updateOverViewStatus(cloud.getCloudId(), deviceUUID, 2003);
            return deltaToken;
        } else if (!StringUtils.isEmpty(driveId)) {
            if ("404".equals(driveId)) {
                updateOverViewStatus(cloud.getCloudId(), deviceUUID, 2003);
                return deltaToken;
            }
        }
        int cloudId = cloud.getCloudId();
        try {
            if (!StringUtils.isEmpty(deltaToken)) {
                logger.debug("...inside delta...." + deltaToken);
                final DriveItemDeltaParameterSet driveItemDeltaParameterSet = DriveItemDeltaParameterSet.newBuilder()
                        .withToken(deltaToken).build();
                deltaPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().drives(driveId).root()
                        .delta(driveItemDeltaParameterSet).buildRequest().get());
            } else {
                logger.debug("...empty delta...." + deltaToken);
                deltaPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().drives(driveId).root().delta()
                        .buildRequest().get());
                logger.debug("...after empty delta...." + deltaToken);
            }
        } catch (Error e) {
            logger.error(deviceUUID + " ... unable to get drive so pause for 1 min ... " + userName + "..."
                    + driveId);
            try {
                Thread.sleep(60000);
            } catch (InterruptedException ee) {
            }
            logger.debug("... retry for drive...");
            if (!StringUtils.isEmpty(deltaToken)) {
                final DriveItemDeltaParameterSet driveItemDeltaParameterSet =
                        DriveItemDeltaParameterSet.newBuilder().withToken(deltaToken).build();
                deltaPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().drives(driveId).root()
                        .delta(driveItemDeltaParameterSet).buildRequest().get());
            } else {
                deltaPage = retryPolicyFactory.executeWithRetry(
                        () -> getGraphClient().drives(driveId).root().delta().buildRequest().get());
            }
        } catch (com.microsoft.graph.http.GraphServiceException e) {
            logger.debug("...graph response code...." + e.getResponseCode());
            if (e.getResponseCode() == 401) {

                logger.error(" ...inside GraphServiceException and 401 case... ");
            } else if (e.getResponseCode() == 429) {
                logger.error(" ...inside GraphServiceException and 429 case... ");
                try {
                    Thread.sleep(60000);
                } catch (InterruptedException ee) {
                }
                // The loop repeats the request until one call completes without throwing.
                boolean flag = true;
                do {
                    try {
                        if (!StringUtils.isEmpty(deltaToken)) {
                            final DriveItemDeltaParameterSet driveItemDeltaParameterSet = DriveItemDeltaParameterSet
                                    .newBuilder().withToken(deltaToken).build();
                            deltaPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().drives(driveId).root()
                                    .delta(driveItemDeltaParameterSet).buildRequest().get());
                        } else {
                            deltaPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().drives(driveId).root()
                                    .delta().buildRequest().get());
                        }
                        flag = false;
                    } catch (com.microsoft.graph.http.GraphServiceException ew) {
                        if (e.getResponseCode() == 429) {
                            flag = true;
                        }

                    }
                } while (flag);

            } else {
                logger.error(e.getResponseCode()
                        + " ...inside GraphServiceException unable to get drive so pause for 1 min ... " + userName
                        + "...devuuid.." + deviceUUID);
                if (e.getResponseCode() == 403) {
                    // On 403 the incoming token is returned unchanged, so the next run resumes
                    // from the same point.
                    logger.debug("403...check for permisiion for user ..." + userName);
                    return deltaToken;
                } else if (e.getResponseCode() == 410) {
                    logger.debug("...token is out of sync .. so empty delta....");
                    // Clearing the token makes the fetch below start a fresh enumeration of the
                    // whole drive. isFullBackup is set to true so the items are handled as a full
                    // backup.
                    deltaToken = "";
                    isFullBackup = true;
                }
            }

            logger.debug(driveId + "... retry for drive...");
            if (!StringUtils.isEmpty(deltaToken)) {
                final DriveItemDeltaParameterSet driveItemDeltaParameterSet =
                        DriveItemDeltaParameterSet.newBuilder().withToken(deltaToken).build();

                deltaPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().drives(driveId).root()
                        .delta(driveItemDeltaParameterSet).buildRequest().get());
            } else {
                deltaPage = retryPolicyFactory
                        .executeWithRetry(() -> getGraphClient().drives(driveId).root().delta().buildRequest().get());
            }

        } catch (Exception e) {
            logger.error(e.getMessage() + " ...inside Exception unable to get drive so pause for 1 min ... "
                    + userName);
            try {
                Thread.sleep(60000);
            } catch (InterruptedException ee) {
            }
            logger.debug("... retry for drive...");
            if (!StringUtils.isEmpty(deltaToken)) {
                final DriveItemDeltaParameterSet driveItemDeltaParameterSet =
                        DriveItemDeltaParameterSet.newBuilder().withToken(deltaToken).build();
                deltaPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().drives(driveId).root()
                        .delta(driveItemDeltaParameterSet).buildRequest().get());
            } else {
                deltaPage = retryPolicyFactory.executeWithRetry(
                        () -> getGraphClient().drives(driveId).root().delta().buildRequest().get());
            }
        }
        logger.debug("... after deltapage..." + deltaPage);
        boolean isNextPageExists = false;
        List<DriveItem> currentPage = null;
        int i = 0;
        int totalFiles = 0;
        boolean firstTimeCheckForFolders = true;
        String prevDeviceToken = "";

        do {
            // A stopped batch returns an empty string rather than the token reached so far.
            if (isBkpStopped(cloudId, batchId)) {
                return "";
            }
            currentPage = deltaPage.getCurrentPage();
            logger.debug("... after currentpage..." + totalFiles);
            List<DriveItem> newList = new ArrayList<>();
            newList.addAll(currentPage);
            int noOfFiles = 0;

            // The policy is re-read on every page, so a change of the assigned agent takes effect
            // mid-crawl. That change stops the crawl with the "DIFF-BLUKRYPT" marker instead of a
            // token.
            oneDriveBackupPolicy = userDao.getOfficeBackupPolicyForUserName(cloud.getCloudId(), userName,
                    oneDriveBackupPolicy.getPolicyType());
            if (!PCHelperConstant.getComponentName().equalsIgnoreCase(oneDriveBackupPolicy.getMsAppBluKrypt())) {
                logger.error(PCHelperConstant.getComponentName() + ".....wrong agent for backup..."
                        + oneDriveBackupPolicy.getMsAppBluKrypt());
                return "DIFF-BLUKRYPT";
            }
            noOfFiles = handleItemsForOd(newList, deviceUUID, userName, cloudId, oneDriveBackupPolicy, isFullBackup,
                    deviceDestCollection, false, backupBatch, batchId, eventHubId, driveId, deltaToken, firstTimeCheckForFolders,
                    firstCrawl, productType, cloud);

            // Only the first page is handled with the folder check enabled.
            firstTimeCheckForFolders = false;

            totalFiles = totalFiles + noOfFiles;
            logger.debug(noOfFiles + "...total files processedd...." + totalFiles);

            deltaLink = deltaPage.deltaLink();
            // The next-page builder is taken before deltaPage is replaced below, because the
            // continue decision refers to this page.
            final DriveItemDeltaCollectionRequestBuilder nextPage = deltaPage.getNextPage();
            // With no delta link, the next-page request URL is used instead. The service root
            // prefix is removed so that getDeltaToken can read the token from the remaining path
            // and query.
            if (deltaLink == null) {
                logger.error("... delta link is null... " + nextPage.getRequestUrl());
                final String serviceRoot = " https://graph.microsoft.com";
                deltaLink = deltaPage.getNextPage().getRequestUrl().replaceFirst(serviceRoot, "");
            }

            deltaToken = getDeltaToken(deltaLink);
            logger.debug("...token...val..." + deltaToken);
            try {
                // The next page is requested only when a token could be extracted from the link.
                if (!StringUtils.isEmpty(deltaToken)) {
                    final DriveItemDeltaParameterSet driveItemDeltaParameterSet = DriveItemDeltaParameterSet
                            .newBuilder().withToken(deltaToken).build();
                    deltaPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().drives(driveId).root()
                            .delta(driveItemDeltaParameterSet).buildRequest().get());
                }
            } catch (com.microsoft.graph.http.GraphServiceException e) {
                logger.debug("...graph response code...." + e.getResponseCode());
                logger.error(e.getResponseCode()
                        + " ...inside GraphServiceException unable to get drive so pause for 1 min ... " + userName
                        + "...devuuid.." + deviceUUID);
                if (e.getResponseCode() == 429) {
                    boolean flag = true;
                    do {
                        try {
                            if (!StringUtils.isEmpty(deltaToken)) {
                                final DriveItemDeltaParameterSet driveItemDeltaParameterSet =
                                        DriveItemDeltaParameterSet.newBuilder().withToken(deltaToken).build();
                                deltaPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().drives(driveId)
                                        .root().delta(driveItemDeltaParameterSet).buildRequest().get());
                            } else {
                                deltaPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().drives(driveId)
                                        .root().delta().buildRequest().get());
                            }
                            flag = false;
                        } catch (com.microsoft.graph.http.GraphServiceException ew) {
                            if (e.getResponseCode() == 429) {
                                flag = true;
                            }

                        }
                    } while (flag);

                } else if (e.getResponseCode() == 410) {
                    logger.debug("...token is out of sync .. so empty delta....");
                    // The token is emptied just above, so the branch taken is always the full
                    // enumeration without a token.
                    deltaToken = "";
                    isFullBackup = true;
                    if (!StringUtils.isEmpty(deltaToken)) {
                        final DriveItemDeltaParameterSet driveItemDeltaParameterSet =
                                DriveItemDeltaParameterSet.newBuilder().withToken(deltaToken).build();
                        deltaPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().drives(driveId).root()
                                .delta(driveItemDeltaParameterSet).buildRequest().get());
                    } else {
                        deltaPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().drives(driveId).root()
                                .delta().buildRequest().get());
                    }
                }
            } catch (com.microsoft.graph.core.ClientException ee) {
                try {
                    int count = 0;
                    // maxTries and the length of EXPONENTIAL together bound this loop to five
                    // sleeps at most.
                    final int maxTries = 5;
                    do {
                        try {
                            logger.debug(count + "...retry iteration...." + userName);
                            // Waits 1, 3, 5, 8 and then 10 minutes before successive attempts. For
                            // example, when count is 2 the wait is 5 * 60000 = 300000 ms. If all
                            // five attempts fail, the total wait is 27 minutes.
                            Thread.sleep(EXPONENTIAL[count] * 60000);
                            if (!StringUtils.isEmpty(deltaToken)) {
                                final DriveItemDeltaParameterSet driveItemDeltaParameterSet = DriveItemDeltaParameterSet
                                        .newBuilder().withToken(deltaToken).build();
                                deltaPage = retryPolicyFactory.executeWithRetry( () -> getGraphClient().drives(driveId).root()
                                        .delta(driveItemDeltaParameterSet).buildRequest().get());
                            } else {
                                deltaPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().drives(driveId).root()
                                        .delta().buildRequest().get());
                            }

                        } catch (com.microsoft.graph.http.GraphServiceException e) {

                        } catch (com.microsoft.graph.core.ClientException e) {
                        } catch (Exception e) {
                        }
                    } while (++count != maxTries && deltaPage == null);
                } catch (com.microsoft.graph.http.GraphServiceException e) {
                }

            }

            logger.debug(
                    totalFiles + "... after currentpage deltaToken..." + noOfFiles + "....current..." + currentPage.size());
            i++;

            // Only a non-empty page with a next-page builder continues the crawl. On every page
            // except the last, the new token is saved paired with the previous one, which starts
            // as "" on the first save. The final token is not saved here; it is returned to the
            // caller.
            if (currentPage.size() > 0 && nextPage != null) {
                isNextPageExists = true;
                // The previous token is passed along with the new one so that the DAO can relate
                // the two saves.
                deviceDao.updateDeviceDeltaToken(cloudId, deviceUUID, deltaToken, prevDeviceToken);
                prevDeviceToken = deltaToken;
            } else {
                isNextPageExists = false;
            }

        } while (isNextPageExists);

        return deltaToken;
    }

    private List<String> crawlGraphContacts(int cloudId, String userId, String userName, boolean isFullBackup,
            String deviceDestCollection, String deviceUUID) {
        List<String> list = new ArrayList<>();
        String deltaToken = "";
        logger.debug(isFullBackup + "......contacts for...." + userName);
        // A full backup ignores the stored "contacts" token, so the query starts from the
        // beginning.
        if (!isFullBackup) {
            deltaToken = msUtilDao.getDeltaLinkForPathAndUser("contacts", userName);
        }

        if (StringUtils.isEmpty(deltaToken)) {
            deltaToken = "";
        }
        logger.debug(deltaToken + "......contacts for1...." + userName);
        boolean isNextPageExists = false;
        try {

            do {
                final List<Option> requestOptions = new ArrayList<>();
                // The $deltatoken option is added only for a non-empty token. Without it, Graph
                // returns the initial full set.
                if (!StringUtils.isEmpty(deltaToken)) {
                    final com.microsoft.graph.options.QueryOption queryOption = new com.microsoft.graph.options.QueryOption(
                            "$deltatoken", deltaToken);
                    requestOptions.add(queryOption);
                }
                ContactDeltaCollectionPage deltaPage = getGraphClient().users(userId).contacts().delta()
                        .buildRequest(requestOptions).get();

                // Ids from the first page are added directly. The "@removed" check applies only to
                // the pages fetched in the inner loop.
                for (final Contact contact : deltaPage.getCurrentPage()) {
                    list.add(contact.id);
                }
                while (deltaPage.getNextPage() != null) {
                    final ContactDeltaCollectionRequest nextPage = deltaPage.getNextPage().buildRequest();
                    deltaPage = nextPage.get();
                    for (final Contact contact : deltaPage.getCurrentPage()) {
                        if (contact.additionalDataManager().containsKey("@removed")) {
                            logger.debug("....deletedstatus....");
                            // A failure while recording one deleted contact is logged and skipped,
                            // so the rest of the page is still processed.
                            try {
                                final BackUpImage backUpImageold = msUtilDao.getBackupImageForItemId(cloudId,
                                        contact.id, deviceDestCollection, deviceUUID);
                                if (backUpImageold != null) {
                                    logger.debug("....handle deleted files case......" + contact.id);
                                    final BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
                                    msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImage, deviceDestCollection);
                                }
                            } catch (Exception e) {
                                logger.error(".. error trying to save deleted bkp image...." + e.getMessage());
                            }
                        } else {
                            list.add(contact.id);
                        }
                    }
                }

                // This value is used only for logging.
                final String nextDeltaLink = deltaPage.getNextPage() != null
                        ? deltaPage.getNextPage().getRequestUrl() : "";
                deltaToken = deltaPage.deltaLink;
                deltaToken = getDeltaToken(deltaToken);

                logger.debug(deltaToken + "....Next Delta Link: " + nextDeltaLink);
                logger.debug("....getdeltatoken...." + deltaToken);
                final ContactDeltaCollectionRequestBuilder nextPage = deltaPage.getNextPage();
                // The token is saved under the "contacts" key after every pass, before the loop
                // decides whether to continue.
                msUtilDao.updateDeltaForPathAndUser("contacts", userName, deltaToken);
                if (nextPage == null) {
                    break;
                }
                isNextPageExists = true;

            } while (isNextPageExists);
        } catch (com.microsoft.graph.http.GraphServiceException e) {
            e.printStackTrace();
            logger.error("....unable to get contacts......" + e.getMessage());

        }
        logger.debug("...total contacts ... " + list.size());
        return list;
    }


}
