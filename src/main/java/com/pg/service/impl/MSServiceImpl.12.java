package com.pg.service.impl;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.options.HeaderOption;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.DriveItemCollectionPage;
import com.microsoft.graph.requests.DriveItemCollectionRequestBuilder;
import com.microsoft.graph.requests.DriveItemRequestBuilder;
import com.parablu.pcbd.dao.DeviceDao;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.dao.UserDao;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.BackupFolders;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.EventHub;
import com.parablu.pcbd.domain.ExcludedFolders;
import com.parablu.pcbd.domain.InclusionFilter;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.User;
import com.parablu.pcbd.domain.UserDefinedFolders;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.odb.util.RetryPolicyFactory;
import com.pg.service.MSService;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Applies office backup policy filters to drive, mail and folder items, and passes event hub,
 * device, user and policy lookups through to the DAOs.
 */
@Service
public class MSServiceImpl extends BaseUploadService implements MSService {
    private static Logger logger = LogManager.getLogger(MSServiceImpl.class);

    private UserDao userDao;

    private DeviceDao deviceDao;

    private MSUtilDao msUtilDao;

    @Autowired
    private RetryPolicyFactory retryPolicyFactory;


    /**
     * Walks the folder tree depth-first and appends only folders (filter "Folder ne null") to
     * foldlistItems, which is both the accumulator and the return value. Each child's subtree is
     * fully collected before the next page of siblings is fetched. Recursion depth equals the
     * folder nesting depth.
     */
    private List<DriveItem> getSubfolderItems(int cloudId, String driveId, DriveItem folderItem, List<DriveItem> foldlistItems,String deltaToken){

        boolean isNextPageExists = false;
        // Only building the request path runs under the retry policy; the children requests below
        // are sent once per page.
        DriveItemRequestBuilder items = retryPolicyFactory.executeWithRetry(() ->
                getGraphClient()
                        .drives(driveId)
                        .items(folderItem.id));

        List<Option> requestOptions = new ArrayList<Option>();
        // Pages hold at most 40 items. The same options, including any delta token, are reapplied
        // to every next-page request below.
        requestOptions.add(new HeaderOption("Prefer", "odata.maxpagesize=40"));
        if(!StringUtils.isEmpty(deltaToken)) {
            requestOptions.add(new QueryOption("token",deltaToken));
        }
        DriveItemCollectionPage foldertemCollectionPage = items.children()
                .buildRequest(requestOptions)
                .filter("Folder ne null")
                .get();

        if (foldertemCollectionPage != null) {

            do {
                logger.debug(folderItem.name+"... before getting folders...." + foldlistItems.size());
                List<DriveItem> currentPage = foldertemCollectionPage.getCurrentPage();
                foldlistItems.addAll(currentPage);
                if(!CollectionUtils.isEmpty(currentPage)) {
                    for (DriveItem driveItem : currentPage) {
                        foldlistItems = getSubfolderItems(cloudId, driveId, driveItem, foldlistItems, deltaToken);
                    }
                }
                logger.debug(foldlistItems.size()+"... after getting folders...." + folderItem.id+"..."+folderItem.name);
                
                DriveItemCollectionRequestBuilder nextPage = foldertemCollectionPage.getNextPage();
                // Paging stops on an empty page even when a next link is present.
                if(currentPage.size()>0 && nextPage!=null){
                    isNextPageExists=true;
                    foldertemCollectionPage = foldertemCollectionPage.getNextPage().buildRequest(requestOptions).get();
                }else{
                    isNextPageExists=false;
                }
            } while (isNextPageExists);
        }
        return foldlistItems;

    }

