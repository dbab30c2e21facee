package com.pg.service.impl;
import com.microsoft.aad.adal4j.AuthenticationCallback;
import com.microsoft.aad.adal4j.AuthenticationContext;
import com.microsoft.aad.adal4j.AuthenticationResult;
import com.microsoft.aad.adal4j.ClientCredential;
import com.microsoft.graph.http.GraphServiceException;
import com.parablu.pcbd.dao.DeviceDao;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.dao.UserDao;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.User;
import com.parablu.pcbd.domain.UserPolicy;
import com.parablu.pcbd.domain.UsersWOBackup;
import com.pg.domain.DriveFileInfo;
import com.pg.graph.helper.Graph;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.MSService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.service.SyncFolderItemsScope;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.Mailbox;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FolderView;
import microsoft.exchange.webservices.data.sync.ChangeCollection;
import microsoft.exchange.webservices.data.sync.ItemChange;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;
import org.springframework.stereotype.Service;

/**
 * Spring service that reads a user's Exchange in-place archive through EWS and records each
 * changed item as a drive item; the remaining methods hand straight through to the DAOs.
 */
@Service
public class MSServiceImpl extends BaseUploadService implements MSService {
	private static Logger logger = LogManager.getLogger(MSServiceImpl.class);

	private UserDao userDao;

	private DeviceDao deviceDao;

	private MSUtilDao msUtilDao;

