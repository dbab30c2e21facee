package com.pg.service.impl;

import com.google.gson.JsonElement;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.requests.MailFolderCollectionPage;
import com.microsoft.graph.requests.MailFolderCollectionRequest;
import com.microsoft.graph.requests.MailFolderCollectionRequestBuilder;
import com.microsoft.graph.requests.MailFolderRequestBuilder;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.domain.BackUpImage;
import com.pg.domain.DriveFileInfo;
import com.pg.odb.util.RetryPolicyFactory;
import com.pg.service.MSService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Helpers that build drive file records, walk mail folder trees and remove
 * files of deleted mail folders.
 */
@Service
public class MSServiceImpl extends BaseUploadService implements MSService {
	private static Logger logger = LogManager.getLogger(MSServiceImpl.class);

	private MSUtilDao msUtilDao;

	@Autowired
	private RetryPolicyFactory retryPolicyFactory;



	/**
	 * The item path is "Files" plus basePath. The parent item id is looked up in folderMap under
	 * that same prefixed path and is empty when the path is absent.
	 */
	private DriveFileInfo createDriveFileInfo(String deviceUUID, String userName, boolean isFullBackup,
			String batchId, Map<String, String> folderMap, DriveItem driveItem, boolean isFolder, String basePath,
			boolean isPresent, String itemName, String versionId) {
		DriveFileInfo driveFileInfo = new DriveFileInfo();
		driveFileInfo.setDeviceUUID(deviceUUID);
		String folderPath = "Files" + basePath;
		driveFileInfo.setItemPath(folderPath);
		driveFileInfo.setItemName(itemName);
		driveFileInfo.setItemId(driveItem.id);
		driveFileInfo.setFolder(isFolder);
		driveFileInfo.setFilePresent(isPresent);
		driveFileInfo.setOperation("FILE");
		// A null or empty version id leaves the record's version unset.
		if (StringUtils.isEmpty(versionId) == false)
			driveFileInfo.setVersionId(versionId);
		driveFileInfo.setBackupBatchId(batchId);
		driveFileInfo.setFullBackup(isFullBackup);

		// Falls back to the creation time when Graph gives no last-modified time.
		if (driveItem.lastModifiedDateTime != null)
			driveFileInfo.setO365LastModifiedTime(driveItem.lastModifiedDateTime.toInstant().toEpochMilli());
		else
			driveFileInfo.setO365LastModifiedTime(driveItem.createdDateTime.toInstant().toEpochMilli());
		String folderItemId = "";
		if (folderMap.get(folderPath) != null)
			folderItemId = folderMap.get(folderPath);
		driveFileInfo.setParentItemId(folderItemId);
		driveFileInfo.setUserName(userName);
		driveFileInfo.setSize(driveItem.size);
		return driveFileInfo;
	}


	/**
	 * Collects every page of child folders, records each child's full path by id in folderPathMap,
	 * and recurses into children that report subfolders.
	 */
	private void addChildFolders(String userPrincId, List<MailFolder> sublistItems, Map<String, String> folderPathMap,
			MailFolder fol) {

			MailFolderCollectionPage collectionPage = retryPolicyFactory.executeWithRetry(
					() -> getGraphClient().users(userPrincId).mailFolders().byId(fol.id).childFolders().buildRequest().get());
		
			boolean isNextPageExists = false;
			List<MailFolder> mailcurrentPage = null;
			List<MailFolder> listFolderItems = new ArrayList<>();
			do {
				mailcurrentPage = collectionPage.getCurrentPage();
				listFolderItems.addAll(mailcurrentPage);
				if (collectionPage.getNextPage() == null)
					break;
				collectionPage = collectionPage.getNextPage().buildRequest().get();

				if (listFolderItems.size() <= 0)
					break;
				isNextPageExists = true;
			} while (isNextPageExists);

			// A folder already in the map keeps its stored path. Otherwise its own display name
			// becomes its path.
			String existingPath = folderPathMap.get(fol.id);
			if (StringUtils.isEmpty(existingPath)) {
				String pathva = fol.displayName;
				if (!StringUtils.isEmpty(existingPath))
					pathva = existingPath + "/" + fol.displayName;
				folderPathMap.put(fol.id, pathva);
			}
			// Each child's path is stored before recursing, because the recursive call looks up
			// that child's path by its id when it builds the grandchildren's paths.
			listFolderItems.forEach(chfol -> {
				String parentPath = folderPathMap.get(chfol.parentFolderId);
				String path = getPath(fol, chfol, parentPath);
				folderPathMap.put(chfol.id, path);
				if (chfol.childFolderCount > 0) {
					addChildFolders(userPrincId, sublistItems, folderPathMap, chfol);
					sublistItems.addAll(listFolderItems);
				}
			});
			sublistItems.addAll(listFolderItems);
	}

