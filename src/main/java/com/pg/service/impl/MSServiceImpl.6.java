package com.pg.service.impl;
import com.google.gson.JsonElement;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.options.HeaderOption;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.requests.MailFolderCollectionRequestBuilder;
import com.microsoft.graph.requests.MailFolderDeltaCollectionPage;
import com.microsoft.graph.requests.MessageDeltaCollectionPage;
import com.microsoft.graph.requests.UserCollectionPage;
import com.microsoft.graph.requests.UserRequestBuilder;
import com.parablu.pcbd.dao.BackUpImageDao;
import com.parablu.pcbd.dao.DeviceDao;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.dao.UserDao;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.parablu.pcbd.domain.EWSAppSetting;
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
import org.springframework.beans.BeanUtils;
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

	/*
	 * Resolves the user's mailbox, walks its mail folders and their message deltas,
	 * applies the outlook filters of the policy and finishes the backup batch.
	 */
	private String handleMailItems(List<Message> currentPage, String deviceUUID, String userName, String emailId,
			Cloud cloud, OfficeBackupPolicy oneDriveBackupPolicy, boolean isFullBackup, String deviceDestCollection,
			String deltaToken, String eventHubId, long batchStartTime) {
		int folder = 0;
		int noOfFiles = 0;
		int cloudId = cloud.getCloudId();
		ODBBackupBatch backupBatch = msUtilDao.getQueuedBatch(deviceUUID, oneDriveBackupPolicy.getPolicyName(),
				BackupBatch.STATUS.QUEUED.name());
		String orgPolicyName = oneDriveBackupPolicy.getPolicyName();
		Device device = deviceDao.getDeviceInfoByUUID(cloudId, "", deviceUUID);
		String batchId = "";
		if (backupBatch != null) {
			batchId = backupBatch.getId().toString();
		}

		BackupBatch batch = null;
		if (!StringUtils.isEmpty(batchId)) {
			batch = backUpImageDao.getBackupBatchById(cloudId, batchId);
		}

		// No queued batch was found or it could not be loaded, so the device's batch is used and
		// the queued batch record is recreated under the same id. Attempts and batch records then
		// share one batchId.
		if (batch == null) {
			logger.debug("....user1...." + userName);
			batch = backUpImageDao.getBackupBatchByDeviceUUID(cloudId, deviceUUID);
			batchId = batch.getId().toString();
			logger.debug(batchId + "....user2...." + userName + "...." + batch.getStatus());
			logger.debug(batchId + "....user2 delete batch...." + userName + "...." + batch.getStatus());
			ODBBackupBatch odbBackupBatch = new ODBBackupBatch();
			BeanUtils.copyProperties(batch, odbBackupBatch);
			odbBackupBatch.setId(new ObjectId(batchId));
			backupBatch = msUtilDao.deleteAndCreateBatch(deviceUUID, oneDriveBackupPolicy.getPolicyName(), odbBackupBatch);
		}
		backupBatch.setStatus("STARTED");

		// A QUEUED attempt is closed out and the batch moves to SCANNING. When there is no attempt
		// yet, one is created from the batch and a scanning attempt is added after it.
		BackupAttempt backupAttempt = utilDao.getLastBackupAttemptById(cloudId, batchId);
		if (backupAttempt != null && backupAttempt.getStatus().equalsIgnoreCase(BackupBatch.STATUS.QUEUED.name())) {
			backupAttempt.setBatchId(batchId);
			backupAttempt.setBatchEndTimestamp(System.currentTimeMillis());
			utilDao.saveBackupAttempt(cloudId, backupAttempt);

			msUtilDao.updateMsgBatchStatus(backupBatch.getId(), oneDriveBackupPolicy.getPolicyName());
			device = deviceDao.getDeviceInfoByUUID(cloudId, "", deviceUUID);
			if (!PCHelperConstant.BACKUP_STATUS.SCANNING.toString().equalsIgnoreCase(backupAttempt.getStatus())) {
				addScanningAttempt(cloudId, batchId, backupBatch);
			}
			backupBatch.setStatus(PCHelperConstant.BACKUP_STATUS.SCANNING.toString());
			batch.setStatus(PCHelperConstant.BACKUP_STATUS.SCANNING.toString());
			updateBackupOverview(cloudId, "BACKUP", deviceUUID, device, batch, 0);
		}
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

		// The batch is reloaded so later checks see the status written above.
		batch = backUpImageDao.getBackupBatchById(cloudId, batchId);

		List<Message> folders = new ArrayList<>();
		Map<String, String> folderMap = new HashMap<String, String>();
		int i = 0;
		logger.debug(userName + "......folders.... " + folders.size());
		logger.debug("... files to process... " + currentPage.size());

		DeviceBackupOverView deviceBackupOverView = getDeviceBackupOverViewForDevice(cloudId, deviceUUID);
		boolean isNewDevice = false;

		if (deviceBackupOverView != null && StringUtils.isEmpty(deviceBackupOverView.getFirstBkpEndTime())) {
			isNewDevice = true;
		}
		com.microsoft.graph.models.User userFound = null;
		// single quotes are doubled so the mail address cannot break out of the OData literal
		UserCollectionPage iUserCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users().buildRequest()
				.filter("mail eq '" + StringUtils.replace(emailId, "'", "''") + "'").top(1).get());
		// The Graph filter matches on mail alone. A user whose mail and userPrincipalName both
		// equal emailId (ignoring case) is preferred, and a mail-only match is the fallback.
		for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
			logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
			if (emailId.equalsIgnoreCase(userObj.mail) && emailId.equalsIgnoreCase(userObj.userPrincipalName)) {
				userFound = userObj;
				break;
			}
		}
		if (userFound == null) {
			for (com.microsoft.graph.models.User user : iUserCollectionPage.getCurrentPage()) {
				if (emailId.equalsIgnoreCase(user.mail) ) {

					userFound = user;
					break;
				}
			}
		}
		// An empty string is returned, so the caller gets no delta token for an unresolved
		// mailbox.
		if (userFound == null) {

			logger.error(".... user not found ..." + userName);
			return "";
		}

		String userPrincId = userFound.id;

		UserRequestBuilder users = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId));

		MailFolderCollectionRequestBuilder mailFolders = users.mailFolders();

		logger.debug(mailFolders + ".. mail-folders..." + userName);

		String deltaLink = "";
		MailFolderDeltaCollectionPage deltaPage = null;
		if (isFullBackup) {
			deltaToken = "";
		}
		// Any Graph service error while listing folders ends the run with "ACCESS_DENIED", before
		// any folder is crawled.
		try {
			deltaPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId).mailFolders().delta().buildRequest().get());
		} catch (GraphServiceException e2) {
			logger.error("...error trying to get folders..... " + e2.getResponseCode());
			return "ACCESS_DENIED";
		}

		boolean isNextPageExists = false;

		List<MailFolder> mailcurrentPage = null;
		List<MailFolder> listFolderItems = new ArrayList<MailFolder>();
		List<Folder> archivelistFolderItems = new ArrayList<Folder>();
		// This pages through the folder delta and collects every folder. It ends when there is no
		// next page, or when a page comes back empty.
		do {
			if (isBkpStopped(cloudId, batchId)) {
				return "";
			}
			
			mailcurrentPage = deltaPage.getCurrentPage();
			listFolderItems.addAll(mailcurrentPage);
			deltaLink = deltaPage.deltaLink();
			// Without a deltaLink, the next-page URL is cut to its path so getDeltaToken can read
			// the token from it.
			if (deltaLink == null) {
				deltaLink = deltaPage.getNextPage().getRequestUrl().replaceFirst("https://graph.microsoft.com", "");
			}
			deltaToken = getDeltaToken(deltaLink);
			if (deltaPage.getNextPage() != null) {
				deltaPage = deltaPage.getNextPage().buildRequest().get();
			} else {
				break;
			}
			i++;

			if (mailcurrentPage.size() <= 0) {
				break;
			}
			isNextPageExists = true;
		} while (isNextPageExists);

		logger.debug(deltaToken + "...total folders.. " + listFolderItems.size());

		List<MailFolder> sublistItems = new ArrayList<MailFolder>();
		Map<String, String> folderPathMap = new HashMap<String, String>();
		String rootId = getRootFolderId(userPrincId);
		// Only folders whose parent is the mailbox root are keyed here by their display name.
		// Deeper folders are added by addChildFoldersList, and each folder costs one extra Graph
		// call for its parent.
		listFolderItems.forEach(fol1 -> {
			MailFolder folderval = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId).mailFolders()
					.byId(fol1.parentFolderId).buildRequest().get());
			if (folderval.id.equalsIgnoreCase(rootId)) {
				folderPathMap.put(fol1.id, fol1.displayName);
			}
			if (fol1.childFolderCount > 0) {
				addChildFoldersList(userPrincId, sublistItems, folderPathMap, fol1);
			}

		});
		// The folder-level token is not kept. Further on, deltaToken only holds per-path message
		// tokens.
		deltaToken = "";

		final String userPrincIdStr = userPrincId;
		// When the cloud enables recoverable items, the deletions and purges folders are added as
		// two extra paths. They are crawled like normal folders.
		if (cloud.getMailRecoverableItemsEnabled() == 1) {
			MailFolder mailFolder = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId)
					.mailFolders("recoverableitemsdeletions").buildRequest().get());
			folderPathMap.put(mailFolder.id, "Recoverable Items");
			mailFolder = retryPolicyFactory.executeWithRetry(
					() -> getGraphClient().users(userPrincIdStr).mailFolders("RecoverableItemsPurges")
							.buildRequest().get());
			folderPathMap.put(mailFolder.id, "Purged Items");
		}
		
		Map<String, String> inplaceFolderPathMap = new HashMap<String, String>();
		if (oneDriveBackupPolicy.isInPlaceMailArchiveEnabled()) {
			EWSAppSetting appSetting = msUtilDao.getEwsAppSettingDetail(cloudId);
			logger.debug(".....ewsapppp......" + appSetting.getClientId());
			String token = getEWSAccesToken(appSetting.getClientId(), appSetting.getClientSecretKey(),
					appSetting.getTenantId());
			ExchangeService service = getAuthenticatedService(token, emailId);	
			
			inplaceFolderPathMap = getInPlaceArchiveFolders(service, emailId);			
		
		}

		Map<String, String> deltaMap = new HashMap<>();
		boolean allTokenDeleted = true;
		// "contacts" is added only for a moment, so its stored delta counts in the allTokenDeleted
		// check below. It is removed again before the folder loop, which would otherwise look up a
		// mail folder with that id.
		if(oneDriveBackupPolicy.isContactsEnabled()) {
			folderPathMap.put("contacts", "contacts");
		}
		for (Map.Entry<String, String> entry : folderPathMap.entrySet()) {
			// A full backup leaves deltaToken as "", so every path is given an empty token.
			if(!isFullBackup) {
				deltaToken = msUtilDao.getDeltaLinkForPathAndUser(entry.getValue(), userName);
			}
			logger.debug("...all paths....." + entry.getValue() + "...." + deltaToken);
			if (!StringUtils.isEmpty(deltaToken)) {
				allTokenDeleted = false;
			}
			deltaMap.put(entry.getValue(), deltaToken);
		}
		
		if(oneDriveBackupPolicy.isContactsEnabled()) {
			folderPathMap.remove("contacts");
		}

		// When no path has a stored token, the run becomes a full backup. The batch is flagged
		// full and reloaded.
		if (allTokenDeleted) {
			isFullBackup = true;
			msUtilDao.updateFullBkpforBatch(cloudId, batchId);
			batch = backUpImageDao.getBackupBatchById(cloudId, batchId);
		}
		removeDeletedFolderFiles(cloudId, userName, deviceUUID, folderPathMap, deviceDestCollection, userPrincId,
				inplaceFolderPathMap);

		boolean diffBlukrypt = false;

		final String userPrincIdStrVal = userFound.id;

		if (!batch.isFullBackup()) {
		}

		int totalCount = 0;
		int totalFolderCount = folderPathMap.size();
		int folderProcessed = 0;
		diffBlukrypt = false;
		for (Map.Entry<String, String> entry : folderPathMap.entrySet()) {
			folderProcessed++;
			final String folderId = entry.getKey();
			MailFolder fol = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincIdStrVal).mailFolders()
					.byId(folderId).buildRequest().get());
			String parentPath = entry.getValue();
			String actualPath = parentPath;
			// The first path segment decides whether the folder is allowed. For example,
			// "Inbox/Projects" is checked with parentPath "Inbox" and actualPath "Inbox/Projects".
			if (entry.getValue().contains("/")) {
				String[] parentPatharr = entry.getValue().split("/");
				parentPath = parentPatharr[0];
			}
			boolean isFileAllowed = handleMailElement(actualPath, parentPath, oneDriveBackupPolicy, deviceUUID,
					userName, cloudId, false, cloud);

			if (!isFileAllowed) {
				continue;
			}
			folderMap.put(fol.displayName, fol.id);
			totalCount = totalCount + fol.totalItemCount;
			String messagesDelta = "";
			MessageDeltaCollectionPage iMessageDeltaCollectionPage = null;
			// The stored value is a delta or next-page link, so only its token is passed on.
			if (deltaMap.get(entry.getValue()) != null) {
				messagesDelta = deltaMap.get(entry.getValue());
				messagesDelta = getDeltaToken(messagesDelta);
			}
			if (isFullBackup) {
				messagesDelta = "";
			}

			int j = 0;
			List<Option> requestOptionsPagination = new LinkedList<Option>();
			// Graph is asked for at most 20 messages per delta page, which keeps each
			// processMessageList call small.
			requestOptionsPagination.add(new HeaderOption("Prefer", "odata.maxpagesize=20"));

			try {
				final String messageDeltaFinal = messagesDelta;
				if (StringUtils.isEmpty(messagesDelta)) {
					iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> (MessageDeltaCollectionPage) getGraphClient()
							.users(userPrincId).mailFolders(folderId).messages().delta().buildRequest(requestOptionsPagination)
							.select("id,from,toRecipients,body,subject").get());
				} else {
					iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> (MessageDeltaCollectionPage) getGraphClient()
							.users(userPrincId).mailFolders(folderId).messages().delta().buildRequest(requestOptionsPagination)
							.deltaToken(messageDeltaFinal).select("id,from,toRecipients,body,subject").get());
					logger.debug("... old delta... ..." + messagesDelta);
				}
			} catch (ClientException ee) {
				logger.debug(folderId + "...fol retry..." + fol.displayName + "..." + fol.id);
				// When Graph has lost the sync state, the stored link for the path is cleared and
				// the folder is skipped for this run. The next run then starts that folder without
				// a token.
				if (!StringUtils.isEmpty(ee.getMessage()) && ee.getMessage().contains("SyncStateNotFound")
						| ee.getMessage().contains("SyncStateInvalid")) {
					messagesDelta = "";
					logger.debug("..invalid state found for folder and user..." + userName + "...." + entry.getValue());
					msUtilDao.updateDeltaForPathAndUser(entry.getValue(), userName, messagesDelta);
					continue;
				}
				boolean crawlCompleted = false;
				// For any other client error, the first request is repeated every 60 seconds until
				// it succeeds. The only other way out is a stopped backup.
				do {
					try {
						if (isBkpStopped(cloudId, batchId)) {
							return "";
						}
						logger.error(userPrincId + "...com.microsoft.graph.core.ClientException wait for 60 sec and retry byid so try for less mails 10 as option..." + ee.getMessage());
						logger.error(folderProcessed + "/" + totalFolderCount + "...foldersprocessed ..." + ee.getMessage());
						try {
							Thread.sleep(60000);
						} catch (InterruptedException e) {
						}

				
						if (StringUtils.isEmpty(messagesDelta)) {
							iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> (MessageDeltaCollectionPage) getGraphClient()
									.users(userPrincId).mailFolders(folderId).messages().delta()
									.buildRequest(requestOptionsPagination).select("id,from,toRecipients,body,subject").get());
							crawlCompleted = true;
						} else {
							final String messageDeltaFinal = messagesDelta;
							logger.debug("... old delta... ..." + messagesDelta);
							iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> (MessageDeltaCollectionPage) getGraphClient()
									.users(userPrincId).mailFolders(folderId).messages().delta().buildRequest()
									.deltaToken(messageDeltaFinal).select("id,from,toRecipients,body,subject").get());
							crawlCompleted = true;
						}
					} catch (ClientException eee) {
						crawlCompleted = false;
					}
				} while (!crawlCompleted);

			}
			logger.debug("....deltapage..." + iMessageDeltaCollectionPage);
			// This is reached only when the first request returned no page at all.
			if (iMessageDeltaCollectionPage == null) {
				continue;
			}
			boolean isNextPageExistsv = false;
			String messDeltaLink = "";
			String nextRequestUrl = "";
			String prevRequestUrl = "";

			List<Message> currentPage2 = null;
			do {
				try {
					if (isBkpStopped(cloudId, batchId)) {
						return "";
					}
					// The policy is reloaded on every page. If the policy moves to another
					// component mid-crawl, this folder stops at once and diffBlukrypt hands the
					// batch over at the end.
					oneDriveBackupPolicy = userDao.getOfficeBackupPolicyForUserName(cloudId, userName,
							oneDriveBackupPolicy.getPolicyType());
					if (!PCHelperConstant.getComponentName().equalsIgnoreCase(oneDriveBackupPolicy.getMsAppBluKrypt())) {
						logger.error(PCHelperConstant.getComponentName() + ".....wrong agent for backup..."
								+ oneDriveBackupPolicy.getMsAppBluKrypt());
						diffBlukrypt = true;
						break;
					}

					currentPage2 = iMessageDeltaCollectionPage.getCurrentPage();
					String path = fol.displayName;
					if (!StringUtils.isEmpty(folderPathMap.get(fol.id))) {
						path = folderPathMap.get(fol.id);
					}
					Map<String, String> mailFilterMap = oneDriveBackupPolicy.getOutlookFilters();

					Set<String> messageSet = new HashSet<String>();
					Set<String> deletedMessageSet = new HashSet<String>();
					for (Message message : currentPage2) {
						boolean isFromAllowed = true;
						boolean isToAllowed = true;
						boolean isSubjectAllowed = true;
						String fromVal = "";
						String toVal = "";
						String subject = "";
						// Filter keys are matched ignoring case. Only "from", "to" and "subject"
						// are read, and the last matching entry wins.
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
							if (!StringUtils.isEmpty(fromVal)) {
								isFromAllowed = fromFilterCheck(message, fromVal);
							}
							if (!StringUtils.isEmpty(toVal)) {
								isToAllowed = toFilterCheck(message, toVal);
							}

							if (!StringUtils.isEmpty(subject)) {
								// The subject filter is a comma-separated word list. A message
								// whose subject contains any of those words as an exact word fails
								// the subject check.
								String[] subjectArr = subject.split(",");
								List<String> subjList = new ArrayList<>();
								subjList = Arrays.asList(subjectArr);
								if (!CollectionUtils.isEmpty(subjList)) {
									for (String subj : subjList) {
										if (!StringUtils.isEmpty(message.subject)
												&& isContainExactWord(message.subject.toLowerCase(), subj.toLowerCase())) {
											isSubjectAllowed = false;
										}
									}
								}
							}
						}
						// With one filter set, that filter alone decides. With two or three set, a
						// message is dropped only when every set filter rejects it. For example,
						// with from and subject set, a message that fails from but passes subject
						// is kept.
						boolean isMailAllowed = true;
						if (!StringUtils.isEmpty(fromVal) && StringUtils.isEmpty(toVal)
								&& StringUtils.isEmpty(subject)) {
							if (!isFromAllowed) {
								isMailAllowed = false;
							}
						}

						if (!StringUtils.isEmpty(toVal) && StringUtils.isEmpty(fromVal) && StringUtils.isEmpty(subject)) {
							if (!isToAllowed) {
								isMailAllowed = false;
							}
						}

						if (!StringUtils.isEmpty(subject) && StringUtils.isEmpty(toVal) && StringUtils.isEmpty(fromVal)) {
							if (!isSubjectAllowed) {
								isMailAllowed = false;
							}
						}
						if (!StringUtils.isEmpty(subject) && !StringUtils.isEmpty(toVal)
								&& !StringUtils.isEmpty(fromVal)) {
							if (!isSubjectAllowed && !isToAllowed && !isFromAllowed) {
								isMailAllowed = false;
							} else {
								isMailAllowed = true;
							}
						}
						if (!StringUtils.isEmpty(subject) && !StringUtils.isEmpty(toVal)
								&& StringUtils.isEmpty(fromVal)) {
							if (!isSubjectAllowed && !isToAllowed) {
								isMailAllowed = false;
							} else {
								isMailAllowed = true;
							}
						}

						if (!StringUtils.isEmpty(subject) && !StringUtils.isEmpty(fromVal)
								&& StringUtils.isEmpty(toVal)) {
							if (!isSubjectAllowed && !isFromAllowed) {
								isMailAllowed = false;
							} else {
								isMailAllowed = true;
							}
						}

						if (!StringUtils.isEmpty(toVal) && !StringUtils.isEmpty(fromVal)
								&& StringUtils.isEmpty(subject)) {
							logger.debug(message.subject + "...fromto condition...." + isToAllowed + ".." + isFromAllowed);
							if (!isToAllowed && !isFromAllowed) {
								isMailAllowed = false;
							} else {
								isMailAllowed = true;
							}
						}
						if (!isMailAllowed) {
							continue;
						}
						// In an incremental run, a message is skipped if it is already backed up
						// at the same path, has a stored image, and either mail links are off or
						// its link was made. A move to another folder or a missing link makes it
						// go through again.
						boolean mailAllow = true;
						if (!isFullBackup) {
							BackUpImage backUpImageold = msUtilDao.getBackupImageForItemId(cloudId, message.id,
									deviceDestCollection, deviceUUID);
							if (backUpImageold != null) {
								BackUpImage imageDeletedold = msUtilDao.getBackupImageForItemIdWOStatus(cloudId,
										message.id, deviceDestCollection, deviceUUID);
								logger.debug(imageDeletedold + "....--message-to-track backUpImageold....."
										+ backUpImageold.getSubject());
								logger.debug(path + "....message-to-track path....." + backUpImageold.getDevicePath());
								if (imageDeletedold != null && path.equalsIgnoreCase(backUpImageold.getDevicePath())
										&& (!oneDriveBackupPolicy.isCreateMailLinkEnabled()
												|| backUpImageold.isMailLinkGenerated())) {
									mailAllow = false;
								} else {
									mailAllow = true;
								}
							} else {
								mailAllow = true;
							}

						}
						// to track deleted messages with delta...

						// add to different sets id to process transaction delete and image update..
						boolean isDeleted = false;
						// Delta marks deleted messages with "@removed". These are always passed on
						// for deletion, even when the message was already backed up.
						JsonElement jsonElement = message.additionalDataManager().get("@removed");
						if (jsonElement != null) {
							isDeleted = true;
						}
						if (!mailAllow && !isDeleted) {
							continue;
						}
						if (isDeleted) {
							deletedMessageSet.add(message.id);
						} else {
							messageSet.add(message.id);
						}
					}
					logger.debug("....after iteraion..." + messageSet.size());
					int currentFiles = processMessageList(messageSet, deletedMessageSet, deviceUUID, userName, cloudId,
							oneDriveBackupPolicy, isFullBackup, batchId, folderMap, i, path, userFound.id,
							deviceDestCollection, eventHubId, isNewDevice);

					noOfFiles = noOfFiles + currentFiles;

					// The next-page URL is stored after every page, so an interrupted crawl
					// resumes from the last finished page rather than from the start.
					if (iMessageDeltaCollectionPage != null && iMessageDeltaCollectionPage.getNextPage() != null && !StringUtils.isEmpty(iMessageDeltaCollectionPage.getNextPage().getRequestUrl())) {
						msUtilDao.updateDeltaForPathAndUser(entry.getValue(), userName,iMessageDeltaCollectionPage.getNextPage().getRequestUrl());
					}		
					// On the last page, the deltaLink is stored for the next incremental run, and
					// the folder is done.
					if (iMessageDeltaCollectionPage.getNextPage() == null) {
						messDeltaLink = iMessageDeltaCollectionPage.deltaLink();
						msUtilDao.updateDeltaForPathAndUser(entry.getValue(), userName, messDeltaLink);
						break;
					} else {
						messDeltaLink = iMessageDeltaCollectionPage.getNextPage().getRequestUrl();
					}
					nextRequestUrl = iMessageDeltaCollectionPage.getNextPage().getRequestUrl();
					String deltaTokenval = getDeltaToken(nextRequestUrl);
					logger.debug(folderProcessed + "/" + totalFolderCount + "....before calling next page ..." + noOfFiles + "..noofiles...." + deltaTokenval);

					// A next-page URL with no token cannot be requested by token, so the folder
					// crawl ends here. Nothing is stored beyond the next-page URL saved above.
					if (StringUtils.isEmpty(deltaTokenval)) {
						logger.debug(".....NODELTA...." + messDeltaLink);
						logger.debug(fol.displayName + "...................$$CRAWLSTATUS$$............" + userName + "............ " + j + "..." + noOfFiles + "/"
								+ totalCount);
						break;
					}
					
					try {
						final String deltaTokenvalFinal = deltaTokenval;
						iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(
								() -> (MessageDeltaCollectionPage) getGraphClient().users(userPrincId).mailFolders(folderId)
								.messages().delta().buildRequest(requestOptionsPagination).deltaToken(deltaTokenvalFinal)
								.select("id,from,toRecipients,body,subject").get());

					} catch (ClientException ee) {
						ee.printStackTrace();
						boolean crawlCompleted = false;
						do {
							try {
								logger.error(userPrincId + "...com.microsoft.graph.core.ClientException wait for 60 sec and retry byid so try for less mails 10 as option..." + ee.getMessage());
								logger.error(folderProcessed + "/" + totalFolderCount + "...foldersprocessed stacktrace ..." + noOfFiles + "......" + ee.getMessage());
								try {
									Thread.sleep(60000);
								} catch (InterruptedException e) {
								}

								
								// The retry restarts from the folder's first token, or from an
								// empty one, not from the failed page. Pages already seen may then
								// be handed to processMessageList again.
								if (StringUtils.isEmpty(messagesDelta)) {
									iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> (MessageDeltaCollectionPage) getGraphClient().users(userPrincId)
											.mailFolders(folderId).messages().delta().buildRequest(requestOptionsPagination)
											.select("id,from,toRecipients,body,subject").get());
									crawlCompleted = true;
								} else {
									final String messageDeltaFinal = messagesDelta;
									logger.debug("... old delta... ..." + messagesDelta);
									iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> (MessageDeltaCollectionPage) getGraphClient().users(userPrincId)
											.mailFolders(folderId).messages().delta().buildRequest(requestOptionsPagination)
											.deltaToken(messageDeltaFinal).select("id,from,toRecipients,body,subject").get());
									crawlCompleted = true;
								}

							} catch (GraphServiceException eee) {
								logger.error("...graph exception retry..." + eee.getResponseCode());
								crawlCompleted = false;
							} catch (ClientException eee) {
								logger.error("...Client  exception retry..." + eee.getMessage());
								crawlCompleted = false;
							}
						} while (!crawlCompleted);
					}

					logger.debug("....end of calling next page ...");
					if (iMessageDeltaCollectionPage.getNextPage() != null
							&& !StringUtils.isEmpty(iMessageDeltaCollectionPage.getNextPage().getRequestUrl())) {
						nextRequestUrl = iMessageDeltaCollectionPage.getNextPage().getRequestUrl();
					}

					if (!StringUtils.isEmpty(nextRequestUrl)) {
						prevRequestUrl = nextRequestUrl;
					}
					j++;

					// An empty page ends the folder. A null link is taken from the page just
					// fetched before it is stored.
					if (currentPage2.size() <= 0) {
						if (messDeltaLink == null) {
							messDeltaLink = iMessageDeltaCollectionPage.deltaLink();
						}

						msUtilDao.updateDeltaForPathAndUser(entry.getValue(), userName, messDeltaLink);
						break;
					}

					isNextPageExistsv = true;
					logger.debug(backupBatch.getId().toString() + "... " + fol.displayName + "...................$$CRAWLSTATUS$$............" + userName + "............ " + j
							+ "..." + noOfFiles + "/" + totalCount);

				} 

				 catch (GraphServiceException e) {
					// On 401, the crawl waits 120 seconds, then resumes from the last known
					// next-page URL. With no URL, it starts the folder over without a token.
					if (e.getResponseCode() == 401) {
						try {
							Thread.sleep(120000);
						} catch (InterruptedException e1) {
						}
					}
					logger.debug(e.getResponseCode() + "...token waited ..." + nextRequestUrl);

					if (StringUtils.isEmpty(nextRequestUrl)) {
						nextRequestUrl = prevRequestUrl;
					}
					logger.debug("....trying after 401...." + emailId + "..." + userName + "...." + folderId);

					if (StringUtils.isEmpty(nextRequestUrl)) {
						final String folderIdnew = folderId;
						iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> (MessageDeltaCollectionPage) getGraphClient()
								.users(userPrincId).mailFolders(folderIdnew).messages().delta().buildRequest(requestOptionsPagination)
								.select("id,from,toRecipients,body,subject").get());
					} else {
						logger.debug("... old delta1... ..." + nextRequestUrl);
						final String deltaTokenval = getDeltaToken(nextRequestUrl);
						iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> (MessageDeltaCollectionPage) getGraphClient().users(userPrincId)
								.mailFolders(folderId).messages().delta().buildRequest(requestOptionsPagination).deltaToken(deltaTokenval)
								.select("id,from,toRecipients,body,subject").get());
					}
					logger.debug("...token waited11 ..." + nextRequestUrl);

				} catch (ClientException ee) {
					ee.printStackTrace();
					boolean isDeltaquerySucess = false;
					do {
						logger.debug(folderId + "....client exception eeeee wait for 5 sec... " + ee.getMessage());
						logger.debug(nextRequestUrl + "....nextRequestUrl eeeee prevRequestUrl... " + prevRequestUrl);
						logger.debug("....messDeltaLink... " + messDeltaLink);
						
						try {
							Thread.sleep(5000);
							if (StringUtils.isEmpty(nextRequestUrl)) {
								nextRequestUrl = prevRequestUrl;
							}
							if (StringUtils.isEmpty(nextRequestUrl)) {
								logger.debug("...no nextRequestUrl....");
								final String folderIdnew = folderId;
								iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> (MessageDeltaCollectionPage) getGraphClient()
										.users(userPrincId).mailFolders(folderIdnew).messages().delta()
										.buildRequest(requestOptionsPagination).select("id,from,toRecipients,body,subject")
										.get());
							} else {
								logger.debug("... old delta1..new. ...");
								final String deltaTokenval = getDeltaToken(nextRequestUrl);
								iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> (MessageDeltaCollectionPage) getGraphClient()
										.users(userPrincId).mailFolders(folderId).messages().delta().buildRequest(requestOptionsPagination)
										.deltaToken(deltaTokenval).select("id,from,toRecipients,body,subject").get());
							}
							isDeltaquerySucess = true;
						} catch (Exception e) {
							isDeltaquerySucess = false;
						}
					} while (!isDeltaquerySucess);

					logger.debug("...token waited11 ..." + nextRequestUrl);

				} catch (Exception eee) {
					eee.printStackTrace();

					logger.error("..broken.... " + eee.getMessage());
					isNextPageExistsv = false;
				}
			} while (isNextPageExistsv);
		}

		// Every folder that passed the filter is stored as display name to id. Two folders with
		// the same display name keep only the last id.
		folderMap.forEach((path, itemId) -> {
			logger.debug("path  : " + path + " itemId : " + itemId);
			FolderFileInfo folderFileInfo = new FolderFileInfo();
			folderFileInfo.setItemId(itemId);
			folderFileInfo.setItemPath(path);
			folderFileInfo.setDeviceUUID(deviceUUID);
			msUtilDao.saveFolderItem(folderFileInfo);
		});

		// Contacts, tasks, in-place archive and calendar run only when no agent handover happened.
		// A failure in any of them is logged and skips the ones after it, but does not fail the
		// batch.
		try {
			logger.debug(
					".....is contacts enabled in office policy .... " + oneDriveBackupPolicy.isContactsEnabled());
			if (!diffBlukrypt && oneDriveBackupPolicy.isContactsEnabled()) {
				noOfFiles = findContacts(deviceUUID, userName, cloudId, isFullBackup, noOfFiles, batchId, userFound,
						deviceDestCollection, eventHubId);
			}

			logger.debug(".....is tasks enabled in office policy .... " + oneDriveBackupPolicy.isTasksEnabled());
			if (!diffBlukrypt && oneDriveBackupPolicy.isTasksEnabled()) {
				noOfFiles = findTasks(deviceUUID, userName, cloudId, isFullBackup, noOfFiles, batchId, userFound,
						deviceDestCollection, eventHubId);
			}
			logger.debug(userName + "...userNameval....inplacearchive flag.... "
					+ oneDriveBackupPolicy.isInPlaceMailArchiveEnabled());
			if (!diffBlukrypt && oneDriveBackupPolicy.isInPlaceMailArchiveEnabled()) {

				 noOfFiles = handleEWSInPlaceMailArchive(userName, emailId, cloudId, archivelistFolderItems, noOfFiles, deviceUUID, batchId, userFound.id,
						eventHubId, deviceDestCollection, oneDriveBackupPolicy, isFullBackup,cloud);
			}
			if (!diffBlukrypt && oneDriveBackupPolicy.isCalendarEnabled()) {
				logger.debug("...start of calendars....");
				 noOfFiles = findEWSCalendar(deviceUUID, userName, cloudId, isFullBackup, noOfFiles, batchId, userFound,
						deviceDestCollection, eventHubId);
				logger.debug("...end of calendars....");
			}

		} catch (Exception e) {
			e.printStackTrace();
			logger.error("... error trying to crawl contacts and tasks ...." + e.getMessage());
		}

		// The batch is saved under the policy's current name and component, so the other agent
		// takes it over. The completion steps are skipped.
		if (diffBlukrypt) {
			logger.debug("....diff blukrypt....");
			oneDriveBackupPolicy = userDao.getOfficeBackupPolicyForUserName(cloudId, userName,
					oneDriveBackupPolicy.getPolicyType());
			msUtilDao.saveBatch(cloudId, batchId, orgPolicyName, oneDriveBackupPolicy.getPolicyName(), eventHubId,
					oneDriveBackupPolicy.getMsAppBluKrypt());

		} else {
			backupBatch.setId(new ObjectId(batchId));
			backupBatch.setStatus("COMPLETED");
			// The total is the files stored for the device plus the files that failed in the
			// previous backup. For example, 120 stored and 3 failed gives 123.
			long totalFilesCount = msUtilDao.getTotalFilesCountByDeviceUUID(backupBatch.getDeviceUUID());
			long totalFailedCount = msUtilDao.getTotaFailedlFilesFromPrevBackup(deviceUUID);
			totalFilesCount = totalFilesCount + totalFailedCount;
			backupBatch.setNoOfFiles(totalFilesCount);
			batch.setNoOfFiles(0L);
			batch.setTotalNoOfFiles(totalFilesCount + "");
			backupBatch.setTotalNoOfFiles(totalFilesCount + "");
			// The batch first gets SCANNING with totals, and is then moved to WAITING_FOR_BACKUP
			// after the wait attempt is added. Each state is written together with the overload
			// check.
			batch.setStatus(BackupBatch.STATUS.SCANNING.toString());

			logger.debug(oneDriveBackupPolicy.getPolicyName() + "...update batch for completion..."
					+ backupBatch.getId().toString());
			msUtilDao.updateBatchDetails(cloudId, backupBatch, oneDriveBackupPolicy.getPolicyName(), batchStartTime);
			logger.debug(oneDriveBackupPolicy.getPolicyName() + "...update batch for completion11..."
					+ backupBatch.getId().toString());
			msUtilDao.updateBkpBatchDetails(cloudId, batch, batchStartTime);
			logger.debug(oneDriveBackupPolicy.getPolicyName() + "...update batch for completion22..."
					+ backupBatch.getId().toString());
			updateInterruptedStatusForPgOverLoadLimit(cloudId, oneDriveBackupPolicy, backupBatch, batch);
			

			logger.debug(folder + ".....folder + file......." + totalFilesCount);
			logger.debug(".....nooffiles....." + totalFilesCount);
			addWaitForBackupAttempt(cloudId, batchId, backupBatch);
			batch.setStatus(BackupBatch.STATUS.WAITING_FOR_BACKUP.toString());
			msUtilDao.updateBkpBatchDetails(cloudId, batch, batchStartTime);
			updateInterruptedStatusForPgOverLoadLimit(cloudId, oneDriveBackupPolicy, backupBatch, batch);
			updateBackupOverview(cloudId, "BACKUP", deviceUUID, device, batch, 0);
			msUtilDao.updateBatchDetails(cloudId, backupBatch, oneDriveBackupPolicy.getPolicyName(), batchStartTime);
		}
		// In an incremental run this is the stored link of the last path read in the token loop,
		// or "" after a full backup.
		return deltaToken;
	}

}