    /**
     * Builds a separate DELETED revision of an existing image. The id is cleared so it is stored
     * as a new record rather than overwriting the old one. It is marked not present, not a base
     * backup, and stamped with the current server time.
     */
    private BackUpImage convertToBkpImage(String deviceUUID, BackUpImage backUpImageold) {
        BackUpImage backUpImageDeleted = new BackUpImage();
        BeanUtils.copyProperties(backUpImageold, backUpImageDeleted);
        backUpImageDeleted.setId(null);
        long timeMilliSec = System.currentTimeMillis();
        backUpImageDeleted.setDevicePath(backUpImageold.getDevicePath());
        backUpImageDeleted.setFileName(backUpImageold.getFileName());
        backUpImageDeleted.setDeviceUUID(deviceUUID);
        backUpImageDeleted.setLastServerModifiedTime(timeMilliSec);
        backUpImageDeleted.setFolder(backUpImageold.isFolder());
        backUpImageDeleted.setMd5Checksum(backUpImageold.getMd5Checksum());
        backUpImageDeleted.setPresent(false);
        backUpImageDeleted.setfSPath(backUpImageold.getfSPath());
        backUpImageDeleted.setUserName(backUpImageold.getUserName());

        backUpImageDeleted.setStatus(PCHelperConstant.REVISION_STATUS.DELETED.toString());
        backUpImageDeleted.setLastClientModifiedTime(backUpImageold.getLastClientModifiedTime());
        backUpImageDeleted.setBaseBackup(false);
        backUpImageDeleted.setSize(backUpImageold.getSize());
        backUpImageDeleted.setOdItemId(backUpImageold.getOdItemId());
        backUpImageDeleted.setGatewayName(backUpImageold.getGatewayName());

        backUpImageDeleted.setSubject(backUpImageold.getSubject());
        backUpImageDeleted.setFrom(backUpImageold.getFrom());
        backUpImageDeleted.setBodyContent(backUpImageold.getBodyContent());
        backUpImageDeleted.setBccRecipients(backUpImageold.getBccRecipients());
        backUpImageDeleted.setCcRecipients(backUpImageold.getCcRecipients());
        backUpImageDeleted.setToRecipients(backUpImageold.getToRecipients());
        backUpImageDeleted.setHasAttachments(backUpImageold.isHasAttachments());

        backUpImageDeleted.setTaskSubject(backUpImageold.getTaskSubject());
        backUpImageDeleted.setTaskStartDate(backUpImageold.getTaskStartDate());
        backUpImageDeleted.setTaskReminderTime(backUpImageold.getTaskReminderTime());
        backUpImageDeleted.setTaskDueDate(backUpImageold.getTaskDueDate());

        backUpImageDeleted.setContactMobile(backUpImageold.getContactMobile());
        backUpImageDeleted.setContactAddrStreet(backUpImageold.getContactAddrStreet());
        backUpImageDeleted.setContactAddrCity(backUpImageold.getContactAddrCity());
        backUpImageDeleted.setContactAddrState(backUpImageold.getContactAddrState());
        backUpImageDeleted.setContactAddrCountry(backUpImageold.getContactAddrCountry());
        backUpImageDeleted.setContactAddrPostalCode(backUpImageold.getContactAddrPostalCode());
        backUpImageDeleted.setChunkFiles(backUpImageold.getChunkFiles());

        // The mail flag is normalised to the old image's value, and the EWS id is set only for
        // mail items.
        boolean isMail=false;
        if(backUpImageold.isMail()) {
            isMail = true;
            backUpImageDeleted.setEwsId(backUpImageold.getEwsId());
        }
        backUpImageDeleted.setMail(isMail);

        return backUpImageDeleted;
    }