	/**
	 * The same walk as addChildFolders, recursing through this method instead.
	 */
	private void addChildFoldersList(String userPrincId, List<MailFolder> sublistItems,
			Map<String, String> folderPathMap, MailFolder fol) {
		MailFolderCollectionPage collectionPage = retryPolicyFactory.executeWithRetry(
				() -> getGraphClient().users(userPrincId).mailFolders().byId(fol.id).childFolders().buildRequest().get());

		boolean isNextPageExists = false;
		List<MailFolder> mailcurrentPage = null;
		List<MailFolder> listFolderItems = new ArrayList<>();
		do {
			mailcurrentPage = collectionPage.getCurrentPage();
			listFolderItems.addAll(mailcurrentPage);
			if (collectionPage.getNextPage() == null)
				break;
			collectionPage = collectionPage.getNextPage().buildRequest().get();

			if (listFolderItems.size() <= 0)
				break;
			isNextPageExists = true;
		} while (isNextPageExists);

		String existingPath = folderPathMap.get(fol.id);
		if (StringUtils.isEmpty(existingPath)) {
			String pathva = fol.displayName;
			if (!StringUtils.isEmpty(existingPath))
				pathva = existingPath + "/" + fol.displayName;
			folderPathMap.put(fol.id, pathva);
		}
		listFolderItems.forEach(chfol -> {
			String parentPath = folderPathMap.get(chfol.parentFolderId);
			String path = getPath(fol, chfol, parentPath);
			folderPathMap.put(chfol.id, path);
			if (chfol.childFolderCount > 0) {
				addChildFoldersList(userPrincId, sublistItems, folderPathMap, chfol);
				sublistItems.addAll(listFolderItems);
			}
		});
		sublistItems.addAll(listFolderItems);
	}

	/**
	 * With no parent path, "Inbox" and "Work" give "Inbox/Work". Parent path "Inbox/Projects"
	 * gives "Inbox/Projects/Work".
	 */
	private static String getPath(MailFolder fol, MailFolder chfol, String parentPath) {
		String path = fol.displayName + "/" + chfol.displayName;
		if (!StringUtils.isEmpty(parentPath))
			path = parentPath + "/" + chfol.displayName;
		return path;
	}

	/**
	 * Matches partWord only at word boundaries, so "Inbox" matches "My Inbox" but not "Inboxes".
	 * partWord is used as a regex as is, so its metacharacters take effect.
	 */
	private static boolean isContainExactWord(String fullString, String partWord) {
		String pattern = "\\b" + partWord + "\\b";
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(fullString);
		return m.find();
	}