	private int handleEWSInPlaceMailArchive(final String userName, final String emailId, final int cloudId,
			List<Folder> archivelistFolderItems, int noOfFiles, final String deviceUUID, final String batchId, final String userFoundId,
			final String eventHubId, final String deviceDestCollection, OfficeBackupPolicy officeBackupPolicy,
			final boolean isFullBkp,final Cloud cloud) {

		logger.debug("....handleEWSInPlaceMailArchive....." +  emailId);

		List<DriveFileInfo> driveList = new ArrayList<DriveFileInfo>();

		String token = getEWSToken(cloudId);

		ExchangeService service = getAuthenticatedService(token, emailId);

		Mailbox userMailbox = new Mailbox(emailId);

		logger.debug(userName + "...user maillate ...." + userMailbox);

		FolderId folderId = new FolderId(WellKnownFolderName.ArchiveMsgFolderRoot, userMailbox);

		FindFoldersResults inPlaceFolders = null;

		Map<String, String> folderPathMap = new HashMap<String, String>();

		try {

			logger.debug("....before service findfolders....." + userMailbox);
			boolean isInPlaceEnabled = true;
			try {
				// The page size of Integer.MAX_VALUE asks for every top-level archive folder in
				// one response.
				inPlaceFolders = service.findFolders(folderId, new FolderView(Integer.MAX_VALUE));
			} catch (ServiceResponseException exception) {
				// Any ServiceResponseException here marks the archive as not enabled. The lookup
				// is retried once after 15 seconds with a fresh token, but the method then returns
				// 0 whatever that retry gives. If the retry throws, the outer catch returns the
				// count passed in.
				Thread.sleep(15000);
				token = getEWSToken(cloudId);
				service = getAuthenticatedService(token, emailId);
				inPlaceFolders = service.findFolders(folderId, new FolderView(Integer.MAX_VALUE));
				isInPlaceEnabled = false;
			}
			if (!isInPlaceEnabled) {
				logger.error(".....inplace archive disabled ");
				return 0;
			}
			logger.debug(".....parent archive ... " + folderId.getUniqueId());
			LinkedList<String> inputIdsList = new LinkedList<String>();

			for (Folder folder : inPlaceFolders.getFolders()) {
				// Only top-level folders are filtered. Empty names and PersonMetadata, Tasks and
				// Calendar are skipped, ignoring case.
				if (!StringUtils.isEmpty(folder.getDisplayName()) && !"PersonMetadata".equalsIgnoreCase(folder.getDisplayName())
						&& !"Tasks".equalsIgnoreCase(folder.getDisplayName()) && !"Calendar".equalsIgnoreCase(folder.getDisplayName())) {
					inputIdsList.add(folder.getId().getUniqueId());

					archivelistFolderItems.add(folder);
					// Paths are keyed by folder unique id, as "In-Place Archive/<display name>".
					folderPathMap.put(folder.getId().getUniqueId(), "In-Place Archive" + "/" + folder.getDisplayName());
					findAllSubFolders(service, folder.getId(), folder.getDisplayName(), archivelistFolderItems, folderPathMap);
				}

			}
			logger.debug("......inplace after ... " + archivelistFolderItems.size());

			// A set, so each folder is synced once even if it was listed twice. Iteration order is
			// not kept.
			Set<String> idSet = new HashSet<String>();
			int ijj = 0;
			for (Folder folder : archivelistFolderItems) {
				String folPath = folderPathMap.get(folder.getId().getUniqueId());

				logger.debug("...iteratingfoldpathlatest..." + ijj + "..." + folPath);
				String parentPath = folPath;
				String actualPath = parentPath;

				// The policy check takes the first path segment as the parent. For example,
				// "In-Place Archive/Inbox" gives parentPath "/In-Place Archive" and actualPath
				// "In-Place Archive/Inbox".
				if (folPath.contains("/")) {
					String[] parentPatharr = folPath.split("/");
					parentPath = "/" + parentPatharr[0];
				}

				logger.debug(actualPath + "..trying path...." + parentPath);

				boolean isFileAllowed = handleMailElement(actualPath, parentPath, officeBackupPolicy, deviceUUID, userName, cloudId, true,cloud);

				logger.debug(folPath + "..." + isFileAllowed);
				if (!isFileAllowed) {
					logger.debug("...path cannot be allowed... " + folPath);
					continue;
				}

				ijj++;

				idSet.add(folder.getId().getUniqueId());
			}

			int ifol = 0;

			int ifolderFiles = 0;
			for (String folderUniqueId : idSet) {
				ifol++;
				// Counts every change seen in this folder, saved or not, for logging only.
				ifolderFiles = 0;
				boolean hasMoreItems = false;
				String folPath = folderPathMap.get(folderUniqueId);
				logger.debug(ifol + "/" + archivelistFolderItems.size() + ".... startfolder .... " + folPath);

				String syncState = "";
				// A full backup ignores the stored delta, so the sync starts without a saved
				// state.
				if (!isFullBkp) {
					syncState = msUtilDao.getDeltaLinkForPathAndUser(folPath, userName);
				}

				Iterator<ItemChange> iterator = null;
				logger.debug(folPath + ".....delta-token....." + syncState);
				// Repeats while the last batch held any change. Each pass resumes from the
				// previous pass's sync state, so an empty batch ends the folder.
				do {
					// A new token and service are created for every batch because the service is
					// closed after each one.
					token = getEWSToken(cloudId);

					service = getAuthenticatedService(token, emailId);

					ChangeCollection<ItemChange> syncFolderItems = null;
					try
					{
						// Batches hold up to 400 changes here. The retries below ask for 510.
						syncFolderItems = service.syncFolderItems(new FolderId(folderUniqueId), PropertySet.FirstClassProperties, null,
								400, SyncFolderItemsScope.NormalItems, syncState);

					} catch (ServiceResponseException ee) {

						if (ee.getMessage().contains("Synchronization state data is corrupt or otherwise invalid")) {
							// Leaves the result null so the retry loop below runs.
							syncFolderItems = null;
						}
					} catch (Exception e) {
						e.printStackTrace();
						logger.error("...error parsing token for folder retry after 15 sec  " + folPath);
						try {
							// Other failures get one more attempt after 45 seconds with a fresh
							// token, before the retry loop.
							Thread.sleep(45000);
							token = getEWSToken(cloudId);
							service = getAuthenticatedService(token, emailId);

							syncFolderItems = service.syncFolderItems(new FolderId(folderUniqueId), PropertySet.FirstClassProperties,
									null, 510, SyncFolderItemsScope.NormalItems, syncState);
						} catch (Exception e1) {

							e1.printStackTrace();
						}
					}

					// retry up to five times; a corrupt sync state resets the stored delta
					if (syncFolderItems == null) {
						int i = 0;
						do {
							try {
								token = getEWSToken(cloudId);
								service = getAuthenticatedService(token, emailId);

								syncFolderItems = service.syncFolderItems(new FolderId(folderUniqueId), PropertySet.FirstClassProperties,
										null, 510, SyncFolderItemsScope.NormalItems, syncState);
							} catch (ServiceResponseException ee) {

								if (ee.getMessage().contains("Synchronization state data is corrupt or otherwise invalid")) {
									// Setting i to 5 ends the loop. Clearing the stored delta
									// makes the next run sync this folder from the start, and this
									// batch is given up.
									syncFolderItems = null;
									i = 5;

									msUtilDao.updateDeltaForPathAndUser(folPath, userName, "");
								}

							} catch (Exception e) {

								e.printStackTrace();
								logger.debug(i + "...wait for 20 sec...." + emailId);

								// An interrupt here escapes to the outer catch, which returns the
								// count reached so far.
								Thread.sleep(20000);
							}
							i++;
						} while ((syncFolderItems == null) && i < 5);

					}

					if (syncFolderItems != null) {

						// The new sync state is kept only in memory here. It is stored just after
						// the batch is processed, and only if the backup was not stopped and this
						// agent still owns the policy. Otherwise the next run reads the same batch
						// again.
						syncState = syncFolderItems.getSyncState();

						logger.debug(folPath + "......inplace after ... " + noOfFiles);

						iterator = syncFolderItems.iterator();

						hasMoreItems = iterator.hasNext();
						int i = 0;

						// The policy is re-read for every batch, so moving the user to another
						// agent stops processing mid-run.
						officeBackupPolicy = userDao.getOfficeBackupPolicyForUserName(cloudId, userName, officeBackupPolicy.getPolicyType());

						if (!PCHelperConstant.getComponentName().equalsIgnoreCase(officeBackupPolicy.getMsAppBluKrypt())) {
							logger.error(
									PCHelperConstant.getComponentName() + ".....wrong agent for backup..." + officeBackupPolicy.getMsAppBluKrypt());
						} else if (!isBkpStopped(cloudId, batchId)) {

							while (iterator.hasNext()) {

								ItemChange next = iterator.next();
								Item item = next.getItem();
								// A change with no item is a deletion. If an image exists for the
								// item id, a copy goes to the deleted collection. If none exists,
								// nothing is recorded.
								if (item == null) {
									String deletedItemId = next.getItemId().getUniqueId();
									logger.error("...item is deleted....." + deletedItemId);
									BackUpImage backUpImageold = msUtilDao.getBackupImageForItemId(cloudId, deletedItemId,
											deviceDestCollection, deviceUUID);
									if (backUpImageold != null) {
										BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
										msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImage, deviceDestCollection);
									}

									continue;
								}

								logger.debug(item.getSubject() + "....item state...." + ifol + "/" + archivelistFolderItems.size());

								DriveFileInfo driveFileInfo = new DriveFileInfo();
								driveFileInfo.setDeviceUUID(deviceUUID);
								driveFileInfo.setBackupBatchId(batchId);
								driveFileInfo.setItemPath(folPath);
								driveFileInfo.setItemId(item.getId().getUniqueId());
								driveFileInfo.setUserName(userName);
								driveFileInfo.setUserMailId(emailId);
								driveFileInfo.setInPlaceArchive(true);
								driveFileInfo.setOperation("FILE");
								driveFileInfo.setGraphUserId(userFoundId);

								boolean itemSaved = msUtilDao.saveDriveItem(cloudId, driveFileInfo);
								ifolderFiles++;

								// noOfFiles counts only saves that report true.
								if (itemSaved) {
									noOfFiles++;
								}

								i++;

							}

							logger.debug(noOfFiles + "....files processed...." + i);
							if (service != null) {
								// Closed after every batch; the next pass of the loop opens a new
								// one.
								service.close();
							}

							if (!isBkpStopped(cloudId, batchId)) {

								officeBackupPolicy = userDao.getOfficeBackupPolicyForUserName(cloudId, userName,
										officeBackupPolicy.getPolicyType());

								if (!PCHelperConstant.getComponentName().equalsIgnoreCase(officeBackupPolicy.getMsAppBluKrypt())) {
									logger.error(PCHelperConstant.getComponentName() + ".....wrong agent for backup..."
											+ officeBackupPolicy.getMsAppBluKrypt());
								} else {
									msUtilDao.updateDeltaForPathAndUser(folPath, userName, syncState);
									logger.debug(".... before bulk save ...." + noOfFiles);
									msUtilDao.updateEventHubTime(cloudId, eventHubId);

									logger.debug(folPath + ".... after bulk save ...." + ifolderFiles);

									driveList = new ArrayList<DriveFileInfo>();
								}
							}

						}

					}
				} while (hasMoreItems);
				logger.debug(folPath + "........folderfilesews...." + ifolderFiles);

			}

		} catch (Exception e) {
			e.printStackTrace();
			logger.error("....error trying to get inplace archive folders ...." + e.getMessage());
		}