    /**
     * Checks run in a fixed order and the first failure wins: legal hold allows everything, then
     * inclusion folders, exclusion folders, extensions, and finally size for non-mail items. Path
     * and file name are lowercased first, so all comparisons are case-insensitive.
     */
    public boolean handleElement(String path, String fileName, Long fileSize,
            OfficeBackupPolicy oneDriveBackupPolicy, String deviceUUID, String userName, int cloudId,
            boolean isMail) {
        boolean allow = false;
        path = path.toLowerCase();
        fileName = fileName.toLowerCase();
        if (oneDriveBackupPolicy.isLegalHoldEnabled()) {
            logger.debug("...allow all .. becoz legal hold enabled ...");
            return true;
        }
        // Inclusion path check
        List<BackupFolders> inclusionbackupFolders = oneDriveBackupPolicy.getBackupFolders();
        if (CollectionUtils.isEmpty(inclusionbackupFolders))
            inclusionbackupFolders = new ArrayList<>();

        // Device-level folders are appended to the policy list before matching, so user-defined
        // folders widen the policy rather than replace it.
        addDeviceLevelInclusion(deviceUUID, userName, cloudId, inclusionbackupFolders);

        allow = checkForOdbBackupFolders(path, path, inclusionbackupFolders);

        if (!allow)
            return allow;

        // Exclusion path - list check
        List<ExcludedFolders> excludedFolders = oneDriveBackupPolicy.getExcludedFolders();
        if (CollectionUtils.isEmpty(excludedFolders))
            excludedFolders = new ArrayList<>();

        addDeviceLevelExclusion(deviceUUID, userName, cloudId, excludedFolders);

        allow = checkForPathNotExcluded(path, path, excludedFolders);
        if (!allow) {
            logger.error("... file not under excluded path..." + path);
            return allow;
        }

        // Check For inclusion and exclusion extensions
        allow = checkForExtensions(fileName, oneDriveBackupPolicy.getInclusionFilter(),
                oneDriveBackupPolicy.getFilterType());
        if (!allow) {
            logger.error("... file not allowed becoz of extension..." + fileName);
            return allow;
        }


        // check for file size
        if (!isMail) {
            // getMaxFileSize must hold a whole number; null or non-numeric text makes
            // Long.parseLong throw NumberFormatException.
            boolean skipFileBasedonSize = checkFileSize(fileSize,
                    Long.parseLong(oneDriveBackupPolicy.getMaxFileSize()));
            if (skipFileBasedonSize) {
                logger.error(".. file size is bigger for onedrive..." + fileSize + "....."
                        + oneDriveBackupPolicy.getMaxFileSize());
                return false;
            }
        }
        return allow;
    }

    /**
     * Unlike handleFolderElement, legal hold is not checked here, and the caller's in-place
     * archive flag decides archive items that match no rule.
     */
    public boolean handleMailElement(String actualPath, String path, OfficeBackupPolicy oneDriveBackupPolicy,
            String deviceUUID, String userName, int cloudId, boolean inplaceArchive, Cloud cloud) {
        boolean allow = false;
        path = path.toLowerCase();
        // Inclusion path check
        List<BackupFolders> inclusionbackupFolders = oneDriveBackupPolicy.getBackupFolders();
        if (CollectionUtils.isEmpty(inclusionbackupFolders))
            inclusionbackupFolders = new ArrayList<>();

        addDeviceLevelInclusion(deviceUUID, userName, cloudId, inclusionbackupFolders);

        allow = checkForBackupFolders(actualPath, path, inclusionbackupFolders, inplaceArchive, cloud);
        if (!allow)
            return allow;

        // Exclusion path - list check
        List<ExcludedFolders> excludedFolders = oneDriveBackupPolicy.getExcludedFolders();
        if (CollectionUtils.isEmpty(excludedFolders))
            excludedFolders = new ArrayList<>();

        addDeviceLevelExclusion(deviceUUID, userName, cloudId, excludedFolders);

        // The exclusion check lowercases internally, so the unlowered actualPath still matches
        // case-insensitively.
        allow = checkForPathNotExcluded(actualPath, actualPath, excludedFolders);
        if (!allow) {
            return allow;
        }

        return allow;
    }

    /**
     * Folder variant of the mail check. It is never treated as in-place archive, so archive
     * folders pass only through an explicit rule.
     */
    public boolean handleFolderElement(String actualPath, String path, OfficeBackupPolicy oneDriveBackupPolicy,
            String deviceUUID, String userName, int cloudId, Cloud cloud) {
        boolean allow = false;
        path = path.toLowerCase();
        if (oneDriveBackupPolicy.isLegalHoldEnabled()) {
            logger.debug("...allow all .. becoz legal hold enabled ...");
            return true;
        }
        // Inclusion path check
        List<BackupFolders> inclusionbackupFolders = oneDriveBackupPolicy.getBackupFolders();
        if (CollectionUtils.isEmpty(inclusionbackupFolders))
            inclusionbackupFolders = new ArrayList<>();

        addDeviceLevelInclusion(deviceUUID, userName, cloudId, inclusionbackupFolders);

        allow = checkForBackupFolders(actualPath, path, inclusionbackupFolders, false, cloud);
        if (!allow)
            return allow;

        // Exclusion path - list check
        List<ExcludedFolders> excludedFolders = oneDriveBackupPolicy.getExcludedFolders();
        if (CollectionUtils.isEmpty(excludedFolders))
            excludedFolders = new ArrayList<>();

        addDeviceLevelExclusion(deviceUUID, userName, cloudId, excludedFolders);

        allow = checkForPathNotExcluded(actualPath, path, excludedFolders);
        if (!allow) {
            return allow;
        }

        return allow;
    }

