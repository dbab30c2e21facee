package com.pg.service.impl;
import com.google.gson.JsonElement;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.options.HeaderOption;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.requests.MessageDeltaCollectionPage;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.dao.UserDao;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.odb.util.RetryPolicyFactory;
import com.pg.service.MSService;
import java.util.ArrayList;
import java.util.Arrays;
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

	private UserDao userDao;
	private MSUtilDao msUtilDao;
	@Autowired
	private RetryPolicyFactory retryPolicyFactory;

	/**
	 * Walks the message delta of every folder and stores the messages reported as
	 * removed as deleted backup images.
	 */
	private void handleDeletedMailsFirst(Map<String, String> folderPathMap, String userPrincIdStrVal,
			OfficeBackupPolicy oneDriveBackupPolicy, Cloud cloud, Device device, Map<String, String> deltaMap,
			String batchId) {

		String userPrincId = userPrincIdStrVal;
		String deviceUUID = device.getDeviceUUID();
		String userName = device.getUserName();

		int deletedTotalCount = 0;
		int cloudId = cloud.getCloudId();

		int deletedtotalFolderCount = folderPathMap.size();
		int deletedfolderProcessed = 0;
		boolean diffBlukrypt = false;
		for (Map.Entry<String, String> entry : folderPathMap.entrySet()) {
			// The counter is used in progress logs such as "3/10".
			deletedfolderProcessed = deletedfolderProcessed + 1;
			String folderId = entry.getKey();
			final MailFolder fol = retryPolicyFactory
					.executeWithRetry(() -> getGraphClient().users(userPrincIdStrVal).mailFolders().byId(folderId)
							.buildRequest().get());
			String parentPath = entry.getValue();
			String actualPath =parentPath ;
			// Only the first path segment goes to handleMailElement as the parent. For example,
			// "Inbox/Projects" gives the parent "Inbox" and the actual path "Inbox/Projects".
			if (entry.getValue().contains("/")) {
				String[] parentPatharr = entry.getValue().split("/");
				parentPath = parentPatharr[0];

			}
			boolean isFileAllowed = handleMailElement(actualPath, parentPath, oneDriveBackupPolicy, deviceUUID,
					userName, cloudId, Boolean.FALSE, cloud);
			
			// The folder itself is fetched before this check, so excluded folders still cost one
			// request.
			if (!isFileAllowed) {
				continue;
			}
			// This total only feeds the progress log lines.
			deletedTotalCount = deletedTotalCount + fol.totalItemCount;

			String messagesDelta ="";
			MessageDeltaCollectionPage iMessageDeltaCollectionPage = null;

			// The delta map is keyed by folder path, not folder id.
			if (deltaMap.get(entry.getValue()) != null) {
				messagesDelta = deltaMap.get(entry.getValue());
				messagesDelta = getDeltaToken(messagesDelta);

			}
			int j = 0;

			List<Option> requestOptionsPagination = new LinkedList<Option>();
		
			// Caps every delta page at 20 messages, so each loop pass handles at most 20 messages.
			HeaderOption option = new HeaderOption("Prefer", "odata.maxpagesize=20");
			requestOptionsPagination.add(option);

			try {
				// Lambdas need an effectively final copy of the token.
				final String messageDeltaFinal = messagesDelta;
				if (StringUtils.isEmpty(messagesDelta)) {

					iMessageDeltaCollectionPage = (MessageDeltaCollectionPage) retryPolicyFactory.executeWithRetry(() -> getGraphClient()
							.users(userPrincIdStrVal).mailFolders(folderId).messages().delta().buildRequest(requestOptionsPagination).select("id,from,toRecipients,body,subject")
							.get());

				} else {


					iMessageDeltaCollectionPage = (MessageDeltaCollectionPage) retryPolicyFactory.executeWithRetry(() -> getGraphClient()
							.users(userPrincIdStrVal).mailFolders(folderId).messages().delta().buildRequest(requestOptionsPagination).deltaToken(messageDeltaFinal)
									.select("id,from,toRecipients,body,subject").get());

					logger.debug("... old delta... ..." + messagesDelta);

				}
			} catch (ClientException ee) {
				logger.debug(folderId + "...fol retry..." + fol.displayName + "..." + fol.id);

				if (!StringUtils.isEmpty(ee.getMessage())
						&& ee.getMessage().contains("SyncStateNotFound") | ee.getMessage().contains("SyncStateInvalid")) {
					messagesDelta = "";
				}
				boolean crawlCompleted = false;

				// Retries every 60 seconds until a fetch succeeds. The loop exits early only when
				// the backup is stopped, which also abandons all remaining folders.
				do {

					try {
						if (isBkpStopped(cloudId, batchId)) {
							return;
						}

						logger.error(userPrincId
								+ "...com.microsoft.graph.core.ClientException wait for 60 sec and retry byid so try for less mails 10 as option..."
								+ ee.getMessage());

						logger.error(deletedfolderProcessed + "/" + deletedtotalFolderCount + "...foldersprocessed ..."
								+ ee.getMessage());
						try {
							Thread.sleep(60000);
						} catch (InterruptedException e) {
						}
						if (StringUtils.isEmpty(messagesDelta)) {

							iMessageDeltaCollectionPage = (MessageDeltaCollectionPage) retryPolicyFactory.executeWithRetry(() -> getGraphClient()
									.users(userPrincId).mailFolders(folderId).messages().delta()
									.buildRequest(requestOptionsPagination).select("id,from,toRecipients,body,subject").get());

							crawlCompleted = true;

						} else {

							final String messageDeltaFinal = messagesDelta;
							logger.debug("... old delta... ..." + messagesDelta);


							iMessageDeltaCollectionPage = (MessageDeltaCollectionPage) retryPolicyFactory.executeWithRetry(() -> getGraphClient()
									.users(userPrincId).mailFolders(folderId).messages().delta().buildRequest().deltaToken(messageDeltaFinal)
											.select("id,from,toRecipients,body,subject").get());

							crawlCompleted = true;
						}

					} catch (ClientException eee) {
						crawlCompleted = false;
					}

				}
				while (crawlCompleted == false);

			}
			logger.debug("....deltapage..." + iMessageDeltaCollectionPage);
			// A null page skips the folder without recording anything.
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
						return;
					}

					// The policy is reloaded for every page, so an agent change takes effect
					// mid-crawl. A mismatch breaks out of this folder's paging only; the outer
					// loop moves to the next folder, which reloads the policy and stops again.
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
					Set<String> deletedMessageSet = new HashSet<String>();
					Set<String>messageIdsSet = new HashSet<>();
					for (final Message message : currentPage2) {
						boolean isFromAllowed = true;
						boolean isToAllowed = true;
						boolean isSubjectAllowed = true;
						String fromVal = "";
						String toVal = "";
						String subject = "";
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
								// The subject filter is a comma-separated word list. Any listed
								// word found as an exact word in the subject, ignoring case,
								// rejects the mail.
								String[] subjectArr = subject.split(",");
								List<String> subjList = new ArrayList<>();
								subjList = Arrays.asList(subjectArr);
								if (!CollectionUtils.isEmpty(subjList)) {
									for (String subj : subjList) {
										if (!StringUtils.isEmpty(message.subject) && isContainExactWord(
												message.subject.toLowerCase(), subj.toLowerCase())) {
											isSubjectAllowed = false;
										}
									}
								}
							}
						}

						boolean isMailAllowed = true;
						// With one filter set, that filter alone decides. With two or three set,
						// the mail is skipped only when every set filter rejects it. For example,
						// with from and subject set, a mail that passes the from check but matches
						// a subject word is still kept.
						if (!StringUtils.isEmpty(fromVal) && StringUtils.isEmpty(toVal) && StringUtils.isEmpty(subject)
								&& !isFromAllowed) {
							isMailAllowed = false;
						}

						if (!StringUtils.isEmpty(toVal) && StringUtils.isEmpty(fromVal) && StringUtils.isEmpty(subject)
								&& !isToAllowed) {
							isMailAllowed = false;
						}

						if (!StringUtils.isEmpty(subject) && StringUtils.isEmpty(toVal) && StringUtils.isEmpty(fromVal)
								&& !isSubjectAllowed) {
							isMailAllowed = false;
						}

						if (!StringUtils.isEmpty(subject) && !StringUtils.isEmpty(toVal)
								&& !StringUtils.isEmpty(fromVal)) {
							if (isSubjectAllowed == false && isToAllowed == false && isFromAllowed == false) {
								isMailAllowed = false;
							} else {
								isMailAllowed = true;
							}

						}
						if (!StringUtils.isEmpty(subject) && !StringUtils.isEmpty(toVal)
								&& StringUtils.isEmpty(fromVal)) {
							if (isSubjectAllowed == false && isToAllowed == false) {
								isMailAllowed = false;
							} else {
								isMailAllowed = true;
							}

						}

						if (!StringUtils.isEmpty(subject) && !StringUtils.isEmpty(fromVal)
								&& StringUtils.isEmpty(toVal)) {
							if (isSubjectAllowed == false && isFromAllowed == false) {
								isMailAllowed = false;
							} else {
								isMailAllowed = true;
							}

						}
						if (!StringUtils.isEmpty(toVal) && !StringUtils.isEmpty(fromVal)
								&& StringUtils.isEmpty(subject)) {
							logger.debug(message.subject + "...fromto condition...." + isToAllowed + ".." + isFromAllowed);
							if (isToAllowed == false && isFromAllowed == false) {
								isMailAllowed = false;
							} else {
								isMailAllowed = true;
							}

						}

						if (!isMailAllowed) {
							continue;
						}

						boolean isDeleted = false;

						// the delta query marks removed messages with an "@removed" entry
						JsonElement jsonElement = message.additionalDataManager().get("@removed");

						if(jsonElement!=null)
						{
							isDeleted = true;
						}

						if (isDeleted){
							// A set is used, so an id listed twice on one page is saved only once
							// for that page.
							deletedMessageSet.add(message.id);
						}	
					}
					logger.debug("....after iteraion..."+deletedMessageSet.size());

					for(String msgId:deletedMessageSet) {
						 logger.debug("..deleted message list .... "+ msgId);

						// Only ids that already have a backup image in this device's collection
						// are recorded as deleted. Unknown ids are ignored.
						BackUpImage backUpImageold = msUtilDao.getBackupImageForItemId(cloudId, msgId,device.getDestCollection(),deviceUUID);

						if (backUpImageold != null) {
							logger.debug(backUpImageold.getSubject()+"..deleted message list1 .... " + msgId);

							BackUpImage deletedBkpImage = convertToBkpImage(
									deviceUUID, backUpImageold);

							msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImage,device.getDestCollection());
						}
						
					}


					// The last page carries a delta link instead of a next link, which ends the
					// paging for this folder.
					if (iMessageDeltaCollectionPage.getNextPage() == null) {

						messDeltaLink = iMessageDeltaCollectionPage.deltaLink();
						break;
					} else {

						messDeltaLink = iMessageDeltaCollectionPage.getNextPage().getRequestUrl();

						nextRequestUrl = iMessageDeltaCollectionPage.getNextPage().getRequestUrl();

						// The next page is requested by re-issuing the delta query with the token
						// taken from the next link. If no token can be extracted, paging for this
						// folder ends.
						String deltaTokenval = getDeltaToken(nextRequestUrl);

						logger.debug(deletedfolderProcessed + "/" + deletedtotalFolderCount
								+ "....before calling next page .....noofiles...." + deltaTokenval);
						if (StringUtils.isEmpty(deltaTokenval)) {

							logger.debug(".....NODELTA...." + messDeltaLink);

							logger.debug(fol.displayName + "...................$$CRAWLSTATUS$$............" + userName
									+ "............ " + j + "..." + deletedTotalCount);

							break;
						} else {

							try {

								final String deltaTokenvalfin=deltaTokenval;

								iMessageDeltaCollectionPage = (MessageDeltaCollectionPage) retryPolicyFactory.executeWithRetry(() -> getGraphClient()
										.users(userPrincId).mailFolders(folderId).messages().delta()
										.buildRequest(requestOptionsPagination).deltaToken(deltaTokenvalfin)
										.select("id,from,toRecipients,body,subject").get());

							} catch (ClientException ee) {

								ee.printStackTrace();

								boolean crawlCompleted = false;

								do {

									try {

										logger.error(userPrincId
												+ "...com.microsoft.graph.core.ClientException wait for 60 sec and retry byid so try for less mails 10 as option..."
												+ ee.getMessage());

										try {
											Thread.sleep(60000);
										} catch (InterruptedException e) {
										}
										// After a failed next-page fetch, this restarts from the
										// folder's starting token, or from no token at all. Pages
										// already handled are then read again from the beginning.
										if (StringUtils.isEmpty(messagesDelta)) {

											iMessageDeltaCollectionPage = (MessageDeltaCollectionPage) retryPolicyFactory.executeWithRetry(() -> getGraphClient()
													.users(userPrincId).mailFolders(folderId).messages().delta()
													.buildRequest(requestOptionsPagination).select("id,from,toRecipients,body,subject").get());

											crawlCompleted = true;

										} else {

											final String messageDeltaFinal = messagesDelta;
											logger.debug("... old delta... ..." + messagesDelta);


											iMessageDeltaCollectionPage = (MessageDeltaCollectionPage) retryPolicyFactory.executeWithRetry(() -> getGraphClient()
													.users(userPrincId).mailFolders(folderId).messages().delta()
													.buildRequest(requestOptionsPagination).deltaToken(messageDeltaFinal)
													.select("id,from,toRecipients,body,subject").get());

											crawlCompleted = true;
										}

									} catch (GraphServiceException eee) {
										logger.error("...graph exception retry..." + eee.getResponseCode());

										crawlCompleted = false;
									} catch (ClientException eee) {
										logger.error("...Client  exception retry..." + eee.getMessage());

										crawlCompleted = false;
									}

								}
								while (crawlCompleted == false);

							}
							logger.debug("....end of calling next page ...");

							// prevRequestUrl keeps the last non-empty next link, so the exception
							// handlers below can resume from it when nextRequestUrl is empty.
							if(iMessageDeltaCollectionPage.getNextPage()!=null &&
									!StringUtils.isEmpty(iMessageDeltaCollectionPage.getNextPage().getRequestUrl())) {
								nextRequestUrl = iMessageDeltaCollectionPage.getNextPage().getRequestUrl();
							}
							
							if(!StringUtils.isEmpty(nextRequestUrl)) {
								prevRequestUrl = nextRequestUrl;
							}


						}
						j++;
					

						// The check uses the page that was just processed, not the one just
						// fetched. Paging for this folder goes on only while the previous page
						// held messages, so an empty page ends it even if a next link exists.
						if (currentPage2.size() > 0) {
							isNextPageExistsv = true;

							logger.debug("... " + fol.displayName + "...................$$CRAWLSTATUS$$............"
									+ userName + "............ " + j + "..." + deletedTotalCount);

						} else {
							if (messDeltaLink == null) {
								messDeltaLink = iMessageDeltaCollectionPage.deltaLink();

							}

							break;

						}

					}

				}

				catch (GraphServiceException e) {
					// A 401 waits 2 minutes before the query is re-issued.
					if (e.getResponseCode() == 401) {
						try {
							Thread.sleep(120000);
						} catch (InterruptedException e1) {
						}

					}
					logger.debug(e.getResponseCode() + "...token waited ..." + nextRequestUrl);

					if (StringUtils.isEmpty(nextRequestUrl))
						nextRequestUrl = prevRequestUrl;

					// Resumes from the last known next link, or from a fresh delta if none was
					// seen. An exception thrown here is not caught by the sibling catches below
					// and leaves the method.
					if (StringUtils.isEmpty(nextRequestUrl)) {
						iMessageDeltaCollectionPage = (MessageDeltaCollectionPage) retryPolicyFactory.executeWithRetry(() -> getGraphClient()
								.users(userPrincId).mailFolders(folderId).messages().delta()
								.buildRequest(requestOptionsPagination).select("id,from,toRecipients,body,subject").get());
					} else {
						logger.debug("... old delta1... ..." + nextRequestUrl);
						String deltaTokenval = getDeltaToken(nextRequestUrl);
						final String deltaTokenvalFinal = deltaTokenval;


						iMessageDeltaCollectionPage = (MessageDeltaCollectionPage) retryPolicyFactory.executeWithRetry(() -> getGraphClient()
								.users(userPrincId).mailFolders(folderId).messages().delta()
								.buildRequest(requestOptionsPagination).deltaToken(deltaTokenvalFinal)
								.select("id,from,toRecipients,body,subject").get());

					}

					logger.debug("...token waited11 ..." + nextRequestUrl);

				}

				catch (ClientException ee) {
					ee.printStackTrace();
					boolean isDeltaquerySucess = false;
					// This loop retries every 5 seconds until a fetch succeeds. It does not
					// consult isBkpStopped.
					do {
						logger.debug(folderId + "....client exception eeeee wait for 5 sec... " + ee.getMessage());
						logger.debug(nextRequestUrl + "....nextRequestUrl eeeee prevRequestUrl... " + prevRequestUrl);
						logger.debug("....messDeltaLink... " + messDeltaLink);

						try {
							Thread.sleep(5000);

							if (StringUtils.isEmpty(nextRequestUrl))
								nextRequestUrl = prevRequestUrl;

							if (StringUtils.isEmpty(nextRequestUrl)) {
								logger.debug("...no nextRequestUrl....");

								iMessageDeltaCollectionPage = (MessageDeltaCollectionPage) retryPolicyFactory.executeWithRetry(() -> getGraphClient()
										.users(userPrincId).mailFolders(folderId).messages().delta()
										.buildRequest(requestOptionsPagination).select("id,from,toRecipients,body,subject").get());
							} else {
								logger.debug("... old delta1..new. ...");
								String deltaTokenval = getDeltaToken(nextRequestUrl);
								final String deltaTokenvalFinal=deltaTokenval;	


								iMessageDeltaCollectionPage = (MessageDeltaCollectionPage) retryPolicyFactory.executeWithRetry(() -> getGraphClient()
										.users(userPrincId).mailFolders(folderId).messages().delta()
										.buildRequest(requestOptionsPagination).deltaToken(deltaTokenvalFinal)
										.select("id,from,toRecipients,body,subject").get());

							}
							isDeltaquerySucess = true;
						} catch (Exception e) {

							isDeltaquerySucess = false;

						}

					}
					while (isDeltaquerySucess == false);

					logger.debug("...token waited11 ..." + nextRequestUrl);
				}

				catch (Exception eee) {
					eee.printStackTrace();

					logger.error("..broken.... " + eee.getMessage());
					isNextPageExistsv = false;
				}

			}
			while (isNextPageExistsv);

		}

	}

	/**
	 * Uses the Graph id of userFound as the user key and returns whatever crawlGraphCalendar
	 * returns.
	 */
	private int findEWSCalendar(String deviceUUID, String userName, int cloudId, boolean isFullBackup, int noOfFiles,
			String batchId, com.microsoft.graph.models.User userFound, String deviceDestCollection, String eventHubId) {
		String graphUserId = userFound.id;
		return crawlGraphCalendar(cloudId, graphUserId, userName, isFullBackup, noOfFiles, deviceUUID, batchId,
				eventHubId, deviceDestCollection);
	}

}
