package com.pg.service.impl;
import com.google.gson.JsonElement;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.options.HeaderOption;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.MailFolderCollectionRequestBuilder;
import com.microsoft.graph.requests.MailFolderDeltaCollectionPage;
import com.microsoft.graph.requests.MailFolderRequestBuilder;
import com.microsoft.graph.requests.MessageDeltaCollectionPage;
import com.microsoft.graph.requests.UserCollectionPage;
import com.parablu.pcbd.dao.BackUpImageDao;
import com.parablu.pcbd.dao.DeviceDao;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.dao.UserDao;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.parablu.pcbd.domain.FolderFileInfo;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.pg.dao.UtilDao;
import com.pg.domain.BackupAttempt;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.odb.util.RetryPolicyFactory;
import com.pg.service.MSService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.service.folder.Folder;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MSServiceImpl extends BaseUploadService implements MSService {

    private static Logger logger = LogManager.getLogger(MSServiceImpl.class);

    private UserDao userDao;

    private DeviceDao deviceDao;

    private MSUtilDao msUtilDao;

    @Autowired
    private UtilDao utilDao;

    private BackUpImageDao backUpImageDao;

    @Autowired
    private RetryPolicyFactory retryPolicyFactory;

    /**
     * Scans mail folders, filters messages and updates the per-folder delta tokens, then backs up
     * contacts, tasks and calendar. It returns "" when the user is missing or the backup is
     * stopped.
     */
    private String handleModifiedMailItems(String deviceUUID, String userName, String emailId, int cloudId,
            OfficeBackupPolicy oneDriveBackupPolicy, boolean isFullBackup, String deviceDestCollection,
            String deltaToken, String eventHubId, long batchStartTime, Cloud cloud) {

        Device device = deviceDao.getDeviceInfoByUUID(cloudId, "", deviceUUID);

        int folder = 0;

        int noOfFiles = 0;

        ODBBackupBatch backupBatch = msUtilDao.getQueuedBatch(deviceUUID, oneDriveBackupPolicy.getPolicyName(),
                BackupBatch.STATUS.QUEUED.name());

        String orgPolicyName = oneDriveBackupPolicy.getPolicyName();

        String batchId = backupBatch.getId().toString();

        BackupBatch batch = backUpImageDao.getBackupBatchById(cloudId, batchId);

        // Only a batch still QUEUED moves to STARTED and then SCANNING. A batch already past
        // QUEUED keeps its status and is scanned as is.
        if (batch != null && PCHelperConstant.BACKUP_STATUS.QUEUED.toString().equalsIgnoreCase(batch.getStatus())) {

            logger.debug(".....not in scanning...." + batch.getStatus());

            backupBatch.setStatus("STARTED");

            BackupAttempt backupAttempt = utilDao.getLastBackupAttemptById(cloudId, backupBatch.getId().toString());

            backupAttempt.setBatchId(batchId);

            backupAttempt.setBatchEndTimestamp(System.currentTimeMillis());

            utilDao.saveBackupAttempt(cloudId, backupAttempt);

            msUtilDao.updateMsgBatchStatus(backupBatch.getId(), oneDriveBackupPolicy.getPolicyName());

            // A scanning attempt is added only when the last attempt is not already SCANNING, so a
            // rerun does not record it twice.
            if (!PCHelperConstant.BACKUP_STATUS.SCANNING.toString().equalsIgnoreCase(backupAttempt.getStatus())) {

                addScanningAttempt(cloudId, batchId, backupBatch);

            }

            backupBatch.setStatus(PCHelperConstant.BACKUP_STATUS.SCANNING.toString());

            batch.setStatus(PCHelperConstant.BACKUP_STATUS.SCANNING.toString());

            updateBackupOverview(cloudId, "BACKUP", deviceUUID, device, batch, 0);

        }

        // The batch is read again because the block above may have changed its status.
        batchId = backupBatch.getId().toString();

        batch = backUpImageDao.getBackupBatchById(cloudId, batchId);

        List<Message> folders = new ArrayList<>();

        Map<String, String> folderMap = new HashMap<>();

        DeviceBackupOverView deviceBackupOverView = getDeviceBackupOverViewForDevice(cloudId, deviceUUID);

        boolean isNewDevice = false;

        // A device counts as new when its overview exists but has no first backup end time. This
        // flag is passed through to processMessageList.
        if (deviceBackupOverView != null && StringUtils.isEmpty(deviceBackupOverView.getFirstBkpEndTime())) {

            isNewDevice = true;

        }

        int i = 0;

        logger.debug(userName + "......folders.... " + folders.size());

        i = 0;

        String userPrincId = getAzureUserId(emailId);

        // An empty principal id ends the run before any Graph call, and the batch stays in its
        // current state.
        if (StringUtils.isEmpty(userPrincId)) {

            logger.error(".... user not found ..." + userName);

            return "";

        }

        MailFolderCollectionRequestBuilder mailFolders = retryPolicyFactory
                .executeWithRetry(() -> getGraphClient().users(userPrincId).mailFolders());

        logger.debug(".. mail folders..." + userName);

        String deltaLink = "";

        MailFolderDeltaCollectionPage deltaPage = null;

        // A full backup ignores the incoming token.
        if (isFullBackup) {

            deltaToken = "";

        }

        // The folder listing always starts a fresh delta request. The deltaToken parameter is not
        // used for this call.
        deltaPage = mailFolders.delta().buildRequest().get();

        boolean isNextPageExists = false;

        List<MailFolder> mailcurrentPage = null;

        List<MailFolder> listFolderItems = new ArrayList<>();

        List<Folder> archivelistFolderItems = new ArrayList<>();

        // Collects every folder page. Paging stops when there is no next page or a page comes back
        // empty.
        do {

            mailcurrentPage = deltaPage.getCurrentPage();

            listFolderItems.addAll(mailcurrentPage);

            deltaLink = deltaPage.deltaLink();

            if (deltaLink == null) {

                deltaLink = deltaPage.getNextPage().getRequestUrl().replaceFirst("https://graph.microsoft.com", "");

            }

            deltaToken = getDeltaToken(deltaLink);

            if (deltaPage.getNextPage() == null) {

                break;

            } else {

                deltaPage = deltaPage.getNextPage().buildRequest().get();

            }

            i++;

            if (mailcurrentPage.size() > 0) {

                isNextPageExists = true;

            } else {

                break;

            }

        } while (isNextPageExists);

        logger.debug(deltaToken + "...total folders.. " + listFolderItems.size());

        logger.debug(userName + "...userNameval....inplacearchive flag.... "
                + oneDriveBackupPolicy.isInPlaceMailArchiveEnabled());

        // The in-place archive is handled before the regular folders, and its file count carries
        // into noOfFiles.
        if (oneDriveBackupPolicy.isInPlaceMailArchiveEnabled()) {

            noOfFiles = handleEWSInPlaceMailArchive(userName, emailId, cloudId, archivelistFolderItems, noOfFiles,
                    deviceUUID, batchId, userPrincId, eventHubId, deviceDestCollection, oneDriveBackupPolicy,
                    isFullBackup, cloud);

        }

        // A stopped backup returns "" before the folder scan.
        if (isBkpStopped(cloudId, batchId)) {

            return "";

        }

        List<MailFolder> sublistItems = new ArrayList<>();

        Map<String, String> folderPathMap = new HashMap<>();

        String rootId = getRootFolderId(userPrincId);

        // Each folder's parent is fetched, one Graph call per folder. Only folders directly under
        // the root are keyed by display name here; deeper folders come from addChildFolders.
        listFolderItems.forEach(fol1 -> {

            MailFolder folderval = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId)
                    .mailFolders().byId(fol1.parentFolderId).buildRequest().get());

            if (folderval.id.equalsIgnoreCase(rootId)) {

                folderPathMap.put(fol1.id, fol1.displayName);

            }

            if (fol1.childFolderCount > 0) {

                addChildFolders(userPrincId, sublistItems, folderPathMap, fol1);

            }

        });

        // The two recoverable-items folders get fixed labels. These labels act as their paths, so
        // their delta tokens are stored under those names.
        if (cloud.getMailRecoverableItemsEnabled() == 1) {

            MailFolder mailFolder = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId)
                    .mailFolders("recoverableitemsdeletions").buildRequest().get());

            folderPathMap.put(mailFolder.id, "Recoverable Items");

            mailFolder = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId)
                    .mailFolders("RecoverableItemsPurges").buildRequest().get());

            folderPathMap.put(mailFolder.id, "Purged Items");

        }

        // From here on deltaToken holds the per-folder token, not the folder-listing token.
        deltaToken = "";

        Map<String, String> inplaceFolderPathMap = new HashMap<>();

        // The EWS token and service are needed only for archive folder paths.
        if (oneDriveBackupPolicy.isInPlaceMailArchiveEnabled()) {

            String token = getEWSToken(cloudId);

            ExchangeService service = getAuthenticatedService(token, emailId);

            inplaceFolderPathMap = getInPlaceArchiveFolders(service, emailId);

        }

        // This runs after both the mailbox and archive path maps are built, because it compares
        // stored folders against them.
        removeDeletedFolderFiles(cloudId, userName, deviceUUID, folderPathMap, deviceDestCollection, userPrincId,
                inplaceFolderPathMap);

        Map<String, String> deltaMap = new HashMap<>();

        // The run becomes full only if no folder path has a stored delta token. A full run clears
        // every token, so it always ends up here and marks the batch as full before reloading it.
        boolean allTokenDeleted = true;

        for (Map.Entry<String, String> entry : folderPathMap.entrySet()) {

            logger.debug(isFullBackup + "..." + entry.getValue() + "...all delta paths....." + entry.getValue());

            if (!isFullBackup) {

                // Delta tokens are stored per folder path and user name. Renaming a folder path
                // therefore makes it look new and starts its delta from scratch.
                deltaToken = msUtilDao.getDeltaLinkForPathAndUser(entry.getValue(), userName);

            }

            logger.debug("...all paths....." + entry.getValue() + "...." + deltaToken);

            deltaMap.put(entry.getValue(), deltaToken);

            if (!StringUtils.isEmpty(deltaToken)) {

                allTokenDeleted = false;

            }

        }

        if (allTokenDeleted) {

            isFullBackup = true;

            msUtilDao.updateFullBkpforBatch(cloudId, batchId);

            batch = backUpImageDao.getBackupBatchById(cloudId, batchId);

        }

        int totalCount = 0;

        boolean diffBlukrypt = false;

        if (!batch.isFullBackup()) {

        }

        for (Map.Entry<String, String> entry : folderPathMap.entrySet()) {

            // The policy is read again for each folder. If its agent value changes mid-run, the
            // remaining folders are skipped and diffBlukrypt routes the batch to saveBatch instead
            // of completion.
            oneDriveBackupPolicy = userDao.getOfficeBackupPolicyForUserName(cloudId, userName,
                    oneDriveBackupPolicy.getPolicyType());

            if (!PCHelperConstant.getComponentName()
                    .equalsIgnoreCase(oneDriveBackupPolicy.getMsAppBluKrypt())) {

                logger.error(
                        PCHelperConstant.getComponentName() + ".....wrong agent for backup..." + oneDriveBackupPolicy.getMsAppBluKrypt());

                diffBlukrypt = true;

                continue;

            }

            if (isBkpStopped(cloudId, batchId)) {

                continue;

            }

            logger.debug(entry.getValue() + "..allowedpaths check.. ");

            MailFolder fol = mailFolders.byId(entry.getKey()).buildRequest().get();

            String parentPath = entry.getValue();

            String actualPath = parentPath;

            // For a nested path such as "Inbox/Sub", the policy check gets "Inbox" as the parent
            // and the full path as the actual path.
            if (entry.getValue().contains("/")) {

                String[] parentPatharr = entry.getValue().split("/");

                parentPath = parentPatharr[0];

            }

            boolean isFileAllowed = handleMailElement(actualPath, parentPath, oneDriveBackupPolicy, deviceUUID,
                    userName, cloudId, false, cloud);

            logger.debug(entry.getValue() + "..." + isFileAllowed);

            if (!isFileAllowed) {

                logger.debug("...path cannot be allowed... " + fol.displayName);

                continue;

            }

            // folderMap is keyed by display name, so two allowed folders with the same name keep
            // only the last id.
            folderMap.put(fol.displayName, fol.id);

            logger.debug(fol.displayName + "..allowedpaths.. " + fol.totalItemCount);

            // totalCount is used only for progress logging.
            totalCount += fol.totalItemCount;

            logger.debug(".. fol id .. " + entry.getKey());

            MailFolderRequestBuilder byId = null;

            String messagesDelta = "";

            MessageDeltaCollectionPage iMessageDeltaCollectionPage = null;

            if (deltaMap.get(entry.getValue()) != null) {

                messagesDelta = deltaMap.get(entry.getValue());

                if (!StringUtils.isEmpty(messagesDelta)
                        && messagesDelta.startsWith("https://graph.microsoft.com")) {

                    String serviceRoot = " https://graph.microsoft.com";

                    messagesDelta = messagesDelta.replaceFirst(serviceRoot, "");

                }

                messagesDelta = getDeltaToken(messagesDelta);

            }

            LinkedList<Option> requestOptions = new LinkedList<Option>();

            // Graph pages are capped at 40 messages. select keeps only the fields needed for
            // filtering and backup.
            requestOptions.add(new HeaderOption("Prefer", "odata.maxpagesize=40"));

            try {

                byId = mailFolders.byId(entry.getKey());

                // An empty token asks for every message in the folder. A stored token asks only
                // for changes since that token.
                if (StringUtils.isEmpty(messagesDelta)) {

                    iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient()
                            .users(userPrincId).mailFolders(entry.getKey()).messages().delta().buildRequest(requestOptions)
                            .select("id,from,toRecipients,body,subject").get());

                } else {

                    byId = null;
                    logger.debug(fol.displayName + "... old delta... ..." + messagesDelta);
                    String messageDeltaFinal = messagesDelta;

                    iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient()
                            .users(userPrincId).mailFolders(entry.getKey()).messages().delta()
                            .buildRequest(requestOptions).deltaToken(messageDeltaFinal)
                            .select("id,from,toRecipients,body,subject").get());

                }

            } catch (GraphServiceException ee) {

                // A 401 gets one retry after a two-minute wait. Other response codes are only
                // logged.
                if (ee.getResponseCode() == 401) {

                    try {

                        Thread.sleep(120000);

                    } catch (InterruptedException e) {

                    }

                    if (StringUtils.isEmpty(messagesDelta)) {

                        iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient()
                                .users(userPrincId).mailFolders(entry.getKey()).messages().delta()
                                .buildRequest(requestOptions).select("id,from,toRecipients,body,subject").get());

                    } else {

                        byId = null;

                        logger.debug(fol.displayName + "... old delta... ..." + messagesDelta);

                        String messageDeltaFinal = messagesDelta;

                        iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient()
                                .users(userPrincId).mailFolders(entry.getKey()).messages().delta()
                                .buildRequest(requestOptions).deltaToken(messageDeltaFinal)
                                .select("id,from,toRecipients,body,subject").get());

                    }

                }

                logger.error("...response code ..." + ee.getResponseCode());

            } catch (ClientException ee) {

                logger.error(byId + "...com.microsoft.graph.core.ClientException wait for 20 sec and retry byid ..."
                        + ee.getMessage());

                try {

                    Thread.sleep(20000);

                } catch (InterruptedException e) {

                }

                if (StringUtils.isEmpty(messagesDelta)) {

                    iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient()
                            .users(userPrincId).mailFolders(entry.getKey()).messages().delta().buildRequest(requestOptions)
                            .select("id,from,toRecipients,body,subject").get());

                } else {

                    byId = null;

                    logger.debug(fol.displayName + "... old delta... ..." + messagesDelta);

                    String messageDeltaFinal = messagesDelta;

                    iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient()
                            .users(userPrincId).mailFolders(entry.getKey()).messages().delta()
                            .buildRequest(requestOptions).deltaToken(messageDeltaFinal)
                            .select("id,from,toRecipients,body,subject").get());

                }

            }

            Map<String, String> mailFilterMap = oneDriveBackupPolicy.getOutlookFilters();

            boolean isNextPageExistsv = false;

            int j = 0;

            String messDeltaLink = "";

            String nextRequestUrl = "";

            List<Message> currentPage2 = null;

            do {

                try {

                    // The agent check is repeated for every page, so a policy handed to another
                    // agent stops paging within the folder.
                    if (!PCHelperConstant.getComponentName()
                            .equalsIgnoreCase(oneDriveBackupPolicy.getMsAppBluKrypt())) {

                        logger.error(PCHelperConstant.getComponentName() + ".....wrong agent for backup..."
                                + oneDriveBackupPolicy.getMsAppBluKrypt());

                        diffBlukrypt = true;

                        isNextPageExistsv = false;

                        break;

                    }

                    if (isBkpStopped(cloudId, batchId)) {

                        break;

                    }

                    currentPage2 = iMessageDeltaCollectionPage.getCurrentPage();

                    if (currentPage2 != null)
                        logger.debug("....files for current page ..." + currentPage2.size());
                    else
                        logger.debug("....files for current page ..nuull...");

                    String path = fol.displayName;

                    // The full path from folderPathMap is used when present; otherwise the display
                    // name is used.
                    if (!StringUtils.isEmpty(folderPathMap.get(fol.id))) {

                        path = folderPathMap.get(fol.id);

                    }

                    Set<String> messageSet = new HashSet<>();

                    Set<String> deletedMessageSet = new HashSet<>();

                    for (Message message : currentPage2) {

                        boolean isFromAllowed = true;

                        boolean isToAllowed = true;

                        boolean isSubjectAllowed = true;

                        logger.debug(message.subject + "......message from.21.....");

                        String fromVal = "";

                        String toVal = "";

                        String subject = "";

                        // read the from, to and subject mail filters

                        if (mailFilterMap != null && mailFilterMap.size() > 0) {

                            for (Map.Entry<String, String> filterEntry : mailFilterMap.entrySet()) {

                                if ("from".equalsIgnoreCase(filterEntry.getKey())) {

                                    fromVal = filterEntry.getValue();

                                }

                                if ("to".equalsIgnoreCase(filterEntry.getKey())) {

                                    toVal = filterEntry.getValue();

                                }

                                if ("subject".equalsIgnoreCase(filterEntry.getKey())) {

                                    subject = filterEntry.getValue();

                                }

                            }

                            logger.debug(fromVal + "......mailfilter..latest........." + toVal + "...." + subject);

                            if (!StringUtils.isEmpty(fromVal)) {

                                isFromAllowed = fromFilterCheck(message, fromVal);

                            }

                            // to mail filter

                            if (!StringUtils.isEmpty(toVal)) {

                                isToAllowed = toFilterCheck(message, toVal);

                            }

                            // subject filter

                            if (!StringUtils.isEmpty(subject)) {

                                // The subject filter is a comma-separated list of words. A message
                                // whose subject contains any listed word as an exact word,
                                // compared in lower case, is excluded.
                                String[] subjectArr = subject.split(",");

                                List<String> subjList = new ArrayList<>();

                                subjList = Arrays.asList(subjectArr);

                                if (!CollectionUtils.isEmpty(subjList)) {

                                    for (String subj : subjList) {

                                        logger.debug(message.subject + "....sub..." + subj);

                                        if (!StringUtils.isEmpty(message.subject)
                                                && isContainExactWord(message.subject.toLowerCase(), subj.toLowerCase())) {

                                            isSubjectAllowed = false;

                                        }

                                    }

                                }

                            }

                        }

                        boolean isMailAllowed = true;

                        // if from filter available but to and subject filters are not available
                        // then check from filter else it is allowed

                        if (!StringUtils.isEmpty(fromVal) && StringUtils.isEmpty(toVal) && StringUtils.isEmpty(subject)) {

                            if (!isFromAllowed) {

                                isMailAllowed = false;

                            }

                        }

                        // if to filter available but from and subject filters are not available
                        // then check to filter else it is allowed

                        if (!StringUtils.isEmpty(toVal) && StringUtils.isEmpty(fromVal) && StringUtils.isEmpty(subject)) {

                            if (!isToAllowed) {

                                isMailAllowed = false;

                            }

                        }

                        // if subject filter available but to and from filters are not available then
                        // check subject filter otherwise it is allowed

                        if (!StringUtils.isEmpty(subject) && StringUtils.isEmpty(toVal) && StringUtils.isEmpty(fromVal)) {

                            if (!isSubjectAllowed) {

                                isMailAllowed = false;

                            }

                        }

                        // if subject, To and From filters are all available then the mail is
                        // rejected only when all three checks fail

                        if (!StringUtils.isEmpty(subject) && !StringUtils.isEmpty(toVal) && !StringUtils.isEmpty(fromVal)) {

                            if ((!isSubjectAllowed) && (!isToAllowed) && (!isFromAllowed)) {

                                isMailAllowed = false;

                            } else {

                                isMailAllowed = true;

                            }

                        }

                        if (!StringUtils.isEmpty(subject) && !StringUtils.isEmpty(toVal) && StringUtils.isEmpty(fromVal)) {

                            if ((!isSubjectAllowed) && (!isToAllowed)) {

                                isMailAllowed = false;

                            } else {

                                isMailAllowed = true;

                            }

                        }

                        if (!StringUtils.isEmpty(subject) && !StringUtils.isEmpty(fromVal) && StringUtils.isEmpty(toVal)) {

                            if ((!isSubjectAllowed) && (!isFromAllowed)) {

                                isMailAllowed = false;

                            } else {

                                isMailAllowed = true;

                            }

                        }

                        if (!StringUtils.isEmpty(toVal) && !StringUtils.isEmpty(fromVal) && StringUtils.isEmpty(subject)) {

                            logger.debug(
                                    message.subject + "...fromto condition...." + isToAllowed + ".." + isFromAllowed);

                            if ((!isToAllowed) && (!isFromAllowed)) {

                                isMailAllowed = false;

                            } else {

                                isMailAllowed = true;

                            }

                        }

                        if (!isMailAllowed) {

                            logger.debug(isFromAllowed + ".." + isToAllowed + ".." + isSubjectAllowed
                                    + "...subject.." + message.subject);

                            continue;

                        }

                        boolean mailAllow = true;

                        // On an incremental run, a message that already has a backup image is
                        // skipped. The exception is when mail links are enabled and no link was
                        // generated for it yet. A full run passes every filtered message.
                        if (!isFullBackup) {

                            BackUpImage backUpImageold = msUtilDao.getBackupImageForItemId(cloudId, message.id,
                                    deviceDestCollection, deviceUUID);

                            if (backUpImageold != null) {

                                if (oneDriveBackupPolicy.isCreateMailLinkEnabled()
                                        && !backUpImageold.isMailLinkGenerated()) {

                                    mailAllow = true;

                                } else {

                                    mailAllow = false;

                                }

                            } else

                                mailAllow = true;

                        }

                        boolean isDeleted = false;

                        // The "@removed" annotation in a delta response marks an item that was
                        // deleted since the last token. Such items go to the deleted set even when
                        // an image already exists.
                        JsonElement jsonElement = (JsonElement) message.additionalDataManager().get("@removed");

                        if (jsonElement != null) {

                            isDeleted = true;

                        }

                        if (!mailAllow) {

                            if (!isDeleted) {

                                continue;

                            }

                        }

                        if (isDeleted) {

                            deletedMessageSet.add(message.id);

                        } else {

                            messageSet.add(message.id);

                        }

                    }

                    // Each page is handed over as one set of kept ids and one set of deleted ids.
                    // The returned count adds to noOfFiles.
                    int currentFiles = processMessageList(messageSet, deletedMessageSet, deviceUUID, userName, cloudId,
                            oneDriveBackupPolicy, isFullBackup, batchId, folderMap, i, path, userPrincId,
                            deviceDestCollection, eventHubId, isNewDevice);

                    noOfFiles += currentFiles;

                    messDeltaLink = iMessageDeltaCollectionPage.deltaLink();

                    // The next-page URL is stored after each page. An interrupted run can then
                    // resume this folder from the last processed page instead of starting again.
                    if (iMessageDeltaCollectionPage != null && iMessageDeltaCollectionPage.getNextPage() != null
                            && !StringUtils
                                    .isEmpty(iMessageDeltaCollectionPage.getNextPage().getRequestUrl())) {

                        msUtilDao.updateDeltaForPathAndUser(entry.getValue(), userName,
                                iMessageDeltaCollectionPage.getNextPage().getRequestUrl());

                    }

                    // On the last page the final delta link replaces the stored next link. The
                    // next incremental run then asks only for changes made after this run.
                    if (iMessageDeltaCollectionPage.getNextPage() == null) {

                        msUtilDao.updateDeltaForPathAndUser(entry.getValue(), userName, messDeltaLink);

                        break;

                    } else {

                        iMessageDeltaCollectionPage = iMessageDeltaCollectionPage.getNextPage()
                                .buildRequest(requestOptions).select("id,from,toRecipients,body,subject").get();

                    }

                    if (iMessageDeltaCollectionPage.getNextPage() != null && !StringUtils
                            .isEmpty(iMessageDeltaCollectionPage.getNextPage().getRequestUrl())) {

                        nextRequestUrl = iMessageDeltaCollectionPage.getNextPage().getRequestUrl();

                    }

                    j++;

                    // An empty page ends this folder's paging. The current delta link is stored
                    // first, taken from the newly fetched page if the processed page had none.
                    if (currentPage2.size() <= 0) {

                        if (messDeltaLink == null) {

                            messDeltaLink = iMessageDeltaCollectionPage.deltaLink();

                        }

                        msUtilDao.updateDeltaForPathAndUser(entry.getValue(), userName, messDeltaLink);

                        break;

                    }

                    isNextPageExistsv = true;

                    logger.debug(fol.displayName + ".... " + j + "..." + noOfFiles + "/" + totalCount);

                } catch (GraphServiceException e) {

                    if (e.getResponseCode() == 401) {

                        try {

                            Thread.sleep(120000);

                        } catch (InterruptedException e1) {
                        }

                    }

                    logger.debug("...token waited ..." + nextRequestUrl);

                    byId = getMailFolders(cloudId, userName, entry.getKey());

                    if (StringUtils.isEmpty(nextRequestUrl)) {

                        MailFolderRequestBuilder byIdFinal = byId;

                        iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> byIdFinal.messages().delta()
                                .buildRequest(requestOptions).select("id,from,toRecipients,body,subject").get());

                    }

                    else {

                        byId = null;

                        logger.debug("... old delta1... ..." + messDeltaLink);

                    }

                    logger.debug("...token waited11 ..." + nextRequestUrl);
                } catch (Exception eee) {

                    logger.error("..broken.... " + eee.getMessage());
                }
            } while (isNextPageExistsv);

        }

        if (cloud.getMailRecoverableItemsEnabled() == 1) {

            MailFolder delfolder = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId)
                    .mailFolders("recoverableitemsdeletions").buildRequest().get());

            handleDeletedMails(deviceUUID, userName, emailId, cloudId, deviceDestCollection, mailFolders, delfolder);

        }

        com.microsoft.graph.models.User userFound = null;

        List<Option> requestOptions = new ArrayList<Option>();

        // single quotes are doubled so the address cannot break out of the OData literal
        requestOptions.add(new QueryOption("$filter", "mail eq '" + StringUtils.replace(emailId, "'", "''") + "'"));

        // top(1) returns at most one user. A match on both mail and principal name is preferred
        // over a match on mail alone, and both comparisons ignore case.
        UserCollectionPage iUserCollectionPage = retryPolicyFactory.executeWithRetry(
                () -> getGraphClient().users().buildRequest(requestOptions).top(1).get());

        for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {

            logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);

            if (emailId.equalsIgnoreCase(userObj.mail) && emailId.equalsIgnoreCase(userObj.userPrincipalName)) {

                userFound = userObj;

                break;

            }

        }

        if (userFound == null) {

            for (com.microsoft.graph.models.User user : iUserCollectionPage.getCurrentPage()) {

                if (emailId.equalsIgnoreCase(user.mail)) {

                    userFound = user;

                    break;

                }
            }

        }

        // Without a matching user the method returns before contacts, tasks, calendar and batch
        // completion.
        if (userFound == null) {

            logger.error(".... user not found ..." + userName);

            return "";

        }

        logger.debug(".....is contacts enabled in office policy .... " + oneDriveBackupPolicy.isContactsEnabled());

        if (oneDriveBackupPolicy.isContactsEnabled()) {
            // Contacts, tasks and calendar each take the running noOfFiles and return it with
            // their own items added.
            noOfFiles = findContacts(deviceUUID, userName, cloudId, isFullBackup, noOfFiles, batchId, userFound,
                    deviceDestCollection, eventHubId);
        }

        logger.debug(".....is tasks enabled in office policy .... " + oneDriveBackupPolicy.isTasksEnabled());

        if (oneDriveBackupPolicy.isTasksEnabled()) {
            noOfFiles = findTasks(deviceUUID, userName, cloudId, isFullBackup, noOfFiles, batchId, userFound,
                    deviceDestCollection, eventHubId);
        }


        if (oneDriveBackupPolicy.isCalendarEnabled()) {
            logger.debug("...start of calendars....");

            noOfFiles = findEWSCalendar(deviceUUID, userName, cloudId, isFullBackup, noOfFiles, batchId, userFound,
                    deviceDestCollection, eventHubId);
            logger.debug("...end of calendars....");
        }

        // Saves the allowed folders, keyed by display name, with their ids for this device.
        folderMap.forEach((path, itemId) -> {

            FolderFileInfo folderFileInfo = new FolderFileInfo();

            folderFileInfo.setItemId(itemId);

            folderFileInfo.setItemPath(path);

            folderFileInfo.setDeviceUUID(deviceUUID);

            msUtilDao.saveFolderItem(folderFileInfo);

        });

        // A stopped backup returns before the batch is marked completed or handed over.
        if (isBkpStopped(cloudId, batchId)) {

            return "";

        }

        // When another agent owns the policy, the batch is saved with both the original and the
        // current policy name instead of being marked completed.
        if (diffBlukrypt) {

            logger.debug("....diff blukrypt...." + eventHubId);

            oneDriveBackupPolicy = userDao.getOfficeBackupPolicyForUserName(cloudId, userName,
                    oneDriveBackupPolicy.getPolicyType());

            logger.debug(oneDriveBackupPolicy.getMsAppBluKrypt() + "....diff blukrypt...." + eventHubId);

            msUtilDao.saveBatch(cloudId, batchId, orgPolicyName, oneDriveBackupPolicy.getPolicyName(), eventHubId,
                    oneDriveBackupPolicy.getMsAppBluKrypt());

        } else {

            backupBatch.setId(new ObjectId(batchId));

            backupBatch.setStatus("COMPLETED");

            backupBatch.setBatchStartTimestamp(batchStartTime);

            // The stored total is the device's file count plus the failures carried over from the
            // previous backup, e.g. 120 + 3 = 123. It is written to both records.
            long totalFilesCount = msUtilDao.getTotalFilesCountByDeviceUUID(backupBatch.getDeviceUUID());

            long totalFailedCount = msUtilDao.getTotaFailedlFilesFromPrevBackup(deviceUUID);

            totalFilesCount = totalFilesCount + totalFailedCount;

            backupBatch.setNoOfFiles(totalFilesCount);

            // The batch's file count restarts at 0 with status WAITING_FOR_BACKUP, while the
            // queued-batch record is marked COMPLETED.
            batch.setNoOfFiles(0L);

            batch.setTotalNoOfFiles(totalFilesCount + "");

            backupBatch.setTotalNoOfFiles(totalFilesCount + "");

            batch.setStatus(BackupBatch.STATUS.WAITING_FOR_BACKUP.toString());

            logger.debug(oneDriveBackupPolicy.getPolicyName() + "...update batch for completion..." + backupBatch.getId().toString());

            msUtilDao.updateBatchDetails(cloudId, backupBatch, oneDriveBackupPolicy.getPolicyName(),
                    batchStartTime);

            msUtilDao.updateBkpBatchDetails(cloudId, batch, batchStartTime);

            // This runs after both batch records are updated, so it sees the final counts and
            // statuses.
            updateInterruptedStatusForPgOverLoadLimit(cloudId, oneDriveBackupPolicy, backupBatch, batch);

        }

        logger.debug(folder + ".....folder + file......." + noOfFiles);

        logger.debug(".....nooffiles....." + noOfFiles);

        // On an incremental run this is the token read for the last path visited in
        // folderPathMap's HashMap order. On a full run it is empty.
        return deltaToken;
    }
}