    /**
     * Appends this device's user-defined exclusion folders to the given list. A null or empty
     * result leaves the list unchanged.
     */
    private void addDeviceLevelExclusion(String deviceUUID, String userName, int cloudId,
            List<ExcludedFolders> excludedFolders) {
        List<UserDefinedFolders> userDeviceExcludedFoldersList = deviceDao
                .getAllUserDefinedExclusionFolders(cloudId, deviceUUID, userName);

        if (!CollectionUtils.isEmpty(userDeviceExcludedFoldersList))
            for (UserDefinedFolders userDefinedFolders : userDeviceExcludedFoldersList) {
                ExcludedFolders backupFolderElement = new ExcludedFolders();
                backupFolderElement.setFolderPath(userDefinedFolders.getFolderPath());
                excludedFolders.add(backupFolderElement);

            }

    }

    /**
     * Appends this device's user-defined inclusion folders to the given list. A null or empty
     * result leaves the list unchanged.
     */
    private void addDeviceLevelInclusion(String deviceUUID, String userName, int cloudId,
            List<BackupFolders> inclusionbackupFolders) {
        List<UserDefinedFolders> userDefinedFoldersList = deviceDao.getAllUserDefinedInclusionFolders(cloudId,
                deviceUUID, userName);
        if (!CollectionUtils.isEmpty(userDefinedFoldersList))
            for (UserDefinedFolders userDefinedFolders : userDefinedFoldersList) {
                BackupFolders backupFolderElement = new BackupFolders();
                backupFolderElement.setFolderPath(userDefinedFolders.getFolderPath());
                inclusionbackupFolders.add(backupFolderElement);

            }

    }

    /**
     * Returns true when the file should be skipped. allowedSize is in megabytes: -1 means no
     * limit, 0 skips every file, and any other negative value skips every non-negative size. For
     * example, a 10 MB limit with 15,728,640 bytes gives 15.0 MB, so the file is skipped. fileSize
     * must not be null, because it is unboxed.
     */
    private static boolean checkFileSize(Long fileSize, long allowedSize) {
        boolean isFileTobeSkipped = true;
        if (allowedSize != 0 && allowedSize != -1) {
            long fileSizeinBytes = fileSize;
            float fileSizeinMb = (float) fileSizeinBytes / 1048576;
            if (fileSizeinMb <= allowedSize)
                isFileTobeSkipped = false;
        } else {
            if (allowedSize == -1)
                isFileTobeSkipped = false;
        }
        return isFileTobeSkipped;

    }

    /**
     * The trailing slash keeps prefix checks on folder boundaries, so "/docs/" does not match
     * "/docsold/".
     */
    private static String getNormalizedPath(String path) {
        String newPath = path;
        if (!newPath.endsWith("/"))
            newPath = newPath + "/";
        return newPath;
    }

