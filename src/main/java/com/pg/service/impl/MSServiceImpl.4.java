package com.pg.service.impl;
import com.google.gson.JsonElement;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.DriveItemVersion;
import com.microsoft.graph.models.TodoTask;
import com.microsoft.graph.models.TodoTaskList;
import com.microsoft.graph.options.HeaderOption;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.DriveItemVersionCollectionPage;
import com.microsoft.graph.requests.TodoTaskDeltaCollectionPage;
import com.microsoft.graph.requests.TodoTaskDeltaCollectionRequestBuilder;
import com.microsoft.graph.requests.TodoTaskListCollectionPage;
import com.microsoft.graph.serializer.AdditionalDataManager;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.dao.UserDao;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.FolderFileInfo;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.pg.domain.DriveFileInfo;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.MSService;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

//CHECKSTYLE:OFF
@Service
public class MSServiceImpl extends BaseUploadService implements MSService {

	private static Logger logger = LogManager.getLogger(MSServiceImpl.class);

	private UserDao userDao;

	private MSUtilDao msUtilDao;


	/**
	 * Crawls every To Do list of the user through the delta API and returns entries of the form
	 * "listId-##-taskId". Within each list the tasks are ordered by creation time, newest first. A
	 * GraphServiceException ends the whole crawl, and the entries gathered so far are still
	 * returned.
	 */
	private List<String> crawlGraphTasks(int cloudId, String userId, String userName, boolean isFullBackup,
			String deviceDestCollection, String deviceUUID) {
		// Create a list to store task details
		List<String> list = new ArrayList<>();
		String deltaToken = "";
		logger.debug(isFullBackup + "......tasks for...." + userName);
		if (StringUtils.isEmpty(deltaToken)) {
			deltaToken = "";

		}
		logger.debug(deltaToken + "......tasks for1...." + userName);

		boolean isNextPageExists = false;

		try {
			TodoTaskListCollectionPage taskListsPage = getGraphClient().users(userId).todo().lists().buildRequest()
					.get();
			List<TodoTaskList> taskLists = taskListsPage.getCurrentPage();
			if (taskLists != null && !taskLists.isEmpty()) {
				for (TodoTaskList firstTaskList : taskLists) {
					logger.debug("Task List: " + firstTaskList.displayName);
					deltaToken = "";
					// A full backup reads each list without a stored token, so every current task
					// is returned. Otherwise the token saved for this list resumes from the last
					// crawl.
					if (!isFullBackup) {
						deltaToken = msUtilDao.getDeltaLinkForPathAndUserTasks("tasks", userName, firstTaskList.id);
					}
					List<Option> requestOptions = new ArrayList<>();
					logger.debug("Task Lis1t: " + firstTaskList.displayName);

					TodoTaskDeltaCollectionPage deltaPage = null;

					List<TodoTask> tasksList = new ArrayList<>();

					do {

						if (!StringUtils.isEmpty(deltaToken)) {
							QueryOption queryOption = new QueryOption("$deltatoken", deltaToken);
							requestOptions.add(queryOption);
							// Asks Graph for pages of at most 10 tasks. The remaining tasks arrive
							// through getNextPage.
							requestOptions.add(new HeaderOption("Prefer", "odata.maxpagesize=10"));

							deltaPage = getGraphClient().users(userId).todo().lists(firstTaskList.id).tasks().delta()
									.buildRequest(requestOptions).select("id,createdDateTime").get();

						} else {
							requestOptions.add(new HeaderOption("Prefer", "odata.maxpagesize=10"));
							deltaPage = getGraphClient().users(userId).todo().lists(firstTaskList.id).tasks().delta()
									.buildRequest(requestOptions).select("id,createdDateTime").get();
						}

						logger.debug("Task List2: " + firstTaskList.displayName);
						List<TodoTask> taskPage = deltaPage.getCurrentPage();

						for (TodoTask task : taskPage) {
							logger.debug(firstTaskList.displayName + ".....status....."
									+ String.valueOf(task.additionalDataManager()));
							AdditionalDataManager additionalData = task.additionalDataManager();
							// Iterate through the key-value pairs in the additionalDataManager
							boolean taskDeleted = false;
							for (Map.Entry<String, JsonElement> entry : additionalData.entrySet()) {
								String key = entry.getKey();
								JsonElement value = entry.getValue();
								logger.debug("Key: " + key + ", Value: " + value.toString());

								// A task is deleted when the key is "@removed" and its JsonElement value
								// contains "deleted"
								if (key.equals("@removed") && value.toString().contains("deleted")) {
									taskDeleted = true;
								}
							}
							logger.debug(taskDeleted + "....additional data manager... "
									+ task.additionalDataManager().containsKey("removed"));
							if (taskDeleted) {
								logger.debug("The task has been deleted.  " + task.id);
								// A failure to record one deletion is logged so the rest of the
								// page is still processed.
								try {
									deleteTask(cloudId, deviceDestCollection, deviceUUID, task);
								} catch (Exception e) {
									logger.error(".. error trying to save deleted bkp image...." + e.getMessage());
								}
							} else {
								logger.debug(task.title + "..task-status...." + task.status.name());
								// Completed tasks are recorded as deleted backup images but are
								// still added to the returned list.
								if (task.status.name().equalsIgnoreCase("COMPLETED")) {
									deleteTask(cloudId, deviceDestCollection, deviceUUID, task);
								}
								tasksList.add(task);
							}

						}

						// Follows every next page, so getNextPage is null once this loop ends.
						while (deltaPage.getNextPage() != null) {

							deltaPage = deltaPage.getNextPage().buildRequest().get();

							// Process tasks in the current page
							taskPage = deltaPage.getCurrentPage();
							for (TodoTask task : taskPage) {

								AdditionalDataManager additionalData = task.additionalDataManager();
								// Iterate through the key-value pairs in the additionalDataManager
								boolean taskDeleted = false;
								for (Map.Entry<String, JsonElement> entry : additionalData.entrySet()) {
									String key = entry.getKey();
									JsonElement value = entry.getValue();
									logger.debug("Key: " + key + ", Value: " + value.toString());

									// A task is deleted when the key is "@removed" and its JsonElement value
									// contains "deleted"
									if (key.equals("@removed") && value.toString().contains("deleted")) {
										taskDeleted = true;
									}
								}
								if (taskDeleted) {
									// Handle delete status
									logger.debug("....deletedstatus....");
									try {
										deleteTask(cloudId, deviceDestCollection, deviceUUID, task);
									} catch (Exception e) {
										logger.error(".. error trying to save deleted bkp image...." + e.getMessage());
									}
								} else {

									if (task.status.name().equalsIgnoreCase("COMPLETED")) {
										deleteTask(cloudId, deviceDestCollection, deviceUUID, task);
									}
									tasksList.add(task);
								}

							}

						}

						String nextDeltaLink = deltaPage.getNextPage() != null
								? deltaPage.getNextPage().getRequestUrl()
								: "";
						// Only the bare token is stored, not the full delta link; getDeltaToken
						// strips the URL.
						deltaToken = deltaPage.deltaLink;

						deltaToken = getDeltaToken(deltaToken);
						logger.debug(deltaToken + "....Next Delta Link: " + nextDeltaLink);
						String deltaTokenFromResponse = deltaToken;
						logger.debug("....getdeltatoken...." + deltaToken);

						TodoTaskDeltaCollectionRequestBuilder nextPage = deltaPage.getNextPage();
						// The token is saved per list before the results are sorted. The next
						// incremental crawl starts from this point even if later steps fail.
						msUtilDao.updateDeltaForPathAndUserTasks("tasks", firstTaskList.id, userName, deltaToken);

						if (nextPage != null && deltaTokenFromResponse != null) {
							isNextPageExists = true;
						} else {
							break;
						}
					} while (isNextPageExists);

					// Tasks without a createdDateTime sort after all dated tasks.
					tasksList.sort((task1, task2) -> {
						OffsetDateTime date1 = task1.createdDateTime;
						OffsetDateTime date2 = task2.createdDateTime;

						// Handle null values
						if (date1 == null && date2 == null) {
							return 0;
						} else if (date1 == null) {
							return 1;
						} else if (date2 == null) {
							return -1;
						}

						// Descending order
						return date2.compareTo(date1);
					});

					for (TodoTask task : tasksList) {
						list.add(firstTaskList.id + "-##-" + task.id);

					}
				}
			} else {
				logger.debug("No task lists found.");
			}

		} catch (GraphServiceException e) {
			logger.error("Error occurred: " + e.getMessage());
		}
		logger.debug("...total tasks ... " + list.size());
		return list;

	}
	
