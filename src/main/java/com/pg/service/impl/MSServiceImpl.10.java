package com.pg.service.impl;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.options.HeaderOption;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.requests.MailFolderCollectionRequestBuilder;
import com.microsoft.graph.requests.MailFolderRequestBuilder;
import com.microsoft.graph.requests.MessageDeltaCollectionPage;
import com.microsoft.graph.requests.MessageDeltaCollectionRequestBuilder;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.DeltaPath;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.User;
import com.pg.domain.DriveFileInfo;
import com.pg.odb.util.RetryPolicyFactory;
import com.pg.service.MSService;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MSServiceImpl extends BaseUploadService implements MSService {

	private static Logger logger = LogManager.getLogger(MSServiceImpl.class);

	private MSUtilDao msUtilDao;

	@Autowired
	private RetryPolicyFactory retryPolicyFactory;

	/**
	 * Returns the stored delta paths for the user that are no longer keys of folderPathMap. If
	 * nothing is stored, the result is an empty set.
	 */
	private Set<String> getDeletedFolderList(String userName, Map<String, String> folderPathMap) {
		Set<String> delFolderMap = new HashSet<>();
		List<DeltaPath> list = msUtilDao.getAllDeltaLinkUser(userName);
		Set<String> newFolderMap = new HashSet<>();
		for (java.util.Map.Entry<String, String> entry : folderPathMap.entrySet()) {
			newFolderMap.add(entry.getKey());
		}
		if (!CollectionUtils.isEmpty(list)) {
			for (DeltaPath deltaPath : list) {

				if (!newFolderMap.contains(deltaPath.getPath())) {
					delFolderMap.add(deltaPath.getPath());
				}
			}
		}
		return delFolderMap;
	}

	/**
	 * Adds one "Contacts" drive item per crawled contact. The returned count grows only for items
	 * saveDriveItem reports as saved. The event hub time is updated even when nothing was found.
	 */
	private int findContacts(String deviceUUID, String userName, int cloudId, boolean isFullBackup, int noOfFiles,
			String batchId, com.microsoft.graph.models.User userFound, String deviceDestCollection, String eventHubId) {
		List<String> contactsList = crawlGraphContacts(cloudId, userFound.id, userName, isFullBackup,
				deviceDestCollection, deviceUUID);
		for (String contact : contactsList) {
			logger.debug("... contact details ... " + contact);
			DriveFileInfo driveFileInfo = new DriveFileInfo();
			driveFileInfo.setDeviceUUID(deviceUUID);
			driveFileInfo.setBackupBatchId(batchId);
			driveFileInfo.setItemPath("Contacts");
			driveFileInfo.setItemId(contact);
			driveFileInfo.setUserName(userName);
			driveFileInfo.setContact(true);
			driveFileInfo.setOperation("FILE");
			driveFileInfo.setGraphUserId(userFound.id);
			boolean itemSaved = msUtilDao.saveDriveItem(cloudId, driveFileInfo);
			if (itemSaved) {
				noOfFiles++;
			}
		}
		msUtilDao.updateEventHubTime(cloudId, eventHubId);
		return noOfFiles;
	}

	/**
	 * Same as findContacts, but items are flagged as tasks under the "Tasks" path.
	 */
	private int findTasks(String deviceUUID, String userName, int cloudId, boolean isFullBackup, int noOfFiles,
			String batchId, com.microsoft.graph.models.User userFound, String deviceDestCollection, String eventHubId) {
		List<String> tasksList = crawlGraphTasks(cloudId, userFound.id, userName, isFullBackup, deviceDestCollection,
				deviceUUID);
		List<String> existingIds = new ArrayList<String>();
		Set<String> existingIdsSet = new HashSet<String>();
		for (String contact : tasksList) {
			logger.debug("... task details1 ... " + contact);
			DriveFileInfo driveFileInfo = new DriveFileInfo();
			driveFileInfo.setDeviceUUID(deviceUUID);
			driveFileInfo.setBackupBatchId(batchId);
			driveFileInfo.setItemPath("Tasks");
			driveFileInfo.setItemId(contact);
			driveFileInfo.setUserName(userName);
			driveFileInfo.setTasks(true);
			driveFileInfo.setOperation("FILE");
			driveFileInfo.setGraphUserId(userFound.id);
			boolean itemSaved = msUtilDao.saveDriveItem(cloudId, driveFileInfo);
			if (itemSaved) {
				noOfFiles++;
			}
		}
		logger.debug(existingIdsSet.size() + "..sss.." + existingIds.size() + "....existingids....");

		msUtilDao.updateEventHubTime(cloudId, eventHubId);
		return noOfFiles;
	}

	private void handleDeletedMails(String deviceUUID, String userName, String emailId, int cloudId,
			String deviceDestCollection, MailFolderCollectionRequestBuilder mailFolders, MailFolder fol) {
		logger.debug("...handle deleted mails...");
		logger.debug(fol.displayName + "..allowedpaths.. " + fol.totalItemCount);
		MailFolderRequestBuilder byId = null;
		String messagesDelta = msUtilDao.getDeltaLinkForPathAndUser(fol.displayName, userName);
		// The stored delta link is reduced to its token; an empty result makes the request below
		// start a fresh delta from the beginning.
		messagesDelta = getDeltaToken(messagesDelta);
		MessageDeltaCollectionPage iMessageDeltaCollectionPage = null;
		LinkedList<Option> requestOptions = new LinkedList<Option>();
		// The Prefer header caps each delta page at 20 messages; the same options are reused for
		// every follow-up page and every retry.
		requestOptions.add(new HeaderOption("Prefer", "odata.maxpagesize=20"));
		try {
			byId = mailFolders.byId(fol.id);
			if (StringUtils.isEmpty(messagesDelta)) {
				iMessageDeltaCollectionPage = byId.messages().delta().buildRequest(requestOptions)
						.select("id,from,toRecipients,body,subject").get();
			}

			else {
				logger.debug(fol.displayName + "... old delta... ..." + messagesDelta);
				iMessageDeltaCollectionPage = byId.messages().delta().buildRequest(requestOptions)
						.deltaToken(messagesDelta).select("id,from,toRecipients,body,subject").get();

			}
		} catch (GraphServiceException ee) {

			// on an expired token, wait two minutes and request the first page again
			if (ee.getResponseCode() == 401) {
				try {
					Thread.sleep(2*60 * 1000);
				} catch (InterruptedException e) {

				}
				if (StringUtils.isEmpty(messagesDelta)) {
					iMessageDeltaCollectionPage = byId.messages().delta().buildRequest(requestOptions)
							.select("id,from,toRecipients,body,subject").get();
				}

				else {
					logger.debug("... old delta... ..." + messagesDelta);
					iMessageDeltaCollectionPage = byId.messages().delta().buildRequest(requestOptions)
							.deltaToken(messagesDelta).select("id,from,toRecipients,body,subject").get();

				}
			}
			logger.error("...response code ..." + ee.getResponseCode());
		}

		boolean isNextPageExistsv = false;
		int j = 0;
		String messDeltaLink = "";
		String nextRequestUrl = "";

		List<Message> currentPage2 = null;
		do {
			if (iMessageDeltaCollectionPage != null) {
				try {
					currentPage2 = iMessageDeltaCollectionPage.getCurrentPage();

					if (currentPage2 != null) {
						logger.debug("....files for current page delete ..." + currentPage2.size());
					} else {
						logger.debug("....files for current page ..nuull...");
					}
					// Every message in the delta response is treated as removed, but a deleted
					// image is written only for ids that already have a backup image.
					for (Message deletedMessage : currentPage2) {
						try {
							logger.debug(".....delete file...." + deletedMessage.id);
							BackUpImage backUpImageold = msUtilDao.getBackupImageForItemId(cloudId,
									deletedMessage.id, deviceDestCollection, deviceUUID);
							if (backUpImageold != null) {
								BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
								msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImage, deviceDestCollection);
							}
						} catch (Exception e) {
							logger.error(".... unable to delete..... " + e.getMessage());
						}

					}

					// The delta link is read before the next page replaces this one, so the link
					// saved on the last page belongs to that page.
					messDeltaLink = (iMessageDeltaCollectionPage).deltaLink();
					// The delta link is stored only here or after an empty page; if the loop ends
					// any other way, the next run resumes from the older link.
					if ((iMessageDeltaCollectionPage).getNextPage() == null) {
						msUtilDao.updateDeltaForPathAndUser(fol.displayName, userName, messDeltaLink);
						break;
					}
					iMessageDeltaCollectionPage = (iMessageDeltaCollectionPage).getNextPage()
							.buildRequest(requestOptions).select("id,from,toRecipients,body,subject").get();

					// The next page's URL is kept so the recovery path below can tell whether
					// paging had already begun.
					if ((iMessageDeltaCollectionPage).getNextPage() != null
							&& !StringUtils.isEmpty(((iMessageDeltaCollectionPage)).getNextPage().getRequestUrl())) {
						nextRequestUrl = (iMessageDeltaCollectionPage).getNextPage().getRequestUrl();
					}
					j++;

					if (currentPage2.size() <= 0) {
						if (null == messDeltaLink) {
							messDeltaLink = (iMessageDeltaCollectionPage).deltaLink();
						}
						msUtilDao.updateDeltaForPathAndUser(fol.displayName, userName, messDeltaLink);
						break;
					}

					// The loop repeats only after a page has fully succeeded; a failure on the
					// first page ends it even if the retry below returns a page.
					isNextPageExistsv = true;
				} catch (GraphServiceException e) {
					if (e.getResponseCode() == 401) {
						try {
							Thread.sleep(2*60 * 1000);
						} catch (InterruptedException e1) {

						}
					}
					logger.debug("...token waited ..." + nextRequestUrl);
					// After the wait, the folder builder is fetched again. Lambdas need
					// effectively final copies, hence byIdFinal and messageDeltaFinal.
					byId = getMailFolders(cloudId, userName, fol.id);
					MailFolderRequestBuilder byIdFinal = byId;
					// With no page URL yet, the delta restarts from the beginning. Otherwise it
					// resumes from the token first read from storage, not from the failed page.
					if (StringUtils.isEmpty(nextRequestUrl)) {
						iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(
							    () -> byIdFinal.messages().delta().buildRequest(requestOptions)
							            .select("id,from,toRecipients,body,subject").get()
							);

					}

					else {
						logger.debug("... old delta1... ..." + messDeltaLink);
						String messageDeltaFinal = messagesDelta;
						iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(
							    () -> byIdFinal.messages().delta().buildRequest(requestOptions)
							            .deltaToken(messageDeltaFinal).select("id,from,toRecipients,body,subject").get()
							);

					}
					logger.debug("...token waited11 ..." + nextRequestUrl);
				} catch (Exception eee) {
					eee.printStackTrace();
					logger.error("..broken.... " + eee.getMessage());
				}
			}

		} while (isNextPageExistsv);

	}

	/**
	 * Deleted ids are handled first, and only on incremental runs; a full backup writes no deleted
	 * images.
	 */
	private int processMessageList(Set<String> messageSet, Set<String> deletedMessageSet, String deviceUUID,
			String userName, int cloudId, OfficeBackupPolicy oneDriveBackupPolicy, boolean isFullBackup, String batchId,
			Map<String, String> folderMap, int i, String mailPath, String graphUserId, String deviceDestCollection,
			String eventHubId, boolean isNewDevice) {
		List<DriveFileInfo> driveList = new ArrayList<>();
		int noOfFiles = 0;
		for (String msgId : deletedMessageSet) {
			logger.debug("..deleted message list .... " + msgId);
			BackUpImage backUpImageold = msUtilDao.getBackupImageForItemId(cloudId, msgId, deviceDestCollection,
					deviceUUID);
			// Ids with no stored backup image are skipped.
			if (backUpImageold != null && !isFullBackup) {
				logger.debug(backUpImageold.getSubject() + "..deleted message list1 .... " + msgId);
				BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
				msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImage, deviceDestCollection);
			}
		}
		// i is a copy of the caller's value, so these increments are not seen outside.
		for (String msgId : messageSet) {
			i++;
			String basePath = "";
			boolean isPresent = true;
			BackUpImage backUpImageold = null;
			// Existing images are looked up only for a new device. When one exists on an
			// incremental run, the message is marked deleted instead of being queued.
			if (isNewDevice) {
				backUpImageold = msUtilDao.getBackupImageForItemId(cloudId, msgId, deviceDestCollection, deviceUUID);
			}
			if (backUpImageold != null && !isFullBackup) {
				logger.debug(backUpImageold.getSubject() + "..deleted message list2 .... " + msgId);
				BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
				msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImage, deviceDestCollection);
			} else {
				DriveFileInfo driveFileInfo = new DriveFileInfo();
				driveFileInfo.setDeviceUUID(deviceUUID);

				// basePath is always empty here, so the parent id is the folderMap entry for
				// "Files", or "" when there is none.
				String folderPath = "Files" + basePath;
				driveFileInfo.setItemPath(mailPath);
				driveFileInfo.setItemId(msgId);
				driveFileInfo.setFolder(false);
				driveFileInfo.setFilePresent(isPresent);
				driveFileInfo.setOperation("FILE");
				driveFileInfo.setBackupBatchId(batchId);
				driveFileInfo.setMail(true);
				driveFileInfo.setFullBackup(isFullBackup);
				driveFileInfo.setGraphUserId(graphUserId);
				String folderItemId = "";
				if (folderMap.get(folderPath) != null) {
					folderItemId = folderMap.get(folderPath);
				}
				driveFileInfo.setParentItemId(folderItemId);
				driveFileInfo.setUserName(userName);
				boolean itemSaved = msUtilDao.saveDriveItem(cloudId, driveFileInfo);
				if (itemSaved) {
					noOfFiles++;
				}
			}

		}
		logger.debug(noOfFiles + ".... before bulk save ...." + driveList.size());
		// Runs after both loops, even when both sets are empty.
		msUtilDao.updateEventHubTime(cloudId, eventHubId);
		logger.debug(".... after bulk save ....");

		return noOfFiles;
	}

}