    /**
     * An empty or null list allows everything. Otherwise an item passes when a policy folder is a
     * prefix of either the lowercased path or the actual path.
     */
    private boolean checkForBackupFolders(String actualPath, String path, List<BackupFolders> backupFolders,
            boolean inPlaceArchive, Cloud cloud) {
        boolean allow = false;
        if (backupFolders != null && backupFolders.size() > 0) {
            path = updatePath(path);
            String newPath = getNormalizedPath(path);

            actualPath = updatePath(actualPath);
            String newActualPath = getNormalizedPath(actualPath);

            path = newPath.toLowerCase();
            actualPath = newActualPath.toLowerCase();

            if (cloud.getMailRecoverableItemsEnabled() == 1) {
                if (actualPath.startsWith("recoverable items") || actualPath.startsWith("purged items")
                        || actualPath.startsWith("Recoverable Items") || actualPath.startsWith("Purged Items")) {
                    return true;
                }

            }
            boolean inplaceFoldersConfigured = false;
            boolean inplaceSpecifFolderAdded = false;

            // This first pass only records whether any policy folder names In-Place Archive
            // (case-sensitive). It has to finish before the matching loop, because that flag
            // changes what a "/" entry means there.
            for (BackupFolders folder : backupFolders) {
                if (folder != null && !StringUtils.isEmpty(folder.getFolderPath())) {
                    if (folder.getFolderPath().contains("In-Place Archive"))
                        inplaceSpecifFolderAdded = true;
                }
            }
            for (BackupFolders folder : backupFolders) {
                if (folder != null && !StringUtils.isEmpty(folder.getFolderPath())) {
                    if(!inplaceSpecifFolderAdded && folder.getFolderPath().equals("/")) {
                        allow = true;
                        break;
                    }
                    if (folder.getFolderPath().contains("In-Place Archive"))
                        inplaceFoldersConfigured = true;

                    String normalizedPath = getNormalizedPath(folder.getFolderPath());
                    normalizedPath = normalizedPath.toLowerCase();
                    normalizedPath = updatePath(normalizedPath);
                    // When a folder under In-Place Archive is listed, a "/" entry stops matching
                    // archive paths, so the root rule covers the main mailbox while the archive is
                    // limited to the folders actually listed.
                    if ( !inplaceSpecifFolderAdded || !(path.contains("in-place archive") && normalizedPath.equalsIgnoreCase("/"))) {
                        if (path.startsWith(normalizedPath) || actualPath.equalsIgnoreCase(normalizedPath)
                                || actualPath.startsWith(normalizedPath)) {
                            logger.debug(path + "..pathnormalized.." + normalizedPath);
                            allow = true;
                            break;
                        }
                    }
                }
            }
            // If no rule matched and no policy folder mentions In-Place Archive, archive items are
            // let through by default. Once an archive folder is configured, only the listed
            // archive folders count.
            if (!allow && !inplaceFoldersConfigured) {
                if (inPlaceArchive) {
                    allow = true;
                }
            }

        } else {
            allow = true;
        }
        logger.debug(allow + "...Checking fornn3.." + path);
        return allow;
    }

    /**
     * Same inclusion rule as checkForBackupFolders, without the mailbox archive handling. A "/"
     * entry or an empty list allows every path.
     */
    private boolean checkForOdbBackupFolders(String actualPath, String path, List<BackupFolders> backupFolders) {
        boolean allow = false;
        if (backupFolders != null && backupFolders.size() > 0) {
            path = updatePath(path);
            actualPath = updatePath(actualPath);

            String newPath = getNormalizedPath(path);
            String newActualPath = getNormalizedPath(actualPath);

            path = newPath.toLowerCase();
            actualPath = newActualPath.toLowerCase();
            for (BackupFolders folder : backupFolders) {
                if (folder != null && !StringUtils.isEmpty(folder.getFolderPath())) {
                    if(folder.getFolderPath().equals("/")) {
                        allow = true;
                        break;
                    }
                    String normalizedPath = getNormalizedPath(folder.getFolderPath());
                    normalizedPath = normalizedPath.toLowerCase();
                    normalizedPath = updatePath(normalizedPath);
                    // Doubled slashes left after joining or prefixing would otherwise stop the
                    // prefix match.
                    path = path.replaceAll("//", "/");
                    actualPath = actualPath.replaceAll("//", "/");
                    if (path.startsWith(normalizedPath) || actualPath.equalsIgnoreCase(normalizedPath)
                            || actualPath.startsWith(normalizedPath)) {
                        allow = true;
                        break;
                    }
                }
            }
        } else {
            allow = true;
        }
        return allow;
    }

    /**
     * Adds a leading slash, so "Documents/" becomes "/Documents/". Empty strings and "/" are
     * returned unchanged.
     */
    private String updatePath(String path) {

        if (!StringUtils.isEmpty(path) && !path.equals("/") && !path.startsWith("/")) {
            StringBuilder str = new StringBuilder(path);
            path = str.insert(0, "/").toString();
        }
        return path;
    }

    /**
     * An empty or null exclusion list allows everything. Otherwise the first policy folder that is
     * a prefix of the path excludes it. Both sides get trailing slashes, so the excluded folder
     * itself is excluded too. For example, "Docs" becomes "/docs/". Every policy folder path must
     * be non-null for toLowerCase.
     */
    private boolean checkForPathNotExcluded(String actualPath, String path, List<ExcludedFolders> excludedFolders) {
        boolean allow = false;
        if (excludedFolders != null && excludedFolders.size() > 0) {
            allow = true;
            path = getNormalizedPath(path.toLowerCase());
            path = updatePath(path);
            for (ExcludedFolders excludedFolder : excludedFolders) {
                String pathInPolicy = excludedFolder.getFolderPath();
                String normalizedPath = getNormalizedPath(pathInPolicy.toLowerCase());
                normalizedPath = updatePath(normalizedPath);
                path = path.replaceAll("//", "/");

                logger.debug(excludedFolder.getFolderPath() + "..excludedpathsva ...." + path + "..." + normalizedPath);
                if (path.startsWith(normalizedPath)) {
                    logger.debug("Path (" + path + ") disallowed because of Rule(excludedFolders) "
                            + excludedFolder.getFolderPath());
                    allow = false;
                    break;
                }
            }

        } else {
            allow = true;
        }

        return allow;
    }