	/**
	 * Removes stored mails for folders that have vanished from the mailbox. It first narrows the
	 * candidate paths to confirmed deletions, then deletes per path.
	 */
	private void removeDeletedFolderFiles(int cloudId, String userName, String deviceUUID,
			Map<String, String> folderPathMap, String deviceDestCollection, String userPrincId,
			Map<String, String> inplaceFolderPathMap) {
		boolean isFolderDeleted;
		Set<String> delFolderMap = getDeletedFolderList(userName, folderPathMap);
		logger.debug("..folder delete size..." + delFolderMap.size());
		Map<String, String> deleteFolderPathMap = new HashMap<>();
		Set<String> finalDelFolderMap = new HashSet<String>();
		for (String deleteFolder : delFolderMap) {
			// The "Deletions" folder is never treated as removed.
			if ("Deletions".equalsIgnoreCase(deleteFolder))
				continue;
			logger.debug("...folder to delete...." + deleteFolder);
			String key = getKeyFromValue(folderPathMap, deleteFolder);
			logger.debug(deleteFolder + ".......folderdelete...." + key);
			// With a folder id known, the folder counts as deleted only when Graph returns it
			// carrying the "@removed" annotation.
			if (!StringUtils.isEmpty(key)) {
				MailFolder mailFolderVal = retryPolicyFactory.executeWithRetry(
						() -> getGraphClient().users(userPrincId).mailFolders().byId(key).buildRequest().get());
				if (mailFolderVal != null) {
					JsonElement jsonElement = mailFolderVal.additionalDataManager().get("@removed");
					isFolderDeleted = false;
					if (jsonElement != null) {
						isFolderDeleted = true;
					}
					logger.debug(deleteFolder + "..is folder deleted..." + isFolderDeleted);
					if (isFolderDeleted) {
						deleteFolderPathMap.put(key, deleteFolder);
						finalDelFolderMap.add(deleteFolder);
					}
				}
				logger.debug("......valdelete...." + mailFolderVal);
			} else {
				logger.debug("....else dleete folder ..." + deleteFolder);
				// With no folder id, the path counts as deleted unless it is a key of the in-place
				// archive map. When that map is empty or null, every such path counts as deleted.
				if (inplaceFolderPathMap != null && inplaceFolderPathMap.size() > 0) {
					List<String> list = new ArrayList<String>(inplaceFolderPathMap.keySet());
					if (!list.contains(deleteFolder)) {
						logger.debug(deleteFolder + "..is folder deleted key null...");
						deleteFolderPathMap.put(key, deleteFolder);
						finalDelFolderMap.add(deleteFolder);
					}
				} else {
					logger.debug(deleteFolder + "..is folder deleted key null...");
					deleteFolderPathMap.put(key, deleteFolder);
					finalDelFolderMap.add(deleteFolder);
				}
			}
		}
		BackUpImage deletedBkpImage = null;
		String parentpath = "";
		String child = "";
		if (!CollectionUtils.isEmpty(finalDelFolderMap)) {
			for (String newPathVal : finalDelFolderMap) {
				if (StringUtils.isEmpty(newPathVal))
					continue;
				parentpath = newPathVal;
				child="";
				try {
					// Splits at the last slash, so "Inbox/Work/Q1" gives parent "Inbox/Work" and
					// child "Q1". A path without a slash makes substring throw; parentpath then
					// stays the whole path and child stays empty.
					parentpath = newPathVal.substring(0, newPathVal.lastIndexOf('/'));
					child = newPathVal.substring(newPathVal.lastIndexOf('/'));
					child = child.replaceFirst("/", "");
				} catch (Exception e) {
					logger.error("...try checking path..." + parentpath);
				}
				logger.debug("...deleting folderrep lates..." + parentpath + "...." + child);
				// Paths under the in-place archive, or whose parent lies under recoverable item
				// deletions, are never purged here.
				if (!StringUtils.isEmpty(newPathVal)
						&& (newPathVal.startsWith("In-Place Archive")
								|| (!StringUtils.isEmpty(parentpath)
										&& parentpath.startsWith("recoverableitemsdeletions")))) {
					continue;
				}
				deletedBkpImage = msUtilDao.getBackupImageFolder(cloudId, parentpath, child, deviceDestCollection,
						deviceUUID);
				// A folder image already marked not present was handled on an earlier run, so it
				// is skipped.
				if (deletedBkpImage != null && deletedBkpImage.isFolder() && deletedBkpImage.isPresent() == false) {
					continue;
				}
				logger.debug("...start of delete files for path..." + newPathVal + "....devicuuid..." + deviceUUID);
				msUtilDao.deleteMailsForPath(cloudId, newPathVal, deviceUUID, deviceDestCollection);
				logger.debug("...end of delete files for path..." + newPathVal + "....devicuuid..." + deviceUUID);

				try {
					try {
						parentpath = newPathVal.substring(0, newPathVal.lastIndexOf('/'));
						child = newPathVal.substring(newPathVal.lastIndexOf('/'));
						child = child.replaceFirst("/", "");
					} catch (Exception e) {
						logger.error("...try checking path..." + parentpath);
					}
					logger.debug("...deleting folderrep lates..." + parentpath + "...." + child);
					// Only a folder image gets a deleted copy saved and its delta path
					// "devicePath/fileName" cleared. A failure here is logged, and the loop goes
					// on to the next path.
					if (deletedBkpImage != null && deletedBkpImage.isFolder()) {
						BackUpImage deletedBkpImageFold = convertToBkpImage(deletedBkpImage.getDeviceUUID(),
								deletedBkpImage);
						msUtilDao.saveDeletedBackupImageForMail(cloudId, deletedBkpImageFold, deviceDestCollection);
						msUtilDao.deletedeltPathForUser(deletedBkpImageFold.getDevicePath() + "/"
								+ deletedBkpImageFold.getFileName(), userName);
					}
				} catch (Exception e) {
					e.printStackTrace();
					logger.debug("...unable to delete folder..." + newPathVal);
				}
			}
		}
	}
}