		// The total includes the count passed in. A failure part-way returns what was reached.
		return noOfFiles;

	}

	public String getEWSToken(int cloudId) {

		return msUtilDao.getEWSToken(cloudId);
	}

	/**
	 * Depth-first walk that stores each subfolder as path to unique id, with the path built as
	 * parent + "/" + display name. A failure at one level is printed and swallowed, so folders
	 * already walked keep their entries.
	 */
	private static void findAllSubFolders(ExchangeService service, FolderId parentFolderId, String parentPath,
			Map<String, String> folderPathMap) {
		try {
			FindFoldersResults foundFolders = service.findFolders(parentFolderId, new FolderView(Integer.MAX_VALUE));

			for (Folder subFolder : foundFolders) {
				String path = parentPath + "/" + subFolder.getDisplayName();

				logger.debug(path + ".....folder...." + subFolder.getDisplayName());
				folderPathMap.put(path, subFolder.getId().getUniqueId());
				findAllSubFolders(service, subFolder.getId(), path, folderPathMap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns "In-Place Archive/<path>" mapped to folder unique id, using the same top-level
	 * filter as above. Any failure is only logged and returns what was collected, possibly an
	 * empty map.
	 */
	private static Map<String, String> getInPlaceArchiveFolders(ExchangeService service, String emailId) {
		Map<String, String> folderPathMapLatest = new HashMap<>();
		logger.debug("...user..." + emailId);
		List<String> inplaceFolderPaths = new ArrayList<String>();
		try {

			Mailbox userMailbox = new Mailbox(emailId);

			FolderId folderId = new FolderId(WellKnownFolderName.ArchiveMsgFolderRoot, userMailbox);

			Map<String, String> folderPathMap = new HashMap<>();
			FindFoldersResults inPlaceFolders = null;
			inPlaceFolders = service.findFolders(folderId, new FolderView(Integer.MAX_VALUE));
			LinkedList<String> inputIdsList = new LinkedList<String>();

			for (Folder folder : inPlaceFolders.getFolders()) {
				if (!StringUtils.isEmpty(folder.getDisplayName()) && !"PersonMetadata".equalsIgnoreCase(folder.getDisplayName())
						&& !"Tasks".equalsIgnoreCase(folder.getDisplayName()) && !"Calendar".equalsIgnoreCase(folder.getDisplayName())) {
					inputIdsList.add(folder.getId().getUniqueId());
					// Display names are keys here, so two top-level folders with the same name
					// keep only the later id.
					folderPathMap.put(folder.getDisplayName(), folder.getId().getUniqueId());
					logger.debug("foldersunderInplace..." + folder.getDisplayName());
					findAllSubFolders(service, folder.getId(), folder.getDisplayName(), folderPathMap);
				}

			}

			for (Map.Entry<String, String> entry : folderPathMap.entrySet()) {
				// For example, the key "Inbox/2020" becomes "In-Place Archive/Inbox/2020".
				String path = "In-Place Archive" + "/" + entry.getKey();

				folderPathMapLatest.put(path, entry.getValue());
				inplaceFolderPaths.add(path);
				logger.debug("......" + path + "...." + entry.getValue());
			}

		} catch (Exception e) {

			logger.debug("....error trying to get inplace archive folders ...." + e.getMessage());
		}
		return folderPathMapLatest;

	}

	/**
	 * Static and synchronized, so token requests are serialized across all callers. Each call
	 * builds its own pool of two threads. The token uses client credentials for the
	 * outlook.office365.com resource. On any failure, or after 30 seconds without a result, an
	 * empty string is returned.
	 */
	public static synchronized String getEWSAccesToken(String clientId, String secret, String tenantId) {
		String accessToken = "";
		try {
			System.currentTimeMillis();
			ExecutorService es = Executors.newFixedThreadPool(2);
			AuthenticationContext context = new AuthenticationContext(
					"https://login.microsoftonline.com/" + tenantId, false, es);
			AuthenticationCallback callback = new AuthenticationCallback() {
				public void onSuccess(final Object result) {
					logger.debug("received token");
				}

				public void onFailure(final Throwable exc) {
					throw new RuntimeException(exc);
				}
			};
			logger.debug(tenantId + ".... requesting token ...." + clientId);
			Future<AuthenticationResult> future = context.acquireToken("https://outlook.office365.com",
					new ClientCredential(clientId, secret), callback);
			AuthenticationResult result = future.get(30L, TimeUnit.SECONDS);
			accessToken = result.getAccessToken();
			logger.debug("...ews clientid and secret ....");
		} catch (Exception e) {
			logger.error("...error trying ...." + e.getMessage());
		}
		return accessToken;
	}

	@Override
	public void updateOverViewStatus(int cloudId, String actionToDeviceUUID, int errorCode) {
		msUtilDao.updateOverViewStatus(cloudId, actionToDeviceUUID, errorCode);

	}

	public void updateOverViewStatusScan(int cloudId, String actionToDeviceUUID, String status) {
		msUtilDao.updateOverViewStatusScan(cloudId, actionToDeviceUUID, status);

	}

	@Override
	public List<User> getAllUsers(int cloudId) {
		return userDao.getAllUsers(cloudId, "");
	}

	@Override
	public List<DeviceBackupOverView> getAllOfficeOverViews(int cloudId, String userName) {
		return deviceDao.getAllOfficeOverViews(cloudId, userName);
	}

	@Override
	public BackupBatch getLastBackupOnly(int cloudId, String userName, String deviceUUID) {
		return msUtilDao.getLastBackupOnly(cloudId, userName, deviceUUID);
	}

	@Override
	public UserPolicy getUserPolicy(String userName, String type) {
		return msUtilDao.getUserPolicy(userName, type);
	}

	@Override
	public void saveUserPolicy(UserPolicy userPolicy) {
		msUtilDao.saveUserPolicy(userPolicy);

	}

	@Override
	public void deleteUserPolicy(String userName, String policyType) {
		msUtilDao.deleteUserPolicy(userName, policyType);
	}

	@Override
	public void deleteUserAfterBackup(UsersWOBackup usersWOBackup) {
		msUtilDao.deleteUserAfterBackup(usersWOBackup);

	}

	@Override
	public void saveUserBeforeBackup(UsersWOBackup usersWOBackup) {
		msUtilDao.saveUserBeforeBackup(usersWOBackup);

	}

	/**
	 * Returns the Graph id of the user's mail folder root, or an empty string if the request
	 * fails.
	 */
	public String getRootFolderId(String userId) {
		String rootFolderId = "";
		String siteUrl = "https://graph.microsoft.com/v1.0/users/" + userId + "/mailFolders/msgfolderroot";

		logger.debug("...siteurl...." + siteUrl);
		try {
			Request request1 = new Request.Builder().url(siteUrl).build();

			OkHttpClient okHttpClient = Graph.getInstance().getOkHttpClient();
			Call call1 = okHttpClient.newCall(request1);
			Response response1 = call1.execute();
			int responseCode1 = response1.code();
			logger.debug("...response code..." + responseCode1);
			// The body is read once. A body that is not JSON, or has no "id", lands in the generic
			// catch and is only logged.
			String bodyStr = response1.body().string();
			logger.debug("...." + bodyStr);
			JSONObject jsonObject = new JSONObject(bodyStr);
			rootFolderId = (String) jsonObject.get("id");
		} catch (GraphServiceException e) {
			if (e.getResponseCode() == 429) {
				logger.error(" ...inside GraphServiceException and 429 case... ");
				// success set to true means try again. The loop ends only when a request returns
				// an id. Only 429 responses add the two-minute wait, while any other failure
				// repeats at once.
				boolean success = true;
				try {
					Thread.sleep(120000);
				} catch (InterruptedException e1) {
				}
				// keep retrying while the service throttles the request
				do {
					try {
						Request request1 = new Request.Builder().url(siteUrl).build();

						OkHttpClient okHttpClient = Graph.getInstance().getOkHttpClient();
						Call call1 = okHttpClient.newCall(request1);
						Response response1 = call1.execute();
						int responseCode1 = response1.code();
						logger.debug("...response code..." + responseCode1);
						String bodyStr = response1.body().string();
						logger.debug("...." + bodyStr);
						JSONObject jsonObject = new JSONObject(bodyStr);
						rootFolderId = (String) jsonObject.get("id");
						success = false;
					} catch (GraphServiceException ew) {
						if (ew.getResponseCode() == 429) {
							success = true;
							try {
								Thread.sleep(120000);
							} catch (InterruptedException e1) {
							}
						}
					}

					catch (Exception eee) {
						logger.error("...error trying to get ee..." + eee.getMessage());
					}
				} while (success);
				logger.error("GraphServiceException....", e);
			}
		} catch (Exception e) {
			logger.error("graph exception to delete:", e.getMessage());
		}
		return rootFolderId;
	}

}