    /**
     * An empty filter list allows every file. Extension names are comma-separated, lowercased, not
     * trimmed, and compared without the dot. For example, "report.PDF" is compared as "pdf", so an
     * entry of " pdf" or ".pdf" never matches.
     */
    private boolean checkForExtensions(String fileName, List<InclusionFilter> inclusionFilterList,
            String filterType) {
        boolean allow = false;
        // If All files are selected
        if (CollectionUtils.isEmpty(inclusionFilterList))
            return true;
        HashSet<String> filterExtensions = new HashSet<>();
        for (InclusionFilter inclusionFilter : inclusionFilterList) {
            String[] extensions = inclusionFilter.getExtensionName().split(",");
            for (String ext : extensions) {
                ext = ext.toLowerCase();
                filterExtensions.add(ext);
            }
        }
        // An "all" entry overrides both inclusion and exclusion lists.
        boolean allowAllextensions = filterExtensions.contains("all");
        // Apply the extension filter unless all extensions are allowed
        if (filterExtensions != null && !allowAllextensions) {
            // A filter type of "exclusion" (any case) inverts the test. Any other value, including
            // empty, is treated as an inclusion list. A file with no extension passes an exclusion
            // list and fails an inclusion list.
            if (!StringUtils.isEmpty(filterType) && filterType.equalsIgnoreCase("exclusion")) {
                if (filterExtensions.size() > 0) {
                    if (!filterExtensions.contains(FilenameUtils.getExtension(fileName.toLowerCase())))
                        allow = true;
                }
            } else {
                if (filterExtensions.size() > 0) {
                    if (filterExtensions.contains(FilenameUtils.getExtension(fileName.toLowerCase())))
                        allow = true;
                }
            }
        } else
            allow = true;
        return allow;
    }

    @Override
    public List<EventHub> getStartBackupEventHubList(int cloudId) {
        logger.debug("....getEventsToProcess1..... ");
        return msUtilDao.getStartBackupEventHubList(cloudId);
    }

    @Override
    public void deleteActionBasedOnBackupBatchStatus(int cloudId, String deviceUUID, String action) {
        msUtilDao.deleteActionBasedOnBackupBatchStatus(cloudId, deviceUUID, action);
    }

    @Override
    public List<EventHub> getEventHubForDeviceUUID(int cloudId, String deviceUUID) {
        return msUtilDao.getEventHubForDeviceUUID(cloudId, deviceUUID);
    }

    @Override
    public Device getODDeviceForUserName(int cloudId, String userName) {
        return deviceDao.getODDeviceForUserName(cloudId, userName);
    }

    @Override
    public OfficeBackupPolicy getOfficeBackupPolicyForUserName(int cloudId, String userName, String policyType) {
        return userDao.getOfficeBackupPolicyForUserName(cloudId, userName, policyType);
    }

    @Override
    public void updateEventHubOdStatus(int cloudId, ObjectId eventHubId) {
        msUtilDao.updateEventHubOdStatus(cloudId, eventHubId);

    }

    @Override
    public boolean isPrevBkpPaused(String actionToDeviceUUID, String policyName) {
        return msUtilDao.isPrevBkpPaused(actionToDeviceUUID, policyName);
    }

    @Override
    public void updatePauseBkp(String actionToDeviceUUID, String policyName) {
        msUtilDao.updatePauseBkp(actionToDeviceUUID, policyName);
    }

    @Override
    public User getUserInfo(int cloudId, String userName) {
        return userDao.getUserInfoByName(cloudId, "", userName);
    }

    @Override
    public long getThreadSize(int cloudId, String cloudName) {
        return msUtilDao.getThreadSize(cloudId, cloudName);
    }

}