	/**
	 * Acts only when a backup image already exists for the task id. It then saves a deleted-image
	 * copy of it.
	 */
	private void deleteTask(int cloudId, String deviceDestCollection, String deviceUUID, TodoTask task) {
		BackUpImage backUpImageold = msUtilDao.getBackupImageForItemId(cloudId, task.id, deviceDestCollection,
				deviceUUID);
		if (backUpImageold != null) {
			logger.debug("....handle deleted files case......" + task.id);
			BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
			msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImage, deviceDestCollection);
		}
	}
	
	/**
	 * Keeps only the text after the last '=' and strips single quotes and ')'. Both
	 * "…/delta?$deltatoken=abc" and "…/delta(token='abc')" give "abc". A null or empty input is
	 * returned unchanged.
	 */
	private static String getDeltaToken(String url1) {
		if (StringUtils.isEmpty(url1)) {
			return url1;
		}
		int startIndex = url1.lastIndexOf('=') + 1;
		url1 = url1.substring(startIndex);
		url1 = url1.replace("'", "");
		url1 = url1.replace(")", "");
		return url1;
	}
	
	/**
	 * First pass collects folder paths into folderMap. Second pass queues files (or selected
	 * versions) through saveDriveItem and returns how many saves succeeded. oneDriveBackupPolicy
	 * must be non-null on entry because its policy type is read for every item.
	 */
	private int handleItemsForOd(List<DriveItem> currentPage, String deviceUUID, String userName, int cloudId,
			OfficeBackupPolicy oneDriveBackupPolicy, boolean isFullBackup, String deviceDestCollection, boolean isMail,
			ODBBackupBatch backupBatch, String batchId, String eventHubId, String driveID, String deltaToken,
			boolean firstTimeCheckForFolders, boolean firstCrawl, String productType,Cloud cloud) {

		int file = 0;
		int folder = 0;
		int noOfFiles = 0;
		int totalSizeToUpload = 0;

		List<DriveItem> folders = new ArrayList<>();
		Map<String, String> folderMap = new HashMap<>();

		for (DriveItem driveItem : currentPage) {
			// Deleted items are handled in the second pass. The first pass looks only at live
			// folders.
			if (driveItem.deleted != null) {
				continue;
			}

			if (!StringUtils.isEmpty(driveItem.name) && driveItem.name.equalsIgnoreCase("root")) {
				// Do nothing for root since path is root
				logger.debug("...rooot vaal so skip...");

				continue;
			} else {
				if (driveItem.folder != null) {
					String basePath = "";

					// Record the folder path and its item id
					String itemName = driveItem.name;
					if (driveItem.folder != null && !StringUtils.isEmpty(itemName)
							&& !driveItem.name.equalsIgnoreCase("root")) {
						// Example: a parent path "/drive/root:/Docs" and name "Sub" give the key
						// "Files/Docs/Sub". A folder directly under the root gives "Files/Sub".
						String parentPath = StringUtils.substringAfterLast(driveItem.parentReference.path, "root:");
						basePath = parentPath;
						String newPath = parentPath + "/" + driveItem.name;
						String folderPathVal = "Files" + newPath;
						folder++;
						folderMap.put(folderPathVal, driveItem.id);

					}

					if (!isFullBackup) {
						boolean allow = handleFolderElement(basePath, basePath,
								oneDriveBackupPolicy, deviceUUID, userName, cloudId,cloud);

						allow = false;

						BackUpImage backUpImage = msUtilDao.getBackupImageForItemId(cloudId, driveItem.id,
								deviceDestCollection, deviceUUID);

						if (backUpImage != null && backUpImage.getDevicePath().equalsIgnoreCase(basePath)) {
							logger.debug("...already folder exists ..." + backUpImage.getFileName());
							logger.debug("......existsval-...." + backUpImage.getDevicePath() + "******" + basePath);
							logger.debug("......exists...."
									+ backUpImage.getDevicePath().equalsIgnoreCase(basePath));
							allow = false;
						} else {
							logger.debug("...folder not exists so add ..." + driveItem.id);
						}

						if (allow) {
							logger.debug("... folder allowed.... " + basePath + "..." + allow);

						}
					}
				}

			}
		}

		int i = 0;
		logger.debug("......folders.... " + folders.size());

		// Appends to the caller's list, so currentPage must be modifiable.
		if (firstTimeCheckForFolders) {
			// Retrieve the list of modified folder files to process
			List<DriveItem> listItems = getModifiedFolderFiles(cloudId,
					deviceDestCollection, folders, deviceUUID, driveID, deltaToken);

			// Add the retrieved folder files to the existing file list
			currentPage.addAll(listItems);

		}
		
		logger.debug("... files to process... " + currentPage.size());
		i = 0;

		boolean isLinkPolicyEnabled = false;

		if (oneDriveBackupPolicy != null && oneDriveBackupPolicy.isCreateLinkEnabled()) {
			isLinkPolicyEnabled = true;
		}

		for (DriveItem driveItem : currentPage) {
			i++;
			boolean isFolder = false;

			if (driveItem.folder != null) {
				isFolder = true;
			}
			String basePath = "";
			boolean isPresent = true;

			String itemName = driveItem.name;

			logger.debug(".....driveitemname......" + itemName);
			
			// The policy is re-read for every item. An item is skipped unless the policy's
			// configured component matches this component.
			oneDriveBackupPolicy = userDao.getOfficeBackupPolicyForUserName(cloudId, userName,
					oneDriveBackupPolicy.getPolicyType());
			if (!PCHelperConstant.getComponentName().equalsIgnoreCase(oneDriveBackupPolicy.getMsAppBluKrypt())) {
				logger.error(PCHelperConstant.getComponentName() + ".....wrong agent for backup..." + oneDriveBackupPolicy.getMsAppBluKrypt());
				continue;
			} else {
				logger.debug(driveItem.name + "..filetoProcess..." + driveItem.id);
			}

			if (driveItem.deleted != null) {
				// Handle delete status
				logger.debug(productType + "....deletedstatus...." + driveItem.deleted);

				try {
					BackUpImage backUpImageold = msUtilDao.getBackupImageForItemId(cloudId, driveItem.id,
							deviceDestCollection, deviceUUID);
					// With the create-link policy, deletions go through checkAndDeleteCPFile.
					// Otherwise a deleted backup image is saved. Either failure is only logged and
					// the item is still skipped.
					if (backUpImageold != null && !isLinkPolicyEnabled) {
						logger.debug("....handle deleted files case......" + driveItem.id);
						BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
						msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImage, deviceDestCollection);
					}
					if (backUpImageold != null && isLinkPolicyEnabled) {
						BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
						msUtilDao.checkAndDeleteCPFile(cloudId, driveItem.id, deviceUUID, productType, deletedBkpImage,
								deviceDestCollection);
					}

				} catch (Exception e) {
					logger.error(".. error trying to save deleted bkp image...." + e.getMessage());
				}
				continue; // If item is deleted, skip processing
			}

			if (!StringUtils.isEmpty(driveItem.name) && driveItem.name.equalsIgnoreCase("root")) {
				// Do nothing for root since path is root
				logger.debug("...rooot vaal so skip...");

				continue;
			}

			// For a folder, check whether it is already backed up

			if (driveItem.folder != null) {
				// Example: "/drive/root:/Docs" becomes "Files/Docs", and a root-level folder gets
				// "Files". The lookup is by parent path plus folder name.
				String parentPath = StringUtils.substringAfterLast(driveItem.parentReference.path, "root:");
				if (StringUtils.isEmpty(parentPath)) {
					parentPath = "Files";
				} else {
					parentPath = "Files" + parentPath;

				}
				String newPath = parentPath + "/" + driveItem.name;
				logger.debug(parentPath + "..... folder to be added 1.... " + driveItem.name);

				BackUpImage backUpImage = msUtilDao.getBackupImageFolder(cloudId, parentPath, driveItem.name,
						deviceDestCollection, deviceUUID);

				if (backUpImage != null) {

					logger.debug("...folder exists..." + backUpImage.getDevicePath());

				} else {
					logger.debug("...folder does not exists ..." + newPath);
				}

			}

			// Folders are not processed further

			if (driveItem.folder != null) {
				continue;
			}

			if (driveItem.folder != null && !StringUtils.isEmpty(itemName)
					&& !driveItem.name.equalsIgnoreCase("root")) {
				logger.debug("..folder.." + driveItem.name + "...." + driveItem.folder.childCount);

				String parentPath = StringUtils.substringAfterLast(driveItem.parentReference.path, "root:");
				basePath = parentPath;
				String newPath = parentPath + "/" + driveItem.name;
				logger.debug(parentPath + "..... folder to be added .... " + newPath);
				folder++;

			} else if (driveItem.file != null) {
				file++;
				String parentPath = StringUtils.substringAfterLast(driveItem.parentReference.path, "root:");

				basePath = parentPath;

			}
			// Covers items that are neither file nor folder, so handleElement never gets a null
			// path.
			if (StringUtils.isEmpty(basePath)) {
				basePath = "";
			}

			if (StringUtils.isEmpty(itemName)) {
				continue;
			}

			boolean isFileAllowed = handleElement(basePath, itemName, driveItem.size, oneDriveBackupPolicy,
					deviceUUID, userName, cloudId, isMail);
			String appDisplayName = PCHelperConstant.getGraphAppName();
			logger.debug("...graph app name...." + appDisplayName);
			// .url items last modified by one of these applications, or by the configured Graph
			// app name, are not backed up.
			if (itemName.endsWith(".url") && driveItem.lastModifiedBy != null
					&& driveItem.lastModifiedBy.application != null
					&& driveItem.lastModifiedBy.application.displayName != null
					&& (driveItem.lastModifiedBy.application.displayName.contains("Parablu Inc")
							|| driveItem.lastModifiedBy.application.displayName.contains("Microsoft Graph")
							|| !StringUtils.isEmpty(appDisplayName) && driveItem.lastModifiedBy.application.displayName
									.equals(appDisplayName))) {
				continue;
			}

			if (!isFileAllowed) {
				logger.debug("...file cannot be allowed... " + itemName);

				continue;
			}

			// The flag is captured before it is cleared on the policy object, so the branch below
			// still uses the value read from the store.
			boolean backupAllVersions = oneDriveBackupPolicy.isBackupAllVersions();
			oneDriveBackupPolicy.setBackupAllVersions(false);

			if (backupAllVersions) {
				int maxVersions = oneDriveBackupPolicy.getCrawlVersions();
				// Caps the number of versions requested. 40 becomes 25, -1 becomes 25, and 10
				// stays 10.
				if (maxVersions > 25 || maxVersions == -1)
					maxVersions = 25;
				DriveItemVersionCollectionPage driveItemVersionCollectionPage = getGraphClient().drives(driveID)
						.items(driveItem.id).versions().buildRequest(Arrays.asList(new QueryOption("$top", maxVersions)))
						.get();
				if (driveItemVersionCollectionPage != null) {
					List<DriveItemVersion> currentVersionsPage = driveItemVersionCollectionPage.getCurrentPage();

					List<String> versionIdList = new ArrayList<>();
					// Versions are taken in the order Graph returns them until the first one that
					// already has a backup image. Only those before it are queued.
					for (DriveItemVersion driveItemVersion : currentVersionsPage) {
						BackUpImage backUpImageold = msUtilDao.getBackupImageForItemIdAndVersionId(cloudId,
								driveItem.id, driveItemVersion.id, deviceDestCollection, deviceUUID);
						if (backUpImageold != null) {
							break;
						}
						versionIdList.add(driveItemVersion.id);
					}

					// Sorts numerically by major, then minor part, so "2.0" comes before "10.0".
					// An id without a dot counts as minor 0.
					versionIdList.sort((v1, v2) -> {
						String[] version1 = v1.split("\\.");
						String[] version2 = v2.split("\\.");

						int majorCompare = Integer.compare(Integer.parseInt(version1[0]), Integer.parseInt(version2[0]));
						if (majorCompare != 0) {
							return majorCompare;
						}

						int minor1 = version1.length > 1 ? Integer.parseInt(version1[1]) : 0;
						int minor2 = version2.length > 1 ? Integer.parseInt(version2[1]) : 0;
						return Integer.compare(minor1, minor2);
					});

					for (String versionId : versionIdList) {
						DriveFileInfo driveFileInfo = createDriveFileInfo(deviceUUID, userName, isFullBackup, batchId,
								folderMap, driveItem, isFolder, basePath, isPresent, itemName, versionId);
						totalSizeToUpload += driveItem.size.intValue();

						// The event hub time is updated after every save attempt. noOfFiles counts
						// only saves that returned true.
						boolean itemSaved = msUtilDao.saveDriveItem(cloudId, driveFileInfo);
						msUtilDao.updateEventHubTime(cloudId, eventHubId);
						if (itemSaved) {
							noOfFiles++;
						}
					}
				}
			} else {
				DriveFileInfo driveFileInfo = createDriveFileInfo(deviceUUID, userName, isFullBackup, batchId,
						folderMap, driveItem, isFolder, basePath, isPresent, itemName, "");
				totalSizeToUpload += driveItem.size.intValue();

				boolean itemSaved = msUtilDao.saveDriveItem(cloudId, driveFileInfo);
				msUtilDao.updateEventHubTime(cloudId, eventHubId);
				if (itemSaved) {
					noOfFiles++;
				}
			}
		}

		// Create and save folder items to the database
		folderMap.forEach((path, itemId) -> {
			FolderFileInfo folderFileInfo = new FolderFileInfo();
			folderFileInfo.setItemId(itemId);
			folderFileInfo.setItemPath(path);
			folderFileInfo.setDeviceUUID(backupBatch.getDeviceUUID());

			msUtilDao.saveFolderItem(folderFileInfo);
		});

		logger.debug(".....nooffiles....." + noOfFiles);
		return noOfFiles;

	}

}
