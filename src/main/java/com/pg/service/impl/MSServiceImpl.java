package com.pg.service.impl;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.JsonElement;
import com.microsoft.aad.adal4j.AuthenticationCallback;
import com.microsoft.aad.adal4j.AuthenticationContext;
import com.microsoft.aad.adal4j.AuthenticationResult;
import com.microsoft.aad.adal4j.ClientCredential;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.Contact;
import com.microsoft.graph.models.Deleted;
import com.microsoft.graph.models.DirectoryObject;
import com.microsoft.graph.models.Drive;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.DriveItemDeltaParameterSet;
import com.microsoft.graph.models.DriveItemVersion;
import com.microsoft.graph.models.Event;
import com.microsoft.graph.models.Group;
import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.models.Recipient;
import com.microsoft.graph.models.Site;
import com.microsoft.graph.models.TodoTask;
import com.microsoft.graph.models.TodoTaskList;
import com.microsoft.graph.options.HeaderOption;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.ContactDeltaCollectionPage;
import com.microsoft.graph.requests.ContactDeltaCollectionRequest;
import com.microsoft.graph.requests.ContactDeltaCollectionRequestBuilder;
import com.microsoft.graph.requests.DirectoryObjectCollectionWithReferencesPage;
import com.microsoft.graph.requests.DriveItemCollectionPage;
import com.microsoft.graph.requests.DriveItemCollectionRequestBuilder;
import com.microsoft.graph.requests.DriveItemDeltaCollectionPage;
import com.microsoft.graph.requests.DriveItemDeltaCollectionRequestBuilder;
import com.microsoft.graph.requests.DriveItemRequestBuilder;
import com.microsoft.graph.requests.DriveItemVersionCollectionPage;
import com.microsoft.graph.requests.DriveRequestBuilder;
import com.microsoft.graph.requests.EventDeltaCollectionPage;
import com.microsoft.graph.requests.EventDeltaCollectionRequestBuilder;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.ListCollectionPage;
import com.microsoft.graph.requests.ListCollectionRequestBuilder;
import com.microsoft.graph.requests.ListItemVersionCollectionPage;
import com.microsoft.graph.requests.MailFolderCollectionPage;
import com.microsoft.graph.requests.MailFolderCollectionRequestBuilder;
import com.microsoft.graph.requests.MailFolderDeltaCollectionPage;
import com.microsoft.graph.requests.MailFolderRequestBuilder;
import com.microsoft.graph.requests.MessageDeltaCollectionPage;
import com.microsoft.graph.requests.TodoTaskDeltaCollectionPage;
import com.microsoft.graph.requests.TodoTaskDeltaCollectionRequestBuilder;
import com.microsoft.graph.requests.TodoTaskListCollectionPage;
import com.microsoft.graph.requests.UserCollectionPage;
import com.microsoft.graph.requests.UserRequestBuilder;
import com.microsoft.graph.serializer.AdditionalDataManager;
import com.parablu.paracloud.element.CloudPropertyElement;
import com.parablu.pcbd.dao.BackUpImageDao;
import com.parablu.pcbd.dao.BackupOverViewDao;
import com.parablu.pcbd.dao.CloudDao;
import com.parablu.pcbd.dao.DeviceDao;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.dao.UserDao;
import com.parablu.pcbd.domain.AuditHistory;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.BackupFolders;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudCustomisableDetails;
import com.parablu.pcbd.domain.CloudProperties;
import com.parablu.pcbd.domain.DeltaPath;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.parablu.pcbd.domain.EWSAppSetting;
import com.parablu.pcbd.domain.EventHub;
import com.parablu.pcbd.domain.ExcludedFolders;
import com.parablu.pcbd.domain.FolderFileInfo;
import com.parablu.pcbd.domain.InclusionFilter;
import com.parablu.pcbd.domain.MSAppSetting;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.RestoreEvents;
import com.parablu.pcbd.domain.Schedule;
import com.parablu.pcbd.domain.SiteDeltaPath;
import com.parablu.pcbd.domain.User;
import com.parablu.pcbd.domain.UserDefinedFolders;
import com.parablu.pcbd.domain.UserPolicy;
import com.parablu.pcbd.domain.UsersWOBackup;
import com.pg.dao.UtilDao;
import com.pg.domain.BackupAttempt;
import com.pg.domain.DriveFileInfo;
import com.pg.element.ExchangeProtectionPoliciesResponse;
import com.pg.element.ExchangeProtectionPolicy;
import com.pg.element.MailboxInclusionRuleStatus;
import com.pg.element.RuleExecutionResult;
import com.pg.graph.helper.Graph;
import com.pg.graph.helper.ScheduleTO;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.odb.util.RetryPolicyFactory;
import com.pg.service.MSService;
import com.pg.service.RetryService;
import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.misc.ConnectingIdType;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.service.SyncFolderItemsScope;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.misc.ImpersonatedUserId;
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
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.json.JSONObject;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;


@Service
public class MSServiceImpl extends BaseUploadService implements MSService {

	/**
	 * Static, so the static Graph helper methods in this class can log.
	 */
	private static Logger logger = LogManager.getLogger(MSServiceImpl.class);

	private static final String ENABLE_URL = "https://graph.microsoft.com/v1.0/solutions/backupRestore/enable";

	private static final String SERVICE_APPS_URL = "https://graph.microsoft.com/v1.0/solutions/backupRestore/serviceApps";

	private static final String GROUP_EX_DISPLAY_NAME = "Acme-EX-BKP-Group";

	private static final String GROUP_ODB_DISPLAY_NAME = "ACME-ODB-BKP-Group";

	private static final String GROUP_SP_DISPLAY_NAME = "Acme-SP-BKP-Group";

	private static final String BASE_FOLDER = "Files";

	public static final String INTERRUPTED_STATUS = "INTERRUPTED";

	public static final int STATUS_LICENSE_ACTIVE = 1500;

	public static final int STATUS_LICENSE_EXPIRED = 1501;

	private static final String IN_PLACE_ARCHIVE = "In-Place Archive/";

	private static final String RESOURCE = "https://outlook.office365.com";

	private static final String SERVICE_ROOT = "https://graph.microsoft.com";
    /**
     * These are retry delays in minutes for the ClientException path. The array must hold at least
     * maxTries entries, or EXPONENTIAL[count] goes out of bounds.
     */
    private static final int[] EXPONENTIAL = { 1, 3, 5, 8, 10 };

	private static final String AUTHORITY = "https://login.microsoftonline.com/";

	private static final String EWS_URL = "https://outlook.office365.com/EWS/Exchange.asmx";



	private static final String GRAPH_URL = "https://graph.microsoft.com/v1.0";

	private static final String GRAPH_BASE = "https://graph.microsoft.com/v1.0";
    

    private UserDao userDao;

    private DeviceDao deviceDao;

    private CloudDao cloudDao;
    
    private MSUtilDao msUtilDao;

    
    @Autowired
    private UtilDao utilDao;

    private BackUpImageDao backUpImageDao;
    
    
    @Autowired
    private BackupOverViewDao backupOverViewDao;

	@Autowired
	private RetryService<?> retryService;

   
    @Autowired
    private RetryPolicyFactory retryPolicyFactory;


	public BackupOverViewDao getBackupOverViewDao() {
		return backupOverViewDao;
	}

	public void setBackupOverViewDao(BackupOverViewDao backupOverViewDao) {
		this.backupOverViewDao = backupOverViewDao;
	}

	public UtilDao getUtilDao() {
		return utilDao;
	}

	public void setUtilDao(UtilDao utilDao) {
		this.utilDao = utilDao;
	}

	public RetryService<?> getRetryService() {
		return retryService;
	}

	public void setRetryService(RetryService<?> retryService) {
		this.retryService = retryService;
	}

	public void setCloudDao(CloudDao cloudDao) {

		this.cloudDao = cloudDao;
	}

	public void setUserDao(UserDao userDao) {

		this.userDao = userDao;
	}

	public void setDeviceDao(DeviceDao deviceDao) {
		this.deviceDao = deviceDao;
	}

	public void setMsUtilDao(MSUtilDao msUtilDao) {
		this.msUtilDao = msUtilDao;
	}

	public BackUpImageDao getBackUpImageDao() {
		return backUpImageDao;
	}

	public void setBackUpImageDao(BackUpImageDao backUpImageDao) {
		this.backUpImageDao = backUpImageDao;
	}

	@Override
	public Cloud getCloud(int cloudId) {
		return cloudDao.getAllClouds().stream().findFirst().orElse(null);
	}

	@Override
	public List<OfficeBackupPolicy> getAllOfficeBackupPolicies(int cloudId, String policyType) {
		return msUtilDao.getAllOfficeBackupPolicies(cloudId, policyType);
	}

	@Override
	public List<OfficeBackupPolicy> getAllOfficePolicies(int cloudId, String policyType) {
		return msUtilDao.getAllOfficePolicies(cloudId, policyType);
	}



	@Override
	public List<User> getAllUsersForOfficeBackupPolicy(int cloudId, String policyName, String productType) {
		return userDao.getAllUsersForOfficeBackupPolicy(cloudId, policyName, productType);
	}



	/**
	 * True as soon as one entry is named "ODB Enabled", ignoring case; null entries and null names
	 * are skipped, and an empty list gives false.
	 */
	private boolean isODBEnabled(List<CloudCustomisableDetails> licenseDetails) {
		String name ;
		boolean isODBEnabled = false;
		for (CloudCustomisableDetails license : licenseDetails) {
			if (null == license) {
				continue;
			}
			name = license.getName();

			if (null == name) continue;

			if ("ODB Enabled".equalsIgnoreCase(name)) {
				isODBEnabled = true;
				break;
			}
		}

		return isODBEnabled;
	}

	// Crawls the user's OneDrive (full or delta) and updates the batch, attempts and device token.
	@Override

	public void processDeltaChangesForUserDrive(User userObj, Cloud cloud, OfficeBackupPolicy oneDriveBackupPolicy,
			OfficeBackupPolicy oldBackupPolicy, boolean isPolicyModified, String eventHubId, long batchStartTime) {
		String userName = userObj.getUserName();

		int cloudId = cloud.getCloudId();

		Device device = deviceDao.getODDeviceForUserName(cloudId, userName);
		if (null == device) {

			logger.debug("... no onedrive device for user... " + userName);

			return;

		}

		if (device.isBlocked() || device.isDeleted()) {
			logger.debug("... device blocked for user... " + userName);
			return;
		}

		boolean isFullBackup = isFullBkpStarted(cloud, device, userName);
		// With ODB licensing on, a user without a backup target gets a batch recorded, and this
		// event hub entry plus the user's STARTED entries are removed so the event is not handled
		// again.
		if (isODBEnabled(cloud.getCloudCustomisableDetails()) && userObj != null && !userObj.isBackupTargetAssigned()) {
			logger.debug(".....backupTargetAssigned is false so return..." + userName);

			createBatchForTargetUnAssignedUser(cloudId, device.getDeviceUUID(), userName, oneDriveBackupPolicy,
					batchStartTime);

			deleteEventHub(cloudId, new ObjectId(eventHubId));

			deleteEventHubForUser(cloudId, userName, "STARTED");

			return;

		}

		String deviceUUID = device.getDeviceUUID();

		String productType = device.getDeviceType();

		String batchId = "";

		boolean emptyToken = false;

		try {

			logger.debug(isFullBackup + ".....policy is modified........." + isPolicyModified);

			String deltaToken = device.getDeltaToken();

			// An empty stored token forces a full crawl; emptyToken is kept apart from
			// isFullBackup so the batch can later be flagged through updateFullBkpforBatch.
			if (StringUtils.isEmpty(device.getDeltaToken())) {
				isFullBackup = true;
				emptyToken = true;
			}

			// A full crawl starts from an empty token and ignores any policy change, so the
			// policy-diff path runs only for incremental crawls.
			if (isFullBackup) {

				deltaToken = "";

				isPolicyModified = false;

			}

			List<DriveItem> listItems = new ArrayList<>();

			// Holds the token from before this run; it is stored alongside the new token and used
			// to re-crawl in the policy-diff path.
			String prevDeviceToken = deltaToken;
			String emailId = userObj.getEmailId();
			Drive drive = null;
			try {
				List<Option> requestOptions = new ArrayList<Option>();

				// OData string literals escape a single quote by doubling it
				requestOptions.add(new QueryOption("$filter","mail eq '" + StringUtils.replace(emailId, "'", "''")+"'"));

				// Looks up the Graph user by mail, taking at most one result; userId stays empty
				// when nothing matches.
				UserCollectionPage iUserCollectionPage =  retryPolicyFactory.executeWithRetry(() -> getGraphClient().users().buildRequest(requestOptions).top(1).get());

				String userId = "";

				for(com.microsoft.graph.models.User graphUser: iUserCollectionPage.getCurrentPage()){

					logger.debug(graphUser.userPrincipalName+ "... vals..." + graphUser.givenName);
					userId = graphUser.id;
				}

				logger.debug(userId+ ".. get drive1 for user given name.... " + emailId);
				drive = getDrive(getGraphClient(), userId);

			} catch (GraphServiceException e) {
				e.printStackTrace();
				logger.error( "..error..."+e.getMessage());
				logger.debug("..od not availabe latest ...."+ e.getResponseCode());
				// A 404 from Graph records a failed OneDrive batch and stops; other Graph errors
				// fall through and processing continues with drive left null.
				if (e.getResponseCode() == 404) {
					
					createBatchForFailedOneDrive(cloudId, deviceUUID, userName, oneDriveBackupPolicy);
					
					return;
				}

			} catch (Exception e) {
				// Same outcome when the not-found code appears only in the exception message.
				if (e.getMessage().contains("Request_ResourceNotFound")) {
					
					createBatchForFailedOneDrive(cloudId, deviceUUID, userName, oneDriveBackupPolicy);
					
					return;
				}

			}

			// On a policy change the whole drive is listed from an empty token and both the old
			// and the new policy are applied to that same listing, so the two results can be
			// compared item by item.
			if (isPolicyModified) {

				listItems = new ArrayList<>();

				logger.debug(".... policymodified new log .... " + deviceUUID);

				deltaToken = findFiles(deviceUUID, "", listItems, userName, userObj.getEmailId(), cloud);
				
				List<DriveItem> currentPolicyItems = getAllFilesForPolicy(listItems, deviceUUID, userName, cloudId,
						oneDriveBackupPolicy, device.getDestCollection(), false);
				
				List<DriveItem> prevPolicyItems = getAllFilesForPolicy(listItems, deviceUUID, userName, cloudId,
						oldBackupPolicy, device.getDestCollection(), false);

				List<DriveItem> newItems = new ArrayList<>(currentPolicyItems);
				
				List<DriveItem> itemsToBeDeleted = new ArrayList<>(prevPolicyItems);

				// The diffs run in both directions: current against previous feeds the new items,
				// previous against current feeds the items to delete.
				List<DriveItem> finalNewItems = getDiffItems(newItems, prevPolicyItems);

				List<DriveItem> finalDeleteItems = getDiffItems(itemsToBeDeleted, currentPolicyItems);

				// When the change adds nothing, a second crawl from the previous token is diffed
				// against both policy sets and whatever remains is added.
				if (finalNewItems.size() == 0) {
					List<DriveItem> prevListItems = new ArrayList<>();
					findFiles(deviceUUID, prevDeviceToken, prevListItems, userName, userObj.getEmailId(), cloud);
					List<DriveItem> prevDiffNewItems = getDiffItems(prevPolicyItems, prevListItems);
					List<DriveItem> finalNewItemsPrev = getDiffItems(newItems, prevDiffNewItems);
					finalNewItems.addAll(finalNewItemsPrev);
				}

				// If the policy change yields no work at all, the crawl is redone from the
				// previous token into finalNewItems, so the returned token continues from where
				// the last run stopped rather than from the fresh full listing.
				if (CollectionUtils.isEmpty(finalDeleteItems) && CollectionUtils.isEmpty(finalNewItems)) {
					logger.debug(prevDeviceToken + "....checkingzero files case ... " + deltaToken);
					deltaToken = findFiles(deviceUUID, prevDeviceToken, finalNewItems, userName, userObj.getEmailId(),
							cloud);
					
				}

				batchId = handleModifiedPolicyItems(finalNewItems, finalDeleteItems, deviceUUID, userName, cloud,
						oneDriveBackupPolicy, device.getDestCollection(), eventHubId, batchStartTime, isFullBackup,
						emptyToken);

				// The policy-change path returns here and does not save the device delta token in
				// this method.
				return;

			} else {

				logger.debug("... backup token.... " + deltaToken);

				// A QUEUED batch for this device and policy is reused; otherwise the device's
				// latest backup batch is copied into an ODB batch under the same id through
				// deleteAndCreateBatch.
				ODBBackupBatch backupBatch = msUtilDao.getQueuedBatch(deviceUUID , oneDriveBackupPolicy.getPolicyName() , BackupBatch.STATUS.QUEUED.name()   );
				
				batchId = "";

				if (null != backupBatch)
					batchId = backupBatch.getId().toString();

				BackupBatch batch = null;

				if (!StringUtils.isEmpty(batchId)) {
					batch = backUpImageDao.getBackupBatchById(cloudId, batchId);
				}

				logger.debug(batchId + "....user...." + userName);

				if (null == batch) {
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

				BackupAttempt backupAttempt = utilDao.getLastBackupAttemptById(cloudId, batchId);

				// Only while the last attempt is still QUEUED: close it, update the message batch,
				// add a SCANNING attempt and pause 15 seconds twice before publishing SCANNING to
				// the overview, so this branch takes at least 30 seconds.
				if (null != backupAttempt && backupAttempt.getStatus().equalsIgnoreCase(BackupBatch.STATUS.QUEUED.name())) {

					backupAttempt.setBatchId(batchId);

					backupAttempt.setBatchEndTimestamp(System.currentTimeMillis());

					utilDao.saveBackupAttempt(cloudId, backupAttempt);

					logger.debug("......firstattempt.....");

					Thread.sleep(TimeUnit.SECONDS.toMillis(15));

					msUtilDao.updateMsgBatchStatus(backupBatch.getId(), oneDriveBackupPolicy.getPolicyName());

					device = deviceDao.getDeviceInfoByUUID(cloudId, "", deviceUUID);

					if (!PCHelperConstant.BACKUP_STATUS.SCANNING.toString().equalsIgnoreCase(backupAttempt.getStatus())) {
						addScanningAttempt(cloudId, batchId, backupBatch);
					}

					logger.debug("......secondtattempt.....");

					Thread.sleep(TimeUnit.SECONDS.toMillis(15));

					backupBatch.setStatus(PCHelperConstant.BACKUP_STATUS.SCANNING.toString());

					batch.setStatus(PCHelperConstant.BACKUP_STATUS.SCANNING.toString());

					updateBackupOverview(cloudId, "BACKUP", deviceUUID, device, batch, 0);

				}


				// With no attempt on record, a first attempt copied from the batch is saved with
				// the batch's status, followed by a SCANNING attempt.
				if (null == backupAttempt) {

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


				// The batch is read again because the steps above changed it in storage; an empty
				// token also flags it as a full backup first.
				batch = backUpImageDao.getBackupBatchById(cloudId, batchId);

				if (emptyToken) {
					msUtilDao.updateFullBkpforBatch(cloudId, batchId);
					batch = backUpImageDao.getBackupBatchById(cloudId, batchId);
				}

				if (null == batch) {

					batch = backUpImageDao.getBackupBatchByDeviceUUID(cloudId, backupBatch.getDeviceUUID()); 

					batchId = batch.getId().toString();

				}

				// A stopped backup ends here before any crawl, so the device token is left
				// unchanged.
				if (isBkpStopped(cloudId, batchId)) {
					return;
				}

				// Keeps the starting token so a zero-file crawl can be repeated from the same
				// point.
				String retryToken = deltaToken;

				boolean firstCrawl = true;

				deltaToken = findOdFiles(deviceUUID, deltaToken, userName, oneDriveBackupPolicy, isFullBackup,
						device.getDestCollection(), false, backupBatch, batchId, eventHubId, userObj.getEmailId(), cloud,
						firstCrawl, productType);

				firstCrawl = false;

				// When the crawl returns this marker instead of a token, the batch and the
				// START_BACKUP action are removed and no token is saved.
				if ("DIFF-BLUKRYPT".equalsIgnoreCase(deltaToken)) {
					logger.debug("....diff blukrypt....");

					msUtilDao.deleteBatchFromOdServer(new ObjectId(batchId) , oneDriveBackupPolicy.getPolicyName());
					msUtilDao.deleteActionBasedOnBackupBatchStatus(cloudId, deviceUUID, "START_BACKUP");

					return;
				}

				long totalNoOfFiles = msUtilDao.getTotalFilesCountByBatchId(batchId , deviceUUID);

				// A crawl that recorded no files is retried once, after 5 seconds, from the same
				// starting token with firstCrawl false; a second zero result is accepted.
				if (totalNoOfFiles == 0L) {

					logger.debug("...retrt one more time wait for 5 sec because it is 0 files...");

					Thread.sleep(5 * 1000);

					logger.debug("...retrt one more time after 5 sec because it is 0 files...");

					deltaToken = retryToken;

					deltaToken = findOdFiles(deviceUUID, deltaToken, userName, oneDriveBackupPolicy, isFullBackup,
							device.getDestCollection(), false, backupBatch, batchId, eventHubId, userObj.getEmailId(),
							cloud, firstCrawl, productType);

					totalNoOfFiles = msUtilDao.getTotalFilesCountByBatchId(batchId , deviceUUID);
				}

				long totalSizeToUpload = 0;

				logger.debug("...total files and size...." + totalNoOfFiles + "...size..." + totalSizeToUpload);

				backupBatch.setId(new ObjectId(batchId));

				backupBatch.setStatus("COMPLETED");

				backupBatch.setTotalSizeToUpload(totalSizeToUpload);

				// The reported total is every file for the device plus files that failed in the
				// previous backup, e.g. 120 + 5 gives 125, stored as the string "125".
				long totalFilesCount = msUtilDao.getTotalFilesCountByDeviceUUID(backupBatch.getDeviceUUID());

				long totalFailedCount = msUtilDao.getTotaFailedlFilesFromPrevBackup(deviceUUID);

				totalFilesCount = totalFilesCount + totalFailedCount;
				backupBatch.setNoOfFiles(totalFilesCount);

				// noOfFiles is reset to 0 on this batch while totalNoOfFiles carries the count as
				// a string.
				batch.setNoOfFiles(0L);

				batch.setTotalNoOfFiles(totalFilesCount + "");

				backupBatch.setTotalNoOfFiles(totalFilesCount + "");

				logger.debug(oneDriveBackupPolicy.getPolicyName() + "...update batch for completion..."
						+ backupBatch.getId().toString());

				msUtilDao.updateBatchDetails(cloudId, backupBatch, oneDriveBackupPolicy.getPolicyName(), batchStartTime);

				msUtilDao.updateBkpBatchDetails(cloudId, batch, batchStartTime);

				logger.debug(listItems.size() + "...@@@@@@@@@@@@@@@@new delta token from deltapage...." + deltaToken);

				deviceDao.updateDeviceDeltaToken(cloudId, device.getDeviceUUID(), deltaToken, prevDeviceToken);

				addWaitForBackupAttempt(cloudId, batchId, backupBatch);


				batch.setStatus(BackupBatch.STATUS.WAITING_FOR_BACKUP.toString());


				msUtilDao.updateBkpBatchDetails(cloudId, batch, batchStartTime);

				updateInterruptedStatusForPgOverLoadLimit(cloudId, oneDriveBackupPolicy, backupBatch, batch);

				updateBackupOverview(cloudId, "BACKUP", deviceUUID, device, batch, 0);

				logger.debug(listItems.size() + "...@@@@@@@@@@@@@@@@new delta token from deltapage...." + deltaToken);

				deviceDao.updateDeviceDeltaToken(cloudId, device.getDeviceUUID(), deltaToken, prevDeviceToken);

				return;
			}
		} catch (Error e) {
			e.printStackTrace();
			logger.error(e.getMessage() + " ...error trying to process .. user ... " + userName);

			updateQueueOrScanProcessing(cloudId, deviceUUID);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(batchId + " ...exception trying to process .. user ... " + userName);
			updateQueueOrScanProcessing(cloudId, deviceUUID);
		}
	}

	/**
	 * Each call saves a separate attempt record; the id is cleared after copying so the batch's id
	 * is not carried into the attempt.
	 */
	private void addScanningAttempt(int cloudId, String batchId, ODBBackupBatch backupBatch) {

		BackupAttempt attempt = new BackupAttempt();
		BeanUtils.copyProperties(backupBatch, attempt);
		attempt.setId(null);
		attempt.setErrorCode("0");
		attempt.setBatchId(batchId);
		attempt.setStatus(PCHelperConstant.BACKUP_STATUS.SCANNING.toString());
		attempt.setBatchStartTimestamp(System.currentTimeMillis());

		utilDao.saveBackupAttempt(cloudId, attempt);

	}

	/**
	 * Same shape as addScanningAttempt with WAITING_FOR_BACKUP status; the start timestamp is the
	 * time of this call, not the batch start.
	 */
	private void addWaitForBackupAttempt(int cloudId, String batchId, ODBBackupBatch backupBatch) {

		BackupAttempt attempt = new BackupAttempt();
		BeanUtils.copyProperties(backupBatch, attempt);
		attempt.setId(null);
		attempt.setErrorCode("0");
		attempt.setBatchId(batchId);
		attempt.setStatus(BackupBatch.STATUS.WAITING_FOR_BACKUP.toString());
		attempt.setBatchStartTimestamp(System.currentTimeMillis());

		utilDao.saveBackupAttempt(cloudId, attempt);

	}

	/*
	 * Spring service that reads OneDrive items through Microsoft Graph delta queries and closes out
	 * queued backup batches for users that cannot be backed up.
	 */
	/*
	 * Creates and marks the current batch for target which does not have odserver
	 * assigned
	 */
	private void createBatchForTargetUnAssignedUser(final int cloudId, String deviceUUID, String userName,
			OfficeBackupPolicy oneDriveBackupPolicy, long batchStartTime) {
		// The queued record must exist here, because its id is used both to find the backup batch
		// and to remove the od-server entry below.
		ODBBackupBatch backupBatch = msUtilDao.getQueuedBatch(deviceUUID, oneDriveBackupPolicy.getPolicyName(),
				BackupBatch.STATUS.QUEUED.name());
		String batchId = backupBatch.getId().toString();
		BackupBatch batch = backUpImageDao.getBackupBatchById(cloudId, batchId);
		logger.debug(batchId + "....user...." + userName);
		// When no backup batch has the queued record's id, the batch found by device UUID is used
		// instead.
		if (batch == null) {
			logger.debug("....user1...." + userName);
			batch = backUpImageDao.getBackupBatchByDeviceUUID(cloudId, backupBatch.getDeviceUUID());
			batchId = batch.getId().toString();
			logger.debug(batchId + "....user2...." + userName + "...." + batch.getStatus());
		}
		// check whether batch status is marked as queued, if so mark as aborted
		if (batch != null && PCHelperConstant.BACKUP_STATUS.QUEUED.toString().equalsIgnoreCase(batch.getStatus())) {
			logger.debug("..... in queued ...." + batch.getStatus());

			BackupAttempt backupAttempt = utilDao.getLastBackupAttemptById(cloudId, backupBatch.getId().toString());
			backupAttempt.setBatchId(batchId);
			backupAttempt.setBatchEndTimestamp(System.currentTimeMillis());
			backupAttempt.setStatus(PCHelperConstant.BACKUP_STATUS.ABORTED.name());
			// Only a batch still queued is aborted. Each of the four close-out methods records its
			// own code (543, 544, 545, 546) on both the attempt and the batch.
			backupAttempt.setErrorCode("543");
			utilDao.saveBackupAttempt(cloudId, backupAttempt);

			msUtilDao.updateMsgBatchStatus(backupBatch.getId(), oneDriveBackupPolicy.getPolicyName());
			Device device = deviceDao.getDeviceInfoByUUID(cloudId, "", deviceUUID);

			batch.setStatus(PCHelperConstant.BACKUP_STATUS.ABORTED.name());
			batch.setErrorCode("543");
			// The overview update receives 0, while the batch itself carries the error code.
			final int errorCode = 0;
			updateBackupOverview(cloudId, "BACKUP", deviceUUID, device, batch,
					errorCode);
		}

		// remove the batch from the od server
		msUtilDao.deleteBatchFromOdServer(backupBatch.getId(), oneDriveBackupPolicy.getPolicyName());

		// Removal from the od server and zeroed counts happen whether or not the batch was queued,
		// so a batch past the queued state is still closed with no files.
		batch.setNoOfFiles(0L);
		batch.setTotalNoOfFiles("0");
		logger.debug(oneDriveBackupPolicy.getPolicyName() + "...update batch for completion..."
				+ backupBatch.getId().toString());
		msUtilDao.updateBkpBatchDetails(cloudId, batch, batchStartTime);
	}

	/*
	 * Creates and marks the current batch for failed mail box user
	 */
	private void createBatchForFailedMailBox(final int cloudId, String deviceUUID, String userName,
			OfficeBackupPolicy oneDriveBackupPolicy, long batchStartTime) {
		ODBBackupBatch backupBatch = msUtilDao.getQueuedBatch(deviceUUID, oneDriveBackupPolicy.getPolicyName(),
				BackupBatch.STATUS.QUEUED.name());

		BackupBatch batch = null;
		String batchId = "";
		ObjectId bkpObjectId = null;
		// The queued record may be absent in this variant, and the device-UUID lookup then
		// supplies the batch.
		if (backupBatch != null) {
			batchId = backupBatch.getId().toString();
			batch = backUpImageDao.getBackupBatchById(cloudId, batchId);
			bkpObjectId = backupBatch.getId();
		}

		logger.debug(batchId + "....user...." + userName);
		if (batch == null) {
			logger.debug("....user1...." + userName);
			batch = backUpImageDao.getBackupBatchByDeviceUUID(cloudId, deviceUUID);
			batchId = batch.getId().toString();
			// Without a batch under the queued record's id, the device's batch is the one updated
			// and removed below.
			bkpObjectId = batch.getId();
			logger.debug(batchId + "....user2...." + userName + "...." + batch.getStatus());
		}
		// check whether batch status is marked as queued, if so mark as aborted
		if (batch != null && PCHelperConstant.BACKUP_STATUS.QUEUED.toString().equalsIgnoreCase(batch.getStatus())) {
			logger.debug("..... in queued ...." + batch.getStatus());
			BackupAttempt backupAttempt = utilDao.getLastBackupAttemptById(cloudId, batch.getId().toString());
			backupAttempt.setBatchId(batchId);
			backupAttempt.setBatchEndTimestamp(System.currentTimeMillis());
			backupAttempt.setStatus(PCHelperConstant.BACKUP_STATUS.ABORTED.name());
			backupAttempt.setErrorCode("544");
			utilDao.saveBackupAttempt(cloudId, backupAttempt);

			msUtilDao.updateMsgBatchStatus(bkpObjectId, oneDriveBackupPolicy.getPolicyName());
			Device device = deviceDao.getDeviceInfoByUUID(cloudId, "", deviceUUID);

			batch.setStatus(PCHelperConstant.BACKUP_STATUS.ABORTED.name());
			batch.setErrorCode("544");
			final int errorCode = 0;
			updateBackupOverview(cloudId, "BACKUP", deviceUUID, device, batch,
					errorCode);
		}

		// remove the batch from the od server
		msUtilDao.deleteBatchFromOdServer(bkpObjectId, oneDriveBackupPolicy.getPolicyName());

		batch.setNoOfFiles(0L);
		batch.setTotalNoOfFiles("0");
		logger.debug(oneDriveBackupPolicy.getPolicyName() + "...update batch for completion..."
				+ batch.getId().toString());
		msUtilDao.updateBkpBatchDetails(cloudId, batch, batchStartTime);
	}

	/*
	 * Creates and marks the current batch for failed sharepoint
	 */
	private void createBatchForFailedSP(final int cloudId, String deviceUUID, String userName,
			OfficeBackupPolicy oneDriveBackupPolicy) {
		ODBBackupBatch backupBatch = msUtilDao.getQueuedBatch(deviceUUID, oneDriveBackupPolicy.getPolicyName(),
				BackupBatch.STATUS.QUEUED.name());
		String batchId = backupBatch.getId().toString();
		BackupBatch batch = backUpImageDao.getBackupBatchById(cloudId, batchId);
		logger.debug(batchId + "....user...." + userName);
		if (batch == null) {
			logger.debug("....user1...." + userName);
			batch = backUpImageDao.getBackupBatchByDeviceUUID(cloudId, backupBatch.getDeviceUUID());
			batchId = batch.getId().toString();
			logger.debug(batchId + "....user2...." + userName + "...." + batch.getStatus());
		}
		// check whether batch status is marked as queued, if so mark as aborted
		if (batch != null && PCHelperConstant.BACKUP_STATUS.QUEUED.toString().equalsIgnoreCase(batch.getStatus())) {
			logger.debug("..... in queued ...." + batch.getStatus());

			BackupAttempt backupAttempt = utilDao.getLastBackupAttemptById(cloudId, batch.getId().toString());
			backupAttempt.setBatchId(batchId);
			backupAttempt.setBatchEndTimestamp(System.currentTimeMillis());
			backupAttempt.setStatus(PCHelperConstant.BACKUP_STATUS.ABORTED.name());
			backupAttempt.setErrorCode("545");
			utilDao.saveBackupAttempt(cloudId, backupAttempt);

			msUtilDao.updateMsgBatchStatus(backupBatch.getId(), oneDriveBackupPolicy.getPolicyName());
			Device device = deviceDao.getDeviceInfoByUUID(cloudId, "", deviceUUID);

			batch.setStatus(PCHelperConstant.BACKUP_STATUS.ABORTED.name());
			batch.setErrorCode("545");
			final int errorCode = 0;
			updateBackupOverview(cloudId, "BACKUP", deviceUUID, device, batch,
					errorCode);
		}

		// remove the batch from the od server
		msUtilDao.deleteBatchFromOdServer(backupBatch.getId(), oneDriveBackupPolicy.getPolicyName());

		batch.setNoOfFiles(0L);
		batch.setTotalNoOfFiles("0");
		logger.debug(oneDriveBackupPolicy.getPolicyName() + "...update batch for completion..."
				+ batch.getId().toString());
		// The start time comes from the batch itself, unlike the unassigned-user and mailbox
		// variants, which take it as a parameter.
		msUtilDao.updateBkpBatchDetails(cloudId, batch, batch.getBatchStartTimestamp());
	}

	/*
	 * Creates and marks the current batch for failed one drive
	 */
	private void createBatchForFailedOneDrive(final int cloudId, String deviceUUID, String userName,
			OfficeBackupPolicy oneDriveBackupPolicy) {
		ODBBackupBatch backupBatch = msUtilDao.getQueuedBatch(deviceUUID, oneDriveBackupPolicy.getPolicyName(),
				BackupBatch.STATUS.QUEUED.name());
		String batchId = backupBatch.getId().toString();
		BackupBatch batch = backUpImageDao.getBackupBatchById(cloudId, batchId);
		logger.debug(batchId + "....user...." + userName);
		if (batch == null) {
			logger.debug("....user1...." + userName);
			batch = backUpImageDao.getBackupBatchByDeviceUUID(cloudId, backupBatch.getDeviceUUID());
			batchId = batch.getId().toString();
			logger.debug(batchId + "....user2...." + userName + "...." + batch.getStatus());
		}
		// check whether batch status is marked as queued, if so mark as aborted
		if (batch != null && PCHelperConstant.BACKUP_STATUS.QUEUED.toString().equalsIgnoreCase(batch.getStatus())) {
			logger.debug("..... in queued ...." + batch.getStatus());

			BackupAttempt backupAttempt = utilDao.getLastBackupAttemptById(cloudId, batch.getId().toString());
			backupAttempt.setBatchId(batchId);
			backupAttempt.setBatchEndTimestamp(System.currentTimeMillis());
			backupAttempt.setStatus(PCHelperConstant.BACKUP_STATUS.ABORTED.name());
			backupAttempt.setErrorCode("546");
			utilDao.saveBackupAttempt(cloudId, backupAttempt);

			msUtilDao.updateMsgBatchStatus(backupBatch.getId(), oneDriveBackupPolicy.getPolicyName());
			Device device = deviceDao.getDeviceInfoByUUID(cloudId, "", deviceUUID);

			batch.setStatus(PCHelperConstant.BACKUP_STATUS.ABORTED.name());
			batch.setErrorCode("546");
			final int errorCode = 0;
			updateBackupOverview(cloudId, "BACKUP", deviceUUID, device, batch,
					errorCode);
		}
		// remove the batch from the od server
		msUtilDao.deleteBatchFromOdServer(backupBatch.getId(), oneDriveBackupPolicy.getPolicyName());

		batch.setNoOfFiles(0L);
		batch.setTotalNoOfFiles("0");
		// Only this variant stamps an end time, and it writes that end time separately after the
		// detail update.
		batch.setBatchEndTimestamp(System.currentTimeMillis());
		logger.debug(oneDriveBackupPolicy.getPolicyName() + "...update batch for completion..."
				+ batch.getId().toString());
		msUtilDao.updateBkpBatchDetails(cloudId, batch, batch.getBatchStartTimestamp());
		msUtilDao.updateBkpBatchDetailsEndTime(cloudId, batch);
		// delete eventhub if exists for the user when he is in failed state
		deleteEventHubForUser(cloudId, userName, "STARTED");
		// Event hub records in both the STARTED and PROCESSED states are removed.
		deleteEventHubForUser(cloudId, userName, "PROCESSED");
	}

	/*
	 * Returns the items of the new list whose id is not present in the previous
	 * list
	 */
	private static List<DriveItem> getDiffItems(List<DriveItem> newDriveItems, List<DriveItem> prevDriveItems) {
		Predicate<DriveItem> isNewItem = newItem -> {
			return prevDriveItems.stream().noneMatch(prevItem -> newItem.id.compareTo(prevItem.id) == 0);
		};

		// Keeps the new items whose id matches no previous id. For new [a, b, c] and prev [b] the
		// result is [a, c]. Each new item scans the whole previous list, so cost grows with the
		// product of the two sizes. toList keeps the order of newDriveItems even on a parallel
		// stream, and duplicate ids within the new list are all kept. prevDriveItems must not
		// change while the stream runs.
		List<DriveItem> newItemsToBeAdded = newDriveItems.stream().parallel().filter(isNewItem)
				.collect(Collectors.toList());

		logger.debug("..itemnewlogic.. " + newItemsToBeAdded.size());
		return newItemsToBeAdded;
	}

	private GraphServiceClient<Request> getGraphClient() {
		return Graph.getInstance().getGraphClient();
	}

	@SuppressWarnings("unchecked")
	private String getDriveIdForUser(Cloud cloud, String emailId) {
		Drive drive = null;
		try {
			List<Option> requestOptions = new ArrayList<Option>();
			requestOptions.add(new QueryOption("$filter", "mail eq '" + emailId + "'"));

			UserCollectionPage iUserCollectionPage = retryPolicyFactory
					.executeWithRetry(() -> getGraphClient().users().buildRequest(requestOptions).top(1).get());
			String userId = "";
			for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
				logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
				userId = userObj.id;
			}
			logger.debug(userId + ".. get drive1 for user given name.... " + emailId);
			drive = getDrive(getGraphClient(), userId);
			if (drive == null)
				return null;
			logger.debug(emailId + "....drive id for user ... " + drive.id);
			return drive.id;
		} catch (Exception ee) {
			logger.error(".... exception......" + ee.getMessage());
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	private Drive getDrive(GraphServiceClient<Request> graphClient, String userId) {
		return retryPolicyFactory
				.executeWithRetry(() -> graphClient.users(userId).drive().buildRequest(new Option[0]).get());
	}

	@SuppressWarnings("unchecked")
	private String findFiles(String deviceUUID, String deltaToken, List<DriveItem> listItems, String userName,
			String emailId, Cloud cloud) {
		String deltaLink = "";
		DriveItemDeltaCollectionPage deltaPage = null;
		logger.debug("... before drive..." + deviceUUID);

		int cloudId = cloud.getCloudId();
		String driveId = getDriveIdForUser(cloud, emailId);

		DriveRequestBuilder drives = getDrive(cloudId, driveId);

		logger.debug(driveId + "... after drive...");
		try {
			// An empty or null token starts a full enumeration from the drive root. A stored token
			// resumes from the point where that token was issued.
			if (!StringUtils.isEmpty(deltaToken)) {
				DriveItemDeltaParameterSet driveItemDeltaParameterSet = new DriveItemDeltaParameterSet();
				driveItemDeltaParameterSet.token = deltaToken;
				deltaPage = retryPolicyFactory.executeWithRetry(() -> drives.root()
						.delta(DriveItemDeltaParameterSet.newBuilder()
								.withToken(driveItemDeltaParameterSet.token)
								.build())
						.buildRequest(new Option[0]).get());
			} else {
				// get drive items
				deltaPage = retryPolicyFactory
						.executeWithRetry(() -> drives.root().delta().buildRequest(new Option[0]).get());
			}
		} catch (Error e) {
			logger.error(driveId + " ... unable to get drive so pause for 1 min ... " + userName);
		} catch (Exception e) {
			logger.error(e.getMessage() + " ...inside Exception unable to get drive so pause for 1 min ... " + userName);
		}
		logger.debug("... after deltapage..." + deltaPage);
		boolean isNextPageExists = false;
		List<DriveItem> currentPage = null;
		int i = 0;
		do {
			// get items for each page
			currentPage = deltaPage.getCurrentPage();
			logger.debug("... after currentpage...");
			listItems.addAll(currentPage);
			logger.debug(i + "... itempage size... " + currentPage.size());
			deltaLink = deltaPage.deltaLink();

			// The next-page builder is taken before deltaPage is replaced below, because the
			// loop's exit test must use the page just read, not the one fetched for the next pass.
			DriveItemDeltaCollectionRequestBuilder nextPage = deltaPage.getNextPage();
			// A page that is not the last carries no delta link, so the token is taken from the
			// next-page URL with the service root cut off. Only the last page carries a delta
			// link.
			if (deltaLink == null) {
				logger.error("... delta link is null... " + nextPage.getRequestUrl());

				deltaLink = deltaPage.getNextPage().getRequestUrl().replaceFirst(SERVICE_ROOT, "");
			}

			// After each pass deltaToken holds the token of the page just read. The value returned
			// comes from the last page, and a later call can pass it in to receive only the
			// changes since then.
			deltaToken = getDeltaToken(deltaLink);

			DriveItemDeltaParameterSet driveItemDeltaParameterSet = new DriveItemDeltaParameterSet();
			driveItemDeltaParameterSet.token = deltaToken;
			// get the nxt page
			deltaPage = retryPolicyFactory.executeWithRetry(() -> drives.root()
					.delta(DriveItemDeltaParameterSet.newBuilder().withToken(driveItemDeltaParameterSet.token).build())
					.buildRequest(new Option[0]).get());

			logger.debug("... after currentpage deltaToken...");
			i++;
			// if next page exists then try and get next page
			if (currentPage.size() > 0 && nextPage != null) {
				isNextPageExists = true;
			} else {
				isNextPageExists = false;
				break;
			}
		} while (isNextPageExists == true);
		return deltaToken;
	}

	private String findOdFiles(final String deviceUUID, String deltaToken, String userName,
			OfficeBackupPolicy oneDriveBackupPolicy, boolean isFullBackup, String deviceDestCollection, boolean isMail,
			ODBBackupBatch backupBatch, String batchId, String eventHubId, String emailId, Cloud cloud,
			boolean firstCrawl, String productType) {
		// get the files, retrying once on failure
		logger.debug("... before drive..." + deviceUUID);
		// There is only one retry. A GraphServiceException waits 120000 ms (2 minutes) first, and
		// any other exception retries at once. A failure of the retry is not caught and reaches
		// the caller. The first call threw before assigning, so the retry starts from the same
		// deltaToken.
		try {
			deltaToken = getODFiles(deviceUUID, deltaToken, userName, oneDriveBackupPolicy, isFullBackup,
					deviceDestCollection, backupBatch, batchId, eventHubId, emailId, cloud, firstCrawl, productType);
		} catch (GraphServiceException ee) {
			logger.error("...response code ....wait 2 mins.." + ee.getResponseCode());
			try {
				// An interrupt only ends the wait early, and the retry still runs.
				Thread.sleep(120000);
			} catch (InterruptedException e) {

			}
			logger.debug(" graph service exception found so retry ..... ");
			deltaToken = getODFiles(deviceUUID, deltaToken, userName, oneDriveBackupPolicy, isFullBackup,
					deviceDestCollection, backupBatch, batchId, eventHubId, emailId, cloud, firstCrawl, productType);
		} catch (Exception ee) {
			logger.debug(" od files exception found so retry ..... ");
			deltaToken = getODFiles(deviceUUID, deltaToken, userName, oneDriveBackupPolicy, isFullBackup,
					deviceDestCollection, backupBatch, batchId, eventHubId, emailId, cloud, firstCrawl, productType);
		}
		return deltaToken;
	}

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
        } catch (GraphServiceException e) {
            logger.debug("...graph response code...." + e.getResponseCode());
            if (e.getResponseCode() == 401) {

                logger.error(" ...inside GraphServiceException and 401 case... ");
            } else if (e.getResponseCode() == 429) {
                logger.error(" ...inside GraphServiceException and 429 case... ");
                try {
                    Thread.sleep(60000);
                } catch (InterruptedException ee) {
                }
                // The loop repeats the request, a minute apart, while it is throttled; it ends when
                // one call completes or fails with another response code.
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
                    } catch (GraphServiceException ew) {
                        flag = ew.getResponseCode() == 429;
                        if (flag) {
                            try {
                                Thread.sleep(60000);
                            } catch (InterruptedException ee) {
                            }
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
                deltaLink = deltaPage.getNextPage().getRequestUrl().replaceFirst(SERVICE_ROOT, "");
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
            } catch (GraphServiceException e) {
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
                        } catch (GraphServiceException ew) {
                            // Only throttling is waited out, a minute apart; any other failure
                            // leaves the crawl rather than handle the same page again.
                            if (ew.getResponseCode() != 429) {
                                throw ew;
                            }
                            try {
                                Thread.sleep(60000);
                            } catch (InterruptedException ie) {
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
                } else {
                    // deltaPage still holds the page just handled, so the failure is passed on.
                    throw e;
                }
            } catch (ClientException ee) {
                // The page just handled is dropped: the retries below go on until one brings the
                // next page, and when none does the failure is passed on.
                deltaPage = null;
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

                        } catch (GraphServiceException e) {

                        } catch (ClientException e) {
                        } catch (Exception e) {
                        }
                    } while (++count != maxTries && deltaPage == null);
                } catch (GraphServiceException e) {
                }
                if (deltaPage == null) {
                    throw ee;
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
                    final QueryOption queryOption = new QueryOption(
                            "$deltatoken", deltaToken);
                    requestOptions.add(queryOption);
                }
                ContactDeltaCollectionPage deltaPage = getGraphClient().users(userId).contacts().delta()
                        .buildRequest(requestOptions).get();

                // Every page, the first one too, goes through the "@removed" check.
                for (boolean firstPage = true; firstPage || deltaPage.getNextPage() != null; firstPage = false) {
                    if (!firstPage) {
                        final ContactDeltaCollectionRequest nextPage = deltaPage.getNextPage().buildRequest();
                        deltaPage = nextPage.get();
                    }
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
        } catch (GraphServiceException e) {
            e.printStackTrace();
            logger.error("....unable to get contacts......" + e.getMessage());

        }
        logger.debug("...total contacts ... " + list.size());
        return list;
    }

	//CHECKSTYLE:OFF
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
				for (TodoTaskList taskList : taskLists) {
					logger.debug("Task List: " + taskList.displayName);
					deltaToken = "";
					// A full backup reads each list without a stored token, so every current task
					// is returned. Otherwise the token saved for this list resumes from the last
					// crawl.
					if (!isFullBackup) {
						deltaToken = msUtilDao.getDeltaLinkForPathAndUserTasks("tasks", userName, taskList.id);
					}
					List<Option> requestOptions = new ArrayList<>();
					logger.debug("Task Lis1t: " + taskList.displayName);

					TodoTaskDeltaCollectionPage deltaPage = null;

					List<TodoTask> tasksList = new ArrayList<>();

					do {

						if (!StringUtils.isEmpty(deltaToken)) {
							QueryOption queryOption = new QueryOption("$deltatoken", deltaToken);
							requestOptions.add(queryOption);
							// Asks Graph for pages of at most 10 tasks. The remaining tasks arrive
							// through getNextPage.
							requestOptions.add(new HeaderOption("Prefer", "odata.maxpagesize=10"));

							deltaPage = getGraphClient().users(userId).todo().lists(taskList.id).tasks().delta()
									.buildRequest(requestOptions).select("id,createdDateTime,status").get();

						} else {
							requestOptions.add(new HeaderOption("Prefer", "odata.maxpagesize=10"));
							deltaPage = getGraphClient().users(userId).todo().lists(taskList.id).tasks().delta()
									.buildRequest(requestOptions).select("id,createdDateTime,status").get();
						}

						logger.debug("Task List2: " + taskList.displayName);
						List<TodoTask> taskPage = deltaPage.getCurrentPage();

						for (TodoTask task : taskPage) {
							logger.debug(taskList.displayName + ".....status....."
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
						msUtilDao.updateDeltaForPathAndUserTasks("tasks", taskList.id, userName, deltaToken);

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
						list.add(taskList.id + "-##-" + task.id);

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
	private static String getDeltaToken(String link) {
		if (StringUtils.isEmpty(link)) {
			return link;
		}
		int startIndex = link.lastIndexOf('=') + 1;
		link = link.substring(startIndex);
		link = link.replace("'", "");
		link = link.replace(")", "");
		return link;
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
						String folderPathVal = BASE_FOLDER + newPath;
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
					parentPath = BASE_FOLDER;
				} else {
					parentPath = BASE_FOLDER + parentPath;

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

	/*
	 * Helpers that build drive file records, walk mail folder trees and remove
	 * files of deleted mail folders.
	 */
	/**
	 * The item path is "Files" plus basePath. The parent item id is looked up in folderMap under
	 * that same prefixed path and is empty when the path is absent.
	 */
	private DriveFileInfo createDriveFileInfo(String deviceUUID, String userName, boolean isFullBackup,
			String batchId, Map<String, String> folderMap, DriveItem driveItem, boolean isFolder, String basePath,
			boolean isPresent, String itemName, String versionId) {
		DriveFileInfo driveFileInfo = new DriveFileInfo();
		driveFileInfo.setDeviceUUID(deviceUUID);
		String folderPath = BASE_FOLDER + basePath;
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
				String folderPath = fol.displayName;
				if (!StringUtils.isEmpty(existingPath))
					folderPath = existingPath + "/" + fol.displayName;
				folderPathMap.put(fol.id, folderPath);
			}
			// Each child's path is stored before recursing, because the recursive call looks up
			// that child's path by its id when it builds the grandchildren's paths.
			listFolderItems.forEach(chfol -> {
				String parentPath = folderPathMap.get(chfol.parentFolderId);
				String path = getPath(fol, chfol, parentPath);
				folderPathMap.put(chfol.id, path);
				if (chfol.childFolderCount > 0) {
					addChildFolders(userPrincId, sublistItems, folderPathMap, chfol);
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
			String folderPath = fol.displayName;
			if (!StringUtils.isEmpty(existingPath))
				folderPath = existingPath + "/" + fol.displayName;
			folderPathMap.put(fol.id, folderPath);
		}
		listFolderItems.forEach(chfol -> {
			String parentPath = folderPathMap.get(chfol.parentFolderId);
			String path = getPath(fol, chfol, parentPath);
			folderPathMap.put(chfol.id, path);
			if (chfol.childFolderCount > 0) {
				addChildFoldersList(userPrincId, sublistItems, folderPathMap, chfol);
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
				deltaLink = deltaPage.getNextPage().getRequestUrl().replaceFirst(SERVICE_ROOT, "");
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

		// When the cloud enables recoverable items, the deletions and purges folders are added as
		// two extra paths. They are crawled like normal folders.
		if (cloud.getMailRecoverableItemsEnabled() == 1) {
			MailFolder mailFolder = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId)
					.mailFolders("recoverableitemsdeletions").buildRequest().get());
			folderPathMap.put(mailFolder.id, "Recoverable Items");
			mailFolder = retryPolicyFactory.executeWithRetry(
					() -> getGraphClient().users(userPrincId).mailFolders("RecoverableItemsPurges")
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


		if (!batch.isFullBackup()) {
		}

		int totalCount = 0;
		int totalFolderCount = folderPathMap.size();
		int folderProcessed = 0;
		diffBlukrypt = false;
		for (Map.Entry<String, String> entry : folderPathMap.entrySet()) {
			folderProcessed++;
			final String folderId = entry.getKey();
			MailFolder fol = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId).mailFolders()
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
					iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient()
							.users(userPrincId).mailFolders(folderId).messages().delta().buildRequest(requestOptionsPagination)
							.select("id,from,toRecipients,body,subject").get());
				} else {
					iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient()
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
							iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient()
									.users(userPrincId).mailFolders(folderId).messages().delta()
									.buildRequest(requestOptionsPagination).select("id,from,toRecipients,body,subject").get());
							crawlCompleted = true;
						} else {
							final String messageDeltaFinal = messagesDelta;
							logger.debug("... old delta... ..." + messagesDelta);
							iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient()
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
								List<String> subjList = Arrays.asList(subjectArr);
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
						iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(
								() -> getGraphClient().users(userPrincId).mailFolders(folderId)
								.messages().delta().buildRequest(requestOptionsPagination).deltaToken(deltaTokenval)
								.select("id,from,toRecipients,body,subject").get());

					} catch (ClientException ee) {
						ee.printStackTrace();
						boolean crawlCompleted = false;
						do {
							try {
								if (isBkpStopped(cloudId, batchId)) {
									return "";
								}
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
									iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId)
											.mailFolders(folderId).messages().delta().buildRequest(requestOptionsPagination)
											.select("id,from,toRecipients,body,subject").get());
									crawlCompleted = true;
								} else {
									final String messageDeltaFinal = messagesDelta;
									logger.debug("... old delta... ..." + messagesDelta);
									iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId)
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
						iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient()
								.users(userPrincId).mailFolders(folderId).messages().delta().buildRequest(requestOptionsPagination)
								.select("id,from,toRecipients,body,subject").get());
					} else {
						logger.debug("... old delta1... ..." + nextRequestUrl);
						final String deltaTokenval = getDeltaToken(nextRequestUrl);
						iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userPrincId)
								.mailFolders(folderId).messages().delta().buildRequest(requestOptionsPagination).deltaToken(deltaTokenval)
								.select("id,from,toRecipients,body,subject").get());
					}
					logger.debug("...token waited11 ..." + nextRequestUrl);
					// The page fetched again is handled on the next pass, the first page's too.
					isNextPageExistsv = true;

				} catch (ClientException ee) {
					ee.printStackTrace();
					boolean isDeltaquerySucess = false;
					do {
						if (isBkpStopped(cloudId, batchId)) {
							return "";
						}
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
								iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient()
										.users(userPrincId).mailFolders(folderId).messages().delta()
										.buildRequest(requestOptionsPagination).select("id,from,toRecipients,body,subject")
										.get());
							} else {
								logger.debug("... old delta1..new. ...");
								final String deltaTokenval = getDeltaToken(nextRequestUrl);
								iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient()
										.users(userPrincId).mailFolders(folderId).messages().delta().buildRequest(requestOptionsPagination)
										.deltaToken(deltaTokenval).select("id,from,toRecipients,body,subject").get());
							}
							isDeltaquerySucess = true;
						} catch (Exception e) {
							isDeltaquerySucess = false;
						}
					} while (!isDeltaquerySucess);

					logger.debug("...token waited11 ..." + nextRequestUrl);
					// The page fetched again is handled on the next pass, the first page's too.
					isNextPageExistsv = true;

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

	/**
	 * Walks the message delta of every folder and stores the messages reported as
	 * removed as deleted backup images.
	 */
	private void handleDeletedMailsFirst(Map<String, String> folderPathMap, String userPrincId,
			OfficeBackupPolicy oneDriveBackupPolicy, Cloud cloud, Device device, Map<String, String> deltaMap,
			String batchId) {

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
					.executeWithRetry(() -> getGraphClient().users(userPrincId).mailFolders().byId(folderId)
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
					userName, cloudId, false, cloud);
			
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

					iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient()
							.users(userPrincId).mailFolders(folderId).messages().delta().buildRequest(requestOptionsPagination).select("id,from,toRecipients,body,subject")
							.get());

				} else {


					iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient()
							.users(userPrincId).mailFolders(folderId).messages().delta().buildRequest(requestOptionsPagination).deltaToken(messageDeltaFinal)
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

							iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient()
									.users(userPrincId).mailFolders(folderId).messages().delta()
									.buildRequest(requestOptionsPagination).select("id,from,toRecipients,body,subject").get());

							crawlCompleted = true;

						} else {

							final String messageDeltaFinal = messagesDelta;
							logger.debug("... old delta... ..." + messagesDelta);


							iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient()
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
								List<String> subjList = Arrays.asList(subjectArr);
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


								iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient()
										.users(userPrincId).mailFolders(folderId).messages().delta()
										.buildRequest(requestOptionsPagination).deltaToken(deltaTokenval)
										.select("id,from,toRecipients,body,subject").get());

							} catch (ClientException ee) {

								ee.printStackTrace();

								boolean crawlCompleted = false;

								do {

									try {

										if (isBkpStopped(cloudId, batchId)) {
											return;
										}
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

											iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient()
													.users(userPrincId).mailFolders(folderId).messages().delta()
													.buildRequest(requestOptionsPagination).select("id,from,toRecipients,body,subject").get());

											crawlCompleted = true;

										} else {

											final String messageDeltaFinal = messagesDelta;
											logger.debug("... old delta... ..." + messagesDelta);


											iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient()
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
						iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient()
								.users(userPrincId).mailFolders(folderId).messages().delta()
								.buildRequest(requestOptionsPagination).select("id,from,toRecipients,body,subject").get());
					} else {
						logger.debug("... old delta1... ..." + nextRequestUrl);
						String deltaTokenval = getDeltaToken(nextRequestUrl);


						iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient()
								.users(userPrincId).mailFolders(folderId).messages().delta()
								.buildRequest(requestOptionsPagination).deltaToken(deltaTokenval)
								.select("id,from,toRecipients,body,subject").get());

					}

					logger.debug("...token waited11 ..." + nextRequestUrl);
					// The page fetched again is handled on the next pass, the first page's too.
					isNextPageExistsv = true;

				}

				catch (ClientException ee) {
					ee.printStackTrace();
					boolean isDeltaquerySucess = false;
					// This loop retries every 5 seconds until a fetch succeeds. It ends early
					// when the backup is stopped.
					do {
						if (isBkpStopped(cloudId, batchId)) {
							return;
						}
						logger.debug(folderId + "....client exception eeeee wait for 5 sec... " + ee.getMessage());
						logger.debug(nextRequestUrl + "....nextRequestUrl eeeee prevRequestUrl... " + prevRequestUrl);
						logger.debug("....messDeltaLink... " + messDeltaLink);

						try {
							Thread.sleep(5000);

							if (StringUtils.isEmpty(nextRequestUrl))
								nextRequestUrl = prevRequestUrl;

							if (StringUtils.isEmpty(nextRequestUrl)) {
								logger.debug("...no nextRequestUrl....");

								iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient()
										.users(userPrincId).mailFolders(folderId).messages().delta()
										.buildRequest(requestOptionsPagination).select("id,from,toRecipients,body,subject").get());
							} else {
								logger.debug("... old delta1..new. ...");
								String deltaTokenval = getDeltaToken(nextRequestUrl);


								iMessageDeltaCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient()
										.users(userPrincId).mailFolders(folderId).messages().delta()
										.buildRequest(requestOptionsPagination).deltaToken(deltaTokenval)
										.select("id,from,toRecipients,body,subject").get());

							}
							isDeltaquerySucess = true;
						} catch (Exception e) {

							isDeltaquerySucess = false;

						}

					}
					while (isDeltaquerySucess == false);

					logger.debug("...token waited11 ..." + nextRequestUrl);
					// The page fetched again is handled on the next pass, the first page's too.
					isNextPageExistsv = true;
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

	/*
	 * Backs up a user's Microsoft Graph calendar as drive items and filters mail by sender and
	 * recipient text.
	 */
    
    /**
     * Returns the noOfFiles passed in plus one for each event the DAO reports as saved. The delta
     * token is stored per "calendar" and userName.
     */
    private int crawlGraphCalendar(int cloudId,String userId,String userName, boolean isFullBackup, int noOfFiles, 
			String deviceUUID, String batchId, String eventHubId, String deviceDestCollection) {
    	String deltaToken ="";
		logger.debug(isFullBackup+"......calendar for...."+userName);
		if(!isFullBackup) {
			deltaToken = msUtilDao.getDeltaLinkForPathAndUser( "calendar", userName);
		}
		// An empty token makes the request below carry no $deltatoken, so the whole calendar
		// window is crawled.
		if(StringUtils.isEmpty(deltaToken)) {
			deltaToken =""; //performing full backup 
		}
		logger.debug(deltaToken+"......calendar for1...."+userId);
		boolean isNextPageExists = false;
		try {
			// The same fixed window start and end are sent on both the first request and token
			// requests.
			OffsetDateTime startDateTime= OffsetDateTime.parse("1990-09-23T00:00:00Z");
	        OffsetDateTime now = OffsetDateTime.now();
	        // End of the calendar view range: fifteen years from now
	        OffsetDateTime endDateTime = now.withYear((now.getYear() + 15));
	        EventDeltaCollectionPage deltaPage = null;
	        do {
	        	List<Option> requestOptions = new ArrayList<>();
	        	if(!StringUtils.isEmpty(deltaToken)) {
	        		QueryOption queryOption = new QueryOption("$deltatoken",deltaToken);
	        		requestOptions.add(queryOption);
		        	// Limits each page to 10 events, so most events come through the getNextPage()
		        	// loop below.
		        	requestOptions.add(new HeaderOption("Prefer","odata.maxpagesize=10")); 
		        	requestOptions.add(new QueryOption("startDateTime",startDateTime.toString()));
		        	requestOptions.add(new QueryOption("endDateTime",endDateTime.toString()));
	        		deltaPage = getGraphClient()
	                		.users(userId)
	                		.calendarView()
	                		.delta()
	                		.buildRequest(requestOptions)
	                		.get();
	        	} else {
	        		deltaPage = getGraphClient()
	                		.users(userId)
	                		.calendarView()
	                		.delta()
	                		.buildRequest(Arrays.asList(
	                				new QueryOption("startDateTime",startDateTime.toString()),
	    		        			new QueryOption("endDateTime",endDateTime.toString())
	    		        			,new HeaderOption("Prefer","odata.maxpagesize=10")
	    		        		))
	                		.get();
	        	}
	            for (Event event : deltaPage.getCurrentPage()) {
	                AdditionalDataManager additionalData = event.additionalDataManager();
	                boolean eventDeleted = false;
	                // Any "@removed" key marks the event as deleted, whatever its value.
	                if (additionalData.containsKey("@removed")) {
	                	logger.debug(".....event deleted...."+eventDeleted);
	                    eventDeleted = true; // Detected deleted event
	                }
	                for (Map.Entry<String, JsonElement> entry : additionalData.entrySet()) {
	                    String key = entry.getKey();
	                    JsonElement value = entry.getValue();
	                    logger.debug("Key: " + key + ", Value: " + value.toString());
	                    // Handle the additional data as needed
	                    if(key.equals("@removed") && value.toString().contains("deleted")) {
		                	eventDeleted = true;
	                    }
	                    
	                }
	                // Deleted events are never saved or counted. If a backup image exists for the
	                // id, a deleted copy is saved. Failures are only logged so the rest of the
	                // page is still processed.
	                if(eventDeleted) {
	                	logger.debug("....deletedstatus....");
	                	try {
	                		BackUpImage backUpImageold = this.msUtilDao.getBackupImageForItemId(cloudId, event.id, deviceDestCollection, deviceUUID);
							if (backUpImageold != null) {
								logger.debug("....handle deleted calendar case......" + event.id);
								BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
								this.msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImage, deviceDestCollection);
							}
	                	}catch (Exception e) {
	                		logger.error(".. error trying to save deleted bkp image...."+e.getMessage());
	                	}
	                	continue;
	                }
	                logger.debug(".....event deleted1...."+eventDeleted);
	                // start.dateTime carries no offset, so it is read in start.timeZone. A zone
	                // name ZoneId cannot resolve throws out of this method, because only
	                // GraphServiceException is caught.
	                LocalDateTime localDateTime = LocalDateTime.parse(event.start.dateTime);
	                logger.debug(event.start.dateTime +"....datetime event....."+event.start.timeZone);
					ZonedDateTime zonedDateTime = ZonedDateTime.of(localDateTime, ZoneId.of(event.start.timeZone));
					DateTimeFormatter yearFormatter = DateTimeFormatter.ofPattern("yyyy");
			        // "MMM" uses the default locale. In English, an event starting on the 5th of
			        // March is filed under "Calendar/<year>/Mar/05".
			        DateTimeFormatter monthFormatter = DateTimeFormatter.ofPattern("MMM");
			        DateTimeFormatter dayFormatter = DateTimeFormatter.ofPattern("dd");
					String year = zonedDateTime.format(yearFormatter);
					String month = zonedDateTime.format(monthFormatter);
					String day = zonedDateTime.format(dayFormatter);
	                OffsetDateTime offsetDateTime = event.createdDateTime;
	                // Events without createdDateTime are skipped and not counted. On this first
	                // page the start time is parsed before this check, while later pages check
	                // first.
	                if(offsetDateTime==null) continue;
	                DriveFileInfo driveFileInfo = new DriveFileInfo();
					driveFileInfo.setDeviceUUID(deviceUUID);
					driveFileInfo.setBackupBatchId(batchId);
					driveFileInfo.setItemPath("Calendar/"+year+"/"+month+"/"+day);
					driveFileInfo.setItemId(event.id);
					driveFileInfo.setUserName(userName);
					driveFileInfo.setCalendar(true);
					driveFileInfo.setOperation("FILE");
					driveFileInfo.setGraphUserId(userId);
					boolean itemSaved = this.msUtilDao.saveDriveItem(cloudId, driveFileInfo);
					if(itemSaved) {
						noOfFiles++;
					}
	            }
	            // Every page after the first is handled here with the same deletion and save
	            // rules.
	            while (deltaPage.getNextPage() != null) {
	        		deltaPage = deltaPage.getNextPage().buildRequest().get();
	            	for (Event event : deltaPage.getCurrentPage()) {
		                AdditionalDataManager additionalData = event.additionalDataManager();
		                boolean eventDeleted = false;
		                if (additionalData.containsKey("@removed")) {
		                	logger.debug(".....event deleted...."+eventDeleted);
		                    eventDeleted = true; // Detected deleted event
		                }
		                for (Map.Entry<String, JsonElement> entry : additionalData.entrySet()) {
		                    String key = entry.getKey();
		                    JsonElement value = entry.getValue();
		                    logger.debug("Key: " + key + ", Value: " + value.toString());
		                    // Handle the additional data as needed
		                    if(key.equals("@removed") && value.toString().contains("deleted")) {
			                	eventDeleted = true;
		                    }
		                }
		                logger.debug(".....event deleted...."+eventDeleted);
		                if(eventDeleted) {
		                	logger.debug("....deletedstatus....");
		                	try {
		                		BackUpImage backUpImageold = this.msUtilDao.getBackupImageForItemId(cloudId, event.id, deviceDestCollection, deviceUUID);
								if (backUpImageold != null) {
									logger.debug("....handle deleted calendar case......" + event.id);
									BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
									this.msUtilDao
											.saveDeletedBackupImage(cloudId, deletedBkpImage, deviceDestCollection);
								}
		                	}catch (Exception e) {
		                		logger.error(".. error trying to save deleted bkp image...."+e.getMessage());
		                	}
		                	continue;
		                }
		                OffsetDateTime offsetDateTime = event.createdDateTime;
		                if(offsetDateTime==null) continue;
		                LocalDateTime localDateTime = LocalDateTime.parse(event.start.dateTime);
		                logger.debug(event.start.dateTime +"....datetime event....."+event.start.timeZone);
						ZonedDateTime zonedDateTime = ZonedDateTime.of(localDateTime, ZoneId.of(event.start.timeZone));
						DateTimeFormatter yearFormatter = DateTimeFormatter.ofPattern("yyyy");
				        DateTimeFormatter monthFormatter = DateTimeFormatter.ofPattern("MMM");
				        DateTimeFormatter dayFormatter = DateTimeFormatter.ofPattern("dd");
						String year = zonedDateTime.format(yearFormatter);
						String month = zonedDateTime.format(monthFormatter);
						String day = zonedDateTime.format(dayFormatter);
		                
		                DriveFileInfo driveFileInfo = new DriveFileInfo();
						driveFileInfo.setDeviceUUID(deviceUUID);
						driveFileInfo.setBackupBatchId(batchId);
						driveFileInfo.setItemPath("Calendar/"+year+"/"+month+"/"+day);
						driveFileInfo.setItemId(event.id);
						driveFileInfo.setUserName(userName);
						driveFileInfo.setCalendar(true);
						driveFileInfo.setOperation("FILE");
						driveFileInfo.setGraphUserId(userId);
						boolean itemSaved = this.msUtilDao.saveDriveItem(cloudId, driveFileInfo);
						if(itemSaved) {
							noOfFiles++;
						} 
	            	}
	            }
	            // Used only in the log below.
	            String nextDeltaLink = (deltaPage.getNextPage() != null) ? deltaPage.getNextPage().getRequestUrl() : "";
			 // Only the last page carries the delta link. getDeltaToken reduces it to what is
			 // stored and sent back as $deltatoken next run.
			 deltaToken = deltaPage.deltaLink;
			 deltaToken = getDeltaToken(deltaToken);
			 logger.debug(deltaToken+".calendar...Next Delta Link: " + nextDeltaLink);
			 logger.debug("..calendar..getdeltatoken...."+deltaToken);
			 EventDeltaCollectionRequestBuilder nextPage = deltaPage.getNextPage();
			 // This is saved before the null check below, so whatever getDeltaToken returned is
			 // stored.
			 this.msUtilDao.updateDeltaForPathAndUser("calendar",userName,deltaToken);
			 // The inner loop only ends once getNextPage() is null, so this break is taken and the
			 // do-while runs once per call.
			 if(nextPage==null || deltaToken==null) {
				 break;
			 } else {
				 isNextPageExists = true;
			 }
			}while(isNextPageExists);
			} catch (GraphServiceException e) {
				e.printStackTrace();
				logger.error("Error occurred: " + e.getMessage());
				
			}
		logger.debug("...total calendar... "+noOfFiles);
		// Runs even after a Graph error.
		this.msUtilDao.updateEventHubTime(cloudId,eventHubId);
		return noOfFiles;
		
	}
    
    
    
    /**
     * Returns false if any recipient address contains any comma-separated value of toVal with '*'
     * removed. With no recipients it returns true without reading toVal. An empty toVal, or a
     * value of only '*', becomes "", which every address contains.
     */
    private boolean toFilterCheck(Message message,String toVal) {
    	boolean isToAllowed = true; 
    	List<String> toList = new ArrayList<String>();  	
      	List<Recipient> toRecipients = message.toRecipients;
      	if(!CollectionUtils.isEmpty(toRecipients)) {
      		String[] torecArr = toVal.split(",");
  			if(torecArr != null) {
  		    	toList = Arrays.asList(torecArr);
  		    }
  			for (Recipient torec : toRecipients) {
  			if(!CollectionUtils.isEmpty(toList)) {
  				for(String to :toList) {
  					// "sales*" becomes "sales", which matches any address containing it.
  					to=to.replace("*", ""); //if entered name contains*, can remove that character
  					try {
      	        		if(torec.emailAddress.address.contains(to)){
      	        			isToAllowed = false;
  		              }
      	        	}catch (Exception e) {
      					// A recipient with no address is logged here and does not block.
      					e.printStackTrace();
      				}                   	        		
                  }
  			     }
  		      }
      	    }
      return isToAllowed;
    }
    /**
     * Same contains-match as toFilterCheck, applied to the sender. fromVal is split even when
     * there is no sender, so it must not be null. A message without a sender hits the catch and
     * stays allowed.
     */
    private boolean fromFilterCheck(Message message,String fromVal) {
    	boolean isFromAllowed = true;
    	String[] fromValArr = fromVal.split(",");
	    List<String> fromList = new ArrayList<String>();
	    if(fromValArr != null) {
	    	fromList = Arrays.asList(fromValArr);   		
	    }
	    if(!CollectionUtils.isEmpty(fromList)) {
	    	for(String from :fromList) {
	    		from=from.replace("*", "");
	    		try {
	    			if(message.from.emailAddress.address.contains(from)){
	    				isFromAllowed = false;
	              }
	         }catch (Exception e) {
					e.printStackTrace();
    			}
	         }
	    }
     	return isFromAllowed;
    }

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

                deltaLink = deltaPage.getNextPage().getRequestUrl().replaceFirst(SERVICE_ROOT, "");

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
                        && messagesDelta.startsWith(SERVICE_ROOT)) {

                    messagesDelta = messagesDelta.replaceFirst(SERVICE_ROOT, "");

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

                // A 401 gets one retry after a two-minute wait. Other response codes skip the
                // folder for this run.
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

                } else {
                    // The stored token is dropped, so the next run reads the folder in full.
                    msUtilDao.updateDeltaForPathAndUser(entry.getValue(), userName, "");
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

                                List<String> subjList = Arrays.asList(subjectArr);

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
                        JsonElement jsonElement = message.additionalDataManager().get("@removed");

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
                    isNextPageExistsv = false;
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

	/**
	 * Returns the stored delta paths for the user that are no longer keys of folderPathMap. If
	 * nothing is stored, the result is an empty set.
	 */
	private Set<String> getDeletedFolderList(String userName, Map<String, String> folderPathMap) {
		Set<String> delFolderMap = new HashSet<>();
		List<DeltaPath> list = msUtilDao.getAllDeltaLinkUser(userName);
		Set<String> newFolderMap = new HashSet<>();
		for (Map.Entry<String, String> entry : folderPathMap.entrySet()) {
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
					messDeltaLink = iMessageDeltaCollectionPage.deltaLink();
					// The delta link is stored only here or after an empty page; if the loop ends
					// any other way, the next run resumes from the older link.
					if (iMessageDeltaCollectionPage.getNextPage() == null) {
						msUtilDao.updateDeltaForPathAndUser(fol.displayName, userName, messDeltaLink);
						break;
					}
					iMessageDeltaCollectionPage = iMessageDeltaCollectionPage.getNextPage()
							.buildRequest(requestOptions).select("id,from,toRecipients,body,subject").get();

					// The next page's URL is kept so the recovery path below can tell whether
					// paging had already begun.
					if (iMessageDeltaCollectionPage.getNextPage() != null
							&& !StringUtils.isEmpty(iMessageDeltaCollectionPage.getNextPage().getRequestUrl())) {
						nextRequestUrl = iMessageDeltaCollectionPage.getNextPage().getRequestUrl();
					}
					j++;

					if (currentPage2.size() <= 0) {
						if (null == messDeltaLink) {
							messDeltaLink = iMessageDeltaCollectionPage.deltaLink();
						}
						msUtilDao.updateDeltaForPathAndUser(fol.displayName, userName, messDeltaLink);
						break;
					}

					// The loop repeats after a page has fully succeeded, or after the retry below
					// has fetched a page again.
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
					// The page fetched again is handled on the next pass, the first page's too.
					isNextPageExistsv = true;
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
				String folderPath = BASE_FOLDER + basePath;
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

	/*
	 * Builds OneDrive backup batches and file records from Microsoft Graph drive items.
	 */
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
        long totalSizeToUpload = 0;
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
                    driveFileInfo.setItemPath(BASE_FOLDER + basePath);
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
                    totalSizeToUpload += driveItem.size;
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
                        parentPath = BASE_FOLDER + "/";
                    } else {
                        parentPath = BASE_FOLDER + parentPath + "/";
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

                        List<DriveItem> folderListItems = new ArrayList<DriveItem>();
                        folderListItems = getSubfolderItems(cloudId, driveId, folderItem, folderListItems, deltaToken);
                        if (!CollectionUtils.isEmpty(folderListItems)) {
                            for (DriveItem subFolderItem : folderListItems) {
                                isNextPageExists = false;
                                items = retryPolicyFactory
                                        .executeWithRetry(() -> getGraphClient().drives(driveId).items(subFolderItem.id));

                                iDriveItemCollectionPage = items.children().buildRequest(requestOptions).get();
                                do {
                                    logger.debug("... before getting subfolder items...." + listItems.size());

                                    currentPage = iDriveItemCollectionPage.getCurrentPage();
                                    listItems.addAll(currentPage);
                                    logger.debug(listItems.size() + "... after getting subdfolder items1...." + subFolderItem.id
                                            + "..." + subFolderItem.name);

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
                    List<DriveItem> folderListItems = new ArrayList<DriveItem>();
                    folderListItems = getSubfolderItems(cloudId, driveId, folderItem, folderListItems, deltaToken);
                    if (!CollectionUtils.isEmpty(folderListItems)) {
                        for (DriveItem subFolderItem : folderListItems) {
                            isNextPageExists = false;
                            items = retryPolicyFactory.executeWithRetry(() -> getGraphClient().drives(driveId).items(subFolderItem.id));

                            iDriveItemCollectionPage = items.children().buildRequest(requestOptions).get();
                            do {
                                logger.debug("... before getting subfolder items...." + listItems.size());

                                currentPage = iDriveItemCollectionPage.getCurrentPage();
                                listItems.addAll(currentPage);
                                logger.debug(listItems.size() + "... after getting subdfolder items1...." + subFolderItem.id
                                        + "..." + subFolderItem.name);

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
            } catch (ClientException ee) {
                logger.error("... ERRORR...... " + ee.getMessage());
            } catch (RuntimeException ee) {
                logger.error("... ERRORR...... " + ee.getMessage());
            } catch (Exception ee) {
                logger.error("... ERRORR...... " + ee.getMessage());
            }
        }
        return listItems;
    }

	/*
	 * Applies office backup policy filters to drive, mail and folder items, and passes event hub,
	 * device, user and policy lookups through to the DAOs.
	 */
    /**
     * Walks the folder tree depth-first and appends only folders (filter "Folder ne null") to
     * folderListItems, which is both the accumulator and the return value. Each child's subtree is
     * fully collected before the next page of siblings is fetched. Recursion depth equals the
     * folder nesting depth.
     */
    private List<DriveItem> getSubfolderItems(int cloudId, String driveId, DriveItem folderItem, List<DriveItem> folderListItems,String deltaToken){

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
        DriveItemCollectionPage folderItemCollectionPage = items.children()
                .buildRequest(requestOptions)
                .filter("Folder ne null")
                .get();

        if (folderItemCollectionPage != null) {

            do {
                logger.debug(folderItem.name+"... before getting folders...." + folderListItems.size());
                List<DriveItem> currentPage = folderItemCollectionPage.getCurrentPage();
                folderListItems.addAll(currentPage);
                if(!CollectionUtils.isEmpty(currentPage)) {
                    for (DriveItem driveItem : currentPage) {
                        folderListItems = getSubfolderItems(cloudId, driveId, driveItem, folderListItems, deltaToken);
                    }
                }
                logger.debug(folderListItems.size()+"... after getting folders...." + folderItem.id+"..."+folderItem.name);
                
                DriveItemCollectionRequestBuilder nextPage = folderItemCollectionPage.getNextPage();
                // Paging stops on an empty page even when a next link is present.
                if(currentPage.size()>0 && nextPage!=null){
                    isNextPageExists=true;
                    folderItemCollectionPage = folderItemCollectionPage.getNextPage().buildRequest(requestOptions).get();
                }else{
                    isNextPageExists=false;
                }
            } while (isNextPageExists);
        }
        return folderListItems;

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
                if (actualPath.startsWith("/recoverable items") || actualPath.startsWith("/purged items")
                        || actualPath.startsWith("Recoverable Items") || actualPath.startsWith("Purged Items")) {
                    return true;
                }

            }
            boolean inplaceFoldersConfigured = false;
            boolean inplaceSpecificFolderAdded = false;

            // This first pass only records whether any policy folder names In-Place Archive
            // (case-sensitive). It has to finish before the matching loop, because that flag
            // changes what a "/" entry means there.
            for (BackupFolders folder : backupFolders) {
                if (folder != null && !StringUtils.isEmpty(folder.getFolderPath())) {
                    if (folder.getFolderPath().contains("In-Place Archive"))
                        inplaceSpecificFolderAdded = true;
                }
            }
            for (BackupFolders folder : backupFolders) {
                if (folder != null && !StringUtils.isEmpty(folder.getFolderPath())) {
                    if(!inplaceSpecificFolderAdded && folder.getFolderPath().equals("/")) {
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
                    if ( !inplaceSpecificFolderAdded || !(path.contains("in-place archive") && normalizedPath.equalsIgnoreCase("/"))) {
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
    
    
    @Override
    public void saveOfficeBackupPolicy(int cloudId, OfficeBackupPolicy oneDriveBackupPolicy) {
        msUtilDao.saveOfficeBackupPolicy(cloudId, oneDriveBackupPolicy);
    }

    @Override
    public OfficeBackupPolicy getOfficeBackupPolicyFromLocal(int cloudId, String policyName) {
        return msUtilDao.getOfficeBackupPolicyFromLocal(cloudId, policyName);
    }

    @Override
    public List<ODBBackupBatch> getCurrentBatch(String policyName, String userName, String deviceUUID) {
        return msUtilDao.getCurrentBatch(policyName,userName, deviceUUID);
    }


    @Override
    public void processDeltaChangesForUserMail(User userObj, Cloud cloud, OfficeBackupPolicy oneDriveBackupPolicy,
            boolean isPolicyModified, boolean isFullBackup, String eventHubId, long batchStartTime,
            Device device) {
        com.microsoft.graph.models.User userFound;
        String userName = userObj.getUserName();
        String emailId = userObj.getEmailId();
        int cloudId = cloud.getCloudId();
        String deviceUUID = device.getDeviceUUID();
        
        
        // When the target is unassigned for an ODB-enabled cloud, this records a batch for the
        // user, removes this event hub entry and the user's STARTED entries, and returns before
        // any Graph call.
        if(isODBEnabled(cloud.getCloudCustomisableDetails()) && userObj!=null && !userObj.isBackupTargetAssigned()) {
            logger.debug(eventHubId + ".....backupTargetAssigned is false so return..." + userName);
            createBatchForTargetUnAssignedUser(cloudId, device.getDeviceUUID(), userName, oneDriveBackupPolicy,batchStartTime);
            deleteEventHub(cloudId,new ObjectId(eventHubId));
            deleteEventHubForUser(cloudId,userName,"STARTED");
            return;
        }else {
            try {

                logger.debug( isFullBackup + ".....policy is modified........."
                        + isPolicyModified);
                String deltaToken  = device.getDeltaToken();
                
                List<DeltaPath> allDeltaLinkUser = msUtilDao.getAllDeltaLinkUser(userName);
                
                // With no stored delta paths for the user, a full backup is forced whatever the
                // caller passed.
                if(CollectionUtils.isEmpty(allDeltaLinkUser)) {
                    isFullBackup = true;
                }
                
                logger.debug( isFullBackup + ".....policy is modified1........."
                        + allDeltaLinkUser);
                if (isFullBackup) {
                    // A full backup discards the device's stored delta token, so handleMailItems
                    // is not given the previous sync position.
                    deltaToken = "";
                    logger.debug(
                            device.getDeviceUUID() + ".....policy is modified2........." + userName);
                }
                logger.debug( device.getDeviceUUID() + ".....policy is modified3........." + userName);
                List<Message> listItems = new ArrayList<Message>();
                userFound = null;

                List<Option> requestOptions = new ArrayList<Option>();
                // single quotes are doubled so the address stays inside the OData string literal
                requestOptions.add(new QueryOption("$filter", "mail eq" + " '" + String.valueOf(emailId).replace("'", "''") + "'"));
                // Looks the user up by mail address; a null result is recorded as a failed mailbox
                // batch and ends processing.
                userFound  = getUserFromOffice(emailId, userFound, requestOptions);

                if (userFound == null) {
                    logger.error(".... user not found ..." + emailId + "..." + userName);
                    createBatchForFailedMailBox(cloudId, deviceUUID, userName,oneDriveBackupPolicy, batchStartTime);
                    return;
                }

                String destCollection = "";
                com.microsoft.graph.models.User userFoundFinal = userFound;
                // Only building the request for the found user's id is retried; the delta probe
                // below runs once.
                UserRequestBuilder users = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users(userFoundFinal.id));
                MailFolderCollectionRequestBuilder mailFolders = users.mailFolders();
               
                try {
                    // The delta result is discarded; this call only checks that the mailbox
                    // folders can be read.
                    mailFolders.delta().buildRequest().get();
                }catch (GraphServiceException e) {
                    logger.error("...error-trying to get folders..... "+e.getResponseCode());
                    // Only a 404 updates batch state. Any other response code returns with no
                    // batch or event hub change.
                    if (e.getResponseCode() == 404) {
                        // A queued batch for this device is aborted with code 544; without one, a
                        // completed zero-file batch with code 544 is saved and the user is marked
                        // as a failed mailbox.
                        BackupBatch batch = msUtilDao.getQueueBatchForFailedMailBox(cloudId,deviceUUID);
                        if (batch != null) {
                            batch.setStatus(PCHelperConstant.BACKUP_STATUS.ABORTED.name());
                            batch.setErrorCode("544");
                            // Updates the overview with the aborted batch before the attempt and
                            // batch records are written.
                            updateBackupOverview(cloudId, "BACKUP", deviceUUID, device, batch, 0);

                            BackupAttempt backupAttempt = new BackupAttempt();
                            backupAttempt.setBatchId(batch.getId().toString());
                            backupAttempt.setBatchEndTimestamp(System.currentTimeMillis());
                            backupAttempt.setStatus(PCHelperConstant.BACKUP_STATUS.ABORTED.name());
                            backupAttempt.setErrorCode("544");
                            utilDao.saveBackupAttempt(cloudId, backupAttempt);

                            msUtilDao.updateMsgBatchStatus(batch.getId(),oneDriveBackupPolicy.getPolicyName());

                            // Counts are zeroed and the end time set before the batch details are
                            // persisted below.
                            batch.setNoOfFiles(0L);
                            batch.setTotalNoOfFiles("0");
                            batch.setBatchEndTimestamp(System.currentTimeMillis());

                            logger.debug(oneDriveBackupPolicy.getPolicyName()
                                    + "...update batch for completion..." + batch.getId().toString());
                            // Batch details are written before the end time update.
                            msUtilDao.updateBkpBatchDetails(cloudId, batch, batchStartTime);
                            msUtilDao.updateBkpBatchDetailsEndTime(cloudId, batch);

                            deleteEventHub(cloudId, new ObjectId(eventHubId));

                            // Clears the user's event hub entries in both the STARTED and
                            // PROCESSED states.
                            deleteEventHubForUser(cloudId, userName,"STARTED");
                            deleteEventHubForUser(cloudId, userName,"PROCESSED");
                            return;
                        } else {
                            // In this branch the event hub entries are left in place.
                            ODBBackupBatch backupBatch = new ODBBackupBatch();
                            backupBatch.setDeviceUUID(deviceUUID);
                            backupBatch.setUserName(userName);
                            backupBatch.setNoOfFiles(0L);
                            backupBatch.setTotalNoOfFiles("0");
                            backupBatch.setStatus("COMPLETED");
                            backupBatch.setBatchStartTimestamp(System.currentTimeMillis());
                            backupBatch.setErrorCode("544");
                            // The stored batch start is the current time, while batchStartTime is
                            // passed on separately.
                            msUtilDao.saveBatchDetails(cloudId, backupBatch,  oneDriveBackupPolicy.getPolicyName(),batchStartTime);
                            userDao.updateFailedMailBox(cloudId, userName);
                        }
                    }
                    return;
                }
                
                destCollection = device.getDestCollection();
                isPolicyModified = false;
                
                if (isPolicyModified) {
                    listItems = new ArrayList<Message>();
                    logger.debug(".... policymodified new log .... " + deviceUUID);
                    handleModifiedMailItems(deviceUUID,userName, emailId, cloudId, oneDriveBackupPolicy,
                            isFullBackup,destCollection,deltaToken,eventHubId,batchStartTime,cloud);
                } else {
                    logger.debug(isFullBackup + "... backup token1.... " + deltaToken);
                    // handleMailItems returns the next delta token; here it is only logged.
                    deltaToken = handleMailItems(listItems, deviceUUID, userName, emailId, cloud,
                            oneDriveBackupPolicy, isFullBackup,destCollection,deltaToken,eventHubId,batchStartTime);
                }

                logger.debug(listItems.size() + "...@@@@@@@@@@@@@@@@new delta token from deltapage...."
                    + deltaToken);
                

            } catch(Error e) {
                e.printStackTrace();

                logger.error(e.getMessage() + " ...exception trying to process .. user ... " + userName);
                updateQueueOrScanProcessing(cloudId, deviceUUID);
            }catch (Exception e) {
                e.printStackTrace();

                logger.error(e.getMessage() + " ...exception trying to process .. user ... " + userName);
                updateQueueOrScanProcessing(cloudId, deviceUUID);
            }
        }
    }
    private void updateQueueOrScanProcessing(int cloudId,String deviceUUID) {
        msUtilDao.updateQueueOrScanProcessing(cloudId,deviceUUID);
    }
    


    private void deleteEventHubForUser(int cloudId, String userName, String status) {
        msUtilDao.deleteEventHub(cloudId,userName,status);
    }

    /**
     * Returns the user whose mail and user principal name both match the address, ignoring case,
     * or failing that the first user whose mail matches. Returns the passed-in userFound when
     * neither matches.
     */
    private com.microsoft.graph.models.User getUserFromOffice(String emailId,
            com.microsoft.graph.models.User userFound, List<Option> requestOptions) {
        UserCollectionPage iUserCollectionPage = null;
        try {
            iUserCollectionPage = retryPolicyFactory.executeWithRetry( () -> getGraphClient().users()
                    .buildRequest(requestOptions)
                    .top(1)
                    .get());
            for (com.microsoft.graph.models.User user : iUserCollectionPage.getCurrentPage()) {
                if (emailId.equalsIgnoreCase(user.mail)
                        && emailId.equalsIgnoreCase(user.userPrincipalName)) {
                    userFound = user;
                    break;
                }
            }
        }catch (ClassCastException ee) {
            logger.error("...classcast exception .. so wait for 30 sec and retry .... ");
            try {
                Thread.sleep(30000);
            } catch (InterruptedException e) {
            }
            try {                
                // When this query succeeds, the mail-only match below runs over its result.
                iUserCollectionPage = retryPolicyFactory.executeWithRetry( () -> getGraphClient().users()
                        .buildRequest(requestOptions)
                        .top(1)
                        .get());
                for (com.microsoft.graph.models.User user : iUserCollectionPage.getCurrentPage()) {
                    logger.debug("................userfound.........."+user.mail);
                    
                }
            }catch (ClassCastException eea) {
                logger.debug(".....error in retry2..... ");
                // A second ClassCastException repeats the whole filtered lookup by recursion.
                userFound = getUserFromOffice(emailId, userFound, requestOptions);
            }
        }
        
        // Fallback pass: a mail match alone is accepted when no user matched both mail and
        // principal name.
        if (userFound == null && iUserCollectionPage != null) {
            for (com.microsoft.graph.models.User user : iUserCollectionPage.getCurrentPage()) {
                if (emailId.equalsIgnoreCase(user.mail)) {
                    userFound = user;
                    break;
                }
            }
        }
        return userFound;
    }

    
    /**
     * userName is used as the mail address in the filter and in the matching below, and folderName
     * is passed to byId as a folder id.
     */
    public MailFolderRequestBuilder getMailFolders(int cloudId,String userName,String folderName) {
        com.microsoft.graph.models.User userFound = null;

        List<Option> requestOptions = new ArrayList<Option>();
        // single quotes are doubled so the address stays inside the OData string literal
        requestOptions.add(new QueryOption("$filter", "mail eq" + " '" + String.valueOf(userName).replace("'", "''") + "'"));
        
        UserCollectionPage iUserCollectionPage =  retryPolicyFactory.executeWithRetry(() -> getGraphClient().users()
                .buildRequest(requestOptions)
                .top(1)
                .get());       
        for (com.microsoft.graph.models.User user : iUserCollectionPage.getCurrentPage()) {
            if (userName.equalsIgnoreCase(user.mail) && userName.equalsIgnoreCase(user.userPrincipalName)) {
                userFound = user;
                break;
            }
        }
        // Same two-pass match as getUserFromOffice: mail and principal name first, then mail
        // alone.
        if (userFound == null) {
            for (com.microsoft.graph.models.User user : iUserCollectionPage.getCurrentPage()) {
                if (userName.equalsIgnoreCase(user.mail)) {
                    userFound = user;
                    break;
                }
            }
        }
        
        
        String userPrincId = userFound.id;
        UserRequestBuilder users = retryPolicyFactory.executeWithRetry(()-> getGraphClient().users(userPrincId));
        MailFolderCollectionRequestBuilder mailFolders = users.mailFolders();
        return mailFolders.byId(folderName);
    }
    
    /**
     * Synchronized on the class, so token requests from all callers run one at a time. Each call
     * builds its own two-thread pool for the authentication context and shuts it down.
     */
    public synchronized static String getEWSAccesToken(EWSAppSetting ewsAppSetting)  {
            logger.debug("getEWSAccesToken....");
            // Returned unchanged when the request fails or times out, so callers get an empty
            // token and no exception.
            String accessToken = "";
            ExecutorService es = Executors.newFixedThreadPool(2);
            
        try {
            AuthenticationContext context
              = new AuthenticationContext(
                AUTHORITY
                    + ewsAppSetting.getTenantId(),
                false,
                es
              );
            
            AuthenticationCallback<AuthenticationResult> callback = new AuthenticationCallback<AuthenticationResult>() {
                @Override
                public void onSuccess(AuthenticationResult result) {
                    logger.debug("received token");
                }

                @Override
                public void onFailure(Throwable exc) {
                    // Rethrowing here does not reach the caller directly; failures surface through
                    // future.get below and are caught there.
                    throw new RuntimeException(exc);
                }
                
            };
            logger.debug("requesting token.....");
            // The token is requested for the Exchange Online resource, which matches the EWS
            // endpoint set in getAuthenticatedService.
            Future<AuthenticationResult> future = context.acquireToken(
                RESOURCE,
              new ClientCredential(
                ewsAppSetting.getClientId(),
                ewsAppSetting.getClientSecretKey()
              ),
              callback
            );
            // Waits at most 30 seconds for the token; a timeout is caught below like any other
            // failure.
            AuthenticationResult result = future.get(30, TimeUnit.SECONDS);
            accessToken = result.getAccessToken();
            logger.debug("requesting token last.....");
        }catch (Exception e) {
            e.printStackTrace();
        } finally {
            es.shutdown();
        }
        return accessToken;
    }
    
    
    /**
     * Builds an EWS client that sends the bearer token and anchors and impersonates senderAddr by
     * principal name. Returns null if any setup step throws.
     */
    public static ExchangeService getAuthenticatedService(String token, String senderAddr) {
        ExchangeService service = null;
        try {
            service = new ExchangeService(microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion.Exchange2010_SP2);
            service.getHttpHeaders().put("Authorization", "Bearer " + token);
            // The anchor header routes requests to the impersonated mailbox.
            service.getHttpHeaders().put("X-AnchorMailbox", senderAddr);
            
            service.setUrl(new URI(EWS_URL));
            service.setImpersonatedUserId(new ImpersonatedUserId(ConnectingIdType.PrincipalName, senderAddr));
        }catch(Exception e) {
            logger.error("....error trying ....."+e.getMessage());
        }
        return service;
    }

    @Override
    public ObjectId saveEventHubAction(int cloudId, EventHub eventHub) {
        return msUtilDao.saveEventHubAction(cloudId, eventHub);
    }

    @Override
    public void saveStatisticToDatabase(int cloudId, AuditHistory auditHistory) {
        msUtilDao.saveStatisticToDatabase(cloudId, auditHistory);
    }

   

 
    @Override
    public List<UserDefinedFolders> getAllUserDefinedInclusionFolders(int cloudId, String deviceUUID, String userName) {
        return deviceDao.getAllUserDefinedInclusionFolders(cloudId, deviceUUID, userName);
    }

    @Override
    public List<UserDefinedFolders> getAllUserDefinedExclusionFolders(int cloudId, String deviceUUID, String userName) {
        return deviceDao.getAllUserDefinedExclusionFolders(cloudId, deviceUUID, userName);
    }
    

    @Override
    public Device getMailDeviceForUserName(int cloudId, String userName) {
        return deviceDao.getMailDeviceForUserName(cloudId, userName);
    }

    @Override
    public RestoreEvents getRestoreEventsByUUID(int cloudId, String deviceUUID) {
        return deviceDao.getRestoreEventsByUUID(cloudId, deviceUUID);
    }

    
    @Override
    public boolean isPrevBkpDeferred(String actionToDeviceUUID, String policyName) {
        return msUtilDao.isPrevBkpDeferred(actionToDeviceUUID, policyName);
    }

    @Override
    public void updateDeferredBkp(String actionToDeviceUUID, String policyName) {
        msUtilDao.updateDeferredBkp(actionToDeviceUUID, policyName);

    }

    @Override
    public DeviceBackupOverView getDeviceBackupOverViewForDevice(int cloudId, String deviceUUID) {
        return deviceDao.getDeviceBkpOverviewForDeviceUUID(cloudId, deviceUUID);
    }

    @Override
    public List<EventHub> getStartBackupEventHubListForBlukrypt(int cloudId) {
        return msUtilDao.getStartBackupEventHubListForBlukrypt(cloudId);
    }

    @Override
    public void removeOldEventHub(int cloudId) {
       msUtilDao.removeOldEventHub(cloudId);
    }

    @Override
    public void deleteEventHub(int cloudId, ObjectId eventHubId) {
        msUtilDao.deleteEventHub(cloudId,eventHubId);
    }


    /**
     * Linear reverse lookup. It returns the first key in the map's iteration order whose value
     * equals value, or null if none does. Every map value must be non-null, since equals is called
     * on each value.
     */
    public static String getKeyFromValue(Map<String, String> map, Object value) {
        for (String key : map.keySet()) {
            if (map.get(key).equals(value)) {
                return key;
            }
        }

        return null;
    }

    /**
     * Returns null when building the drive request fails with a GraphServiceException or an Error,
     * so callers must check for null.
     */
    private DriveRequestBuilder getDrive(int cloudId, String driveId) {
        DriveRequestBuilder drives = null;
        try {
            drives = retryPolicyFactory.executeWithRetry(() -> {
                return getGraphClient().drives(driveId);
            });    
        } catch (GraphServiceException ee) {
            logger.error(ee.getMessage() + "... error in getting drives ...." + driveId
                    + "...error code..." + ee.getResponseCode());
           
        } catch (Error ee) {
            logger.error(ee.getMessage() + "... error in getting drives ...." + driveId);
        }
        return drives;
    }

    @Override
    public Device getSharePointDeviceForUserName(int cloudId, String userName) {
        return deviceDao.getSharePointDeviceForUserName(cloudId, userName);
    }

	/**
	 * Runs one delta scan for a SharePoint site device. Every failure is caught and ends in
	 * updateQueueOrScanProcessing, so callers never see an exception.
	 */
	@Override
	public void processDeltaChangesForSite(User userObj, int cloudId, OfficeBackupPolicy spPolicy,
			boolean isPolicyModified, boolean isFullBkp, String eventHubId, long batchStartTime, String siteId) {

		String userName = userObj.getUserName();
		
		Device device = deviceDao.getSharePointDeviceForUserName(cloudId, userName);
		if (device == null) {
			logger.debug("... no onedrive device for user... " + userName);
			return;
		}
		if (device.isBlocked() || device.isDeleted()) {
			logger.debug("... device blocked for user... " + userName);
			return;
		}

		Cloud cloud = getCloud(cloudId);
		boolean isFullBackup = isFullBkpStarted(cloud, device, userName);

		if (isODBEnabled(cloud.getCloudCustomisableDetails()) && userObj != null && !userObj.isBackupTargetAssigned()) {
			logger.debug(".....backupTargetAssigned is false so return..." + userName);
			createBatchForTargetUnAssignedUser(cloudId, device.getDeviceUUID(), userName, spPolicy, batchStartTime);
			deleteEventHub(cloudId, new ObjectId(eventHubId));
			deleteEventHubForUser(cloudId, userName, "STARTED");
			return;
		}

		String deviceUUID = device.getDeviceUUID();

		String productType = device.getDeviceType();
		String batchId = "";
		
		
		try {
			
			
			logger.debug(isFullBackup+".....policy is modified........."+isPolicyModified);
			String deltaToken = device.getDeltaToken();
			// A device without a stored delta token has never been scanned, so it always gets a
			// full backup.
			if(StringUtils.isEmpty(deltaToken)) {
				isFullBackup = true;
			}

			
			// A full scan starts from an empty token and takes the else branch below, even when
			// the policy was modified.
			if (isFullBackup) {
				deltaToken = "";
				isPolicyModified = false;
			}

			List<DriveItem> listItems = new ArrayList<>();
            // The token from before this scan is kept so the store gets both the old and the new
            // token on update.
            String prevDeviceToken = deltaToken;  
            
            boolean siteActive = true;
            
            // a site that can no longer be found is blocked and gets a failed batch
            try {
            	 Site site = retryPolicyFactory.executeWithRetry(() -> getGraphClient().sites(siteId).buildRequest().get());
			}
            catch(GraphServiceException e) {
            	e.printStackTrace();
            	logger.error("..error..."+e.getMessage());
            	logger.debug("..site not availabe latest ...."+e.getResponseCode());
            	
            	// Only a 404 blocks the site and ends the run. Other Graph errors are logged and
            	// the scan goes ahead with siteActive still true.
            	if(e.getResponseCode() == 404) {
            		  AuditHistory audit = new AuditHistory();
            		  audit.setAction(" blocked the SharePoint Online site " + userName +  "  - unable to find the SharePoint site ");
            		  audit.setActionByUserName("AUTO");
            		  audit.setTimestamp(System.currentTimeMillis());
            		  audit.setActionType(14);
            		  
            		  saveStatisticToDatabase(cloudId, audit);
            		  deviceDao.blockUnblockDevice(cloudId, "", device, true);
            		  
            		  createBatchForFailedSP(cloudId, deviceUUID, userName, spPolicy);
            		  
            		  siteActive = false;
            	}
            }

			if (!siteActive) {
				return;
			}

			// batchId stays empty when no QUEUED batch exists for this device and policy. That
			// leads to the fallback below.
			ODBBackupBatch backupBatch = msUtilDao.getQueuedBatch(deviceUUID, spPolicy.getPolicyName(), BackupBatch.STATUS.QUEUED.name());
			batchId = backupBatch != null ? backupBatch.getId().toString():"";
			
			BackupBatch batch = null;
			if(!StringUtils.isEmpty(batchId)) {
				batch = backUpImageDao.getBackupBatchById(cloudId, batchId);
			}
			
			
			// Fallback: the device's latest batch is copied into a new ODBBackupBatch with the
			// same id. It replaces the stored one through deleteAndCreateBatch.
			if (batch == null) {
				
				logger.debug("....user1...."+ userName);
				
				batch = backUpImageDao.getBackupBatchByDeviceUUID(cloudId, deviceUUID);
				batchId = batch.getId().toString();
				logger.debug(batchId+"....user2 delete batch...."+ userName+"...."+batch.getStatus());

				ODBBackupBatch odbBackupBatch = new ODBBackupBatch();
				BeanUtils.copyProperties(batch, odbBackupBatch);
				odbBackupBatch.setId(new ObjectId(batchId));
				backupBatch = msUtilDao.deleteAndCreateBatch(deviceUUID, spPolicy.getPolicyName(), odbBackupBatch);
				
			}
			backupBatch.setStatus("STARTED");
			
			BackupAttempt backupAttempt = utilDao.getLastBackupAttemptById(cloudId, batchId);
			// Only a last attempt still in QUEUED state takes this path. The two sleeps below add
			// a fixed 30 seconds to the run.
			if(backupAttempt != null && backupAttempt.getStatus().equalsIgnoreCase(BackupBatch.STATUS.QUEUED.name())) {
				
				backupAttempt.setBatchId(batchId);
				backupAttempt.setBatchEndTimestamp(System.currentTimeMillis());
				utilDao.saveBackupAttempt(cloudId, backupAttempt);
				
				logger.debug("......firstattempt.....");
				Thread.sleep(TimeUnit.SECONDS.toMillis(15));
				
				msUtilDao.updateMsgBatchStatus(backupBatch.getId(), spPolicy.getPolicyName());
				
				device = deviceDao.getDeviceInfoByUUID(cloudId, "", deviceUUID);
				
				if(!PCHelperConstant.BACKUP_STATUS.SCANNING.toString().equalsIgnoreCase(backupAttempt.getStatus())) {
					addScanningAttempt(cloudId, batchId, backupBatch);
				}
				logger.debug("......secondtattempt.....");
				Thread.sleep(TimeUnit.SECONDS.toMillis(15));
				
				backupBatch.setStatus(PCHelperConstant.BACKUP_STATUS.SCANNING.toString());
				batch.setStatus(PCHelperConstant.BACKUP_STATUS.SCANNING.toString());
				updateBackupOverview(cloudId, "BACKUP", deviceUUID, device, batch, 0);
				
			}
			// With no prior attempt, one is built from backupBatch. Its id is cleared so saving
			// creates a new record rather than overwriting the batch's.
			if(backupAttempt == null) {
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
			
			// The batch is reloaded because the attempt and status writes above may have changed
			// the stored copy.
			batch = backUpImageDao.getBackupBatchById(cloudId, batchId);
			
			// The full-backup flag is written to the store first, then read back so the local
			// batch carries it.
			if(isFullBackup) {
				msUtilDao.updateFullBkpforBatch(cloudId, batchId);
				batch = backUpImageDao.getBackupBatchById(cloudId, batchId);
			}
			
			if(batch == null) {
				batch = backUpImageDao.getBackupBatchByDeviceUUID(cloudId,backupBatch.getDeviceUUID());
				batchId = batch.getId().toString();
			}
			
			
			// A stop requested while the batch was being prepared ends the run before any files
			// are listed.
			if(isBkpStopped(cloudId, batchId)) {
				return;
			}
			
			

			if (isPolicyModified) {
				String retryToken = deltaToken;
				logger.debug("... backup token.... " + deltaToken);
				deltaToken = findSPFiles(cloudId, deviceUUID, deltaToken, userName,
						spPolicy, isFullBackup, device.getDestCollection(), false, backupBatch,
						batchId, eventHubId, siteId, productType, cloud);
				
				
				// This sentinel from findSPFiles drops the batch and its START_BACKUP action. The
				// delta token is left unchanged.
				if ("DIFF-BLUKRYPT".equalsIgnoreCase(deltaToken)) {
					logger.debug("....diff blukrypt....");
					msUtilDao.deleteBatchFromOdServer(new ObjectId(batchId), spPolicy.getPolicyName());
					msUtilDao.deleteActionBasedOnBackupBatchStatus(cloudId, deviceUUID, "START_BACKUP");
					return;
				}

				long totalNoOfFiles = msUtilDao.getTotalFilesCountByBatchId(batchId, deviceUUID);
				
				// A scan that finds no files is retried once after 5 seconds. It starts again from
				// retryToken because the first call may have advanced the token. If it is still
				// zero, the run goes on with an empty batch.
				if(totalNoOfFiles == 0) {
					logger.debug("...retrt one more time wait for 5 sec because it is 0 files...");
					Thread.sleep(5000);
					logger.debug("...retrt one more time after 5 sec because it is 0 files...");
					
					deltaToken = retryToken;
					
					deltaToken = findSPFiles(cloudId, deviceUUID, deltaToken, userName,
							spPolicy, isFullBackup, device.getDestCollection(), false, backupBatch,
							batchId, eventHubId, siteId, productType, cloud);
					
					totalNoOfFiles = msUtilDao.getTotalFilesCountByBatchId(batchId, deviceUUID);
					
				}
				
				// The upload size is always recorded as 0 here.
				long totalSizeToUpload = 0;

				// In this branch the new token is saved before the batch is updated. A failure
				// after this point does not rescan these changes. The else branch saves the token
				// only at the end.
				deviceDao.updateDeviceDeltaToken(cloudId, device.getDeviceUUID(), deltaToken, prevDeviceToken);
				logger.debug("...total files and size...." + totalNoOfFiles + "...size..." + totalSizeToUpload);

				backupBatch.setId(new ObjectId(batchId));
				backupBatch.setStatus("COMPLETED");
				
				backupBatch.setTotalSizeToUpload(totalSizeToUpload);
				
				
				
				// Previously failed files are added to the device count, e.g. 120 listed plus 5
				// failed gives 125.
				long totalFilesCount = msUtilDao.getTotalFilesCountByDeviceUUID(backupBatch.getDeviceUUID());
				
				long totalFailedCount = msUtilDao.getTotaFailedlFilesFromPrevBackup(deviceUUID);
				
				totalFilesCount+=totalFailedCount;
				
				backupBatch.setNoOfFiles(totalFilesCount);
				// noOfFiles on the batch is reset to 0, while the total goes into totalNoOfFiles
				// as a string.
				batch.setNoOfFiles(0);

				batch.setTotalNoOfFiles(""+totalFilesCount);
				backupBatch.setTotalNoOfFiles(""+totalFilesCount);
				batch.setStatus(BackupBatch.STATUS.SCANNING.toString());
				
				logger.debug(spPolicy.getPolicyName() + "...update batch for completion..." + backupBatch.getId().toString());
				
				
				
				// The order matters here. Both batches are saved as completed first. Then the
				// overload check may mark them INTERRUPTED. Then a waiting attempt is added and
				// the batch moves to WAITING_FOR_BACKUP.
				msUtilDao.updateBatchDetails(cloudId, backupBatch, spPolicy.getPolicyName(), batchStartTime);
				msUtilDao.updateBkpBatchDetails(cloudId, batch, batchStartTime);
				
				updateInterruptedStatusForPgOverLoadLimit(cloudId,spPolicy,backupBatch,batch);
				addWaitForBackupAttempt(cloudId, batchId, backupBatch);
				batch.setStatus(BackupBatch.STATUS.WAITING_FOR_BACKUP.toString());
				msUtilDao.updateBkpBatchDetails(cloudId, batch, batchStartTime);
				
				updateBackupOverview(cloudId, "BACKUP", deviceUUID, device, batch, 0);
				
			} else {

					logger.debug("... backup token.... " + deltaToken);
					logger.debug("....BACKUPSTART...");
					String retryToken = deltaToken;
					
					deltaToken = findSPFiles(cloudId, deviceUUID, deltaToken, userName, spPolicy,
							isFullBackup, device.getDestCollection(), false, backupBatch, batchId, eventHubId,
							siteId, productType, cloud);
					
					

					if ("DIFF-BLUKRYPT".equalsIgnoreCase(deltaToken)) {
						logger.debug("....diff blukrypt....");
						msUtilDao.deleteBatchFromOdServer(new ObjectId(batchId), spPolicy.getPolicyName());
						msUtilDao.deleteActionBasedOnBackupBatchStatus(cloudId, deviceUUID, "START_BACKUP");
						return;
					}

					long totalNoOfFiles = msUtilDao.getTotalFilesCountByBatchId(batchId, deviceUUID);
					
					if(totalNoOfFiles == 0) {
						logger.debug("...retrt one more time wait for 5 sec because it is 0 files...");
						Thread.sleep(5000);
						logger.debug("...retrt one more time after 5 sec because it is 0 files...");
						
						deltaToken = retryToken;
						
						deltaToken = findSPFiles(cloudId, deviceUUID, deltaToken, userName,
								spPolicy, isFullBackup, device.getDestCollection(), false, backupBatch,
								batchId, eventHubId, siteId, productType, cloud);
						
						totalNoOfFiles =  msUtilDao.getTotalFilesCountByBatchId(batchId, deviceUUID);
						
					}

					long totalSizeToUpload = 0;

					logger.debug("...total files and size...." + totalNoOfFiles + "...size..." + totalSizeToUpload);

					backupBatch.setId(new ObjectId(batchId));
					backupBatch.setStatus("COMPLETED");
					backupBatch.setTotalSizeToUpload(totalSizeToUpload);
					
					long totalFilesCount = msUtilDao.getTotalFilesCountByDeviceUUID(backupBatch.getDeviceUUID());
					long totalFailedCount = msUtilDao.getTotaFailedlFilesFromPrevBackup(deviceUUID);
					
					totalFilesCount+=totalFailedCount;
					
					backupBatch.setNoOfFiles(totalFilesCount);
					
					batch.setNoOfFiles(0);
					batch.setTotalNoOfFiles(""+totalFilesCount);
					backupBatch.setTotalNoOfFiles(""+totalFilesCount);
					
					
					logger.debug(spPolicy.getPolicyName() + "...update batch for completion..." + backupBatch.getId().toString());
					
					
					msUtilDao.updateBatchDetails(cloudId, backupBatch, spPolicy.getPolicyName(), batchStartTime);
					msUtilDao.updateBkpBatchDetails(cloudId, batch, batchStartTime);
					
					updateInterruptedStatusForPgOverLoadLimit(cloudId,spPolicy,backupBatch,batch);
					addWaitForBackupAttempt(cloudId, batchId, backupBatch);
					batch.setStatus(BackupBatch.STATUS.WAITING_FOR_BACKUP.toString());
					msUtilDao.updateBkpBatchDetails(cloudId, batch, batchStartTime);
					updateBackupOverview(cloudId, "BACKUP", deviceUUID, device, batch, 0);
					
					logger.debug(listItems.size()+"...@@@@@@@@@@@@@@@@new delta token from deltapage...." + deltaToken);
					// Saving the token last means any exception above leaves the old token in
					// place, so the next run lists the same changes again.
					deviceDao.updateDeviceDeltaToken(cloudId, device.getDeviceUUID(), deltaToken, prevDeviceToken);
					

			}
		} catch(Error e) {
			e.printStackTrace();
			logger.error(e.getMessage()+" ...error trying to process .. user ... " + userName);
			updateQueueOrScanProcessing(cloudId, deviceUUID);
		}
		catch (Exception e) {
			e.printStackTrace();
			logger.error(batchId+" ...exception trying to process .. user ... " + userName);
			updateQueueOrScanProcessing(cloudId, deviceUUID);
		} 
	}
	
	/**
	 * When the overload limit is zero or less, the batch is deferred on the OD server and marked
	 * INTERRUPTED with error code 1996. Its attempt is updated to match.
	 */
	private void updateInterruptedStatusForPgOverLoadLimit(int cloudId, OfficeBackupPolicy spPolicy, ODBBackupBatch backupBatch,
			BackupBatch batch) {
		
		long threadSize = PCHelperConstant.getPGOverloadLimit();
		logger.debug(" ...updateInterruptedStatusForPgOverLoadLimit... "+threadSize);
		
		if(threadSize <= 0) {
			
			msUtilDao.updateDeferedBatchStatusInOdServer(backupBatch.getId(), spPolicy.getPolicyName());
			updateBatchAndOverview(cloudId, backupBatch.getId(), INTERRUPTED_STATUS, backupBatch.getDeviceUUID(), 1996);
			
            updateBatchAttempt(cloudId, batch, false, false, true, false);
		}
		
	}
	
	/**
	 * The device and batch are read back after the status write so the overview reflects the
	 * stored values rather than the caller's copies.
	 */
	private void updateBatchAndOverview(int cloudId,ObjectId backupBatchId, String status, String deviceUUID, int errorCode) {
		utilDao.updateBackBatch(cloudId, backupBatchId, status, errorCode);
		Device device = utilDao.getDeviceInfoByUUID(cloudId, deviceUUID);
		BackupBatch backupBatch = backUpImageDao.getBackupBatchById(cloudId, backupBatchId.toString());
		updateBackupOverview(cloudId, "BACKUP", deviceUUID, device, backupBatch, errorCode);

	}

    /**
     * Records a BackupAttempt for the batch. A first attempt copies the batch into a new attempt
     * record. On a normal call, a STARTED batch gets a new zero-count attempt record, and any
     * other status updates the latest attempt. With overLoad or licenseExpired set, the attempt is
     * marked INTERRUPTED.
     */
    private void updateBatchAttempt(int cloudId, BackupBatch batch,
            boolean isFirstAttempt, boolean startOp, boolean overLoad, boolean licenseExpired) {
        try {

            BackupBatch backupBatch = backUpImageDao.getBackupBatchById(cloudId, batch.getId().toString());

            // If the batch is not found, no attempt is written at all.
            if (backupBatch != null) {
                logger.debug(isFirstAttempt + "........updateBatchAttempt.status........" + backupBatch.getStatus());

                if (isFirstAttempt) {
                    BackupAttempt attempt = new BackupAttempt();
                    BeanUtils.copyProperties(backupBatch, attempt);
                    attempt.setBatchId(backupBatch.getId().toString());
                    // The id is cleared so the save creates a new attempt and does not reuse the
                    // id copied from the batch.
                    attempt.setId(null);                    
                    attempt.setErrorCode("0");
                    utilDao.saveBackupAttempt(cloudId, attempt);
                } else if (!overLoad && !licenseExpired) {
                    if (backupBatch.getStatus().equals("STARTED")) {
                        BackupAttempt attempt = utilDao.getLastBackupAttemptById(cloudId,backupBatch.getId().toString());
                       
                        logger.debug(startOp + "..." + (attempt != null ? attempt.getStatus() : null) + ".........attempt..new logic......" + attempt );
                        if (attempt != null) {
                            BackupAttempt lastBkpAttempt = new BackupAttempt();
                            BeanUtils.copyProperties(backupBatch, lastBkpAttempt);
                            lastBkpAttempt.setBatchStartTimestamp(System.currentTimeMillis());
                            lastBkpAttempt.setBatchEndTimestamp(System.currentTimeMillis());
                            lastBkpAttempt.setNoOfFiles(0L);
                            lastBkpAttempt.setTotalNoOfFiles(0L);
                            lastBkpAttempt.setBatchId(backupBatch.getId().toString());
                            lastBkpAttempt.setId(null);
                            
                            String currentUploadedFilesStatus = "";
                            int uploadedFiles = 0, updatedUploadedFiles = 0;
                            // The status string is only logged. For uploaded files "12/40" it
                            // becomes "12/0", because the total file count was just set to 0. A
                            // non-numeric prefix is caught and logged, and the string stays "".
                            if(StringUtils.isEmpty(lastBkpAttempt.getUploadedFiles())) {
                                currentUploadedFilesStatus = uploadedFiles + "/" + lastBkpAttempt.getTotalNoOfFiles();
                            }else {
                                String[] parts = backupBatch.getUploadedFiles().split("/");
                                try {
                                    Integer prevBkpFiles = Integer.parseInt(parts[0]);
                                    if (prevBkpFiles != null) {
                                        updatedUploadedFiles = uploadedFiles+ prevBkpFiles;
                                    }
                                    currentUploadedFilesStatus = updatedUploadedFiles + "/"+ lastBkpAttempt.getTotalNoOfFiles();
                                } catch (Exception e) {
                                    logger.trace("Exception  :" + e);
                                    logger.error("Exception  :" + e.getMessage());
                                }
                            }
                            logger.debug(backupBatch.getUploadedFiles() + ".......currentUploadedFilesStatus......" + currentUploadedFilesStatus);
                            logger.debug(lastBkpAttempt.getId() + ".......currentUploadedFilesStatus backupbatch......" + backupBatch.getStatus());
                            // The raw batch string is stored here, not the status computed above.
                            lastBkpAttempt.setUploadedFiles(backupBatch.getUploadedFiles());
                            lastBkpAttempt.setUploadedSize(backupBatch.getUploadedSize());
                            lastBkpAttempt.setStatus(backupBatch.getStatus());
                            utilDao.saveBackupAttempt(cloudId, lastBkpAttempt);
                        }
                        // The restart update targets the attempt read before the new record was
                        // saved, and only when that attempt was still STARTED.
                        if (attempt != null && startOp && attempt.getStatus().equalsIgnoreCase("STARTED")) {
                            utilDao.updateAttemptForRestart(cloudId, attempt.getId(), backupBatch.getErrorCode());
                        }
                    } else {
                        BackupAttempt bkpAttempt = utilDao.getLastBackupAttemptById(cloudId, backupBatch.getId().toString());
                        logger.debug(backupBatch.getErrorCode() + ".........attempt vla........" + bkpAttempt);
                        if (bkpAttempt != null) {
                            // A SCANNING attempt always gets error code "0", whatever error the
                            // batch carries.
                            if(bkpAttempt.getStatus().equalsIgnoreCase("SCANNING")) {
                                bkpAttempt.setErrorCode("0");
                            } else {
                                bkpAttempt.setErrorCode( backupBatch.getErrorCode() );
                            }
                            bkpAttempt.setUploadedSize(backupBatch.getUploadedSize());
                            bkpAttempt.setStatus(backupBatch.getStatus());
                            bkpAttempt.setBatchEndTimestamp(System.currentTimeMillis());
                            bkpAttempt.setUploadedFiles(backupBatch.getUploadedFiles());
                            bkpAttempt.setUploadedSize(backupBatch.getUploadedSize());
                            utilDao.saveBackupAttempt( cloudId, bkpAttempt );
                        }
                        if (bkpAttempt != null && startOp && bkpAttempt.getStatus().equalsIgnoreCase("STARTED")) {
                            logger.debug("...update code ..." + backupBatch.getErrorCode());
                            utilDao.updateAttemptForRestart( cloudId, bkpAttempt.getId(), backupBatch.getErrorCode());
                        }
                    }
                } else {  
                    BackupAttempt bkpAttempt = utilDao.getLastBackupAttemptById(cloudId, backupBatch.getId().toString());                    
                    logger.debug(backupBatch.getErrorCode() + "........overLoad........" + bkpAttempt);
                    // A last attempt in SCANNING or INTERRUPTED is left as it is, and a separate
                    // attempt record is added for this interruption.
                    if (bkpAttempt != null && ("SCANNING".equalsIgnoreCase(bkpAttempt.getStatus()) || INTERRUPTED_STATUS.equalsIgnoreCase(bkpAttempt.getStatus()))) {
                        logger.debug("....stats Type..."+ bkpAttempt.getStatus());
                        bkpAttempt.setBatchEndTimestamp(System.currentTimeMillis());
                        BackupAttempt attempt = new BackupAttempt();
                        BeanUtils.copyProperties(backupBatch, attempt);
                        attempt.setBatchId( backupBatch.getId().toString() );
                        attempt.setId(null);
                        attempt.setBatchStartTimestamp(System.currentTimeMillis());                      
                        attempt.setErrorCode("1996");                        
                        attempt.setStatus(INTERRUPTED_STATUS);
                        attempt.setBatchEndTimestamp(System.currentTimeMillis());
                        attempt.setNoOfFiles(0L);
                        attempt.setTotalNoOfFiles(0L);

                        String currentUploadedFilesStatus = "";
                        int uploadedFiles = 0, updatedUploadedFiles = 0;
                        if(StringUtils.isEmpty(attempt.getUploadedFiles())) {
                            currentUploadedFilesStatus = uploadedFiles + "/" + attempt.getTotalNoOfFiles();
                        }else {
                            String[] parts = backupBatch.getUploadedFiles().split("/");
                            try {
                                Integer prevBkpFiles = Integer.parseInt(parts[0]);
                                if (prevBkpFiles != null) {
                                    updatedUploadedFiles = uploadedFiles + prevBkpFiles;
                                }
                                currentUploadedFilesStatus = updatedUploadedFiles + "/" + attempt.getTotalNoOfFiles();
                            } catch (Exception e) {
                                logger.trace("Exception  :" + e);
                                logger.error("Exception  :" + e.getMessage());
                            }
                        }
                        logger.debug(backupBatch.getUploadedFiles() + ".......currentUploadedFilesStatus......" + currentUploadedFilesStatus);
                        logger.debug(attempt.getId() + ".......currentUploadedFilesStatus backupbatch......" + backupBatch.getStatus());
                        attempt.setUploadedFiles(backupBatch.getUploadedFiles());
                        attempt.setUploadedSize(backupBatch.getUploadedSize());
                        // The saved status is the batch's own, which replaces the INTERRUPTED
                        // value set above.
                        attempt.setStatus(backupBatch.getStatus());
                        utilDao.saveBackupAttempt( cloudId, attempt );
                        logger.debug("....SCANNING Type completed...");
                    } else if (bkpAttempt != null) {                        
                        logger.debug(backupBatch.getUploadedFiles() + "........overLoad.attempt......." + bkpAttempt.getUploadedSize());
                        // License expiry takes precedence. A PAUSED batch keeps its own error
                        // code, and anything else gets "1996".
                        if(licenseExpired) {
                            bkpAttempt.setErrorCode("1501");
                        }else {
                            if("PAUSED".equalsIgnoreCase(backupBatch.getStatus())) {
                                bkpAttempt.setErrorCode( backupBatch.getErrorCode() );
                            }else {
                                bkpAttempt.setErrorCode("1996");
                            }
                            
                        }                        
                        bkpAttempt.setUploadedSize(backupBatch.getUploadedSize());
                        bkpAttempt.setStatus(INTERRUPTED_STATUS);
                        bkpAttempt.setBatchEndTimestamp(System.currentTimeMillis());
                        bkpAttempt.setUploadedFiles(backupBatch.getUploadedFiles());
                        utilDao.saveBackupAttempt(cloudId, bkpAttempt);
                    }
                }
            } else {
                logger.debug("...else attempt..... ");
            }
        } catch (Exception e) {
            logger.trace("Error failed to save BackupAttempt ..." + e);
            logger.error("Error failed to save BackupAttempt ..." + e);
        }

    }

    /**
     * Backs up every document library of a SharePoint site and stores a delta token per list.
     * Returns "" when the backup is stopped, otherwise the token from the last list processed.
     * With no lists, it returns the incoming deltaToken unchanged.
     */
    private String findSPFiles(int cloudId, String deviceUuid, String deltaToken, String userName,
            OfficeBackupPolicy spPolicy, boolean isFullBackup, String rootDir, boolean isMail,
            ODBBackupBatch backupBatch, String bkpId, String eventHubId, String siteId,
            String productType, Cloud cloud) {
        logger.debug(siteId + "... before drive..." + deviceUuid);

        List<String> listIds = new ArrayList<String>();

        String siteName = "";
        List<String> existListId = new ArrayList<String>();

        Map<String, String> listMap = new HashMap<String, String>();
        try {
            Site site = null;
            try {
                site = retryPolicyFactory.executeWithRetry(
                        () -> getGraphClient().sites(siteId).buildRequest().get());
            } catch (GraphServiceException e) {
                e.printStackTrace();
                logger.error("..error..." + e.getMessage());
                logger.debug("..site not availabe latest ...." + e.getResponseCode());
                // A 404 means the site no longer exists. The code writes an audit entry, blocks
                // the device and records a failed batch. siteName is still "" at this point.
                if (e.getResponseCode() == 404) {
                    AuditHistory audit = new AuditHistory();
                    audit.setAction(" blocked the SharePoint Online site " + userName
                            + "  - unable to find the SharePoint site ");
                    audit.setActionByUserName("AUTO");
                    audit.setTimestamp(System.currentTimeMillis());
                    audit.setActionType(14);
                    saveStatisticToDatabase(cloudId, audit);

                    Device device = deviceDao.getDeviceInfoByUUID(cloudId, "", deviceUuid);
                    deviceDao.blockUnblockDevice(cloudId, siteName, device, true);
                    createBatchForFailedSP(cloudId, deviceUuid, userName, spPolicy);
                }
            } catch (Exception e) {
                logger.error("..error..." + e.getMessage());
                logger.debug("..site not availabe ....");
            }

            // The stop check comes before any list is read or any token is written.
            if (isBkpStopped(cloudId, bkpId)) {
                return "";
            }
            // If the site lookup failed, site is null here. The outer catch then ends list
            // discovery, but the stored list ids are still processed below.
            siteName = site.displayName;
            logger.debug(site.displayName + "... before site..." + site.name);

            existListId = msUtilDao.getListIdsForSiteId(siteId);

            ListCollectionPage listCollectionPage = retryPolicyFactory.executeWithRetry(
                    () -> getGraphClient().sites(siteId).lists().buildRequest().get());
            List<com.microsoft.graph.models.List> currentListPageVal = null;
            ListCollectionRequestBuilder nextListPage = listCollectionPage.getNextPage();
            do {
                currentListPageVal = listCollectionPage.getCurrentPage();
                for (com.microsoft.graph.models.List list : listCollectionPage.getCurrentPage()) {

                    // Only document libraries are backed up. Other list templates are skipped and
                    // are not added to listIds.
                    if (!"documentLibrary".equals(list.list.template)) {
                        continue;
                    }
                    listIds.add(list.id);
                    listMap.put(list.id, list.name);

                    logger.debug(list.name + "....list.." + list.displayName + ".." + list.id);

                    
                    // Ids returned by Graph are removed from the stored ids. The addAll below then
                    // appends only stored lists missing from this listing, so they are still
                    // processed with their saved tokens.
                    existListId.remove(list.id);
                    
                }

                nextListPage = listCollectionPage.getNextPage();
                if (nextListPage != null) {
                    listCollectionPage = nextListPage.buildRequest().get();
                }
            } while (!StringUtils.isEmpty(siteId) && currentListPageVal.size() > 0 && nextListPage != null
                    && listCollectionPage != null && nextListPage != null);

        } catch (Exception e) {
            logger.error("..error..." + e.getMessage());

        }

        
        listIds.addAll( existListId );
        
        
        List<SiteDeltaPath> siteDpLists = msUtilDao.getDeltaTokenForSite(siteId);
        // A site with no stored delta tokens is forced to a full backup, and the batch is marked
        // full to match.
        if(CollectionUtils.isEmpty(siteDpLists) ) {
            isFullBackup = true;
            if (isFullBackup) {
                msUtilDao.updateFullBkpforBatch( cloudId, bkpId );
            }   
        }
        
        for (String listId : listIds) {

            // Stopping returns "" immediately. Lists already processed keep their updated tokens,
            // and the remaining lists keep their old ones.
            if (isBkpStopped(cloudId, bkpId)) {
                return "";
            }

            String siteListName = siteName + "/" + listMap.get(listId);
            siteListName = listMap.get(listId);
            SiteDeltaPath deltaPath = msUtilDao.getDeltaTokenForSiteAndList(siteId, listId);
            // The token is reset for every list. Otherwise the token returned for the previous
            // list would be sent for this one.
            deltaToken = "";
            if (!isFullBackup) {

                if (deltaPath != null) {
                    logger.debug("...delta tokennnnnn...."+deltaPath.getDeltaToken());
                    deltaToken = deltaPath.getDeltaToken();
                    if(StringUtils.isEmpty(siteListName)) {
                        siteListName = deltaPath.getSiteName();
                    }
                }

            } else {
                deltaToken = "";
            }
            try {
                logger.debug(siteListName + "....." + siteId + "...listtoken..." + listId + "...." + deltaToken);
                logger.debug(isFullBackup + "....." + siteListName + "...listitera..." + listId + "...." + deltaToken);
                // Any failure gets exactly one retry. The retry call is not guarded, so a second
                // failure propagates out of this method before this list's token is stored.
                deltaToken = getSPFiles(cloudId, deviceUuid, deltaToken, userName, spPolicy, isFullBackup, rootDir,
                         backupBatch, bkpId, eventHubId, siteId, listId, siteListName, productType,
                        cloud);
            } catch (GraphServiceException ee) {
                logger.error("...response code ....wait 2 mins.." + ee.getResponseCode());

                try {
                    // The wait is 2 minutes (120000 ms) before retrying after a Graph error. An
                    // interrupt during the wait is ignored, and the retry still runs.
                    Thread.sleep(2 * 60 * 1000);
                } catch (InterruptedException e) {

                }
                logger.debug(" graph service exception found so retry ..... ");
                deltaToken = getSPFiles(cloudId, deviceUuid, deltaToken, userName, spPolicy, isFullBackup, rootDir,
                         backupBatch, bkpId, eventHubId, siteId, listId, siteListName, productType,
                        cloud);

            } catch (Exception ee) {
                logger.debug(" od files exception found so retry ..... ");
                deltaToken = getSPFiles(cloudId, deviceUuid, deltaToken, userName, spPolicy, isFullBackup, rootDir,
                         backupBatch, bkpId, eventHubId, siteId, listId, siteListName, productType,
                        cloud);
            }

            // The token is saved after each list, so a later stop or failure does not lose
            // progress on lists already finished.
            msUtilDao.updateDeltaTokenForSiteAndList(siteId, listId, deltaToken, siteListName);
        }
        return deltaToken;
    }

	/**
	 * Reads the delta feed of one SharePoint list's drive page by page and returns the token to
	 * resume from. It returns "" when the backup is stopped or the list is gone (404), the
	 * unchanged token on 403, and "DIFF-BLUKRYPT" when the policy names another agent.
	 */
	private String getSPFiles(int cloudId, String deviceUUID, String deltaToken, String userName,
			OfficeBackupPolicy spPolicy, boolean isFullBackup, String deviceDestCollection, ODBBackupBatch backupBatch,
			String batchId, String eventHubId, String siteId, String listId, String siteName, String productType,
			Cloud cloud) {
		LinkedList<Option> requestOptions = null;
		String deltaLink = ""; // Variable to store the deltaLink.
		DriveItemDeltaCollectionPage deltaPage = null;
		logger.debug("... getSPFiles..." + userName);
		try {
			if (!StringUtils.isEmpty(deltaToken)) {
				logger.debug("...inside delta...." + deltaToken);
				DriveItemDeltaParameterSet driveItemDeltaParameterSet = new DriveItemDeltaParameterSet();
				driveItemDeltaParameterSet.token = deltaToken;

				// A non-empty token continues from the last saved point; an empty one starts the
				// feed from the beginning.
				deltaPage = retryPolicyFactory
						.executeWithRetry(() -> getGraphClient()
								.sites(siteId).lists(listId).drive().root()
								.delta(DriveItemDeltaParameterSet.newBuilder().withToken(driveItemDeltaParameterSet.token).build())
								.buildRequest(new Option[0]).get());
			} else {
				logger.debug("...empty delta...." + deltaToken);
				deltaPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient()
						.sites(siteId).lists(listId).drive().root().delta().buildRequest(new Option[0]).get());
				logger.debug("...after empty delta...." + deltaToken);
				
			}
		} catch (Error e) {
			logger.error(deviceUUID + " ... unable to get drive so pause for 1 min ... " + userName + "..." + siteName);
		} catch (GraphServiceException e) {
			logger.debug("...graph response code...." + e.getResponseCode());
			logger.error(e.getResponseCode() + " ...inside GraphServiceException unable to get drive so pause for 1 min ... "
					+ userName + "...devuuid.." + siteName + "...list..." + listId);
			// A 404 means the list no longer exists. Its folder image and its children are saved
			// as deleted, then its delta token is dropped.
			if (e.getResponseCode() == 404) {
				/**
				 * update the backupimage as deleted for all children of this list
				 */
				logger.debug("....unable to get list... we have to delete..." + listId);
				logger.debug("...graph response code...." + siteName + "..." + deviceUUID + "...."
						+ deviceDestCollection);
				try {
					BackUpImage backUpImageold = msUtilDao.getBackupImageFolder(cloudId, siteName, "", deviceDestCollection,
							deviceUUID);
					if (backUpImageold != null) {
						logger.debug("..deleted lst...." + backUpImageold.getId().toString());
						BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
						msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImage, deviceDestCollection);
						// Path under which the children are stored: devicePath "Site" and fileName
						// "Docs" give "Site/Docs", while an empty devicePath gives "Docs".
						String newPathVal = backUpImageold.getDevicePath() + "/" + backUpImageold.getFileName();
						if (StringUtils.isEmpty(backUpImageold.getDevicePath())) {
							newPathVal = backUpImageold.getFileName();
						}
						String newDevPath = newPathVal;
						logger.debug("..deleted lst child path...." + newPathVal);
						List<BackUpImage> children = msUtilDao.getChildrenByFolder(cloudId, newPathVal,
								backUpImageold.getDeviceUUID(), deviceDestCollection);
						if (!CollectionUtils.isEmpty(children)) {
							children.forEach(image -> {
								logger.debug("..... deleting child images.... " + image.getDevicePath() + ".."
										+ image.getFileName());
								BackUpImage deletedBkpImageChild = convertToBkpImage(image.getDeviceUUID(), image);
								msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImageChild,
										deviceDestCollection);
								if (image.isFolder()) {
									List<BackUpImage> subChildrenFolders = msUtilDao.getALLSubChildrenByFolder(cloudId,
											newDevPath, backUpImageold.getDeviceUUID(), deviceDestCollection);
									if (!CollectionUtils.isEmpty(subChildrenFolders)) {
										subChildrenFolders.forEach(subimage -> {
											logger.debug("..... deleting child images sub.... "
													+ subimage.getDevicePath() + ".." + subimage.getFileName());
											BackUpImage deletedSubBkpImageChild = convertToBkpImage(subimage.getDeviceUUID(),
													subimage);
											msUtilDao.saveDeletedBackupImage(cloudId, deletedSubBkpImageChild,
													deviceDestCollection);
										});
									}
								}
							});
						}
					}
				} catch (Exception e1) {
					// A failure while marking images as deleted is only logged. The token is still
					// deleted and "" returned.
					logger.error(".. error trying to save deleted bkp image...." + e1.getMessage());
				}
				msUtilDao.deleteDeltaTokenForSiteAndList(siteId, listId);
				logger.debug(siteId + "...deleted site.. so return..." + listId);
				return "";
			}

			if (e.getResponseCode() == 403) {
				logger.debug("403...check for permisiion for user ..." + userName);
				// Keeps the caller's token so a later run resumes from the same point once access
				// is granted.
				return deltaToken;
			}

			// 410 means the token can no longer be used. It is cleared and a full backup forced,
			// so the retry below starts the feed from the beginning.
			if (e.getResponseCode() == 410) {
				logger.debug("...token is out of sync .. so empty delta....");
				deltaToken = "";
				isFullBackup = true;
			}

			// One retry after a pause. An exception from this retry leaves the method, because the
			// sibling catch blocks do not catch it.
			try {
				Thread.sleep(30000);
			} catch (InterruptedException e1) {
			}

			logger.debug(deviceUUID + "... retry for site ...");
			if (!StringUtils.isEmpty(deltaToken)) {
				requestOptions = new LinkedList<Option>();
				requestOptions.add(new QueryOption("token", deltaToken));

				LinkedList<Option> reqOptions = requestOptions;
				deltaPage = retryPolicyFactory
						.executeWithRetry(() -> getGraphClient()
								.sites(siteId).lists(listId).drive().root().delta().buildRequest(reqOptions)
										.get());

			} else {

				deltaPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient()
						.sites(siteId).lists(listId).drive().root().delta().buildRequest(new Option[0]).get());
			}

		} catch (Exception e) {
			logger.error(e.getMessage() + " ...inside Exception unable to get drive so pause for 1 min ... " + userName);
			try {
				Thread.sleep(60000);
			} catch (InterruptedException e1) {

			}
			logger.debug("... retry for site...");

			if (!StringUtils.isEmpty(deltaToken)) {
				requestOptions = new LinkedList<Option>();
				requestOptions.add(new QueryOption("token", deltaToken));

				LinkedList<Option> reqOptions = requestOptions;
				deltaPage = retryPolicyFactory
						.executeWithRetry(() -> getGraphClient()
								.sites(siteId).lists(listId).drive().root().delta().buildRequest(reqOptions)
										.get());

			} else {

				deltaPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient()
						.sites(siteId).lists(listId).drive().root().delta().buildRequest(new Option[0]).get());
			}
		}
		logger.debug("... after deltapage..." + deltaPage);

		boolean isNextPageExists = false;

		List<DriveItem> currentPage = null;
		int i = 0;
		int totalFiles = 0;
		int noOfFiles;
		do {
			// Checked before every page so a stopped batch ends without reading further pages.
			if (isBkpStopped(cloudId, batchId)) {
				return "";
			}
			// Policy is reloaded on each page, so a change of the assigned agent during a backup
			// stops it at the next page.
			spPolicy = userDao.getOfficeBackupPolicyForUserName(cloudId,userName, spPolicy.getPolicyType());
			boolean isSameAgentVal = false;
			String agentType = PCHelperConstant.getComponentName();
			if (agentType.equalsIgnoreCase(spPolicy.getMsAppBluKrypt())) {
				isSameAgentVal = true;
			}
			if (!isSameAgentVal) {
				logger.error(PCHelperConstant.getComponentName() + ".....wrong agent for backup..." + spPolicy.getMsAppBluKrypt());
				return "DIFF-BLUKRYPT";
			}

			currentPage = deltaPage.getCurrentPage();

			logger.debug("... after currentpage..." );

			List<DriveItem> newList = new ArrayList<>();
			// handleItemsForSP works on its own copy, so changes it makes to the list do not
			// affect the page's list.
			newList.addAll(currentPage);
			noOfFiles = handleItemsForSP(newList, deviceUUID, userName, cloudId, spPolicy, isFullBackup, deviceDestCollection, false, backupBatch, batchId, eventHubId, siteId, listId, siteName, productType, cloud);
			logger.debug(i + "... itempage size... " + currentPage.size());
			totalFiles = totalFiles + noOfFiles;
			logger.debug(noOfFiles + "...total files processedd...." + totalFiles);
			deltaLink = deltaPage.deltaLink();

			DriveItemDeltaCollectionRequestBuilder nextPage = deltaPage.getNextPage();
			logger.debug("....before deltalink.... " + deltaLink);

			// rebuild the delta link from the next page url when it is null
			if (deltaLink == null) {
				logger.error("... delta link is null... " + nextPage.getRequestUrl());
				deltaLink = deltaPage.getNextPage().getRequestUrl().replaceFirst(SERVICE_ROOT, "");
			}
			logger.debug("....after deltalink.... " + deltaLink);
			// Only the token is kept; the next request is rebuilt from it instead of following the
			// link.
			deltaToken = getDeltaToken(deltaLink);
			logger.debug("...token...val..." + deltaToken);

			DriveItemDeltaParameterSet driveItemDeltaParameterSet = new DriveItemDeltaParameterSet();
			driveItemDeltaParameterSet.token = deltaToken;
			// The next page is fetched by token on every pass, including the last one, where the
			// result is not used.
			deltaPage = retryPolicyFactory
					.executeWithRetry(() -> getGraphClient()
							.sites(siteId).lists(listId).drive().root()
							.delta(DriveItemDeltaParameterSet.newBuilder()
									.withToken(driveItemDeltaParameterSet.token).build())
							.buildRequest(new Option[0]).get());

			logger.debug("... after currentpage deltaToken..." );
			i++;
			// Paging continues only while the page had items and a next page exists. An empty page
			// ends the loop even if a next link was given.
			if (currentPage.size() > 0 && nextPage != null) {
				isNextPageExists = true;
				// The token is saved after each page that has a follower, so an interrupted backup
				// resumes after the last handled page. The final token is only returned.
				msUtilDao.updateDeltaTokenForSiteAndList(siteId,
						listId, deltaToken, siteName);
			} else {
				isNextPageExists = false;
			}
		} while (isNextPageExists);

		return deltaToken;

	}

  /**
   * Works in two passes over one page. The first pass maps every live folder to its id. The second
   * pass records deleted items, then queues each allowed file (or each of its versions) through
   * msUtilDao. Returns how many queued items msUtilDao reported as saved.
   */
  private int handleItemsForSP(List<DriveItem> currentPage, String deviceUUID,
      String userName, int cloudId, OfficeBackupPolicy spPolicy,
      boolean isFullBackup, String deviceDestCollection, boolean isMail,
      ODBBackupBatch backupBatch, String batchId, String eventHubId,
      String siteId, String listId, String siteName, String productType,
      Cloud cloud) {
    int file = 0;
    int folder = 0;
    int noOfFiles = 0;
    int totalSizeToUpload = 0;
    List<DriveItem> folders = new ArrayList<>();
    Map<String, String> folderMap = new HashMap<>();
    // Searching all the folders
    for (DriveItem driveItem : currentPage) {
      // Deleted items are left out of the folder map here. The second pass handles them.
      Deleted deleted = driveItem.deleted;
      if (deleted != null) {
        continue;
      }
      if (!StringUtils.isEmpty(driveItem.name)
          && driveItem.name.equalsIgnoreCase("root")) {
        logger.debug("...rooot vaal so skip...");
        continue;
      }
      if (driveItem.folder != null) {
        String basePath = "";
        String itemName = driveItem.name;
        if (driveItem.folder != null && !StringUtils.isEmpty(itemName)
            && !driveItem.name.equalsIgnoreCase("root")) {
          // For example, a parent path of "/drives/x/root:/Docs" gives "/Docs". A folder "Sub" in
          // site "SiteA" is then keyed as "SiteA/Docs/Sub".
          String parentPath = StringUtils
              .substringAfterLast(driveItem.parentReference.path, "root:");
          basePath = parentPath;
          String newPath = parentPath + "/" + driveItem.name;
          String folderPathVal = siteName + newPath;
          folder++;
          folderMap.put(folderPathVal, driveItem.id);
        }
        // Only incremental runs fill the folders list. The policy check is given the parent path
        // held in basePath.
        if (!isFullBackup) {
          boolean allow = handleSPFolderElement(basePath, basePath, spPolicy,
              deviceUUID, userName, cloudId, cloud);
          if (allow) {
            logger.debug("... folder allowed.... " + basePath + "..." + allow);
            folders.add(driveItem);
          }
        }
      }
    }
    int i = 0;
    logger.debug("......folders.... " + folders.size());
    logger.debug("... files to process... " + currentPage.size());
    boolean isLinkPolicyEnabled = false;
    if (spPolicy != null && spPolicy.isCreateLinkEnabled()) {
      isLinkPolicyEnabled = true;
    }
    i = 0;
    for (DriveItem driveItem : currentPage) {
      i++;
      logger.debug(i + "/" + currentPage.size() + "...items... " + driveItem.id);
      boolean isFolder = false;
      if (driveItem.folder != null) {
        isFolder = true;
      }
      String basePath = "";
      boolean isPresent = true;
      String itemName = driveItem.name;
      Deleted deleted = driveItem.deleted;
      if (deleted != null) {
        logger.debug(
            isLinkPolicyEnabled + "....handle deleted files case......"
                + driveItem.id);
        try {
          String parentPath = StringUtils
              .substringAfterLast(driveItem.parentReference.path, "root:");
          // This can produce "SiteA//Docs". Unlike the file paths further down, the doubled slash
          // is not collapsed before this lookup.
          basePath = siteName + "/" + parentPath;

          BackUpImage backUpImageold = msUtilDao.getBackupImageForItemId(cloudId, driveItem.id, basePath, deviceDestCollection, deviceUUID);
          if (backUpImageold != null) {
            logger.debug(backUpImageold + "...deleted file...." + backUpImageold.isLinkGenerated() + ".." + backUpImageold.getFileName());
          }
          // Link-generated records are not copied to the deleted set. A folder record with no
          // device path is skipped entirely, including the link cleanup below.
          if (backUpImageold != null && !backUpImageold.isLinkGenerated()) {
            if (backUpImageold.isFolder()
                && StringUtils.isEmpty(backUpImageold.getDevicePath())) {
              continue;
            }
            BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID,
                backUpImageold);
            msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImage, deviceDestCollection);
          }
          // with the link policy enabled, also remove the cp file entries
          if (backUpImageold != null && isLinkPolicyEnabled) {
            BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID,
                backUpImageold);
            msUtilDao.checkAndDeleteCPFile(cloudId, driveItem.id, deviceUUID,
                productType, deletedBkpImage, deviceDestCollection);
          }
        } catch (Exception e) {
          logger.error(
              ".. error trying to save deleted bkp image...." + e.getMessage());
        }
        continue;
      }
      if (!StringUtils.isEmpty(driveItem.name)
          && driveItem.name.equalsIgnoreCase("root")) {
        logger.debug("...rooot vaal so skip...");
        continue;
      }
      // Folders were handled in the first pass. The second pass records only files.
      if (driveItem.folder != null) {
        continue;
      } else if (driveItem.folder != null && !StringUtils.isEmpty(itemName)
          && !driveItem.name.equalsIgnoreCase("root")) {
        String parentPath = StringUtils
            .substringAfterLast(driveItem.parentReference.path, "root:");
        basePath = parentPath;
        String newPath = parentPath + "/" + driveItem.name;
        folder++;
      } else if (driveItem.file != null) {
        file++;
        String parentPath = StringUtils
            .substringAfterLast(driveItem.parentReference.path, "root:");
        basePath = siteName + "/" + parentPath;
      }
      if (StringUtils.isEmpty(basePath)) {
        basePath = "";
      }
      boolean isFileAllowed = handleSPElement(basePath, itemName,
          driveItem.size, spPolicy, deviceUUID, userName, cloudId, isMail);

      String appDisplayName = PCHelperConstant.getGraphAppName();
      logger.debug("...graph app name...." +appDisplayName);
      // .url files last modified by the named app, by Microsoft Graph, or by the configured Graph
      // app are never queued.
      if (itemName.endsWith(".url") && driveItem.lastModifiedBy != null
          && driveItem.lastModifiedBy.application != null
          && driveItem.lastModifiedBy.application.displayName != null
          && (driveItem.lastModifiedBy.application.displayName
              .contains("Parablu Inc")
              || driveItem.lastModifiedBy.application.displayName
                  .contains("Microsoft Graph")
              || (!StringUtils.isEmpty(appDisplayName) && driveItem.lastModifiedBy.application.displayName
                  .equals(appDisplayName)))) {
        continue;
      }
      if (!isFileAllowed) {
        logger.debug("...file cannot be allowed... " + itemName);
        continue;
      }
      // spPolicy must be non-null by this point, because handleSPElement has already dereferenced
      // it.
      boolean backupAllVersions = spPolicy.isBackupAllVersions();
      // intValue keeps only 32 bits, so a size of 2 GiB or more does not fit. totalSizeToUpload is
      // an int too.
      int driveItemSize = driveItem.size.intValue();
      //crawl versions
      if(backupAllVersions) {
        int maxVersions = spPolicy.getCrawlVersions();
        logger.debug(maxVersions + "..crawlversions....." + driveItem.name + "......"
            + driveItem.id + "..." + driveItem.deleted + "...site and list....." + siteId + "..." + listId);
        // $top caps both version requests at the policy's crawl-versions count.
        DriveItemVersionCollectionPage driveItemVersionCollectionPage = getGraphClient().sites(siteId).lists(listId).drive().items(driveItem.id).versions().buildRequest(Arrays.asList(new QueryOption("$top",maxVersions))).get();
        ListItemVersionCollectionPage listItemVersionCollectionPage = getGraphClient().sites(siteId).lists(listId).drive().items(driveItem.id).listItem().versions().buildRequest(Arrays.asList(new QueryOption("$top",maxVersions))).get();
        List<String> versionIdList = new ArrayList<String>();
        Map<String,Long> versionDateMap = new HashMap<String,Long>();
        Map<String,Long> versionSizeMap = new HashMap<String,Long>();
        Set<String> itemDeleted = new HashSet<String>();
        if(driveItemVersionCollectionPage != null) {
          List<DriveItemVersion> currentVersionsPage = driveItemVersionCollectionPage.getCurrentPage();
          // Versions are read in the order returned. Reading stops at the first version already
          // backed up at the same path and name. Every version before it is queued.
          for(DriveItemVersion driveItemVersion : currentVersionsPage) {
            BackUpImage backUpImageold = msUtilDao.getBackupImageForItemIdAndVersionId(cloudId, driveItem.id, driveItemVersion.id, deviceDestCollection, deviceUUID);
            // Normalises the path, for example "SiteA//Docs/" becomes "SiteA/Docs", so it can be
            // compared with the stored device path.
            basePath = basePath.replaceAll("//", "/");
            if(basePath.endsWith("/")) {
              basePath = basePath.substring(0,basePath.lastIndexOf('/'));
            }
            // An existing record under another path or name means the item was moved or renamed.
            // The old record is saved as deleted once per item, and this version is treated as
            // new. After that, versions still matching the old record are skipped.
            if(backUpImageold != null && !(basePath.equalsIgnoreCase(backUpImageold.getDevicePath()) && driveItem.name.equalsIgnoreCase(backUpImageold.getFileName()))) {
              basePath = basePath.replaceAll("//", "/");
              logger.debug(basePath + "......file already exists but moved......" + backUpImageold.getDevicePath());
              if(!itemDeleted.contains(driveItem.id)) {
                if (backUpImageold != null && !backUpImageold.isLinkGenerated()) {
                  BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
                  msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImage, deviceDestCollection);
                  itemDeleted.add(driveItem.id);
                }
                backUpImageold = null;
              } else {
                continue;
              }
            }
            if(backUpImageold != null) {
              // If the last recorded version was deleted, the item is backed up again instead of
              // stopping.
              boolean checkLastVersionIsDeleted =  msUtilDao.isLastVersionDeletedForItemId(cloudId, driveItem.id, deviceUUID, deviceDestCollection);
              if(checkLastVersionIsDeleted) {
                logger.debug("....last version deleted so backup again ...." + driveItem.name);
                backUpImageold = null;
              }
            }
            if(backUpImageold != null) {
              break;
            } else {
              logger.debug(".....driveitem and version....." + driveItem.name + "...." + driveItemVersion.id);
              versionIdList.add(driveItemVersion.id);
              if(driveItemVersion.lastModifiedDateTime != null) {
                versionDateMap.put(driveItemVersion.id, driveItemVersion.lastModifiedDateTime.toInstant().toEpochMilli());
              }
              versionSizeMap.put(driveItemVersion.id, driveItemVersion.size);
            }
          }
          
          // Sorts version ids numerically as major.minor, oldest first. For example,
          // "10.0","2.0","1.0" becomes "1.0","2.0","10.0". An id without a dot counts as minor 0.
          // A non-numeric part throws NumberFormatException.
          versionIdList.sort((v1, v2) -> {
            String[] version1 = v1.split("\\.");
            String[] version2 = v2.split("\\.");

            int majorCompare = Integer.compare(Integer.parseInt(version1[0]),
                Integer.parseInt(version2[0]));
            if (majorCompare != 0) {
              return majorCompare;
            }

            int minor1 = version1.length > 1 ? Integer.parseInt(version1[1])
                : 0;
            int minor2 = version2.length > 1 ? Integer.parseInt(version2[1])
                : 0;

            return Integer.compare(minor1, minor2);
          });
          
          for (String driveItemVersion : versionIdList) {
            DriveFileInfo driveFileInfo = createDriveFileInforOd(deviceUUID,
                userName, isFullBackup, batchId, siteId, listId, folderMap,
                driveItem, isFolder, basePath, isPresent, itemName,
                driveItemVersion);
            if(versionDateMap.get(driveItemVersion) != null) {
              driveFileInfo.setO365LastModifiedTime(
                  versionDateMap.get(driveItemVersion).longValue());
            }
            if(versionSizeMap.get(driveItemVersion) != null) {
              // If a version has no size, the previous version's size (or the item size) carries
              // over into the total.
              driveItemSize = versionSizeMap.get(driveItemVersion).intValue();
            }
            totalSizeToUpload = totalSizeToUpload + driveItemSize;
            boolean itemSaved = msUtilDao.saveDriveItem(cloudId,
                driveFileInfo);
            // The event hub time is refreshed after every save, whether or not the save succeeded.
            msUtilDao.updateEventHubTime(cloudId, eventHubId);
            if (itemSaved) {
              noOfFiles++;
            }
          }
        }
      } else {
        // With an empty version id, no version is set, so the entry stands for the current file.
        DriveFileInfo driveFileInfo = createDriveFileInforOd(deviceUUID, userName, isFullBackup, batchId, siteId, listId, folderMap, driveItem, isFolder, basePath, isPresent, itemName, "");
        totalSizeToUpload = totalSizeToUpload + driveItemSize;
        boolean itemSaved = msUtilDao.saveDriveItem(cloudId, driveFileInfo);
        msUtilDao.updateEventHubTime(cloudId, eventHubId);
        if (itemSaved) {
          noOfFiles++;
        }
      }
    }
    // Folder entries are written after all files, under the batch's device UUID. backupBatch is
    // dereferenced only when the map is non-empty.
    folderMap.forEach((path, itemId) -> {
      FolderFileInfo folderFileInfo = new FolderFileInfo();
      folderFileInfo.setItemId(itemId);
      folderFileInfo.setItemPath(path);
      folderFileInfo.setDeviceUUID(backupBatch.getDeviceUUID());
      msUtilDao.saveFolderItem(folderFileInfo);
    });
    logger.debug(folder + ".....folder + file......." + file);
    logger.debug(".....nooffiles....." + noOfFiles);
    return noOfFiles;
  }
  
  /**
   * The parent id is found by matching the collapsed item path against folderMap keys. For
   * example, "SiteA/Docs/Sub" matches the key built for folder Sub. No match leaves an empty
   * parent id.
   */
  private DriveFileInfo createDriveFileInforOd(String deviceUUID,String userName,boolean isFullBackup,String batchId, String siteId, String listId, Map<String, String> folderMap, DriveItem driveItem
      , boolean isFolder, String basePath, boolean isPresent, String itemName, String versionId) {
    DriveFileInfo driveFileInfo = new DriveFileInfo();
    driveFileInfo.setDeviceUUID(deviceUUID);
    String folderPath = basePath;
    folderPath = folderPath.replaceAll("//", "/");
    driveFileInfo.setItemPath(folderPath);
    driveFileInfo.setItemName(itemName);
    driveFileInfo.setItemId(driveItem.id);
    driveFileInfo.setSharePoint(true);
    driveFileInfo.setSiteId(siteId);
    driveFileInfo.setListId(listId);
    if(!StringUtils.isEmpty(versionId)) {
      driveFileInfo.setVersionId(versionId);
    }
    driveFileInfo.setFolder(isFolder);
    driveFileInfo.setFilePresent(isPresent);
    driveFileInfo.setOperation("FILE");
    driveFileInfo.setBackupBatchId(batchId);
    driveFileInfo.setFullBackup(isFullBackup);
    String folderItemId = "";
    if (folderMap.get(folderPath) != null) {
      folderItemId = folderMap.get(folderPath);
    }
    // Falls back to the creation time. If both times are null, this throws.
    if (driveItem.lastModifiedDateTime != null) {
      driveFileInfo.setO365LastModifiedTime(
          driveItem.lastModifiedDateTime.toInstant().toEpochMilli());
    } else {
      driveFileInfo.setO365LastModifiedTime(
          driveItem.createdDateTime.toInstant().toEpochMilli());
    }
    driveFileInfo.setParentItemId(folderItemId);

    driveFileInfo.setUserName(userName);
    driveFileInfo.setSize(driveItem.size);
    return driveFileInfo;
  }

  /**
   * Checks run in this order: legal hold (allow all), inclusion, exclusion, extension, then size.
   * Each check returns false as soon as it fails. Path and file name are lower-cased first, so a
   * null name throws.
   */
  public boolean handleSPElement(String path, String fileName, Long fileSize,
      OfficeBackupPolicy spPolicy, String deviceUUID, String userName,
      int cloudId, boolean isMail) {
    boolean allow = false;
    path = path.toLowerCase();
    fileName = fileName.toLowerCase();
    if (spPolicy.isLegalHoldEnabled()) {
      logger.debug("...allow all .. becoz legal hold enabled ...");
      return true;
    }
    List<BackupFolders> inclusionbackupFolders = spPolicy.getBackupFolders();
    if (CollectionUtils.isEmpty(inclusionbackupFolders)) {
      inclusionbackupFolders = new ArrayList<>();
    }
    // Device-level entries are added to the list obtained from the policy.
    addDeviceLevelInclusion(deviceUUID, userName, cloudId,
        inclusionbackupFolders);
    allow = checkForOdbBackupFolders(path, path, inclusionbackupFolders);
    if (!allow) {
      return allow;
    }
    List<ExcludedFolders> excludedFolders = spPolicy.getExcludedFolders();
    if (CollectionUtils.isEmpty(excludedFolders)) {
      excludedFolders = new ArrayList<>();
    }
    addDeviceLevelExclusion(deviceUUID, userName, cloudId, excludedFolders);
    allow = checkForPathNotExcluded(path, path, excludedFolders);
    if (!allow) {
      logger.error("... file not under excluded path..." + path);
      return allow;
    }
    allow = checkForExtensions(fileName, spPolicy.getInclusionFilter(),
        spPolicy.getFilterType());
    if (!allow) {
      logger.error("... file not allowed becoz of extension..." + fileName);
      return allow;
    }
    // Mail items skip the size limit. Otherwise maxFileSize must parse as a long, or this throws.
    if (!isMail) {
      boolean skipFileBasedonSize = checkFileSize(fileSize,
          Long.parseLong(spPolicy.getMaxFileSize()));
      if (skipFileBasedonSize) {
        logger.error(".. file size is bigger for onedrive..." + fileSize + "....." + spPolicy.getMaxFileSize());
        return false;
      }
    }
    return allow;
  }

  /**
   * Folder variant of handleSPElement with no extension or size check. actualPath keeps its case,
   * and only path is lower-cased.
   */
  public boolean handleSPFolderElement(String actualPath, String path,
      OfficeBackupPolicy spPolicy, String deviceUUID, String userName,
      int cloudId, Cloud cloud) {
    boolean allow = false;
    path = path.toLowerCase();
    if (spPolicy.isLegalHoldEnabled()) {
      logger.debug("...allow all .. becoz legal hold enabled ...");
      return true;
    }
    List<BackupFolders> inclusionbackupFolders = spPolicy.getBackupFolders();
    if (CollectionUtils.isEmpty(inclusionbackupFolders)) {
      inclusionbackupFolders = new ArrayList<>();
    }
    addDeviceLevelInclusion(deviceUUID, userName, cloudId,
        inclusionbackupFolders);

    allow = checkForBackupFolders(actualPath, path, inclusionbackupFolders,
        false, cloud);
    if (!allow) {
      return allow;
    }
    List<ExcludedFolders> excludedFolders = spPolicy.getExcludedFolders();
    if (CollectionUtils.isEmpty(excludedFolders)) {
      excludedFolders = new ArrayList<>();
    }
    addDeviceLevelExclusion(deviceUUID, userName, cloudId, excludedFolders);
    allow = checkForPathNotExcluded(actualPath, path, excludedFolders);
    if (!allow) {
      return allow;
    }

    return allow;
  }

  @Override
  public List<User> getAllSitesForOfficeBackupPolicy(int cloudId,
      String policyName) {
    return userDao.getAllSitesForOfficeBackupPolicy(cloudId, policyName);
  }

  /**
   * Recursively collects all sub folders of the given folder, mapping each
   * folder id to its path under "In-Place Archive/".
   */
  private static List<Folder> findAllSubFolders(ExchangeService service,
      FolderId parentFolderId, String parentPath,
      List<Folder> archivelistFolderItems, Map<String, String> folderPathMap) {

    try {
      // Integer.MAX_VALUE as the view size asks for all children in one call.
      FindFoldersResults foundFolders = service.findFolders(parentFolderId,
          new FolderView(Integer.MAX_VALUE));

      for (Folder subFolder : foundFolders) {
        String path = IN_PLACE_ARCHIVE + parentPath + "/"
            + subFolder.getDisplayName();

        logger.debug("...before replacepath..." + path);

        // Strips every occurrence of the prefix before adding it back once. For example, parent
        // "In-Place Archive/Inbox" and child "A" give "In-Place Archive/Inbox/A". A top-level
        // child gives "In-Place Archive/A".
        path = path.replaceAll(IN_PLACE_ARCHIVE, "");

        // Removes at most 15 leading slashes.
        for (int i = 0; i < 15; i++) {
          if (path.startsWith("/")) {
            path = path.replaceFirst("/", "");
          }
        }

        logger.debug("...after replacepath..." + path);
        path = IN_PLACE_ARCHIVE + path;

        logger.debug(path + ".....folder...." + subFolder.getDisplayName());

        archivelistFolderItems.add(subFolder);
        folderPathMap.put(subFolder.getId().getUniqueId(), path);
        findAllSubFolders(service, subFolder.getId(), path,
            archivelistFolderItems, folderPathMap);
      }
    } catch (Exception e) {
      // Any failure ends this branch of the walk. The folders collected so far are still returned.
      e.printStackTrace();
    }

    return archivelistFolderItems;
  }

	/*
	 * Spring service that reads a user's Exchange in-place archive through EWS and records each
	 * changed item as a drive item; the remaining methods hand straight through to the DAOs.
	 */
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
					folderPathMap.put(folder.getId().getUniqueId(), IN_PLACE_ARCHIVE + folder.getDisplayName());
					findAllSubFolders(service, folder.getId(), folder.getDisplayName(), archivelistFolderItems, folderPathMap);
				}

			}
			logger.debug("......inplace after ... " + archivelistFolderItems.size());

			// A set, so each folder is synced once even if it was listed twice. Iteration order is
			// not kept.
			Set<String> idSet = new HashSet<String>();
			int allowedFolderCount = 0;
			for (Folder folder : archivelistFolderItems) {
				String folPath = folderPathMap.get(folder.getId().getUniqueId());

				logger.debug("...iteratingfoldpathlatest..." + allowedFolderCount + "..." + folPath);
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

				allowedFolderCount++;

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
					// Only a batch read in this pass can ask for another one.
					hasMoreItems = false;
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
				String path = IN_PLACE_ARCHIVE + entry.getKey();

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
	 * builds its own pool of two threads and shuts it down. The token uses client credentials for
	 * the outlook.office365.com resource. On any failure, or after 30 seconds without a result, an
	 * empty string is returned.
	 */
	public static synchronized String getEWSAccesToken(String clientId, String secret, String tenantId) {
		String accessToken = "";
		ExecutorService es = Executors.newFixedThreadPool(2);
		try {
			AuthenticationContext context = new AuthenticationContext(
					AUTHORITY + tenantId, false, es);
			AuthenticationCallback callback = new AuthenticationCallback() {
				public void onSuccess(final Object result) {
					logger.debug("received token");
				}

				public void onFailure(final Throwable exc) {
					throw new RuntimeException(exc);
				}
			};
			logger.debug(tenantId + ".... requesting token ...." + clientId);
			Future<AuthenticationResult> future = context.acquireToken(RESOURCE,
					new ClientCredential(clientId, secret), callback);
			AuthenticationResult result = future.get(30L, TimeUnit.SECONDS);
			accessToken = result.getAccessToken();
			logger.debug("...ews clientid and secret ....");
		} catch (Exception e) {
			logger.error("...error trying ...." + e.getMessage());
		} finally {
			es.shutdown();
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
			Request request = new Request.Builder().url(siteUrl).build();

			OkHttpClient okHttpClient = Graph.getInstance().getOkHttpClient();
			Call call = okHttpClient.newCall(request);
			Response response = call.execute();
			int responseCode = response.code();
			logger.debug("...response code..." + responseCode);
			// The body is read once. A body that is not JSON, or has no "id", lands in the generic
			// catch and is only logged.
			String bodyStr = response.body().string();
			logger.debug("...." + bodyStr);
			JSONObject jsonObject = new JSONObject(bodyStr);
			rootFolderId = (String) jsonObject.get("id");
		} catch (GraphServiceException e) {
			if (e.getResponseCode() == 429) {
				logger.error(" ...inside GraphServiceException and 429 case... ");
				// success set to true means try again. The loop ends when a request returns an id
				// or fails other than with a 429, which is retried after a two-minute wait.
				boolean success = true;
				try {
					Thread.sleep(120000);
				} catch (InterruptedException e1) {
				}
				// keep retrying while the service throttles the request
				do {
					try {
						Request request = new Request.Builder().url(siteUrl).build();

						OkHttpClient okHttpClient = Graph.getInstance().getOkHttpClient();
						Call call = okHttpClient.newCall(request);
						Response response = call.execute();
						int responseCode = response.code();
						logger.debug("...response code..." + responseCode);
						String bodyStr = response.body().string();
						logger.debug("...." + bodyStr);
						JSONObject jsonObject = new JSONObject(bodyStr);
						rootFolderId = (String) jsonObject.get("id");
						success = false;
					} catch (GraphServiceException ew) {
						success = ew.getResponseCode() == 429;
						if (success) {
							try {
								Thread.sleep(120000);
							} catch (InterruptedException e1) {
							}
						}
					}

					catch (Exception eee) {
						logger.error("...error trying to get ee..." + eee.getMessage());
						success = false;
					}
				} while (success);
				logger.error("GraphServiceException....", e);
			}
		} catch (Exception e) {
			logger.error("graph exception to delete:", e.getMessage());
		}
		return rootFolderId;
	}

    /**
     * Resolves the directory id for an address by trying three Graph filters in turn: mail, then
     * userPrincipalName equal to the address, then userPrincipalName equal to the stored user
     * name. Each query asks for one result, so the loops take at most one id. Returns "" when
     * nothing matches or a Graph error other than 429 is raised.
     */
    private String getAzureUserId(String emailId) {
        String userId = "";

        try {

            // single quotes are doubled so the value stays inside the OData string literal
            UserCollectionPage iUserCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users()
                    .buildRequest(new Option[0])
                    .filter(
                            "mail eq '" + StringUtils.replace(emailId, "'", "''") + "'")
                    .top(1)
                    .get());

            for (com.microsoft.graph.models.User userObj : iUserCollectionPage
                    .getCurrentPage()) {
                logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);

                userId = userObj.id;
            }
            if (StringUtils.isEmpty(userId)) {

                iUserCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users()
                        .buildRequest(new Option[0])
                        .filter(
                                "userPrincipalName eq '" + StringUtils.replace(emailId, "'", "''") + "'")
                        .top(1)
                        .get());

                for (com.microsoft.graph.models.User userObj : iUserCollectionPage
                        .getCurrentPage()) {
                    logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);

                    userId = userObj.id;
                }
            }
            if (StringUtils.isEmpty(userId)) {

                // The third attempt uses the stored user record for this address, looked up with
                // the fixed first argument 1, because its user name can differ from the address.
                User user = userDao.getUserDetailsForEmail(1, emailId);
                if (user != null) {
                    iUserCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users()
                            .buildRequest(new Option[0])
                            .filter(
                                    "userPrincipalName eq '" + StringUtils.replace(user.getUserName(), "'", "''") + "'")
                            .top(1)
                            .get());

                    for (com.microsoft.graph.models.User userObj : iUserCollectionPage
                            .getCurrentPage()) {
                        logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);

                        userId = userObj.id;
                    }
                }
            }
        } catch (GraphServiceException ee) {
            // On 429 (too many requests) it waits 120000 ms, two minutes, and then repeats the
            // whole lookup from the mail filter through a recursive call.
            if (ee.getResponseCode() == 429) {

                try {
                    Thread.sleep(120000);
                } catch (InterruptedException e) {
                }
                userId = getAzureUserId(emailId);

            }

        }
        return userId;
    }

    @Override
    public CloudPropertyElement getCloudPropertyElement(int cloudId) {

        CloudProperties cloudProperties = cloudDao.getCloudProperties(cloudId);
        CloudPropertyElement cloudPropertyElement = null;
        // Returns null when the cloud has no stored properties.
        if (cloudProperties != null) {
            cloudPropertyElement = new CloudPropertyElement();
            BeanUtils.copyProperties(cloudProperties, cloudPropertyElement);

        }
        return cloudPropertyElement;

    }

    /**
     * Marks the batch QUEUED, saves it, saves a matching attempt with error code "0", and then
     * refreshes the device overview. Any failure is logged and swallowed, so callers always get a
     * batch object back.
     */
    public BackupBatch startQueuedBackupBatch( BackupBatch backupBatchOdb, Cloud cloud, int uploadedFiles, final long totalFiles, int errorCode, long batchStartTimestamp,boolean fullBackup) {
        logger.debug("calling start backup Batch ..."+uploadedFiles);
        BackupBatch backupBatch = new BackupBatch();
        try {
            int cloudId = cloud.getCloudId();
            String jobType = "BACKUP";
            String totalNoOfFiles = "" + backupBatchOdb.getNoOfFiles();
            String deviceUUID = backupBatchOdb.getDeviceUUID();
            logger.debug(" ************ "+backupBatchOdb.getErrorCode());
            Device device = deviceDao.getDeviceInfoByUUID(cloudId, "", deviceUUID);

            if (!StringUtils.isEmpty(totalNoOfFiles)) {
                int tot = Integer.parseInt(totalNoOfFiles);
                if (tot < totalFiles) {
                    totalNoOfFiles = "" + totalFiles;
                }
            }
            DeviceBackupOverView deviceBackupOverView = deviceDao.getDeviceBkpOverviewForDeviceUUID(cloudId, deviceUUID);

            // A full backup is forced when the device has no overview yet or the overview never
            // recorded a first start time. This check must stay ahead of updateBackupOverview,
            // which creates the overview or fills that start time.
            if (deviceBackupOverView == null
                    || (!fullBackup && StringUtils.isEmpty(deviceBackupOverView.getFirstBkpStartTime()))) {
                fullBackup = true;
            }
            backupBatch.setMsBatch(false);
            backupBatch.setId(backupBatchOdb.getId());
            backupBatch.setUserName(backupBatchOdb.getUserName());
            backupBatch.setDeviceName(backupBatchOdb.getDeviceName());
            backupBatch.setDeviceUUID(deviceUUID);
            backupBatch.setStatus(PCHelperConstant.BACKUP_STATUS.QUEUED.toString());
            backupBatch.setJobType(jobType);
            backupBatch.setBatchStartTimestamp(batchStartTimestamp);
            backupBatch.setTotalNoOfFiles(totalNoOfFiles);

            // If no device is found for the UUID, this line throws. The catch below only logs, so
            // the batch is returned partly filled and is never saved.
            backupBatch.setDeviceName(device.getDeviceName());
            // The end time is set to now so that updateBackupOverview records the last end time
            // from the batch rather than from its own fallback.
            backupBatch.setBatchEndTimestamp(System.currentTimeMillis());
            backupBatch.setErrorCode(backupBatchOdb.getErrorCode());
            backupBatch.setFullBackup(fullBackup);

            backupBatch.setDeviceType(device.getDeviceType());
            utilDao.saveBackupBatch(cloudId, backupBatch);
            BackupAttempt attempt = new BackupAttempt();
            BeanUtils.copyProperties(backupBatch, attempt);
            attempt.setBatchId(backupBatch.getId().toString());
            // copyProperties also copies the batch id into the attempt. Clearing it keeps the
            // attempt from carrying that id; the batch is referenced only through batchId.
            attempt.setId(null);
            attempt.setErrorCode("0");
            attempt.setBatchStartTimestamp(batchStartTimestamp);
            attempt.setStatus(PCHelperConstant.BACKUP_STATUS.QUEUED.toString());
            utilDao.saveBackupAttempt(cloudId, attempt);
            updateBackupOverview(cloudId, jobType, deviceUUID, device, backupBatch, errorCode);
            logger.debug(" after updateoverview..");

        }catch (Exception e) {
            logger.trace("Error failed to save backupBatch ..."+e);
            logger.error("Error failed to save backupBatch ..."+e.getMessage());
        }
        logger.debug("end of calling method backup Batch ...");


        return backupBatch;
    }

    /**
     * Same sequence as startQueuedBackupBatch but with status SCANNING. It does not set the end
     * time, device type or msBatch flag, and it does not force a full backup.
     */
    public BackupBatch startScanningBackupBatch( BackupBatch backupBatchOdb, Cloud cloud, int uploadedFiles, final long totalFiles, int errorCode, long batchStartTimestamp,boolean fullBackup) {
        logger.debug("calling start backup Batch ..."+uploadedFiles);
        BackupBatch backupBatch = new BackupBatch();
        try {
            int cloudId = cloud.getCloudId();
            String jobType = "BACKUP";
            String totalNoOfFiles = "" + backupBatchOdb.getNoOfFiles();
            String deviceUUID = backupBatchOdb.getDeviceUUID();
            logger.debug(" ************ "+backupBatchOdb.getErrorCode());

            Device device = deviceDao.getDeviceInfoByUUID(cloudId, "", deviceUUID);
            if (!StringUtils.isEmpty(totalNoOfFiles)) {
                int tot = Integer.parseInt(totalNoOfFiles);
                if (tot < totalFiles) {
                    totalNoOfFiles = "" + totalFiles;
                }
            }
            backupBatch.setId(backupBatchOdb.getId());
            backupBatch.setUserName(backupBatchOdb.getUserName());
            backupBatch.setDeviceName(backupBatchOdb.getDeviceName());
            backupBatch.setDeviceUUID(deviceUUID);
            backupBatch.setStatus(PCHelperConstant.BACKUP_STATUS.SCANNING.toString());
            backupBatch.setJobType(jobType);
            backupBatch.setBatchStartTimestamp(batchStartTimestamp);
            backupBatch.setTotalNoOfFiles(totalNoOfFiles);
            backupBatch.setDeviceName(device.getDeviceName());
            backupBatch.setErrorCode(backupBatchOdb.getErrorCode());
            backupBatch.setFullBackup(fullBackup);

            utilDao.saveBackupBatch(cloudId, backupBatch);
            BackupAttempt attempt = new BackupAttempt();
            BeanUtils.copyProperties(backupBatch, attempt);
            attempt.setBatchId(backupBatch.getId().toString());
            attempt.setId(null);
            attempt.setErrorCode("0");
            attempt.setStatus(PCHelperConstant.BACKUP_STATUS.SCANNING.toString());
            utilDao.saveBackupAttempt(cloudId, attempt);
            updateBackupOverview(cloudId, jobType, deviceUUID, device, backupBatch, errorCode);
            updateOverViewStatusScan(cloudId, deviceUUID, PCHelperConstant.BACKUP_STATUS.SCANNING.toString());
            logger.debug(" after updateoverview..");

        }catch (Exception e) {
            logger.trace("Error failed to save backupBatch ..."+e);
            logger.error("Error failed to save backupBatch ..."+e.getMessage());
        }
        logger.debug("end of calling method backup Batch ...");

        return backupBatch;
    }

    // Update DeviceBackupOverView
    private void updateBackupOverview(int cloudId, String jobType, String deviceUUID, Device device, BackupBatch backupBatch, int errorCode) {

        // Get deviceBackupOverView object from database & updated values
        DeviceBackupOverView overView = deviceDao.getDeviceBkpOverviewForDeviceUUID(cloudId, deviceUUID);
        // When no overview exists, a new one is built from stored history, and none of this
        // batch's values are applied on this call.
        if (overView == null) {
            logger.debug(" No device backup ....");
            // Create a new DeviceBackupOverView
            saveDeviceBackupOverView(cloudId, device);
        } else {
            logger.debug(backupBatch + " update device backup ...." + backupBatch.getBatchStartTimestamp());
            // The first start time is written only once and later batches never overwrite it.
            if (StringUtils.isEmpty(overView.getFirstBkpStartTime())) {
                String firstBkpStartTime = getDateInFormat(backupBatch.getBatchStartTimestamp());
                overView.setFirstBkpStartTime(firstBkpStartTime);
            }

            String lastBkpStartTime = getDateInFormat(backupBatch.getBatchStartTimestamp());
            overView.setLastBkpStartTime(lastBkpStartTime);
            if (backupBatch.getBatchEndTimestamp() > 0) {
                overView.setLastBkpEndTime(getDateInFormat(backupBatch.getBatchEndTimestamp()));
            } else {
                overView.setLastBkpEndTime(getDateInFormat(System.currentTimeMillis()));
            }
            overView.setLastBkpStatus(backupBatch.getStatus());
            overView.setTotalNoOfFiles(backupBatch.getTotalNoOfFiles());
            logger.debug("TotalNoOfFiles : " + backupBatch.getTotalNoOfFiles() + " UploadedFiles : "
                    + backupBatch.getUploadedFiles());
            overView.setNoOfFilesRemaining(getNoOfFilesRemaining(backupBatch.getTotalNoOfFiles(), backupBatch.getUploadedFiles()));
            logger.debug(overView.getNoOfSuccessfulBackups() + "Backup/Restore Status*" + backupBatch.getStatus() + "**");

            logger.debug(errorCode + "...noofsuccessfulbkps... " + overView.getNoOfSuccessfulBackups());
            // Only a COMPLETED status, compared ignoring case, counts as a success and updates the
            // size and file totals.
            if (BackupBatch.STATUS.COMPLETED.toString().equalsIgnoreCase(backupBatch.getStatus())) {
                String lastSuccessfulBkp = getDateInFormat(backupBatch.getBatchEndTimestamp());
                overView.setLastSuccessfulBkp(lastSuccessfulBkp);
                overView.setLastSuccessfulBackupStartTime(backupBatch.getBatchStartTimestamp());
                overView.setLastSuccessfulBackupEndTime(backupBatch.getBatchEndTimestamp());
                logger.debug(device.getUserName() + " @#@# Backup  Completed ........." + device.getDeviceName());

                logger.debug("...totalfilllll....." + backupBatch.getUploadedFiles() + "..." + backupBatch.getTotalNoOfFiles());

                long noOfSuccessfulBackups = overView.getNoOfSuccessfulBackups();
                    overView.setNoOfSuccessfulBackups(noOfSuccessfulBackups + 1);

                    // The first-backup fields are filled only once. The end time prefers the
                    // earliest end date the DAO returns and otherwise uses this batch's end.
                    if (StringUtils.isEmpty(overView.getFirstBkpEndTime())) {
                    logger.debug(" ..firstbkp empty....");
                    Long firstBkpEndTime = utilDao.getFirstBackupEndDate(cloudId, device.getUserName(), device.getDeviceUUID());
                    logger.debug(" ..firstbkp empty...." + firstBkpEndTime);

                    if (firstBkpEndTime != null) {
                        String firstSuccessfulEndBkp = getDateInFormat(firstBkpEndTime);
                        overView.setFirstBkpEndTime(firstSuccessfulEndBkp);
                    } else {
                        overView.setFirstBkpEndTime(lastSuccessfulBkp);
                    }
                        if (StringUtils.isNotEmpty(backupBatch.getUploadedSize())) {
                            // Uploaded size is parsed as a long and divided by 1024, for example
                            // "5242880" becomes 5120. A non-numeric value throws out of this
                            // method into the caller's catch.
                            overView.setFirstFullBkpTotalSizeOfFiles(Long.parseLong(backupBatch.getUploadedSize()) / 1024);
                        } else {
                            overView.setFirstFullBkpTotalSizeOfFiles(0);
                        }
                        overView.setFirstFullBkpNoOfFiles(getActualUploadedFiles(backupBatch.getUploadedFiles()));
                    }
                    if (StringUtils.isNotEmpty(backupBatch.getUploadedSize())) {
                        overView.setLastSucessfulBkpTotalSizeOfFiles(Long.parseLong(backupBatch.getUploadedSize()) / 1024);

                    } else {
                        overView.setLastSucessfulBkpTotalSizeOfFiles(0);
                    }
                    overView.setLastSucessfulBkpNoOfFiles(getActualUploadedFiles(backupBatch.getUploadedFiles()));
                overView.setCurrentlyRunningBkpNoOfFiles(0);
                overView.setCurrentlyRunningBkpTotalSizeOfFiles(0);
            }
            overView.setReason(backupBatch.getErrorCode());
            // ABORTED is matched case-sensitively, unlike COMPLETED above. It clears the running
            // counters the same way a completed batch does.
            if (!StringUtils.isEmpty(backupBatch.getStatus()) && backupBatch.getStatus().equals("ABORTED")) {
                overView.setCurrentlyRunningBkpNoOfFiles(0);
                overView.setCurrentlyRunningBkpTotalSizeOfFiles(0);
            }

            overView.setTotalSizeToUpload(backupBatch.getTotalSizeToUpload());
            logger.debug(backupBatch.getStatus() + "...end-noofsuccessfulbkps... " + overView.getNoOfSuccessfulBackups());
            overView.setLastBkpStatus(backupBatch.getStatus());
            utilDao.updateDeviceBackupOverView(cloudId, overView);

        }
    }

    /**
     * Reads the uploaded count from an "uploaded/total" string, for example "37/120" gives 37. An
     * empty value counts as 0, and a value without a slash such as "42" gives 42.
     */
    long getActualUploadedFiles(String uploadedFiles) {
        if (StringUtils.isEmpty(uploadedFiles)) {
            uploadedFiles = "0/0";
        }
        String[] parts = uploadedFiles.split("/");
        return Long.parseLong(parts[0]);

    }

    /**
     * Remaining files equal total minus uploaded from "uploaded/total", for example "37/120" gives
     * "83". An empty value falls back to "0/" plus the batch total, so 120 gives "120". A missing
     * second part or any parse error returns "0", and the result goes negative if uploaded exceeds
     * total.
     */
    private String getNoOfFilesRemaining(String totalNoOfFilesFromBatch, String uploadedFilesBatch) {
        Integer noOfFilesRemaining = 0;
        logger.debug(" Files ********************** " + uploadedFilesBatch);
        if (StringUtils.isEmpty(uploadedFilesBatch)) {
            uploadedFilesBatch = "0/" + totalNoOfFilesFromBatch;
        }
        String[] parts = uploadedFilesBatch.split("/");
        try {
            Integer actualNoOfFiles = Integer.parseInt(parts[1]);
            Integer noOfFilesBackedup = Integer.parseInt(parts[0]);
            noOfFilesRemaining = actualNoOfFiles - noOfFilesBackedup;
        } catch (Exception e) {

        }

        return noOfFilesRemaining.toString();
    }


    /**
     * Builds a new overview from backup history and job counts, copies user and device details
     * into it, saves it, and then writes the user id and name back onto the device.
     */
    public void saveDeviceBackupOverView(int cloudId, Device device) {

        DeviceBackupOverView backupOverView = new DeviceBackupOverView();
        User user = userDao.getUserByName(cloudId, device.getUserName());
        ObjectId deviceId = device.getId();

        // The array is read by position: 0 is the last successful time, 1 the first start, 2 to 4
        // the status, reason and start of the last batch, and 5 and 6 the total and remaining
        // files. Slots 5 and 6 are read without a null check.
        Object[] arr = utilDao.getBackupDateHistoryElement(cloudId, "", device.getUserName(), device.getDeviceUUID());
        if (arr[0] != null) {
            String lastSuccessfulBkp = getDateInFormat((Long) arr[0]);

            backupOverView.setLastSuccessfulBkp(lastSuccessfulBkp);
        }

        if (arr[1] != null) {
            String firstSuccessfulBkp = getDateInFormat((Long) arr[1]);
            backupOverView.setFirstBkpStartTime(firstSuccessfulBkp);
        }

        // Reason and start time are read whenever a status is present, so slots 3 and 4 must be
        // non-null in that case.
        if (arr[2] != null) {
            backupOverView.setLastBkpStatus(arr[2].toString());
            backupOverView.setReason(arr[3].toString());
            backupOverView.setLastBkpStartTime(getDateInFormat((Long) arr[4]));
        }
        backupOverView.setTotalNoOfFiles(arr[5].toString());
        backupOverView.setNoOfFilesRemaining(arr[6].toString());

        //To get storage utilized
        String userName = user.getUserName();
        long storageUsed = backUpImageDao.getTotalSizeUsedByUserForDevice(cloudId, userName, deviceId);
        backupOverView.setStorageUtilized(storageUsed);

        //Get Count for Backup and restore Jobs
        Object[] countArr = utilDao.getCountForJobType(cloudId, device.getDeviceUUID(), device.getUserName());
        // In countArr, slot 1 holds successful backups and slot 0 holds successful restores.
        if (countArr[1] != null) {
            Long noOfSuccessfulBackups = (Long) countArr[1];
            logger.debug(" ############### ....  ..... " + noOfSuccessfulBackups);
            backupOverView.setNoOfSuccessfulBackups(noOfSuccessfulBackups);
        }
        if (countArr[0] != null) {
            Long noOfSuccessfulRestores = (Long) countArr[0];
            logger.debug(" #####@@@@@@######### ....  ..... " + noOfSuccessfulRestores);
            backupOverView.setNoOfSuccessfulRestores(noOfSuccessfulRestores);
        }

        // The device takes its user id and name from the user record. These values persist only
        // through the updateDevice call at the end.
        device.setUserId(user.getUserId());
        device.setUserName(user.getUserName());
        backupOverView.setUserName(user.getUserName());
        backupOverView.setEmailId(user.getEmailId());
        backupOverView.setUserActive(user.isActive());
        backupOverView.setUserDeleted(user.isDeleted());
        backupOverView.setPolicyName(user.getPolicyName());
        backupOverView.setDeviceBolcked(device.isBlocked());
        backupOverView.setDeviceUUID(device.getDeviceUUID());
        backupOverView.setClientVersion(device.getClientVersion());
        backupOverView.setEpaInstallationDate(device.getDeviceCreatedDate());
        backupOverView.setDeviceName(device.getDeviceName());
        backupOverView.setDeviceDeleted(device.isDeleted());

        backupOverViewDao.saveDeviceBackupOverView(cloudId, backupOverView);
        deviceDao.updateDevice(cloudId, device);

    }

    /**
     * Formats epoch milliseconds as "dd-MMM-yyyy HH:mm:ss" in the default locale and time zone,
     * for example 0 gives "01-Jan-1970 00:00:00" in UTC. A null argument throws on unboxing. A new
     * formatter is made per call because SimpleDateFormat is not thread-safe.
     */
    private String getDateInFormat(Long epochMillis) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
        Date date = new Date(epochMillis);
        return dateFormat.format(date);
    }

    @Override
    public String saveBatchDetails(int cloudId, ODBBackupBatch backupBatch, String policyName, long batchStartTime) {
        return msUtilDao.saveBatchDetails(cloudId, backupBatch, policyName, batchStartTime);

    }

  @Override
  public void createQueuedBatch(Cloud cloud, OfficeBackupPolicy officeBackupPolicy,
      long batchStartTime, User user, boolean isFullBackup, Device device) {
    String userName = user.getUserName();
    // A batch that is found is expected to carry a status, because the checks below call
    // getStatus() without a null test.
    BackupBatch lastBkpBatch = getLastBackupOnly(cloud.getCloudId(), userName, device.getDeviceUUID());
    // step 2 : user backup already in progress
    if (lastBkpBatch != null
        && (lastBkpBatch.getStatus().equalsIgnoreCase(BackupBatch.STATUS.STARTED.toString())
          || lastBkpBatch.getStatus().equalsIgnoreCase(BackupBatch.STATUS.PAUSED.toString())
          || lastBkpBatch.getStatus().equalsIgnoreCase(BackupBatch.STATUS.QUEUED.toString())
          || lastBkpBatch.getStatus().equalsIgnoreCase(BackupBatch.STATUS.SCANNING.toString()))) {
      logger.debug("....user already in "+lastBkpBatch.getStatus()+" so not scheduling..."+userName+"...."
          +device.getDeviceType());
    } else {
      // user not processed so create a queued backup batch.
      ODBBackupBatch backupBatch = new ODBBackupBatch();
      backupBatch.setDeviceUUID(device.getDeviceUUID());
      backupBatch.setUserName(userName);
      backupBatch.setNoOfFiles(0L);
      backupBatch.setBatchStartTimestamp(batchStartTime);
      // This is the same status text that the in-progress check above treats as busy. A later call
      // for this device will therefore not queue a second batch.
      backupBatch.setStatus("QUEUED");
      // ..save the queued entry with the given batch start time..
      String batchId = saveBatchDetails(cloud.getCloudId(), backupBatch, officeBackupPolicy.getPolicyName(), batchStartTime);
      // step 3 : start the backup unless the device's last batch is waiting for backup
      if (lastBkpBatch == null 
          || (lastBkpBatch != null 
              && !lastBkpBatch.getStatus().equalsIgnoreCase(BackupBatch.STATUS.WAITING_FOR_BACKUP.toString()))) {
        // The batch is started as a plain BackupBatch that carries the id returned by the save, so
        // the started batch refers to the stored queued record. new ObjectId throws
        // IllegalArgumentException if batchId is not a valid 24-character hex id.
        BackupBatch backupBatchOrg = new BackupBatch();
        BeanUtils.copyProperties(backupBatch, backupBatchOrg);
        backupBatchOrg.setBatchStartTimestamp(backupBatch.getBatchStartTimestamp());
        backupBatchOrg.setId(new ObjectId(batchId));
        // ..trigger backup automatically..
        startQueuedBackupBatch(backupBatchOrg, cloud, cloud.getCloudId(),
            0L, 0, batchStartTime, isFullBackup);
      }
    }
  }

  @Override
  public Device getOutlookDeviceForUserName(int cloudId, String userName) {
    return deviceDao.getOutlookDeviceForUserName(cloudId, userName);
  }

  /**
   * True as soon as any event hub entry for the device has the action FULL_BACKUP, compared
   * ignoring case. Null entries are skipped, and an empty or null list gives false.
   */
  @Override
  public boolean isFullBkpStarted(Cloud cloud, Device device, String userName) {
    boolean fullBkpStarted = false;
    List<EventHub> list = msUtilDao.getEventHubForDeviceUUID(cloud.getCloudId(), device.getDeviceUUID());
    if (!CollectionUtils.isEmpty(list)) {
      for (EventHub eventHub : list) {
        if (eventHub != null && "FULL_BACKUP".equalsIgnoreCase(eventHub.getAction())) {
          fullBkpStarted = true;
          break;
        }
      }
    }
    return fullBkpStarted;
  }

  @Override
  public List<EventHub> getStartBackupEventHubList(int cloudId, String deviceType) {
    return msUtilDao.getStartBackupEventHubList(cloudId, deviceType);
  }

  /**
   * True only when the batch exists and has a non-empty error code equal to one of the three
   * listed codes. A missing batch or a blank code gives false.
   */
  @Override
  public boolean isBkpStopped(int cloudId, String batchId) {
    BackupBatch batch = backUpImageDao.getBackupBatchById(cloudId, batchId);
    boolean batchStopped = false;
    if (batch != null && !StringUtils.isEmpty(batch.getErrorCode())
        && ("1209".equalsIgnoreCase(batch.getErrorCode()) 
            || "1310".equalsIgnoreCase(batch.getErrorCode())
            || "1311".equalsIgnoreCase(batch.getErrorCode()))) {
      batchStopped = true;
    }
    return batchStopped;
  }

  @Override
  public List<OfficeBackupPolicy> getAllOfficeBackupPoliciesForBluKrypt(int cloudId, String policyType) {
	  return msUtilDao.getAllOfficeBackupPoliciesForBluKrypt(cloudId, policyType);
  }

  /**
   * Returns true when a backup must not start now: the device overview shows an overload deferral,
   * or the user's last batch is STARTED or PAUSED. Unlike createQueuedBatch, QUEUED and SCANNING
   * batches do not count here.
   */
  @Override
  public boolean isBkpAllowed(int cloudId, Device device, String userName, String policyName) {
    boolean alreadyBkpStarted = false;
    // step 1 : check the device backup overview for a deferred backup.
    DeviceBackupOverView deviceBackupOverView = getDeviceBackupOverViewForDevice(cloudId, device.getDeviceUUID());
    logger.debug("....user backupallaowed..."+deviceBackupOverView);
    if (deviceBackupOverView != null) {
      logger.debug(userName+"....user backupallaowed..."
          +deviceBackupOverView.getLastBkpStatus()+"..."+deviceBackupOverView.getReason());
      // 1996 is reason for OVERLOAD defer
      if (INTERRUPTED_STATUS.equals(deviceBackupOverView.getLastBkpStatus())
          && "1996".equals(deviceBackupOverView.getReason())) {
        logger.error(".....overload limit reached and deferred so wait..");
        return true;
      } 
    }
    BackupBatch lastBkpBatch = getLastBackupOnly(cloudId, userName, device.getDeviceUUID());
    // step 2 : user backup already in progress
    if (lastBkpBatch != null
        && (lastBkpBatch.getStatus().equalsIgnoreCase(BackupBatch.STATUS.STARTED.toString())
          || lastBkpBatch.getStatus().equalsIgnoreCase(BackupBatch.STATUS.PAUSED.toString()))) {
      logger.debug("....user already in "+lastBkpBatch.getStatus()+" so not scheduling..."+userName+"...."
          +device.getDeviceType());
      return true;
    } 
    return alreadyBkpStarted;
  }

  @Override
  public List<EventHub> getFailedStartEventHubList(int cloudId, String deviceType) {
    return msUtilDao.getFailedStartEventHubList(cloudId, deviceType);
  }
  
  @Override
  public List<BackupBatch> getAllIncompleteBatch(int cloudId, String deviceType) {
    return msUtilDao.getAllIncompleteBatch(cloudId, deviceType);
  }
  
  @Override
  public void updateAllIncompleteBatchQueueStatus(int cloudId, String deviceType) {
    msUtilDao.updateAllIncompleteBatchQueueStatus(cloudId, deviceType);
  }
  
  @Override
  public BackupBatch getIncompleteBatch(int cloudId, String deviceType) {
    return msUtilDao.getIncompleteBatch(cloudId, deviceType);
  }

  @Override
  public long getNextScheduledMinute(OfficeBackupPolicy oneDriveBackupPolicy) {
    logger.debug(oneDriveBackupPolicy.getPolicyName()+"inside NEXT SCHEDULE TIME IN MINUTES:");
    List<ScheduleTO> list = getSchedulesList(oneDriveBackupPolicy.getSchedules());
    // getSchedulesList never returns null, so this branch is taken when the policy has no
    // schedules.
    if (list == null || list.isEmpty()) {
      // if empty then use the default interval
      logger.debug(oneDriveBackupPolicy.getPolicyName()+
          "..Schedule List is null or empty after retry so set default 12 mins");
      return 12;
    }
    // ..check for all future schedules
    NavigableSet<Date> dates = new TreeSet<Date>();
    getAppropriateDatesForSchedules(list, dates, 0);
    // higher() returns only a date strictly after now. It is null when every computed date is at
    // or before now, or when no day arrays produced any date.
    Date nextDateAfterNow = dates.higher(Calendar.getInstance().getTime());
    // ..collect the previous schedules as well
    NavigableSet<Date> datesToCheckPreviousSchedule = new TreeSet<Date>();
    getAppropriateDatesForSchedules(list, datesToCheckPreviousSchedule, 1);
    Date currentDate = Calendar.getInstance().getTime();
    // ..setting zero as this is the format that is stored in the db.
    currentDate.setSeconds(0);

    // Schedules that give no date (no days, or a time that does not parse) take the default too.
    if (dates.isEmpty()) {
      return 12;
    }
    // If no schedule lies after now, fall back to the earliest computed schedule date.
    Date nextScheduleDate;
    if(nextDateAfterNow == null){

        nextScheduleDate = Collections.min(dates);
    } else {

        nextScheduleDate = nextDateAfterNow;
    }

    Calendar currentTime = Calendar.getInstance();
    // ..seting schedule seconds as default in the current time
    currentTime.set(Calendar.SECOND, 0);
    currentTime.set(Calendar.MILLISECOND, 0);
    long timeDiff = nextScheduleDate.getTime() - currentTime.getTime().getTime();

    long nextScheduleMinute;

    logger.debug(oneDriveBackupPolicy.getPolicyName()+".."+currentTime.getTime().getTime()+"...currenttime" +
        " and scheduel time.."+nextScheduleDate.getTime()+"..diff..."+timeDiff);

    if(timeDiff<=0){

        logger.debug(oneDriveBackupPolicy.getPolicyName()+"...timeDiff <= 0.."+timeDiff);

        // A schedule at or behind now is taken as the same slot tomorrow. For example, 30 minutes
        // behind gives 24*60 - 30 = 1410 minutes.
        nextScheduleMinute=24*60-TimeUnit.MILLISECONDS
            .toMinutes(Math.abs(timeDiff));
    } else{

        logger.debug(oneDriveBackupPolicy.getPolicyName()+"...timeDiff > 0.."+timeDiff);
        // toMinutes truncates, so a schedule 90.5 minutes ahead gives 90, and one under a minute
        // ahead gives 0.
        nextScheduleMinute=TimeUnit.MILLISECONDS.toMinutes(Math.abs(timeDiff));

    }

    // A zero wait is not returned. The whole computation is run again instead.
    if (nextScheduleMinute == 0) {
        logger.debug(oneDriveBackupPolicy.getPolicyName()+"Next schedule minute is zero");
        nextScheduleMinute=getNextScheduledMinute(oneDriveBackupPolicy);
    }

    logger.debug(oneDriveBackupPolicy.getPolicyName()+"..NEXT SCHEDULE TIME IN MINUTES:"+nextScheduleMinute);

    return nextScheduleMinute;

}
  /**
   * Copies each schedule's name, time, days and backup type into a ScheduleTO with a blank
   * container name. A null or empty input gives an empty list.
   */
  private static List<ScheduleTO> getSchedulesList(List<Schedule> schedulesList) {
        List<ScheduleTO> list = new ArrayList<ScheduleTO>();
        if (!CollectionUtils.isEmpty(schedulesList)) {
            for (Schedule schedule : schedulesList) {
                ScheduleTO scheduleTO = new ScheduleTO();
                scheduleTO.setScheduleName(schedule.getScheduleName());
                scheduleTO.setStartTime(schedule.getTime());
                scheduleTO.setDayArray(schedule.getDayArray());
                scheduleTO.setBackupType(schedule.getBackupType());
                scheduleTO.setContainerName("");
                list.add(scheduleTO);
            }
        }
        return list;
    }

  /**
   * Fills dates with one date per listed weekday at the schedule's HH:mm. Mode 0 gives the next
   * occurrence and mode 1 the most recent one. Day values are compared with Calendar.DAY_OF_WEEK,
   * so they follow its numbering of 1 = Sunday to 7 = Saturday.
   */
  private static void getAppropriateDatesForSchedules(List<ScheduleTO> list, NavigableSet<Date> dates, int checkPrevSchedule) {
    for (ScheduleTO scheduleTO : list) {
     // SimpleDateFormat keeps mutable state, so a new instance is made per schedule instead of
     // being shared.
     SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
     // The try sits inside the loop, so a start time that does not parse skips only that schedule,
     // and the rest are still added.
     try {
        Date startTime = sdf.parse(scheduleTO.getStartTime());

        Calendar calendar = Calendar.getInstance();
        // ..set the current day
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        if (!CollectionUtils.isEmpty(scheduleTO.getDayArray())) {
          for (Integer i : scheduleTO.getDayArray()) {
            Calendar scheduleCalendar = Calendar.getInstance();
            int currentSeconds = Calendar.getInstance().getTime().getSeconds();
            if (i > dayOfWeek) {
              if(checkPrevSchedule == 0){
              scheduleCalendar.add(Calendar.DATE, i - dayOfWeek);
                  // The "HH:mm" pattern has no seconds field, so the parsed seconds are always 0
                  // here.
                  scheduleCalendar.set(Calendar.HOUR_OF_DAY, startTime.getHours());
                  scheduleCalendar.set(Calendar.MINUTE, startTime.getMinutes());
                  scheduleCalendar.set(Calendar.SECOND, startTime.getSeconds());
              dates.add(scheduleCalendar.getTime());
              }else if(checkPrevSchedule == 1){
                 // Mode 1 goes back to last week's occurrence. On Wednesday (4) a Friday (6)
                 // schedule moves 6 - 4 - 7 = -5 days.
                 scheduleCalendar.add(Calendar.DATE, i - dayOfWeek - 7);
                 scheduleCalendar.set(Calendar.HOUR_OF_DAY, startTime.getHours());
                 scheduleCalendar.set(Calendar.MINUTE, startTime.getMinutes());
                 scheduleCalendar.set(Calendar.SECOND, startTime.getSeconds());
                dates.add(scheduleCalendar.getTime());
              }
            } else if (i < dayOfWeek) {
                if(checkPrevSchedule == 0){

                  // Wraps into next week. For example, on Wednesday (4) a Monday (2) schedule gets
                  // 7 - (4 - 2) = 5 days added.
                  scheduleCalendar.add(Calendar.DATE, 7 - (dayOfWeek - i));
                  
                  scheduleCalendar.set(Calendar.HOUR_OF_DAY, startTime.getHours());
                  scheduleCalendar.set(Calendar.MINUTE, startTime.getMinutes());
                  scheduleCalendar.set(Calendar.SECOND, startTime.getSeconds());
                   
                  dates.add(scheduleCalendar.getTime());
                }else if(checkPrevSchedule == 1){
                    
                  // An earlier weekday in the current week is already past, so mode 1 moves back 2
                  // - 4 = -2 days for Monday on a Wednesday.
                  scheduleCalendar.add(Calendar.DATE, i - dayOfWeek);
                  scheduleCalendar.set(Calendar.HOUR_OF_DAY, startTime.getHours());
                  scheduleCalendar.set(Calendar.MINUTE, startTime.getMinutes());
                  scheduleCalendar.set(Calendar.SECOND, startTime.getSeconds());
                   
                  dates.add(scheduleCalendar.getTime());
                }

            } else if (i == dayOfWeek) {
              scheduleCalendar.set(Calendar.HOUR_OF_DAY, startTime.getHours());
              scheduleCalendar.set(Calendar.MINUTE, startTime.getMinutes());
              // ..setting same seconds for the comparison having current seconds.
              scheduleCalendar.set(Calendar.SECOND, currentSeconds);

              // Today's slot counts as next week once its minute has passed in mode 0, and as last
              // week while it is still ahead in mode 1.
              if(checkPrevSchedule == 0 &&
                  (Calendar.getInstance().getTime().getTime() > scheduleCalendar.getTime().getTime())){
              // ..means hrs and mins elapsed and since today is dayofweek then it will be considered as next week so adding 7 days.
                  scheduleCalendar.add(Calendar.DATE, 7);
              }else if(checkPrevSchedule == 1 &&
                  (Calendar.getInstance().getTime().getTime() < scheduleCalendar.getTime().getTime())){

                  scheduleCalendar.add(Calendar.DATE, -7);
              }
              dates.add(scheduleCalendar.getTime());
            }
          }
        }
      } catch (ParseException e) {
        logger.trace(""+e);
        logger.error("Exception getting schedules "+e.getMessage());
      }
    }
  }
  
  public RetryPolicyFactory getRetryPolicyFactory() {
    return retryPolicyFactory;
  }

  public void setRetryPolicyFactory(RetryPolicyFactory retryPolicyFactory) {
    this.retryPolicyFactory = retryPolicyFactory;
  }
  
  @Override
  public void checkBatchExistsOrNot(BackupBatch backupBatchVal, String policyName) {
    msUtilDao.checkBatchExistsOrNot(backupBatchVal, policyName);
  }
  
  @Override
  public void deleteQueuedEntry(int cloudId, String userName, String deviceUUID, String policyName) {
    msUtilDao.deleteQueuedEntry(cloudId, userName, deviceUUID, policyName);
  }
  
  /**
   * Returns the id of the first entry in the Graph "value" array. Jackson's path() returns a
   * missing node rather than null, so an entry without "id" yields "". After a 403 or 404 a service
   * app is registered and the lookup made once more gives the result. Every other outcome ends in
   * null.
   */
  public static String getServiceAppId(String accessToken) {
    return getServiceAppId(accessToken, true);
  }

  private static String getServiceAppId(String accessToken, boolean registerIfMissing) {
    RestTemplate restTemplate = new RestTemplate();
    ObjectMapper objectMapper = new ObjectMapper();

    HttpHeaders headers = new HttpHeaders();
    headers.setBearerAuth(accessToken);
    headers.setContentType(MediaType.APPLICATION_JSON);

    // GET with an empty JSON body
    String payload = "{}";
    HttpEntity<String> request = new HttpEntity<>(payload, headers);
    
    try {
      ResponseEntity<String> response = restTemplate.exchange(
              SERVICE_APPS_URL,
              HttpMethod.GET,
              request,
              String.class
      );

      if (response.getStatusCode().is2xxSuccessful() && response.getBody() != null) {
          JsonNode root = objectMapper.readTree(response.getBody());
          JsonNode values = root.path("value");

          if (values.isArray() && values.size() > 0) {
              String serviceAppId = values.get(0).path("id").asText();
              logger.debug("✅ Service App ID: " + serviceAppId);
              return serviceAppId;
          } else {
              logger.debug("⚠️ No serviceApps found.");
          }
      } else {
        logger.debug("❌ Failed to register service app. Status: " + response.getStatusCode());
      }
    } catch (HttpClientErrorException | HttpServerErrorException ex) {
      ex.printStackTrace();
      logger.debug(ex.getRawStatusCode()+"❌ Error registering service app: "
              + ex.getStatusCode() + " - " + ex.getResponseBodyAsString());
      // 403 and 404 are both read as "no service app registered yet", so the controller is
      // registered and the lookup is sent again.
      if(registerIfMissing && (ex.getRawStatusCode() == 403 || ex.getStatusCode() == HttpStatus.FORBIDDEN
          || ex.getRawStatusCode() == 404 || ex.getStatusCode() == HttpStatus.NOT_FOUND)) {
        // ..register the backup storage controller and query the service apps once more.
        logger.error("❌ Access forbidden (403): " + ex.getResponseBodyAsString());
        registerBackupStorageController(accessToken);
        return getServiceAppId(accessToken, false);
      }
    } catch (Exception e) {
      logger.debug("❌ Unexpected error: " + e.getMessage());
    }
    return null;
  }
  
  /**
   * Get Exchange policy ID.
   */
  @Override
  public String fetchExchangePolicyId() {
    String accessToken = Graph.getInstance().getAccessToken();
    // ..get the existing policy info with id available if active.
    String policyId = "";
    if (!StringUtils.isEmpty(accessToken)) {
      policyId = fetchAndActivateExchangePolicy(accessToken);
    }
    // if policy do not exists create the policy
    if (StringUtils.isEmpty(policyId)) {
      String policyName = "CrashPlan - Exchange Protection Policy"; 
      createProtectionPolicyMinimal(accessToken, policyName, Device.TYPE.OUTLOOK.name());
      policyId = fetchAndActivateExchangePolicy(accessToken);
    } 
    
    return policyId;
  }
  
  /**
   * Get the ODB policy ID.
   */
  @Override
  public String fetchODBPolicyId() {
    // With no access token nothing is fetched or created, and "" is returned.
    String accessToken = Graph.getInstance().getAccessToken();
    String policyId = "";
    if (!StringUtils.isEmpty(accessToken)) {
      // fetch and activate the existing odb protection policy
      policyId = fetchAndActivateODBPolicy(accessToken);  
      // if policy do not exists create the policy
      if (StringUtils.isEmpty(policyId)) {
        String policyName = "CrashPlan - OneDrive Protection Policy"; 
        createProtectionPolicyMinimal(accessToken, policyName, Device.TYPE.ONEDRIVE.name());
        policyId = fetchAndActivateODBPolicy(accessToken);  
      }
    }
    return policyId;
  }
  
  /**
   * Errors never reach the caller. They are only logged, so callers learn whether the call worked
   * by querying again, as the two fetch methods do.
   */
  public static void createProtectionPolicyMinimal(String accessToken, String displayName, String type) {
    try {
        RestTemplate restTemplate = new RestTemplate();
        ObjectMapper objectMapper = new ObjectMapper();

        // Request body
        ObjectNode payload = objectMapper.createObjectNode();
        payload.put("displayName", displayName);

        // Headers
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(accessToken);
        headers.setContentType(MediaType.APPLICATION_JSON);

        // Request entity
        HttpEntity<String> request = new HttpEntity<>(objectMapper.writeValueAsString(payload), headers);

        String url = "";
        // Only OUTLOOK, ONEDRIVE and SHAREPOINT map to an endpoint. Any other or empty type leaves
        // url empty, and the exception from exchange is caught by the general handler below.
        if(!StringUtils.isEmpty(type)) {
          if(type.equals(Device.TYPE.OUTLOOK.name())) {
            url = "https://graph.microsoft.com/v1.0/solutions/backupRestore/exchangeProtectionPolicies";
          }
          if(!StringUtils.isEmpty(type) && type.equals(Device.TYPE.ONEDRIVE.name())) {
            url = "https://graph.microsoft.com/v1.0/solutions/backupRestore/oneDriveForBusinessProtectionPolicies";
          }
          if(!StringUtils.isEmpty(type) && type.equals(Device.TYPE.SHAREPOINT.name())) {
            url = "https://graph.microsoft.com/v1.0/solutions/backupRestore/sharePointProtectionPolicies";
          }
        }
        logger.debug("📤 Sending request to create policy with displayName: " + displayName);
        
        // Send POST request
        ResponseEntity<String> response = restTemplate.exchange(
                url,
                HttpMethod.POST,
                request,
                String.class
        );

        logger.debug("  Protection Policy created successfully!");
        logger.debug("📦 Response: " + response.getBody());

    } catch (HttpClientErrorException.BadRequest e) {
      logger.debug("BadRequest: " + e.getResponseBodyAsString());
    } catch (Exception e) {
        logger.debug("Failed to create policy: " + e.getMessage());
        e.printStackTrace();
    }
}
	
	
	/**
	 * Returns the id of the first Exchange protection policy in the response. Returns null when
	 * the list is empty or the call or parsing fails.
	 */
	public static String fetchExchangeProtectionPolicy1(String accessToken) {
	
		try {
			
			// Call Exchange Protection Policies API
			RestTemplate restTemplate = new RestTemplate();
			HttpHeaders headers = new HttpHeaders();
			headers.setBearerAuth(accessToken);
			headers.setContentType(MediaType.APPLICATION_JSON);

			HttpEntity<String> entity = new HttpEntity<>(headers);
			String url = "https://graph.microsoft.com/v1.0/solutions/backupRestore/exchangeProtectionPolicies";

			ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.GET, entity, String.class);
		
			// Parse JSON and extract policy ID
			ObjectMapper objectMapper = new ObjectMapper();
			ExchangeProtectionPoliciesResponse policiesResponse = objectMapper.readValue(response.getBody(),
					ExchangeProtectionPoliciesResponse.class);

			for (ExchangeProtectionPolicy policy : policiesResponse.getValue()) {
				logger.debug("Policy Found - ID: " + policy.getId() + ", Name: " + policy.getDisplayName());
				return policy.getId(); // Return the first policy ID
			}

		} catch (Exception e) {
			logger.error("Failed to fetch policies: " + e.getMessage());
		}

		return null; // Return null if no policy is found
	
	}

	@Override
	public void ensureBackupRestoreEnabled(String billingTenantId) {
		
		 String accessToken = Graph.getInstance().getAccessToken();
	        RestTemplate restTemplate = new RestTemplate();
	        HttpHeaders headers = new HttpHeaders();
	        headers.setBearerAuth(accessToken);
	        headers.setContentType(MediaType.APPLICATION_JSON);
	        ObjectMapper mapper = new ObjectMapper();
	        String url = "https://graph.microsoft.com/v1.0/solutions/backupRestore";

	        try {
	            // 1. Check if service is enabled
	            HttpEntity<String> getRequest = new HttpEntity<>(headers);
	            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.GET, getRequest, String.class);
	            JsonNode root = mapper.readTree(response.getBody());
	            // path() returns a missing node instead of null, so an absent status reads as ""
	            // and takes the already-enabled branch.
	            String currentStatus = root.path("serviceStatus").path("status").asText();

	            if ("disabled".equalsIgnoreCase(currentStatus)) {
	                logger.debug("🔒 Service is disabled. Sending request to enable it..." + getServiceAppId(accessToken));
	                if(!StringUtils.isEmpty(billingTenantId))
	                	enableBackupRestore(accessToken, billingTenantId);
	            } else {
	                logger.debug("🔓 Service already enabled. Skipping enable step." + getServiceAppId(accessToken));
	            }

	            // 2. Wait/poll until the status becomes 'enabled' (max 10 attempts, every 5 seconds)
	            boolean enabled = false;
	            // Ten polls at 5 s each: at least 5 s is always spent, and up to 50 s if "enabled"
	            // never appears. The result is only logged, and callers cannot see it.
	            int retries = 10;
	            while (retries-- > 0) {
	                Thread.sleep(5000); // 5 seconds delay
	                ResponseEntity<String> checkResponse = restTemplate.exchange(url, HttpMethod.GET, getRequest, String.class);
	                JsonNode checkRoot = mapper.readTree(checkResponse.getBody());
	                String updatedStatus = checkRoot.path("serviceStatus").path("status").asText();
	      
	                logger.debug("⏳ Waiting for service to enable... Current status: " + updatedStatus);

	                if ("enabled".equalsIgnoreCase(updatedStatus)) {
	                    enabled = true;
	                    break;
	                }
	            }

	            if (enabled) {
	                logger.debug("✅ Service is now enabled. Proceeding to create protection policy.");
	            } else {
	                logger.error("❌ Service did not become enabled in time.");
	            }

	        } catch (Exception e) {
	            logger.error("❌ Failed to enable or verify service: " + e.getMessage(), e);
	        }
	    }
	
	
    /**
     * Posts the enable request for the given owner tenant. No error reaches the caller: 4xx and
     * 5xx responses surface as exceptions from RestTemplate and are logged at debug level.
     */
    public static void enableBackupRestore(String accessToken, String appOwnerTenantId) {
        RestTemplate restTemplate = new RestTemplate();

        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(accessToken);
        headers.setContentType(MediaType.APPLICATION_JSON);

        // Built with Jackson so the tenant id is escaped properly
        String body = new ObjectMapper().createObjectNode()
                .put("appOwnerTenantId", String.valueOf(appOwnerTenantId)).toString();

        HttpEntity<String> request = new HttpEntity<>(body, headers);

        try {
            // String.valueOf turns a null tenant id into the text "null", which is sent as is.
            ResponseEntity<String> response = restTemplate.postForEntity(
                ENABLE_URL,
                request,
                String.class
            );

            // With RestTemplate's default error handler, 4xx and 5xx responses throw before this
            // line, so the else branch sees only other non-2xx codes.
            if (response.getStatusCode().is2xxSuccessful()) {
                logger.debug("✅ BackupRestore successfully enabled for tenant: " + appOwnerTenantId);
            } else {
                logger.debug("❌ Failed to enable BackupRestore. Status: " + response.getStatusCode());
                logger.debug("Body: " + response.getBody());
            }

        } catch (HttpClientErrorException | HttpServerErrorException e) {
            logger.debug("❌ Error enabling BackupRestore: " + e.getStatusCode() + " - " + e.getResponseBodyAsString());
        } catch (Exception e) {
            logger.debug("❌ Unexpected error: " + e.getMessage());
        }
    }

	
	/**
	 * Instance method, unlike the SharePoint and OneDrive variants, because the 402 path reads the
	 * billing tenant through utilDao. Each policy in "value" overwrites polcyId and
	 * isEligibleForActivation, so only the last policy listed decides which id is returned and
	 * whether it is activated. An empty or missing list returns "". A 402 enables the service and
	 * returns the fetch made once more; any other failure returns null.
	 */
	public String fetchAndActivateExchangePolicy(String accessToken) {
	    return fetchAndActivateExchangePolicy(accessToken, true);
	}

	private String fetchAndActivateExchangePolicy(String accessToken, boolean enableIfUnpaid) {
	    try {
	        // Call Exchange Protection Policies API
	        RestTemplate restTemplate = new RestTemplate();
	        HttpHeaders headers = new HttpHeaders();
	        headers.setBearerAuth(accessToken);
	        headers.setContentType(MediaType.APPLICATION_JSON);

	        HttpEntity<String> entity = new HttpEntity<>(headers);
	        String url = "https://graph.microsoft.com/v1.0/solutions/backupRestore/exchangeProtectionPolicies";

	        ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.GET, entity, String.class);

	        // Parse JSON response
	        ObjectMapper objectMapper = new ObjectMapper();
	        JsonNode rootNode = objectMapper.readTree(response.getBody());

	        JsonNode policies = rootNode.get("value");
	        logger.debug("...policy..." + policies);
	        String policyId=""; 
	        boolean isEligibleForActivation=false;
	        // Print each policy's ID and other details
	        if (policies != null && policies.isArray()) {
	        	
	            for (JsonNode policy : policies) {
	            	
	                logger.debug(" Policy ID: " + policy.get("id").asText());
	                logger.debug("Display Name: " + policy.get("displayName").asText());
	                String status = policy.has("status") ? policy.get("status").asText() : "unknown";
	                isEligibleForActivation = "inactive".equalsIgnoreCase(status);
	                policyId = policy.get("id").asText();
	                logger.debug(isEligibleForActivation+"..Is Active: " + status);
	                logger.debug("----------");
	            }
	        } else {
	            logger.debug("No SharePoint protection policies found.");
	        }
	        if(isEligibleForActivation) {
	        	activatePolicy(accessToken, policyId);
	        	logger.debug("🔄 Activated policy ID: " + policyId);
	        }
	        return policyId;

	    } catch (Exception e) {
	        logger.error("❌ Failed to fetch or activate policies: " + e.getMessage());
	        
	        // RestTemplate builds client error messages as status code plus reason phrase, so this
	        // substring test matches an HTTP 402 from the list call. On a match the service is
	        // enabled with the stored billing tenant and the whole fetch runs once more. Any other
	        // failure falls through to null.
	        if(enableIfUnpaid && e.getMessage() != null && e.getMessage().contains("402 Payment Required")){
	        	MSAppSetting msAppSetting =utilDao.getMSAppSettingsDetails(1);
	        	enableBackupRestore(accessToken, msAppSetting.getBillingTenantId());
	        	return fetchAndActivateExchangePolicy(accessToken, false);
	        }
	    }

	    return null;
	}
	
	/**
	 * Uses the generic protectionPolicies path, so it serves Exchange, OneDrive and SharePoint
	 * policy ids alike. A failed activation is only logged, so callers carry on as if it
	 * succeeded.
	 */
	private static void activatePolicy(String accessToken, String policyId) {
	    try {
	        String url = "https://graph.microsoft.com/v1.0/solutions/backupRestore/protectionPolicies/" + policyId + "/activate";

	        RestTemplate restTemplate = new RestTemplate();
	        HttpHeaders headers = new HttpHeaders();
	        headers.setBearerAuth(accessToken);
	        headers.setContentType(MediaType.APPLICATION_JSON);

	        HttpEntity<String> request = new HttpEntity<>(headers);
	        restTemplate.exchange(url, HttpMethod.POST, request, String.class);

	        logger.info("✅ Successfully activated policy ID: " + policyId);
	    } catch (Exception e) {
	        logger.error("❌ Failed to activate Exchange policy ID " + policyId + ": " + e.getMessage(), e);
	    }
	}
	
	/**
	 * Counterpart of activatePolicy on the same generic path. Failures are logged and not thrown.
	 */
	private static void deactivatePolicy(String accessToken, String policyId) {
	    try {
	        String url = "https://graph.microsoft.com/v1.0/solutions/backupRestore/protectionPolicies/" + policyId + "/deactivate";

	        RestTemplate restTemplate = new RestTemplate();
	        HttpHeaders headers = new HttpHeaders();
	        headers.setBearerAuth(accessToken);
	        headers.setContentType(MediaType.APPLICATION_JSON);

	        HttpEntity<String> request = new HttpEntity<>(headers);
	        restTemplate.exchange(url, HttpMethod.POST, request, String.class);

	        logger.info("✅ Successfully deactivatePolicy policy ID: " + policyId);
	    } catch (Exception e) {
	        logger.error("❌ Failed to activate Exchange policy ID " + policyId + ": " + e.getMessage(), e);
	    }
	}
	
	
	

	/**
	 * Same flow as the Exchange variant on the OneDrive for Business policy list. The last listed
	 * policy decides the returned id and whether it is activated. Empty gives "", and failure
	 * gives null.
	 */
	public static String fetchAndActivateODBPolicy(String accessToken) {
	    try {
	        // Call OneDrive for Business Protection Policies API
	        RestTemplate restTemplate = new RestTemplate();
	        HttpHeaders headers = new HttpHeaders();
	        headers.setBearerAuth(accessToken);
	        headers.setContentType(MediaType.APPLICATION_JSON);

	        HttpEntity<String> entity = new HttpEntity<>(headers);
	        String url = "https://graph.microsoft.com/v1.0/solutions/backupRestore/oneDriveForBusinessProtectionPolicies";

	        ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.GET, entity, String.class);

	        // Parse JSON response
	        ObjectMapper objectMapper = new ObjectMapper();
	        JsonNode rootNode = objectMapper.readTree(response.getBody());

	        JsonNode policies = rootNode.get("value");
	        logger.debug("...policy..." + policies);
	        String policyId=""; 
	        boolean isEligibleForActivation=false;
	        // Print each policy's ID and other details
	        if (policies != null && policies.isArray()) {
	        	
	            for (JsonNode policy : policies) {
	            	
	                logger.debug(" Policy ID: " + policy.get("id").asText());
	                logger.debug("Display Name: " + policy.get("displayName").asText());
	                String status = policy.has("status") ? policy.get("status").asText() : "unknown";
	                isEligibleForActivation = "inactive".equalsIgnoreCase(status);
	                policyId = policy.get("id").asText();
	                logger.debug(isEligibleForActivation+"..Is Active: " + status);
	                logger.debug("----------");
	            }
	        } else {
	            logger.debug("No SharePoint protection policies found.");
	        }
	        if(isEligibleForActivation) {
	        	activatePolicy(accessToken, policyId);
	        	logger.debug("🔄 Activated policy ID: " + policyId);
	        }
	        return policyId;

	    } catch (Exception e) {
	        logger.error("❌ Failed to fetch or activate policies: " + e.getMessage());
	    }

	    return null;
	}
	
	
	
	/**
	 * Same flow on the SharePoint policy list. The last listed policy decides the returned id and
	 * activation. Empty gives "", and failure gives null.
	 */
	public static String fetchAndActivateSPPolicy(String accessToken) {
	    try {
	        // Call SharePoint Protection Policies API
	        RestTemplate restTemplate = new RestTemplate();
	        HttpHeaders headers = new HttpHeaders();
	        headers.setBearerAuth(accessToken);
	        headers.setContentType(MediaType.APPLICATION_JSON);

	        HttpEntity<String> entity = new HttpEntity<>(headers);
	        String url = "https://graph.microsoft.com/v1.0/solutions/backupRestore/sharePointProtectionPolicies";

	        ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.GET, entity, String.class);

	        // Parse JSON response
	        ObjectMapper objectMapper = new ObjectMapper();
	        JsonNode rootNode = objectMapper.readTree(response.getBody());

	        JsonNode policies = rootNode.get("value");
	        logger.debug("...policy..." + policies);
	        String policyId=""; 
	        boolean isEligibleForActivation=false;
	        // Print each policy's ID and other details
	        if (policies != null && policies.isArray()) {
	        	
	            for (JsonNode policy : policies) {
	            	
	                logger.debug(" Policy ID: " + policy.get("id").asText());
	                logger.debug("Display Name: " + policy.get("displayName").asText());
	                String status = policy.has("status") ? policy.get("status").asText() : "unknown";
	                isEligibleForActivation = "inactive".equalsIgnoreCase(status);
	                policyId = policy.get("id").asText();
	                logger.debug(isEligibleForActivation+"..Is Active: " + status);
	                logger.debug("----------");
	            }
	        } else {
	            logger.debug("No SharePoint protection policies found.");
	        }
	        if(isEligibleForActivation) {
	        	activatePolicy(accessToken, policyId);
	        	logger.debug("🔄 Activated policy ID: " + policyId);
	        }
	        return policyId;

	    } catch (Exception e) {
	        logger.error("❌ Failed to fetch or activate policies: " + e.getMessage());
	    }

	    return null;
	}
	
	
	
	
	@Override
	public void createMSStroageBatch(Cloud cloud, OfficeBackupPolicy officeBackupPolicy, long batchStartTime,
			User user, boolean isFullBkp, Device device, String policyId, String runId,String ruleId) {

		// Read outside the try, so a null user throws to the caller, while failures on cloud,
		// device or saving are only logged.
		String userName = user.getUserName();
			try {
				BackupBatch backupBatch = new BackupBatch();
				backupBatch.setUserName(userName);
				backupBatch.setNoOfFiles(0L);
				backupBatch.setBatchStartTimestamp(batchStartTime);
				int cloudId = cloud.getCloudId();
				String jobType = "BACKUP";
				String deviceUUID = device.getDeviceUUID();
				backupBatch.setDeviceName(device.getDeviceName());
				backupBatch.setDeviceUUID(deviceUUID);
				backupBatch.setStatus(PCHelperConstant.BACKUP_STATUS.QUEUED.toString());
				backupBatch.setJobType(jobType);
				// The end timestamp is stamped with the queue time, and the file count starts at
				// 0.
				backupBatch.setBatchEndTimestamp(System.currentTimeMillis());
				backupBatch.setDeviceType(device.getDeviceType()); 
				backupBatch.setMsBatch(true);
				backupBatch.setMsPolicyId(policyId);
				backupBatch.setMsBatchRunId(runId);
				backupBatch.setMsBatchRuleId(ruleId);
				
				// The Azure user id is looked up by email only when the user has no stored Azure
				// unique id. If the user already has one, the batch's Azure user id is left unset
				// here. A failed lookup (null) also leaves it unset.
				if(StringUtils.isEmpty(user.getAzureUniqueId())) {
					String emailId=user.getEmailId();
					com.microsoft.graph.models.User userFound =getAzureUser(emailId);
					if(userFound!=null) {
						backupBatch.setAzureUserId(userFound.id);
					}
				}
				
				utilDao.saveBackupBatch(cloudId, backupBatch);
			    logger.debug(" after updateoverview..");	
			} catch (Exception e) {
				logger.trace("Error failed to save backupBatch ..." + e);
				logger.error("Error failed to save backupBatch ..." + e.getMessage());
			}
		
		logger.debug("end of calling method backup Batch ...");
    }
	
	/**
	 * Always returns null, since ruleExecutionResult is never assigned. The only effect is syncing
	 * the users' ids into the given Exchange policy.
	 */
	@Override
	public RuleExecutionResult createAndGetMailBoxInclusionRuleId(int cloudId, List<User> users, String policyId) {
		RuleExecutionResult ruleExecutionResult = null;
		List<String> userIds = getUsers(cloudId, users);
		String accessToken = Graph.getInstance().getAccessToken();		
		syncExchangePolicyUsingPatch(userIds,policyId,accessToken);		
		return ruleExecutionResult;
	}
	
	  
	  /**
	   * Triggers a run of one mailbox inclusion rule with an empty JSON object body and returns
	   * the "id" from the response. Returns null on any HTTP error, on unparsable JSON, or when
	   * the response has no "id".
	   */
	  public static String runMailboxInclusionRule(String accessToken, String policyId, String ruleId) {
	        String runUrl = "https://graph.microsoft.com/v1.0/solutions/backupRestore/exchangeProtectionPolicies/"
	                        + policyId + "/mailboxInclusionRules/" + ruleId + "/run";

	        RestTemplate restTemplate = new RestTemplate();

	        HttpHeaders headers = new HttpHeaders();
	        headers.setBearerAuth(accessToken);
	        headers.setContentType(MediaType.APPLICATION_JSON);

	        HttpEntity<String> request = new HttpEntity<>("{}", headers);

	        try {
	            ResponseEntity<String> response = restTemplate.exchange(
	                runUrl, HttpMethod.POST, request, String.class
	            );

	            logger.debug(" Run triggered successfully:\n" + response.getBody());
	            ObjectMapper objectMapper = new ObjectMapper();
	            JsonNode jsonNode = objectMapper.readTree( response.getBody());
	            return jsonNode.get("id").asText();
	        } catch (Exception e) {
	            logger.error(" Error running mailbox inclusion rule: " + e.getMessage());
	            e.printStackTrace();
	        }
	        return null;
	    }
	  
	  /**
	   * Same as the mailbox run, for a OneDrive drive inclusion rule. Returns the response "id" or
	   * null on any failure.
	   */
	  public static String runOdbInclusionRule(String accessToken, String policyId, String ruleId) {
	        String runUrl = "https://graph.microsoft.com/v1.0/solutions/backupRestore/oneDriveForBusinessProtectionPolicies/"
	                        + policyId + "/driveInclusionRules/" + ruleId + "/run";

	        RestTemplate restTemplate = new RestTemplate();

	        HttpHeaders headers = new HttpHeaders();
	        headers.setBearerAuth(accessToken);
	        headers.setContentType(MediaType.APPLICATION_JSON);

	        HttpEntity<String> request = new HttpEntity<>("{}", headers);

	        try {
	            ResponseEntity<String> response = restTemplate.exchange(
	                runUrl, HttpMethod.POST, request, String.class
	            );

	            logger.debug(" Run triggered successfully:\n" + response.getBody());
	            ObjectMapper objectMapper = new ObjectMapper();
	            JsonNode jsonNode = objectMapper.readTree( response.getBody());
	            return jsonNode.get("id").asText();
	        } catch (Exception e) {
	            logger.error(" Error running mailbox inclusion rule: " + e.getMessage());
	            e.printStackTrace();
	        }
	        return null;
	    }
	  
	  
	  
	  /**
	   * True only when the most recently modified mailbox inclusion rule has status "completed"
	   * and was modified more than 10 whole minutes ago. An empty rule list, a missing "value" or
	   * "lastModifiedDateTime", an unparsable timestamp or any HTTP error all give false.
	   */
	  public static boolean isLatestRuleCompletedAndStale(String accessToken, String policyId) {
		    String url = "https://graph.microsoft.com/v1.0/solutions/backupRestore/exchangeProtectionPolicies/" + policyId + "/mailboxInclusionRules";

		    RestTemplate restTemplate = new RestTemplate();
		    HttpHeaders headers = new HttpHeaders();
		    headers.setBearerAuth(accessToken);
		    headers.setContentType(MediaType.APPLICATION_JSON);

		    HttpEntity<String> entity = new HttpEntity<>(headers);

		    try {
		        // Get inclusion rules
		        ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.GET, entity, String.class);

		        ObjectMapper mapper = new ObjectMapper();
		        JsonNode root = mapper.readTree(response.getBody());

		        // Find the rule with most recent lastModifiedDateTime
		        JsonNode latestRule = null;
		        // Starting from Instant.MIN lets the first parsed timestamp always win. With equal
		        // timestamps, the rule listed first is kept.
		        Instant latestModified = Instant.MIN;
		        Instant lastModifiedDateTime = Instant.MIN;
		        for (JsonNode rule : root.get("value")) {
		           Instant modified = Instant.parse( rule.get("lastModifiedDateTime").asText());
		            if (modified.isAfter(latestModified)) {
		                latestModified = modified;
		                latestRule = rule;
		                lastModifiedDateTime=modified;
		            }
		        }

		        if (latestRule == null) return false;

		        // Check if status is completed
		        String status = latestRule.get("status").asText();

		        // Check if lastModifiedDateTime is more than 10 minutes old
		        Instant now = Instant.now();
		        // toMinutes truncates, so 10 min 59 s counts as 10 and is not stale, while 11 min
		        // 0 s is.
		        long minutesAgo = Duration.between(latestModified, now).toMinutes();

		        logger.debug(" Latest Rule ID: " + latestRule.get("id").asText());
		        logger.debug("🕒 Last Modified: " + lastModifiedDateTime + " (" + minutesAgo + " mins ago)");
		        logger.debug("⚙️ Status: " + status);

		        return "completed".equalsIgnoreCase(status) && minutesAgo > 10;

		    } catch (Exception e) {
		        logger.error(" Failed to check latest rule status: " + e.getMessage());
		        e.printStackTrace();
		        return false;
		    }
		}
	  
	  /**
	   * Same rule as the mailbox check, applied to OneDrive drive inclusion rules: the latest rule
	   * must be "completed" and modified more than 10 whole minutes ago. Empty or failed lookups
	   * give false.
	   */
	  public static boolean isLatestOdbRuleCompletedAndStale(String accessToken, String policyId) {
		    String url = "https://graph.microsoft.com/v1.0/solutions/backupRestore/oneDriveForBusinessProtectionPolicies/" + policyId + "/driveInclusionRules";

		    RestTemplate restTemplate = new RestTemplate();
		    HttpHeaders headers = new HttpHeaders();
		    headers.setBearerAuth(accessToken);
		    headers.setContentType(MediaType.APPLICATION_JSON);

		    HttpEntity<String> entity = new HttpEntity<>(headers);

		    try {
		        // Get inclusion rules
		        ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.GET, entity, String.class);

		        ObjectMapper mapper = new ObjectMapper();
		        JsonNode root = mapper.readTree(response.getBody());

		        // Find the rule with most recent lastModifiedDateTime
		        JsonNode latestRule = null;
		        Instant latestModified = Instant.MIN;
		        Instant lastModifiedDateTime = Instant.MIN;
		        for (JsonNode rule : root.get("value")) {
		           Instant modified = Instant.parse( rule.get("lastModifiedDateTime").asText());
		            if (modified.isAfter(latestModified)) {
		                latestModified = modified;
		                latestRule = rule;
		                lastModifiedDateTime=modified;
		            }
		        }

		        if (latestRule == null) return false;

		        // Check if status is completed
		        String status = latestRule.get("status").asText();

		        // Check if lastModifiedDateTime is more than 10 minutes old
		        Instant now = Instant.now();
		        long minutesAgo = Duration.between(latestModified, now).toMinutes();
		        logger.debug(" Latest Rule ID: " + latestRule.get("id").asText());
		        logger.debug("🕒 Last Modified: " + lastModifiedDateTime + " (" + minutesAgo + " mins ago)");
		        logger.debug("⚙️ Status: " + status);

		        return "completed".equalsIgnoreCase(status) && minutesAgo > 10;

		    } catch (Exception e) {
		        logger.error(" Failed to check latest rule status: " + e.getMessage());
		        e.printStackTrace();
		        return false;
		    }
		}

	/*
	 * Handles Microsoft Graph and Microsoft 365 backup operations: group
	 * membership, protection policy inclusion rules, and user lookups.
	 */
    /**
     * Each removal is its own request. A failure is logged and the loop moves on, so the group can
     * end up partly updated.
     */
    public void removeUsersFromGroup(String groupId, List<String> userIdsToRemove) {
        for (String userId : userIdsToRemove) {
            try {
                // Deleting the member reference removes only the membership; the user object
                // itself stays.
                Graph.getGraphClientFromGraph().groups(groupId).members(userId).reference().buildRequest().delete();
                logger.debug(" Removed user: " + userId);
            } catch (Exception e) {
                logger.error(" Failed to remove user " + userId + ": " + e.getMessage());
            }
        }
    }

    public static void ensureMailboxExpressionExists(String accessToken ,  String policyId, String groupId) {

        // This text must equal, ignoring whitespace and case, the mailboxExpression that
        // createMailboxInclusionRule posts, or the lookup never matches and every call posts
        // another rule.
        String expression = "(memberOf -any (group.id -in ['" + groupId + "']))";
        // Null means either no matching rule or a failed lookup, since the getter swallows its
        // exceptions, so a failed GET also leads to a create attempt.
        String existingRuleId = getMailboxInclusionRuleIdByExpression(accessToken, policyId, expression);
        if (existingRuleId != null) {
            logger.debug(" Mailbox expression already exists for group: " + groupId);
        } else {
            logger.debug("\ud83d\udced No mailbox expression found, creating...");
            MSServiceImpl.createMailboxInclusionRule(accessToken, policyId, groupId);
        }
    }

    public static void ensureOdbExpressionExists(String accessToken ,  String policyId, String groupId) {

        // Must stay in step with the driveExpression posted by createOdbInclusionRule, or the
        // existence check never matches.
        String expression = "(memberOf -any (group.id -in ['" + groupId + "']))";
        String existingRuleId = getOdbInclusionRuleIdByExpression(accessToken, policyId, expression);
        if (existingRuleId != null) {
            logger.debug(existingRuleId + " Odb expression already exists for group: " + groupId);
        } else {
            logger.debug("\ud83d\udced No odb expression found, creating...");
            MSServiceImpl.createOdbInclusionRule(accessToken, policyId, groupId);
        }
    }



    public static void ensureSPExpressionExists(String accessToken ,  String policyId, String groupId) {

        // Must stay in step with the expression posted by createSPInclusionRule, or the existence
        // check never matches.
        String expression = "(memberOf -any (group.id -in ['" + groupId + "']))";
        String existingRuleId = getSPInclusionRuleIdByExpression(accessToken, policyId, expression);
        if (existingRuleId != null) {
            logger.debug(" SP expression already exists for group: " + groupId);
        } else {
            logger.debug("\ud83d\udced No SP expression found, creating...");
            MSServiceImpl.createSPInclusionRule(accessToken, policyId, groupId);
        }
    }


    /**
     * Errors are logged and swallowed, so the caller cannot tell whether the rule was created.
     */
    public static void createMailboxInclusionRule(String accessToken, String policyId, String parabluGroupId) {


        try {
            RestTemplate restTemplate = new RestTemplate();

            //  Headers with Authorization
            HttpHeaders headers = new HttpHeaders();
            headers.setBearerAuth(accessToken);
            headers.setContentType(MediaType.APPLICATION_JSON);

            // JSON body
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode payload = mapper.createObjectNode();
            payload.put("mailboxExpression", "(memberOf -any (group.id -in ['" + parabluGroupId + "']))");

            HttpEntity<String> request = new HttpEntity<>(mapper.writeValueAsString(payload), headers);

            // API endpoint
            String url = "https://graph.microsoft.com/v1.0/solutions/backupRestore/exchangeProtectionPolicies/" + policyId + "/mailboxInclusionRules";

            //  Make the call
            ResponseEntity<String> response = restTemplate.postForEntity(url, request, String.class);

            logger.debug(" Mailbox inclusion rule created: " + response.getBody());

        } catch (Exception e) {
            logger.error("\ufe0f Error creating inclusion rule: " + e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Same contract as createMailboxInclusionRule, but for the OneDrive policy's drive inclusion
     * rules.
     */
    public static void createOdbInclusionRule(String accessToken, String policyId, String parabluGroupId) {

        try {
            RestTemplate restTemplate = new RestTemplate();

            //  Headers with Authorization
            HttpHeaders headers = new HttpHeaders();
            headers.setBearerAuth(accessToken);
            headers.setContentType(MediaType.APPLICATION_JSON);

            // JSON body
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode payload = mapper.createObjectNode();
            payload.put("driveExpression", "(memberOf -any (group.id -in ['" + parabluGroupId + "']))");

            HttpEntity<String> request = new HttpEntity<>(mapper.writeValueAsString(payload), headers);

            // API endpoint
            String url = "https://graph.microsoft.com/v1.0/solutions/backupRestore/oneDriveForBusinessProtectionPolicies/" + policyId + "/driveInclusionRules";

            //  Make the call
            ResponseEntity<String> response = restTemplate.postForEntity(url, request, String.class);

            logger.debug(" Odb inclusion rule created: " + response.getBody());

        } catch (Exception e) {
            logger.error("\ufe0f Error creating inclusion rule: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns the id of the first mailbox inclusion rule whose expression matches
     * expressionToMatch, or null when none match or the request fails.
     */
    public static String getMailboxInclusionRuleIdByExpression(String accessToken, String policyId, String expressionToMatch) {
        String url = "https://graph.microsoft.com/v1.0/solutions/backupRestore/exchangeProtectionPolicies/" + policyId + "/mailboxInclusionRules";

        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(accessToken);
        headers.setContentType(MediaType.APPLICATION_JSON);

        HttpEntity<String> entity = new HttpEntity<>(headers);

        RestTemplate restTemplate = new RestTemplate();

        try {
            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.GET, entity, String.class);

            ObjectMapper mapper = new ObjectMapper();
            JsonNode root = mapper.readTree(response.getBody());

            //  Loop through the rules
            for (JsonNode rule : root.get("value")) {
                String expr = rule.get("mailboxExpression").asText();
                // Whitespace is stripped and case ignored on both sides, so "(memberOf -any
                // (group.id -in ['AbC']))" and "(memberof-any(group.id-in['abc']))" both become
                // the same string and count as a match.
                String normalizedExpr = expr.replaceAll("\\s+", "").trim();
                String normalizedInput = expressionToMatch.replaceAll("\\s+", "").trim();
                logger.debug(" Rule from API: " + expr);

                // Match by mailboxExpression
                if (normalizedExpr.equalsIgnoreCase(normalizedInput)) {
                    String ruleId = rule.get("id").asText();
                    logger.debug(" Matching rule found: " + ruleId);
                    return ruleId;
                }
            }

            logger.debug("\ufe0f No matching rule found for expression: " + expressionToMatch);
            return null;

        } catch (Exception e) {
            logger.error(" Failed to fetch inclusion rules: " + e.getMessage());
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Returns the id of the first drive inclusion rule whose expression matches expressionToMatch,
     * or null when none match or the request fails.
     */
    public static String getOdbInclusionRuleIdByExpression(String accessToken, String policyId, String expressionToMatch) {
        String url = "https://graph.microsoft.com/v1.0/solutions/backupRestore/oneDriveForBusinessProtectionPolicies/" + policyId + "/driveInclusionRules";

        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(accessToken);
        headers.setContentType(MediaType.APPLICATION_JSON);

        HttpEntity<String> entity = new HttpEntity<>(headers);

        RestTemplate restTemplate = new RestTemplate();

        try {
            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.GET, entity, String.class);

            ObjectMapper mapper = new ObjectMapper();
            JsonNode root = mapper.readTree(response.getBody());

            //  Loop through the rules
            for (JsonNode rule : root.get("value")) {
                String expr = rule.get("driveExpression").asText();
                String normalizedExpr = expr.replaceAll("\\s+", "").trim();
                String normalizedInput = expressionToMatch.replaceAll("\\s+", "").trim();
                logger.debug(" Rule from API: " + expr);

                // Match by Driveexpression
                if (normalizedExpr.equalsIgnoreCase(normalizedInput)) {
                    String ruleId = rule.get("id").asText();
                    logger.debug(" Matching rule found: " + ruleId);
                    return ruleId;
                }
            }

            logger.debug("\ufe0f No matching rule found for expression: " + expressionToMatch);
            return null;

        } catch (Exception e) {
            logger.error(" Failed to fetch inclusion rules: " + e.getMessage());
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Returns the id of the first site inclusion rule whose expression matches expressionToMatch,
     * or null when none match or the request fails.
     */
    public static String getSPInclusionRuleIdByExpression(String accessToken, String policyId, String expressionToMatch) {
        String url = "https://graph.microsoft.com/v1.0/solutions/backupRestore/sharePointProtectionPolicies/" + policyId + "/siteInclusionRules";

        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(accessToken);
        headers.setContentType(MediaType.APPLICATION_JSON);

        HttpEntity<String> entity = new HttpEntity<>(headers);

        RestTemplate restTemplate = new RestTemplate();

        try {
            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.GET, entity, String.class);

            ObjectMapper mapper = new ObjectMapper();
            JsonNode root = mapper.readTree(response.getBody());

            //  Loop through the rules
            for (JsonNode rule : root.get("value")) {
                String expr = rule.get("driveExpression").asText();
                String normalizedExpr = expr.replaceAll("\\s+", "").trim();
                String normalizedInput = expressionToMatch.replaceAll("\\s+", "").trim();
                logger.debug(" Rule from API: " + expr);

                // Match by Driveexpression
                if (normalizedExpr.equalsIgnoreCase(normalizedInput)) {
                    String ruleId = rule.get("id").asText();
                    logger.debug(" Matching rule found: " + ruleId);
                    return ruleId;
                }
            }

            logger.debug("\ufe0f No matching rule found for expression: " + expressionToMatch);
            return null;

        } catch (Exception e) {
            logger.error(" Failed to fetch inclusion rules: " + e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns true only when the most recently modified site inclusion rule has status "completed"
     * and was modified more than 10 minutes ago. An empty rule list, a request failure or an
     * unparsable timestamp all return false.
     */
    public static boolean isLatestSPRuleCompletedAndStale(String accessToken, String policyId) {

        String url = "https://graph.microsoft.com/v1.0/solutions/backupRestore/sharePointProtectionPolicies/" + policyId + "/siteInclusionRules";

        RestTemplate restTemplate = new RestTemplate();
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(accessToken);
        headers.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<String> entity = new HttpEntity<>(headers);

        try {
            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.GET, entity, String.class);
            ObjectMapper mapper = new ObjectMapper();
            JsonNode root = mapper.readTree(response.getBody());

            JsonNode latestRule = null;
            // Instant.MIN as the start value lets any parsed timestamp become the first candidate.
            Instant latestModified = Instant.MIN;
           Instant lastModifiedDateTime = Instant.MIN;

            for (JsonNode rule : root.get("value")) {
                Instant modified = Instant.parse(rule.get("lastModifiedDateTime").asText());
                // The strict isAfter keeps the earlier-listed rule when two rules share the same
                // timestamp.
                if (modified.isAfter(latestModified)) {
                    latestModified = modified;
                    latestRule = rule;
                    lastModifiedDateTime = modified;
                }
            }

            if (latestRule == null) return false;

            String status = latestRule.get("status").asText();
            Instant now = Instant.now();
            // toMinutes truncates, so 10 minutes 59 seconds gives 10. The rule must be at least 11
            // whole minutes old to pass the check below.
            long minutesAgo = Duration.between(latestModified, now).toMinutes();

            logger.debug(" Latest Rule ID: " + latestRule.get("id").asText());
            logger.debug("\ud83d\udd52 Last Modified: " + latestModified + " (" + minutesAgo + " mins ago)");
            logger.debug("\u2699\ufe0f Status: " + status);

            // Both conditions must hold: the status check ignores case, and the age must be
            // strictly over 10 minutes.
            return "completed".equalsIgnoreCase(status) && minutesAgo > 10;

        } catch (Exception e) {
            logger.error(" Failed to check latest rule status: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Returns the id of the run that Graph starts for this rule, or null if the POST or the
     * parsing of its response fails.
     */
    public static String runSPInclusionRule(String accessToken, String policyId, String ruleId) {

        String runUrl = "https://graph.microsoft.com/v1.0/solutions/backupRestore/sharePointProtectionPolicies/"
                + policyId + "/siteInclusionRules/" + ruleId + "/run";


        RestTemplate restTemplate = new RestTemplate();
            logger.debug(runUrl + "    ....");

        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(accessToken);
        headers.setContentType(MediaType.APPLICATION_JSON);

        HttpEntity<String> request = new HttpEntity<>("{}", headers); // empty body

        try {
            ResponseEntity<String> response = restTemplate.exchange(runUrl, HttpMethod.POST, request, String.class);
            logger.debug(" Run triggered successfully:\n" + response.getBody());

            // Parse JSON and extract "id"
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode jsonNode = objectMapper.readTree(response.getBody());
            String ruleRunId = jsonNode.get("id").asText();

            return ruleRunId;

        } catch (Exception e) {
            logger.error(" Error running sp inclusion rule: " + e.getMessage());
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Same contract as createMailboxInclusionRule, but for the SharePoint policy's site inclusion
     * rules.
     */
    public static void createSPInclusionRule(String accessToken, String policyId, String parabluGroupId) {

        try {
            RestTemplate restTemplate = new RestTemplate();

            //  Headers with Authorization
            HttpHeaders headers = new HttpHeaders();
            headers.setBearerAuth(accessToken);
            headers.setContentType(MediaType.APPLICATION_JSON);

            // JSON body
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode payload = mapper.createObjectNode();
            payload.put("driveExpression", "(memberOf -any (group.id -in ['" + parabluGroupId + "']))");

            HttpEntity<String> request = new HttpEntity<>(mapper.writeValueAsString(payload), headers);

            // API endpoint
            String url = "https://graph.microsoft.com/v1.0/solutions/backupRestore/sharePointProtectionPolicies/" + policyId + "/siteInclusionRules";

            //  Make the call
            ResponseEntity<String> response = restTemplate.postForEntity(url, request, String.class);

            logger.debug(" SP inclusion rule created: " + response.getBody());

        } catch (Exception e) {
            logger.error("\ufe0f Error creating inclusion rule: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Each addition is its own request. A failure is logged and the loop moves on, so some users
     * can be added while others are not.
     */
    public void addUsersToGroup(String groupId, List<String> userIdsToAdd) {
        for (String userId : userIdsToAdd) {
            try {
                DirectoryObject userRef = new DirectoryObject();
                userRef.id = userId;

                Graph.getGraphClientFromGraph().groups(groupId).members().references().buildRequest().post(userRef);
                logger.debug(" Added user: " + userId);
            } catch (Exception e) {
                logger.error(" Failed to add user " + userId + ": " + e.getMessage());
            }
        }
    }

    /**
     * Follows nextPage links until none is left, so groups larger than one page are fully read.
     * Ids of every returned directory object are collected, and members without an id are skipped.
     * An error on any page request is not caught here.
     */
    public List<String> getGroupMemberIds(String groupId) {
        List<String> userIds = new ArrayList<>();
        DirectoryObjectCollectionWithReferencesPage membersPage = Graph.getGraphClientFromGraph().groups(groupId).members().buildRequest().get();

        while (membersPage != null) {
            for (DirectoryObject member : membersPage.getCurrentPage()) {
                if (member.id != null) {
                    userIds.add(member.id);
                }
            }
            if (membersPage.getNextPage() != null) {
                membersPage = membersPage.getNextPage().buildRequest().get();
            } else {
                break;
            }
        }

        return userIds;
    }


    // Prefers a user whose mail and UPN both match; otherwise falls back to a mail-only match.
    private com.microsoft.graph.models.User getAzureUser(String emailId){
        com.microsoft.graph.models.User userFound = null;
        // Single quotes are doubled to escape the OData string literal, so O'Neil becomes O''Neil.
        // Because of top(1), at most one candidate comes back, so the two loops below only decide
        // whether that single user is accepted.
        UserCollectionPage iUserCollectionPage = retryPolicyFactory.executeWithRetry(() -> getGraphClient().users().buildRequest().filter("mail eq '" + emailId.replace("'", "''") + "'").top(1).get());

        for (com.microsoft.graph.models.User userObjVal : iUserCollectionPage.getCurrentPage()) {
            logger.debug(userObjVal.userPrincipalName+"... vals..."+userObjVal.givenName);
            if (emailId.equalsIgnoreCase(userObjVal.mail) && emailId.equalsIgnoreCase(userObjVal.userPrincipalName)) {
                userFound = userObjVal;
                break;
            }
        }
        if(userFound == null){
            for (com.microsoft.graph.models.User userObjVal : iUserCollectionPage.getCurrentPage()) {
                if (emailId.equalsIgnoreCase(userObjVal.mail)) {
                    userFound = userObjVal;
                    break;
                }
            }
        }
        return userFound;
    }

    /**
     * Finds the backup group whose display name matches the device type and creates it if missing.
     * ONEDRIVE and SHAREPOINT get their own names; any other value, including null, gets the first
     * default name.
     */
    public static Group findGroupByNameByType(String type) {

        String groupDisplayName = GROUP_EX_DISPLAY_NAME;
        if(Device.TYPE.ONEDRIVE.name().equals(type)){
            groupDisplayName = GROUP_ODB_DISPLAY_NAME;
        }
        if(Device.TYPE.SHAREPOINT.name().equals(type)){
            groupDisplayName = GROUP_SP_DISPLAY_NAME;
        }

        List<Group> groups =
                Graph.getGraphClientFromGraph().groups()
                        .buildRequest().filter("displayName eq '" + groupDisplayName + "'")
                        .select("id,displayName")
                        .get()
                        .getCurrentPage();

        // The group is created as a security-enabled, mail-disabled group, with the display name
        // reused as mailNickname.
        if(CollectionUtils.isEmpty(groups)) {
            Group newGroup = new Group();
            newGroup.displayName = groupDisplayName;
            newGroup.mailEnabled = false;
            newGroup.mailNickname = groupDisplayName;
            newGroup.securityEnabled = true;

            Group createdGroup = Graph.getGraphClientFromGraph()
                    .groups()
                    .buildRequest()
                    .post(newGroup);

            return createdGroup;
        }else{
            // If several groups share the display name, the first one returned is used.
            return groups.get(0);
        }
    }

    @Override
    public BackupBatch getIncompleteBatch(int cloudId,String deviceType,boolean msStorage){
        return this.msUtilDao.getIncompleteBatch(cloudId, deviceType,msStorage);
    }

    @Override
    public void updateAllIncompleteBatchQueueStatusMSStorage(int cloudId,String deviceType){
        this.msUtilDao.updateAllIncompleteBatchQueueStatusMSStorage(cloudId, deviceType);
    }

    /**
     * A non-success status from Graph is raised by RestTemplate and is not caught here. The raw
     * JSON body is returned for extractLastModifiedDateTime to parse.
     */
    public String getMailboxProtectionUnitJson(String policyId, String userId, String accessToken) {
        String url = "https://graph.microsoft.com/v1.0/solutions/backupRestore/exchangeProtectionPolicies/"
                + policyId + "/mailboxProtectionUnits?$filter=directoryObjectId eq '" + userId + "'";

        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(accessToken);
        headers.setAccept(List.of(MediaType.APPLICATION_JSON));

        HttpEntity<Void> request = new HttpEntity<>(headers);
        RestTemplate restTemplate = new RestTemplate();

        ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.GET, request, String.class);
        return response.getBody();
    }

    /**
     * Reads lastModifiedDateTime from the first protection unit in the "value" array. Returns null
     * when the array is missing or empty, or when parsing fails.
     */
    public String extractLastModifiedDateTime(String json) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode root = mapper.readTree(json);
            JsonNode value = root.get("value");



            if (value != null && value.isArray() && value.size() > 0) {
                JsonNode first = value.get(0);

                // path() avoids a null pointer when the field is absent; in that case the result
                // is empty text, not null.
                return first.path("lastModifiedDateTime").asText();
            } else {

                logger.debug("\ufe0f No mailbox protection unit found.");
            }
        } catch (Exception e) {

            logger.error(" Error parsing lastModifiedDateTime: " + e.getMessage());

            e.printStackTrace();
        }
        return null;
    }

	/*
	 * Most helpers here build their own RestTemplate and ObjectMapper per call and turn errors into a
	 * null or false result instead of throwing.
	 */
    /**
     * Holds the newest restore time in epoch milliseconds and the protection unit status, which
     * may be null.
     */
    public static class ProtectionStatusInfo {
        private long protectionTime;
        private String status;

        public ProtectionStatusInfo(long protectionTime, String status) {
            this.protectionTime = protectionTime;
            this.status = status;
        }

        public long getProtectionTime() {
            return protectionTime;
        }

        public String getStatus() {
            return status;
        }

        @Override
        public String toString() {
            return "ProtectionStatusInfo{" +
                    "protectionTime=" + protectionTime +
                    ", status='" + status + '\'' +
                    '}';
        }
    }

    /**
     * The input must carry an offset or Z, or parse throws DateTimeParseException. The result is
     * in the JVM default zone and drops fractions of a second: 10:00:00.5Z formats as 15:30:00 on
     * a JVM at +05:30.
     */
    public String convertToLocalTime(String utcTime) {
        OffsetDateTime utcDateTime = OffsetDateTime.parse(utcTime);
        ZonedDateTime localDateTime = utcDateTime.atZoneSameInstant(ZoneId.systemDefault());
        return localDateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /**
     * Blocks the calling thread for 15 seconds when "value" is missing or empty, then returns
     * false; a malformed body returns false at once through the catch.
     */
    public boolean isStatusProtected(String mailboxJson) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode root = mapper.readTree(mailboxJson);

            JsonNode value = root.get("value");
            logger.debug(".......isstatusprotected....."+value);
            // Only the first element of "value" is inspected; any status other than "protected",
            // ignoring case, counts as not protected.
            if (value != null && value.isArray() && value.size() > 0) {
                String status = value.get(0).path("status").asText();
                return "protected".equalsIgnoreCase(status); // returns only true if "protected"
            } else {
                Thread.sleep(15*1000);
            }
        } catch (Exception e) {
            logger.error(" Error checking protection status: " + e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Keeps the first 26 characters, exactly "yyyy-MM-ddTHH:mm:ss" plus a dot and six fraction
     * digits (10 + 1 + 8 + 1 + 6), and appends Z. Shorter input throws
     * StringIndexOutOfBoundsException, and any offset after character 26 is dropped, so the text
     * is always read as UTC.
     */
    public long convertToLocalEpochMillis(String utcTime) {
        // Parse to Instant
        Instant instant = Instant.parse(utcTime.substring(0, 26) + "Z"); // Truncate to microseconds

        // Convert to local timezone
        ZonedDateTime localDateTime = instant.atZone(ZoneId.systemDefault());

        // Get epoch millis in local timezone
        long localMillis = localDateTime.toInstant().toEpochMilli();

        // Epoch millis do not depend on a zone, so this equals the parsed instant's epoch millis
        // on any JVM.
        return localMillis;
    }


    @Override
    public void updateCompletedBatches(int cloudId, BackupBatch backupBatch) {
        String accessToken = Graph.getInstance().getAccessToken();
        String json = getMailboxProtectionUnitJson(backupBatch.getMsPolicyId(),backupBatch.getAzureUserId() , accessToken);
        logger.debug("....json body....."+json);

        MailboxInclusionRuleStatus inclusionRuleStatus = getMailboxInclusionRuleStatus(accessToken,backupBatch.getMsPolicyId(),backupBatch.getMsBatchRuleId());
        boolean inclusionRuleStatusBool = false;
        // The null check guards against the lookup failing, which yields null rather than an
        // exception.
        if (inclusionRuleStatus != null) {

            logger.debug("!@!#!@#!@#!@#!@#!@#!@#!@)...." + inclusionRuleStatus.getStatus() + ".." + inclusionRuleStatus.getLastRunDateTime());
        }
        if (inclusionRuleStatus != null && inclusionRuleStatus.getStatus().equalsIgnoreCase("completed")) {
            logger.debug("!@!#!@#!@#!@#!@#!@#!@#!@)...." + inclusionRuleStatus.getStatus() + ".." + inclusionRuleStatus.getLastRunDateTime());
            inclusionRuleStatusBool = true;
        }

        // isStatusProtected runs first, so its 15-second wait happens even when the inclusion rule
        // is not yet completed. A batch is marked COMPLETED only when the first mailbox unit reads
        // "protected" and the rule reads "completed"; otherwise it is left unchanged for a later
        // call.
        if (isStatusProtected(json) && inclusionRuleStatusBool) {
            backupBatch.setStatus(BackupBatch.STATUS.COMPLETED.name());
            // The end timestamp is this server's clock at the moment of the check, not any time
            // reported by Graph.
            backupBatch.setBatchEndTimestamp(System.currentTimeMillis());
            this.msUtilDao.updateBatch(cloudId,backupBatch);
            logger.debug(" User "+backupBatch.getAzureUserId()+" marked as protected");
        }
    }

    /**
     * Returns null on any exception or non-200 reply. RestTemplate's default handler throws on 4xx
     * and 5xx, so those also end in the catch.
     */
    public MailboxInclusionRuleStatus getMailboxInclusionRuleStatus(String accessToken, String policyId, String ruleId) {
        String url = String.format(
                "https://graph.microsoft.com/v1.0/solutions/backupRestore/exchangeProtectionPolicies/%s/mailboxInclusionRules/%s",
                policyId, ruleId);

        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(accessToken);
        headers.setAccept(List.of(MediaType.APPLICATION_JSON));

        HttpEntity<Void> entity = new HttpEntity<>(headers);
        RestTemplate restTemplate = new RestTemplate();
        ObjectMapper objectMapper = new ObjectMapper();

        try {
            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.GET, entity, String.class);

            if (response.getStatusCode() == HttpStatus.OK) {
                JsonNode root = objectMapper.readTree(response.getBody());

                logger.debug("......"+root);
                MailboxInclusionRuleStatus result = new MailboxInclusionRuleStatus();
                result.setRuleId(root.path("id").asText());
                // path().asText() yields an empty string for a missing field, so the status is
                // never null and the caller's equalsIgnoreCase cannot throw on it.
                result.setStatus(root.path("status").asText());
                // The rule's lastModifiedDateTime is stored as its last run time.
                result.setLastRunDateTime(root.path("lastModifiedDateTime").asText());

                return result;
            } else {
                logger.error(" Unexpected HTTP status: " + response.getStatusCode());
            }

        } catch (Exception e) {
            logger.error(" Error fetching inclusion rule status: " + e.getMessage());
            e.printStackTrace();
        }

        return null;
    }



    /**
     * Looks the user up by mail first and falls back to userPrincipalName only when the first
     * lookup finds nothing. Returns null when neither matches or a call fails.
     */
    public static String getAzureUserIdViaRest(String accessToken, String emailId) {
        String userId = null;
        try {
            // OData string literals escape a single quote by doubling it
            String escapedEmailId = StringUtils.replace(emailId, "'", "''");
            // 1. Try with mail eq
            userId = getUserIdByFilter("mail eq '" + escapedEmailId + "'", accessToken);
            // 2. If not found, try with userPrincipalName eq
            if (StringUtils.isEmpty(userId)){
                userId = getUserIdByFilter("userPrincipalName eq '" + escapedEmailId + "'", accessToken);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return userId;
    }

    private static String getUserIdByFilter(String filter, String accessToken) throws Exception {
        // $top=1 means only the first matching user is considered.
        String url = "https://graph.microsoft.com/v1.0/users?$filter=" + filter + "&$top=1";

        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(accessToken);
        headers.setContentType(MediaType.APPLICATION_JSON);

        HttpEntity<String> entity = new HttpEntity<>(headers);

        RestTemplate restTemplate = new RestTemplate();
        ResponseEntity<String> response = restTemplate.exchange(
                url, HttpMethod.GET, entity, String.class);

        if (response.getStatusCode() == HttpStatus.OK) {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode root = mapper.readTree(response.getBody());

            JsonNode users = root.get("value");
            if (users != null && users.isArray() && users.size() > 0) {
                JsonNode user = users.get(0);
                String id = user.get("id").asText();
                String upn = user.get("userPrincipalName").asText();
                // displayName may be absent, in which case an empty string is logged.
                String name = user.get("displayName") != null ? user.get("displayName").asText() : "";

                logger.debug("Found: " + upn + " (" + name + ")");
                return id;
            }
        } else {
            logger.debug("Graph call failed for filter [" + filter + "] with status: " + response.getStatusCode());
        }
        return null;
    }

    /**
     * Returns the id of the first mailbox protection unit matching the directory object, or null
     * when none matches or the call fails.
     */
    public static String getProtectionUnitId(String accessToken, String policyId, String directoryObjectId) {
        try {

            String filter = "directoryObjectId eq '" + directoryObjectId + "'";
            String url = "https://graph.microsoft.com/v1.0/solutions/backupRestore/exchangeProtectionPolicies/"
                    + policyId + "/mailboxProtectionUnits?$filter=" + filter;

            HttpHeaders headers = new HttpHeaders();
            headers.setBearerAuth(accessToken);
            headers.setContentType(MediaType.APPLICATION_JSON);

            HttpEntity<String> entity = new HttpEntity<>(headers);

            RestTemplate restTemplate = new RestTemplate();
            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.GET, entity, String.class);

            if (response.getStatusCode() == HttpStatus.OK) {
                ObjectMapper mapper = new ObjectMapper();
                JsonNode root = mapper.readTree(response.getBody());

                JsonNode values = root.get("value");
                if (values != null && values.isArray() && values.size() > 0) {
                    String protectionUnitId = values.get(0).get("id").asText();
                    return protectionUnitId;
                } else {
                    logger.error("\ufe0f No protection unit found for the given user.");
                }

            } else {
                logger.error(" Graph API error: " + response.getStatusCode());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Same lookup as getProtectionUnitId but against OneDrive for Business drive protection units.
     */
    public static String getOdbProtectionUnitId(String accessToken, String policyId, String directoryObjectId) {
        try {

            String filter = "directoryObjectId eq '" + directoryObjectId + "'";
            String url = "https://graph.microsoft.com/v1.0/solutions/backupRestore/oneDriveForBusinessProtectionPolicies/"
                    + policyId + "/driveProtectionUnits?$filter=" + filter;

            HttpHeaders headers = new HttpHeaders();
            headers.setBearerAuth(accessToken);
            headers.setContentType(MediaType.APPLICATION_JSON);

            HttpEntity<String> entity = new HttpEntity<>(headers);

            RestTemplate restTemplate = new RestTemplate();
            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.GET, entity, String.class);

            if (response.getStatusCode() == HttpStatus.OK) {
                ObjectMapper mapper = new ObjectMapper();
                JsonNode root = mapper.readTree(response.getBody());

                JsonNode values = root.get("value");
                if (values != null && values.isArray() && values.size() > 0) {
                    String protectionUnitId = values.get(0).get("id").asText();
                    return protectionUnitId;
                } else {
                    logger.error("\ufe0f No protection unit found for the given user.");
                }

            } else {
                logger.error(" Graph API error: " + response.getStatusCode());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Same lookup keyed by siteId against SharePoint site protection units; null on no match or
     * failure.
     */
    public static String getSharePointProtectionUnitId(String accessToken, String policyId, String siteId) {
        try {
            String filter = "siteId eq '" + siteId + "'";
            String url = "https://graph.microsoft.com/v1.0/solutions/backupRestore/sharePointProtectionPolicies/"
                    + policyId + "/siteProtectionUnits?$filter=" + filter;

            HttpHeaders headers = new HttpHeaders();
            headers.setBearerAuth(accessToken);
            headers.setContentType(MediaType.APPLICATION_JSON);

            HttpEntity<String> entity = new HttpEntity<>(headers);
            RestTemplate restTemplate = new RestTemplate();
            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.GET, entity, String.class);

            logger.debug(url+"....sp status response......"+response);
            if (response.getStatusCode() == HttpStatus.OK) {
                ObjectMapper mapper = new ObjectMapper();
                JsonNode root = mapper.readTree(response.getBody());

                JsonNode values = root.get("value");
                logger.debug("....sp status ok......"+root);
                if (values != null && values.isArray() && values.size() > 0) {
                    String protectionUnitId = values.get(0).get("id").asText();
                    return protectionUnitId;
                } else {
                    logger.error(" No SharePoint protection unit found for siteId: " + siteId);
                }
            } else {
                logger.error(" Graph API error: " + response.getStatusCode() + " while fetching protection unit for SharePoint.");
            }

        } catch (Exception e) {
            e.printStackTrace();
            logger.error(" Graph API error while fetching protection unit for SharePoint.");
        }

        return null;
    }

    /**
     * Scans every restore point in the response and keeps the one with the newest
     * protectionDateTime whose expanded protectionUnit id equals protectionUnitId. Returns null
     * when nothing matches or on any error, so callers must check for null.
     */
    public static ProtectionStatusInfo getLatestProtectionStatusInfo(String accessToken, String protectionUnitId, String type, String emailId) {
        long protectionTime = 0;
        String protectionStatus = null;
        ProtectionStatusInfo protectionStatusInfo = null;

        try {
            // The filter is placed inside $expand, so only the expanded protectionUnit is
            // filtered; the loop below still checks each item's unit id.
            String encoded = "protectionUnit($filter=id eq '" + protectionUnitId + "')";
            String url = "https://graph.microsoft.com/v1.0/solutions/backupRestore/restorePoints?$expand=" + encoded;

            HttpHeaders headers = new HttpHeaders();
            headers.setBearerAuth(accessToken);
            headers.setContentType(MediaType.APPLICATION_JSON);

            HttpEntity<String> entity = new HttpEntity<>(headers);
            RestTemplate restTemplate = new RestTemplate();
            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.GET, entity, String.class);

            if (response.getStatusCode() == HttpStatus.OK) {
                ObjectMapper mapper = new ObjectMapper();
                JsonNode root = mapper.readTree(response.getBody());

                JsonNode values = root.get("value");
                // Instant.MIN marks "no match yet"; any parsed restore time is after it.
                Instant latest = Instant.MIN;
                JsonNode latestUnit = null;
                logger.debug(emailId+"......"+type+"......protection11......"+values);
                if (values != null && values.isArray()) {
                    for (JsonNode item : values) {
                        JsonNode pu = item.get("protectionUnit");
                        // Items whose protectionUnit was not expanded are skipped.
                        if (pu != null && protectionUnitId.equals(pu.get("id").asText())) {
                            Instant current = Instant.parse(item.get("protectionDateTime").asText());
                            // The comparison is strict, so among restore points with equal times
                            // the first one listed wins.
                            if (current.isAfter(latest)) {
                                latest = current;
                                latestUnit = pu;
                            }
                        }
                    }
                }

                if (!latest.equals(Instant.MIN)) {
                    ZonedDateTime localTime = latest.atZone(ZoneId.systemDefault());
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd-MMM-yyyy HH:mm");
                    logger.debug(" Latest Protection Time: " + formatter.format(localTime));
                    logger.debug(" Epoch Millis (Local): " + localTime.toInstant().toEpochMilli());
                    // Epoch millis of the newest restore point; the local zone only affects the
                    // logged text.
                    protectionTime = localTime.toInstant().toEpochMilli();
                    // The status comes from the protection unit of the newest restore point and
                    // stays null when that unit has no "status" field.
                    if (latestUnit != null && latestUnit.has("status")) {
                        protectionStatus = latestUnit.get("status").asText();
                    }

                    protectionStatusInfo = new ProtectionStatusInfo(protectionTime, protectionStatus);
                } else {
                    logger.debug("\ufe0f No matching restore points found for protectionUnitId."+protectionUnitId);
                }

            } else {
                logger.debug(" Graph call failed: " + response.getStatusCode());
            }

        } catch (Exception e) {
            logger.error(" Exception in getLatestProtectionStatusInfo: " + e.getMessage(), e);
        }

        return protectionStatusInfo;
    }


    public static ProtectionStatusInfo printLatestProtectionTime(String accessToken, String protectionUnitId) {
        ProtectionStatusInfo protectionStatusInfo = null;
        long protectionTime = 0;

        try {

            String encoded = "protectionUnit($filter=id eq '" + protectionUnitId + "')";
            String url = "https://graph.microsoft.com/v1.0/solutions/backupRestore/restorePoints?$expand=" + encoded;

            HttpHeaders headers = new HttpHeaders();
            headers.setBearerAuth(accessToken);
            headers.setContentType(MediaType.APPLICATION_JSON);

            HttpEntity<String> entity = new HttpEntity<>(headers);

            RestTemplate restTemplate = new RestTemplate();
            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.GET, entity, String.class);

            if (response.getStatusCode() == HttpStatus.OK) {
                ObjectMapper mapper = new ObjectMapper();
                JsonNode root = mapper.readTree(response.getBody());

                JsonNode values = root.get("value");

                Instant latest = Instant.MIN;

                if (values != null && values.isArray()) {
                    for (JsonNode item : values) {
                        JsonNode pu = item.get("protectionUnit");
                        if (pu != null && protectionUnitId.equals(pu.get("id").asText())) {
                            Instant current = Instant.parse(item.get("protectionDateTime").asText());
                            if (current.isAfter(latest)) {
                                latest = current;
                            }
                        }
                    }
                }

                if (!latest.equals(Instant.MIN)) {
                    ZonedDateTime localTime = latest.atZone(ZoneId.systemDefault());
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd-MMM-yyyy HH:mm");
                    logger.debug(" Latest Protection Time: " + formatter.format(localTime));
                    logger.debug(" Epoch Millis (Local): " + localTime.toInstant().toEpochMilli());
                    protectionTime = localTime.toInstant().toEpochMilli();
                    protectionStatusInfo = new ProtectionStatusInfo(protectionTime, null);
                } else {
                    logger.debug("\ufe0f No matching restore points found for protectionUnitId.");
                }

            } else {
                logger.debug(" Graph call failed: " + response.getStatusCode());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return protectionStatusInfo;
    }

    public static String getExchangeGroupId(String accessToken, String policyId) {
        String url = "https://graph.microsoft.com/v1.0/solutions/backupRestore/exchangeProtectionPolicies/"
                + policyId + "/mailboxInclusionRules";

        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(accessToken);
        headers.setContentType(MediaType.APPLICATION_JSON);

        HttpEntity<String> entity = new HttpEntity<>(headers);
        RestTemplate restTemplate = new RestTemplate();

        try {
            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.GET, entity, String.class);
            ObjectMapper mapper = new ObjectMapper();
            JsonNode root = mapper.readTree(response.getBody());


            // A response without "value" throws here and ends in the catch, so the method returns
            // null.
            for (JsonNode rule : root.get("value")) {
                String expr = rule.get("mailboxExpression").asText();
                String normalizedExpr = expr.replaceAll("\\s+", "").trim();
                String normalizedInput = expr.replaceAll("\\s+", "").trim();

                logger.debug("\uD83D\uDCCC Rule from API: " + expr);
                if (normalizedExpr.equalsIgnoreCase(normalizedInput)) {
                    String ruleId = rule.get("id").asText();
                    logger.debug(" Matching rule found: " + ruleId);

                    // Extract group ID from expression
                    String groupId = null;
                    // The group id is the text between the first and last single quote. For an
                    // expression ending in 'abc' this yields abc; with fewer than two quotes the
                    // result is null.
                    int start = expr.indexOf("'");
                    int end = expr.lastIndexOf("'");
                    if (start != -1 && end != -1 && end > start) {
                        groupId = expr.substring(start + 1, end);
                        logger.debug("\uD83D\uDCE6 Extracted Group ID: " + groupId);
                    } else {
                        logger.debug("\ufe0f Could not extract Group ID from expression: " + expr);
                    }
                    // Returns on the first rule that reaches this point, so later rules are never
                    // examined.
                    return groupId;

                }
            }

            logger.debug("\ufe0f No matching rule found for expression: ");

        } catch (Exception e) {
            logger.error(" Failed to fetch inclusion rules: " + e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

	@Override
	public void updateProtectionDateForUsers(int cloudId, List<User> finalUsersList, String policyId,
			String type) {
		// One token is fetched for the whole list and reused for every user, so a long list runs
		// on that single token.
		String accessToken = Graph.getInstance().getAccessToken();
		int batchSize = Math.min(10, finalUsersList.size());
		for (User user : finalUsersList) {

			try {
				String azureUniqueId = user.getAzureUniqueId();

				// When the stored Azure ID is missing, it is looked up by email address on each
				// call; this method does not save the result.
				if (StringUtils.isEmpty(azureUniqueId)) {
					azureUniqueId = getAzureUserIdViaRest(accessToken, user.getEmailId());
				}
				// Sites may go on without an Azure ID because the SharePoint branch uses the site
				// ID instead.
				if (azureUniqueId == null && !user.isSite()) {
					logger.error(" Skipping user (no Azure ID): " + user.getEmailId());
					continue;
				}

				logger.debug(user.getEmailId() + "...directoryObjectId.... " + azureUniqueId);
				ProtectionStatusInfo protectionStatusInfo = null;
				// This is the default group for Outlook; the OneDrive and SharePoint branches
				// replace it before the update.
				String groupName = "CrashPlan-EX-BKP-Group";

				if (Device.TYPE.OUTLOOK.name().equals(type)) {
					String protectionUnitId = getProtectionUnitId(accessToken, policyId, azureUniqueId);
					if (protectionUnitId == null) {
						logger.error("️ No protection unit ID found for user: " + user.getEmailId());
						continue;
					}
					logger.debug(
							type + ".." + user.getDisplayName() + "...protectionUnitId..... " + protectionUnitId);
					protectionStatusInfo = getLatestProtectionStatusInfo(accessToken, protectionUnitId,
							Device.TYPE.OUTLOOK.name(), user.getEmailId());
				} else {
					if (Device.TYPE.ONEDRIVE.name().equals(type)) {
						groupName = "CRASHPLAN-ODB-BKP-Group";
						String protectionUnitId = getOdbProtectionUnitId(accessToken, policyId, azureUniqueId);
						if (protectionUnitId == null) {
							logger.error("️ No protection unit ID found for user: " + user.getEmailId());
							continue;
						}
						logger.debug(type + ".." + user.getDisplayName() + "...protectionUnitId..... "
								+ protectionUnitId);
						protectionStatusInfo = getLatestProtectionStatusInfo(accessToken, protectionUnitId,
								Device.TYPE.ONEDRIVE.name(), user.getEmailId());
					} else {
						// A type that matches no branch leaves protectionStatusInfo null and ends
						// at the "no protection time" log below.
						if (Device.TYPE.SHAREPOINT.name().equals(type)) {
							groupName = "CrashPlan-SP-BKP-Group";
							String protectionUnitId = getSharePointProtectionUnitId(accessToken, policyId,
									user.getSiteId());
							if (protectionUnitId == null) {
								logger.error("️ No protection unit ID found for user: " + user.getSiteId());
								continue;
							}
							logger.debug(type + ".." + user.getDisplayName() + "...sp protectionUnitId..... "
									+ protectionUnitId);
							protectionStatusInfo = getLatestProtectionStatusInfo(accessToken, protectionUnitId,
									Device.TYPE.SHAREPOINT.name(), user.getEmailId());
						}
					}
				}

				// Only a positive protection time is written, so a status with time 0 never
				// changes the stored record.
				if (protectionStatusInfo != null && protectionStatusInfo.getProtectionTime() > 0) {
					utilDao.updateMSExchangeProtectionTime(cloudId, user.getUserName(),
							protectionStatusInfo.getProtectionTime(), groupName, protectionStatusInfo.getStatus(),
							type);
					logger.debug(type + ".." + user.getDisplayName() + " Updated protection time for user: "
							+ user.getUserName() + "....." + protectionStatusInfo.getProtectionTime());
				} else {
					logger.debug("️ No protection time found for user: " + user.getEmailId());
				}

			} catch (Exception e) {
				logger.error(" Error processing user: " + user.getEmailId());
				e.printStackTrace();
			}

		}
	}

	@Override
	public RuleExecutionResult createAndGetODBInclusionRuleId(int cloudId, List<User> users, String policyId) {

		// Nothing assigns this, so the method returns null and the sync reports failures only
		// through its logs.
		RuleExecutionResult ruleExecutionResult = null;

		// Users whose Azure ID cannot be resolved are left out, and the sync below then treats
		// them as unwanted and removes any unit they already have.
		List<String> userIds = getUsers(cloudId, users);

		String accessToken = Graph.getInstance().getAccessToken();
		syncOneDrivePolicyUsingPatch(userIds, policyId, accessToken);
		return ruleExecutionResult;
	}

	/**
	 * Resolves each user to an Azure directory object ID. A found ID is saved through
	 * updateAzureUniqueId, so later calls skip the email lookup. Users that are not found are
	 * dropped without an entry.
	 */
	private List<String> getUsers(int cloudId, List<User> users) {
		List<String> usersToAdd = new ArrayList<>();

		for (User userObj : users) {
			if (!StringUtils.isEmpty(userObj.getAzureUniqueId())) {
				usersToAdd.add(userObj.getAzureUniqueId());
			} else {
				String emailId = userObj.getEmailId();

				com.microsoft.graph.models.User userFound = getAzureUser(emailId);

				if (userFound != null) {
					logger.error(".... user  found ..." + emailId);
					usersToAdd.add(userFound.id);
					utilDao.updateAzureUniqueId(cloudId, userObj.getUserName(), userFound.id);
				}
			}
		}
		return usersToAdd;
	}

	@Override
	public String fetchSPPolicyId() {
		String accessToken = Graph.getInstance().getAccessToken();
		String policyId = "";
		if (!StringUtils.isEmpty(accessToken)) {
			policyId = fetchAndActivateSPPolicy(accessToken);

			if (StringUtils.isEmpty(policyId)) {
				String policyName = "CrashPlan - SharePoint Protection Policy";
				createProtectionPolicyMinimal(accessToken, policyName, Device.TYPE.SHAREPOINT.name());
				policyId = fetchAndActivateSPPolicy(accessToken);
			}
		}

		return policyId;
	}

	/**
	 * Joins names into one OR expression with two spaces around "-or". For example, ["HR", "Ops"]
	 * gives ((displayName -contains 'HR')  -or  (displayName -contains 'Ops')). An empty list
	 * gives "()".
	 */
	public static String buildSiteExpressionPayload(List<String> displayNames) throws Exception {
		String expression = displayNames.stream().map(name -> "(displayName -contains '" + name + "')")
				.collect(Collectors.joining("  -or  ", "(", ")"));

		ObjectMapper mapper = new ObjectMapper();
		ObjectNode payload = mapper.createObjectNode();
		payload.put("siteExpression", expression);

		return mapper.writeValueAsString(payload);
	}

	/**
	 * Creates a single inclusion rule covering all given sites by display name. Returns the new
	 * rule ID, or "" on any failure.
	 */
	public String createSiteInclusionRuleViaBeta(String accessToken, String policyId, List<User> sites) {
		String ruleId = "";
		try {
			logger.debug("createSiteInclusionRuleViaBeta: ");
			String url = "https://graph.microsoft.com/beta/solutions/backupRestore/sharePointProtectionPolicies/"
					+ policyId + "/siteInclusionRules";

			List<String> siteKeywords = new ArrayList<>();
			for (int i = 0; i < sites.size(); i++) {
				String displayName = sites.get(i).getDisplayName();
				siteKeywords.add(displayName);
			}

			// Build siteExpression (CONTAINS logic)
			String expression = siteKeywords.stream().map(val -> "(displayName -contains '" + val + "')")
					.collect(Collectors.joining(" -or ", "(", ")"));

			// Build payload
			ObjectMapper mapper = new ObjectMapper();
			ObjectNode payload = mapper.createObjectNode();
			payload.put("siteExpression", expression);

			HttpHeaders headers = new HttpHeaders();
			headers.setBearerAuth(accessToken);
			headers.setContentType(MediaType.APPLICATION_JSON);

			String json = buildSiteExpressionPayload(siteKeywords);

			logger.debug("%#$%#%##..." + json);
			HttpEntity<String> request = new HttpEntity<>(json, headers);

			ObjectMapper objectMapper = new ObjectMapper();
			RestTemplate restTemplate = new RestTemplate();
			ResponseEntity<String> postResponse = restTemplate.postForEntity(url, request, String.class);
			logger.debug("✅ Site Inclusion Rule Created: " + postResponse.getBody());

			// With the default RestTemplate error handler, 4xx and 5xx responses throw and reach
			// the catch, so the else branch sees only non-2xx codes that do not throw, or an empty
			// body.
			if (postResponse.getStatusCode().is2xxSuccessful() && postResponse.getBody() != null) {
				JsonNode createdRule = objectMapper.readTree(postResponse.getBody());
				// A response without "id" throws here, and the catch returns the "" set above.
				ruleId = createdRule.get("id").asText();

				logger.debug(" Created inclusion rule for: " + expression + " (ID: " + ruleId + ")");

				return ruleId;

			} else {

				logger.debug("Failed to create rule for: " + expression);
				return ruleId;
			}

		} catch (Exception e) {
			logger.debug("❌ Failed to create inclusion rule via Beta API: " + e.getMessage());
			e.printStackTrace();
		}

		return ruleId;
	}

	/**
	 * Handles one rule per site. An existing rule is reused when its siteExpression matches
	 * exactly, otherwise a rule is created, and then the rule is run.
	 */
	public void createAndRunInclusionRulesWithRestTemplate1(String accessToken, String policyId,
			List<User> sites) {
		String inclusionRulesUrl = "https://graph.microsoft.com/v1.0/solutions/backupRestore/sharePointProtectionPolicies/"
				+ policyId + "/siteInclusionRules";

		HttpHeaders headers = new HttpHeaders();
		headers.setBearerAuth(accessToken);
		headers.setContentType(MediaType.APPLICATION_JSON);

		RestTemplate restTemplate = new RestTemplate();
		ObjectMapper objectMapper = new ObjectMapper();

		for (User user : sites) {
			String displayName = user.getDisplayName();

			String siteExpression = "(displayName -contains '" + displayName + "')";
			logger.debug("Processing siteExpression: " + siteExpression);
			String ruleId = null;
			try {
				// Step 1: Check existing rules
				HttpEntity<Void> getEntity = new HttpEntity<>(headers);
				// The full rule list is fetched again for every site, so a rule created for an
				// earlier site is visible here.
				ResponseEntity<String> getResponse = restTemplate.exchange(inclusionRulesUrl, HttpMethod.GET,
						getEntity, String.class);

				boolean matchFound = false;
				if (getResponse.getStatusCode().is2xxSuccessful() && getResponse.getBody() != null) {
					JsonNode rulesArray = objectMapper.readTree(getResponse.getBody()).get("value");

					for (JsonNode rule : rulesArray) {
						String ruleExpression = rule.get("siteExpression").asText();
						// The match is exact string equality, so an existing rule with different
						// spacing or case is not reused and a duplicate rule is created.
						if (ruleExpression.equals(siteExpression)) {
							ruleId = rule.get("id").asText();
							matchFound = true;
							logger.debug(
									"✅ Rule already exists for: " + displayName + " (ID: " + ruleId + ")");
							break;
						}
					}
				}

				// Step 2: Create rule if not found
				if (!matchFound) {
					ObjectNode payload = objectMapper.createObjectNode();
					payload.put("siteExpression", siteExpression);

					HttpEntity<String> createEntity = new HttpEntity<>(
							objectMapper.writeValueAsString(payload), headers);
					ResponseEntity<String> createResponse = restTemplate.postForEntity(inclusionRulesUrl,
							createEntity, String.class);

					if (createResponse.getStatusCode().is2xxSuccessful() && createResponse.getBody() != null) {
						JsonNode createdRule = objectMapper.readTree(createResponse.getBody());
						ruleId = createdRule.get("id").asText();
						logger.debug("✅ Created rule for: " + displayName + " (ID: " + ruleId + ")");
					} else {
						logger.error("❌ Failed to create rule for: " + displayName);
						continue; // Skip run if rule creation failed
					}
				}

				// Step 3: Run the rule
				if (ruleId != null) {
					String runUrl = inclusionRulesUrl + "/" + ruleId + "/run";

					HttpHeaders runHeaders = new HttpHeaders();
					runHeaders.setBearerAuth(accessToken);

					// The run call posts an empty body with no content type.
					HttpEntity<String> runEntity = new HttpEntity<>("", runHeaders);

					ResponseEntity<String> runResponse = restTemplate.postForEntity(runUrl, runEntity,
							String.class);

					if (runResponse.getStatusCode().is2xxSuccessful()) {
						logger.debug("▶️ Triggered rule run for: " + displayName);
					} else {
						logger.debug("⚠️ Failed to trigger rule run for: " + displayName + ". Status: "
								+ runResponse.getStatusCode());
					}
				}

			} catch (Exception e) {
				logger.error("❌ Error processing rule for: " + displayName + " — " + e.getMessage(), e);
			}
		}
	}

	@Override
	public void createAndGetSPInclusionRuleId(int cloudId, List<User> finalSPUsersList, String policyId) {
		logger.debug("start of createAndGetSPInclusionRuleId ...." + finalSPUsersList.size());
		// Null site IDs are dropped and duplicates removed. If none remain, the sync removes every
		// existing site unit from the policy.
		List<String> siteIds = finalSPUsersList.stream().map(User::getSiteId).filter(Objects::nonNull).distinct()
				.collect(Collectors.toList());

		String accessToken = Graph.getInstance().getAccessToken();
		syncSharePointPolicyUsingPatch(siteIds, policyId, accessToken);
	}

	/**
	 * Makes the policy's mailbox units match the given list exactly. IDs not yet present are
	 * added, and units for IDs missing from the list are removed, so an empty list clears the
	 * policy. Errors are logged and swallowed, so callers cannot tell whether the sync failed.
	 */
	public static void syncExchangePolicyUsingPatch(List<String> desiredDirectoryObjectIds, String policyId,
			String accessToken) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			// The HttpComponents factory is needed because the JDK's default HttpURLConnection
			// does not support PATCH.
			RestTemplate restTemplate = new RestTemplate(new HttpComponentsClientHttpRequestFactory());
			String baseUrl = "https://graph.microsoft.com/v1.0/solutions/backupRestore/exchangeProtectionPolicies";

			HttpHeaders headers = new HttpHeaders();
			headers.setBearerAuth(accessToken);
			headers.setContentType(MediaType.APPLICATION_JSON);
			HttpEntity<String> entity = new HttpEntity<>(headers);

			// 1. GET existing mailboxProtectionUnits
			String epUrl = baseUrl + "/" + policyId + "/mailboxProtectionUnits";
			logger.debug("...url and call..." + baseUrl);
			ResponseEntity<String> response = restTemplate.exchange(epUrl, HttpMethod.GET, entity, String.class);
			JsonNode existingUnits = allPages(restTemplate, entity, mapper.readTree(response.getBody()));

			// Build set of existing directoryObjectIds
			Set<String> existingIds = new HashSet<>();
			// For later removal, also map directoryObjectId to unit id
			Map<String, String> dirToUnitIdMap = new HashMap<>();
			// If two units share a directoryObjectId, the last one read is the one mapped for
			// removal.
			for (JsonNode unit : existingUnits) {
				String directoryObjectId = unit.get("directoryObjectId").asText();
				String unitId = unit.get("id").asText();
				existingIds.add(directoryObjectId);
				dirToUnitIdMap.put(directoryObjectId, unitId);
			}

			// 2. Prepare desired state (user-provided list)
			Set<String> desiredSet = new HashSet<>(desiredDirectoryObjectIds);

			// 3. Compute Delta

			ArrayNode deltaArray = mapper.createArrayNode();

			// Add new
			for (String id : desiredSet) {
				if (!existingIds.contains(id)) {
					ObjectNode addNode = mapper.createObjectNode();
					addNode.put("directoryObjectId", id);
					deltaArray.add(addNode);
				}
			}

			// Remove stale
			for (String id : existingIds) {
				if (!desiredSet.contains(id)) {
					ObjectNode removeNode = mapper.createObjectNode();
					removeNode.put("id", dirToUnitIdMap.get(id));
					ObjectNode removed = mapper.createObjectNode();
					removed.put("reason", "changed");
					removeNode.set("@removed", removed);
					deltaArray.add(removeNode);
				}
			}

			// 4. PATCH if needed
			if (deltaArray.size() > 0) {
				ObjectNode payload = mapper.createObjectNode();
				payload.set("mailboxProtectionUnits@delta", deltaArray);

				HttpEntity<String> patchEntity = new HttpEntity<>(payload.toString(), headers);
				restTemplate.exchange(baseUrl + "/" + policyId, HttpMethod.PATCH, patchEntity, String.class);
				logger.debug("✅ Synced Exchange policy via PATCH");
			} else {
				logger.debug("✅ No changes needed for Exchange policy.");
			}

		} catch (Exception e) {
			logger.debug("❌ Error syncing Exchange policy: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * The "value" entries of a Graph collection page and of the pages its "@odata.nextLink" leads
	 * to.
	 */
	private static ArrayNode allPages(RestTemplate restTemplate, HttpEntity<String> entity, JsonNode page) throws Exception {
		ArrayNode values = (ArrayNode) page.get("value");
		while (page.hasNonNull("@odata.nextLink")) {
			page = new ObjectMapper().readTree(restTemplate.exchange(URI.create(page.get("@odata.nextLink").asText()),
					HttpMethod.GET, entity, String.class).getBody());
			values.addAll((ArrayNode) page.get("value"));
		}
		return values;
	}

	/**
	 * Same add-and-remove delta as the Exchange sync, but keyed by siteId on siteProtectionUnits.
	 * An empty list removes every site.
	 */
	public static void syncSharePointPolicyUsingPatch(List<String> desiredSiteIds, String policyId,
			String accessToken) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			// The HttpComponents factory is required for PATCH.
			RestTemplate restTemplate = new RestTemplate(new HttpComponentsClientHttpRequestFactory());
			String baseUrl = "https://graph.microsoft.com/v1.0/solutions/backupRestore/sharePointProtectionPolicies";

			HttpHeaders headers = new HttpHeaders();
			headers.setBearerAuth(accessToken);
			headers.setContentType(MediaType.APPLICATION_JSON);
			HttpEntity<String> entity = new HttpEntity<>(headers);

			// 1. Get existing siteProtectionUnits
			String spuUrl = baseUrl + "/" + policyId + "/siteProtectionUnits";
			ResponseEntity<String> spuResponse = restTemplate.exchange(spuUrl, HttpMethod.GET, entity,
					String.class);

			JsonNode existingUnits = allPages(restTemplate, entity, mapper.readTree(spuResponse.getBody()));

			Set<String> existingSiteIds = new HashSet<>();
			Map<String, String> siteIdToUnitIdMap = new HashMap<>();
			for (JsonNode unit : existingUnits) {
				String siteId = unit.get("siteId").asText();
				String unitId = unit.get("id").asText();
				existingSiteIds.add(siteId);
				siteIdToUnitIdMap.put(siteId, unitId);
			}

			// 2. Build desired state set
			Set<String> desiredSet = new HashSet<>(desiredSiteIds);

			// 3. Create delta array
			ArrayNode deltaArray = mapper.createArrayNode();

			// Add new
			for (String siteId : desiredSet) {
				if (!existingSiteIds.contains(siteId)) {
					ObjectNode newSiteNode = mapper.createObjectNode();
					newSiteNode.put("siteId", siteId);
					deltaArray.add(newSiteNode);
				}
			}

			// Remove stale
			for (String siteId : existingSiteIds) {
				if (!desiredSet.contains(siteId)) {
					ObjectNode removeNode = mapper.createObjectNode();
					removeNode.put("id", siteIdToUnitIdMap.get(siteId));
					ObjectNode removedObj = mapper.createObjectNode();
					removedObj.put("reason", "changed");
					removeNode.set("@removed", removedObj);
					deltaArray.add(removeNode);
				}
			}

			// Final payload
			if (deltaArray.size() > 0) {
				ObjectNode patchPayload = mapper.createObjectNode();
				patchPayload.set("siteProtectionUnits@delta", deltaArray);
				HttpEntity<String> patchEntity = new HttpEntity<>(patchPayload.toString(), headers);

				String patchUrl = baseUrl + "/" + policyId;
				restTemplate.exchange(patchUrl, HttpMethod.PATCH, patchEntity, String.class);
				logger.debug("✅ Synced protection policy via PATCH");
			} else {
				logger.debug("✅ No changes needed in protection policy.");
			}

		} catch (Exception e) {
			logger.debug("❌ Error during policy sync: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Same delta sync as for Exchange, applied to driveProtectionUnits. An empty list removes
	 * every drive unit.
	 */
	public static void syncOneDrivePolicyUsingPatch(List<String> desiredDirectoryObjectIds, String policyId,
			String accessToken) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			// The HttpComponents factory is required for PATCH.
			RestTemplate restTemplate = new RestTemplate(new HttpComponentsClientHttpRequestFactory());
			String baseUrl = "https://graph.microsoft.com/v1.0/solutions/backupRestore/oneDriveForBusinessProtectionPolicies";

			HttpHeaders headers = new HttpHeaders();
			headers.setBearerAuth(accessToken);
			headers.setContentType(MediaType.APPLICATION_JSON);
			HttpEntity<String> entity = new HttpEntity<>(headers);

			// 1. GET existing driveProtectionUnits
			String dpUrl = baseUrl + "/" + policyId + "/driveProtectionUnits";
			ResponseEntity<String> response = restTemplate.exchange(dpUrl, HttpMethod.GET, entity, String.class);
			JsonNode existingUnits = allPages(restTemplate, entity, mapper.readTree(response.getBody()));

			// Build set of existing directoryObjectIds
			Set<String> existingIds = new HashSet<>();
			// For later removal, also map directoryObjectId to unit id
			Map<String, String> dirToUnitIdMap = new HashMap<>();
			for (JsonNode unit : existingUnits) {
				String directoryObjectId = unit.get("directoryObjectId").asText();
				String unitId = unit.get("id").asText();
				existingIds.add(directoryObjectId);
				dirToUnitIdMap.put(directoryObjectId, unitId);
			}

			// 2. Prepare desired state (user-provided list)
			Set<String> desiredSet = new HashSet<>(desiredDirectoryObjectIds);

			// 3. Compute Delta
			ArrayNode deltaArray = mapper.createArrayNode();

			// Add new
			for (String id : desiredSet) {
				if (!existingIds.contains(id)) {
					ObjectNode addNode = mapper.createObjectNode();
					addNode.put("directoryObjectId", id);
					deltaArray.add(addNode);
				}
			}

			// Remove stale
			for (String id : existingIds) {
				if (!desiredSet.contains(id)) {
					ObjectNode removeNode = mapper.createObjectNode();
					removeNode.put("id", dirToUnitIdMap.get(id));
					ObjectNode removed = mapper.createObjectNode();
					removed.put("reason", "changed");
					removeNode.set("@removed", removed);
					deltaArray.add(removeNode);
				}
			}

			// 4. PATCH if needed
			if (deltaArray.size() > 0) {
				ObjectNode payload = mapper.createObjectNode();
				payload.set("driveProtectionUnits@delta", deltaArray);

				HttpEntity<String> patchEntity = new HttpEntity<>(payload.toString(), headers);
				restTemplate.exchange(baseUrl + "/" + policyId, HttpMethod.PATCH, patchEntity, String.class);
				logger.debug("✅ Synced OneDrive policy via PATCH");
			} else {
				logger.debug("✅ No changes needed for OneDrive policy.");
			}

		} catch (Exception e) {
			logger.debug("❌ Error syncing OneDrive policy: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/*
	 * Spring service that drives the Microsoft Graph backupRestore endpoints for SharePoint, mailbox
	 * and OneDrive protection policies. Every Graph call sends the bearer token it is given and builds
	 * its own RestTemplate and ObjectMapper.
	 */
	
	/**
	 * Makes the policy's siteProtectionUnits match desiredSiteIds. For example, desired {A, B} and
	 * existing {B, C} gives one POST for A and one DELETE for C's unit, and B is left alone. Any
	 * exception ends the sync where it happens and is only logged, so units already added or
	 * removed stay that way.
	 */
	public static void syncSharePointPolicy(List<String> desiredSiteIds, String policyId, String accessToken) {
		RestTemplate restTemplate = new RestTemplate();
		ObjectMapper mapper = new ObjectMapper();
		logger.debug("..syncSharePointPolicy..");

		String baseUrl = "https://graph.microsoft.com/v1.0/solutions/backupRestore/sharePointProtectionPolicies";

		HttpHeaders headers = new HttpHeaders();
		headers.setBearerAuth(accessToken);
		headers.setContentType(MediaType.APPLICATION_JSON);

		HttpEntity<String> entity = new HttpEntity<>(headers);

		try {
			logger.debug("..syncSharePointPolicy1..");
			// 1. GET existing siteProtectionUnits
			String spuUrl = baseUrl + "/" + policyId + "/siteProtectionUnits";
			ResponseEntity<String> spuResponse = restTemplate.exchange(spuUrl, HttpMethod.GET, entity, String.class);

			// JsonNode.get returns null when "value" is absent, so the loop below throws and the
			// outer catch ends the sync.
			JsonNode existingUnits = allPages(restTemplate, entity, mapper.readTree(spuResponse.getBody()));
			Set<String> existingSiteIds = new HashSet<>();
			Map<String, String> siteIdToUnitIdMap = new HashMap<>();

			for (JsonNode unit : existingUnits) {
				String siteId = unit.get("siteId").asText();
				String unitId = unit.get("id").asText();
				existingSiteIds.add(siteId);
				// If two units share a siteId, the later unit id replaces the earlier one here, so
				// only that unit can be deleted below.
				siteIdToUnitIdMap.put(siteId, unitId);
			}

			// 2. Add a siteProtectionUnit for each desired site that is missing one
			Set<String> desiredSet = new HashSet<>(desiredSiteIds);
			logger.debug(desiredSet.size() + "..syncSharePointPolicy2.." + existingSiteIds.size());

			for (String siteId : desiredSet) {
				logger.debug("..syncSharePointPolicy3.." + siteId);
				if (!existingSiteIds.contains(siteId)) {
					logger.debug("..syncSharePointPolicy4.." + siteId);
					ObjectNode payload = mapper.createObjectNode();
					payload.put("siteId", siteId);
					HttpEntity<String> postEntity = new HttpEntity<>(payload.toString(), headers);
					String postUrl = baseUrl + "/" + policyId + "/siteProtectionUnits";
					restTemplate.postForEntity(postUrl, postEntity, String.class);
					logger.debug("\u2795 Added siteProtectionUnit for: " + siteId);
				}
				logger.debug("..syncSharePointPolicy5.." + siteId);
			}

			// 3. Delete siteProtectionUnits for sites no longer needed
			for (String siteId : existingSiteIds) {
				if (!desiredSet.contains(siteId)) {
					String unitId = siteIdToUnitIdMap.get(siteId);
					String deleteUrl = baseUrl + "/" + policyId + "/siteProtectionUnits/" + unitId;
					restTemplate.exchange(deleteUrl, HttpMethod.DELETE, entity, Void.class);
					logger.debug("\ud83d\uddd1\ufe0f Removed obsolete siteProtectionUnit: " + siteId);
				}
			}

			logger.debug("\u2705 Policy sync complete.");

		} catch (Exception e) {
			logger.debug("\u274c Error syncing policy: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Builds one OR expression from the display names, reuses a rule whose siteExpression has the
	 * same text, or creates one, then triggers a run. Failures are logged and never thrown to the
	 * caller.
	 */
	public void createAndRunInclusionRulesWithRestTemplate(String accessToken, String policyId, List<User> sites) {
		String inclusionRulesUrl = "https://graph.microsoft.com/v1.0/solutions/backupRestore/sharePointProtectionPolicies/"
				+ policyId + "/siteInclusionRules";

		HttpHeaders headers = new HttpHeaders();
		headers.setBearerAuth(accessToken);
		headers.setContentType(MediaType.APPLICATION_JSON);

		RestTemplate restTemplate = new RestTemplate();
		ObjectMapper objectMapper = new ObjectMapper();

		// For the names "HR" and "Ops" this gives "((displayName -contains 'HR') -or (displayName
		// -contains 'Ops'))". An empty list gives "()". Names are inserted exactly as they are.
		StringBuilder expression = new StringBuilder("(");
		for (int i = 0; i < sites.size(); i++) {
			String displayName = sites.get(i).getDisplayName();
			expression.append("(displayName -contains '").append(displayName).append("')");
			if (i < sites.size() - 1) {
				expression.append(" -or ");
			}
		}
		expression.append(")");

		String siteExpression = expression.toString();
		logger.debug("....siteexpression...." + siteExpression);
		String ruleId = null;

		try {
			// Step 1️⃣ — Check if the inclusion rule already exists
			HttpEntity<Void> getEntity = new HttpEntity<>(headers);
			ResponseEntity<String> getResponse = restTemplate.exchange(inclusionRulesUrl, HttpMethod.GET, getEntity,
					String.class);

			if (getResponse.getStatusCode().is2xxSuccessful() && getResponse.getBody() != null) {
				JsonNode rulesArray = objectMapper.readTree(getResponse.getBody()).get("value");
				for (JsonNode rule : rulesArray) {
					String ruleExpression = rule.get("siteExpression").asText();
					// The match is exact string equality, so the same sites in a different order
					// do not match and lead to a new rule.
					if (ruleExpression.equals(siteExpression)) {
						ruleId = rule.get("id").asText();
						break;
					}
				}
			}

			// Step 2️⃣ — If no rule exists, create one
			if (ruleId == null) {
				ObjectNode payloadNode = objectMapper.createObjectNode();
				payloadNode.put("siteExpression", siteExpression);
				String payload = payloadNode.toString();
				HttpEntity<String> postEntity = new HttpEntity<>(payload, headers);

				ResponseEntity<String> postResponse = restTemplate.postForEntity(inclusionRulesUrl, postEntity,
						String.class);

				if (!postResponse.getStatusCode().is2xxSuccessful() || postResponse.getBody() == null) {
					logger.debug("Failed to create rule for: " + siteExpression);
					return;
				}

				JsonNode createdRule = objectMapper.readTree(postResponse.getBody());
				ruleId = createdRule.get("id").asText();
				logger.debug(" Created inclusion rule for: " + siteExpression + " (ID: " + ruleId + ")");
			} else {
				logger.debug(" Inclusion rule already exists for: " + siteExpression + " (ID: " + ruleId + ")");
				// 🔍 Fetch full rule details to get status
				try {
					String ruleDetailUrl = inclusionRulesUrl + "/" + ruleId;
					HttpEntity<Void> getRuleEntity = new HttpEntity<>(headers);
					ResponseEntity<String> ruleDetailResponse = restTemplate.exchange(ruleDetailUrl, HttpMethod.GET,
							getRuleEntity, String.class);

					logger.debug(".....last run status....." + ruleDetailResponse);
					if (ruleDetailResponse.getStatusCode().is2xxSuccessful() && ruleDetailResponse.getBody() != null) {
						JsonNode ruleDetails = objectMapper.readTree(ruleDetailResponse.getBody());
						String runStatus = ruleDetails.path("lastRunStatus").asText("unknown");
						String runTime = ruleDetails.path("lastRunDateTime").asText("never");

						logger.debug(" Rule status for " + siteExpression + ": " + runStatus + " at " + runTime);
					} else {
						logger.debug("\ufe0f Could not fetch rule status for " + siteExpression + ". Status: "
								+ ruleDetailResponse.getStatusCode());
					}

				} catch (Exception ex) {
					logger.debug("\ufe0f Error fetching rule status for " + siteExpression + ": " + ex.getMessage());
				}
			}

			// Step 3️⃣ — Run the rule (if exists)
			if (ruleId != null) {
				String runUrl = inclusionRulesUrl + "/" + ruleId + "/run";

				logger.debug("..sp run url latest..." + runUrl);

				// ✅ Use only Authorization header for POST request
				headers = new HttpHeaders();
				headers.setBearerAuth(accessToken);

				HttpEntity<String> runEntity = new HttpEntity<>("", headers);
				ResponseEntity<String> runResponse = restTemplate.postForEntity(runUrl, runEntity, String.class);

				if (runResponse.getStatusCode().is2xxSuccessful()) {
					logger.debug(" Triggered rule run for: " + siteExpression);
				} else {
					logger.debug("Failed to trigger rule run for: " + siteExpression + ". Status: "
							+ runResponse.getStatusCode());
				}
			}

		} catch (Exception e) {
			logger.debug("  Error processing rule for: " + siteExpression + " \u2014 " + e.getMessage());
		}
	}

	/**
	 * Removes every current member of the OUTLOOK-type group, makes sure a mailbox inclusion rule
	 * exists for that group, and runs it only when the latest run has completed and is stale.
	 * Members are removed before the rule is looked up or run.
	 */
	@Override
	public void removeAllUsersFromGroupAndUpdateInclusionRuleId(int cloudId, List<User> finalExUsersList,
			String policyId) {

		String runId = "";
		logger.debug("....MSSTORAGE API2....." + runId);

		// 1. Find the relevant group
		Group group = findGroupByNameByType(Device.TYPE.OUTLOOK.name());
		List<String> existingUserIds = getGroupMemberIds(group.id);
		logger.debug("....MSSTORAGE API3....." + existingUserIds.size());

		removeUsersFromGroup(group.id, existingUserIds);

		// 2. Get or create an inclusion rule ID for the group
		String groupId = group.id;
		String accessToken = Graph.getInstance().getAccessToken();
		ensureMailboxExpressionExists(accessToken, policyId, groupId);

		logger.debug("....MSSTORAGE API5....." + existingUserIds.size());

		// For group id "g1" this is "(memberOf -any (group.id -in ['g1']))". The lookup and the
		// re-lookup after creation both use this exact text.
		String expression = "(memberOf -any (group.id -in ['" + groupId + "']))";
		String ruleId = getMailboxInclusionRuleIdByExpression(accessToken, policyId, expression);

		logger.debug("....MSSTORAGE API6....." + ruleId);

		if (StringUtils.isEmpty(ruleId)) {
			createMailboxInclusionRule(accessToken, policyId, groupId);
			ruleId = getMailboxInclusionRuleIdByExpression(accessToken, policyId, expression);
		}
		logger.debug("....MSSTORAGE API4....." + ruleId);
		// 3. Run the inclusion rule only if the latest run has completed and is stale
		if (isLatestRuleCompletedAndStale(accessToken, policyId)) {
			logger.debug("....MSSTORAGE API5....." + ruleId);
			runId = runMailboxInclusionRule(accessToken, policyId, ruleId);
		} else {
			logger.debug("....MSSTORAGE API6....." + runId);
		}
		logger.debug("....MSSTORAGE API7....." + runId);
	}

	/**
	 * Does the same as the mailbox method, but for the ONEDRIVE-type group and the OneDrive rule
	 * helpers.
	 */
	@Override
	public void removeAllUsersFromGroupAndUpdateInclusionRuleIdODB(int cloudId, List<User> finalODBUsersList,
			String policyId) {

		String runId = "";
		// 1. Find the relevant group
		Group group = findGroupByNameByType(Device.TYPE.ONEDRIVE.name());
		String groupId = group.id;

		List<String> existingUserIds = getGroupMemberIds(groupId);
		removeUsersFromGroup(groupId, existingUserIds);

		// 2. Get or create an inclusion rule ID for the group
		String accessToken = Graph.getInstance().getAccessToken();
		ensureOdbExpressionExists(accessToken, policyId, groupId);

		logger.debug("....MSSTORAGE API5....." + existingUserIds.size());

		String expression = "(memberOf -any (group.id -in ['" + groupId + "']))";
		String ruleId = getOdbInclusionRuleIdByExpression(accessToken, policyId, expression);

		logger.debug("....MSSTORAGE API6....." + ruleId);

		if (StringUtils.isEmpty(ruleId)) {
			createOdbInclusionRule(accessToken, policyId, groupId);
			ruleId = getOdbInclusionRuleIdByExpression(accessToken, policyId, expression);
		}

		logger.debug("....MSSTORAGE API7....." + ruleId);

		// 3. Run the inclusion rule only if the latest run has completed and is stale
		if (isLatestOdbRuleCompletedAndStale(accessToken, policyId)) {
			logger.debug("....MSSTORAGE API8....." + ruleId);
			// The rule id is looked up again just before the run, so the run uses the id that the
			// lookup returns at that moment.
			ruleId = getOdbInclusionRuleIdByExpression(accessToken, policyId, expression);
			runId = runOdbInclusionRule(accessToken, policyId, ruleId);
		} else {
			logger.debug("....MSSTORAGE API9....." + runId);
		}
		logger.debug("....MSSTORAGE API10....." + runId);

	}

	/**
	 * Deletes every site inclusion rule of the policy. Each delete has its own catch, so one
	 * failed rule does not stop the deletion of the others.
	 */
	public void deleteAllSiteInclusionRules(String accessToken, String sharePointProtectionPolicyId) {
		RestTemplate restTemplate = new RestTemplate();
		ObjectMapper mapper = new ObjectMapper();

		String rulesUrl = "https://graph.microsoft.com/v1.0/solutions/backupRestore/sharePointProtectionPolicies/"
				+ sharePointProtectionPolicyId + "/siteInclusionRules";

		HttpHeaders headers = new HttpHeaders();
		headers.setBearerAuth(accessToken);
		headers.setContentType(MediaType.APPLICATION_JSON);

		HttpEntity<Void> request = new HttpEntity<>(headers);

		try {
			// Fetch all inclusion rules
			ResponseEntity<String> response = restTemplate.exchange(rulesUrl, HttpMethod.GET, request, String.class);

			// The default RestTemplate error handler throws on 4xx and 5xx, so those responses
			// reach the outer catch and not this branch.
			if (!response.getStatusCode().is2xxSuccessful()) {
				logger.error("Failed to fetch inclusion rules. Status: " + response.getStatusCode());
				return;
			}

			JsonNode root = mapper.readTree(response.getBody());
			JsonNode rules = root.path("value");

			// A missing or non-array "value" and an empty array both count as "no rules" and end
			// the method without any DELETE call.
			if (!rules.isArray() || rules.size() == 0) {
				logger.debug("\u2139\ufe0f No inclusion rules found.");
				return;
			}

			for (JsonNode rule : rules) {
				// path().asText() returns "" for a missing id, and the empty check below then
				// skips that rule.
				String ruleId = rule.path("id").asText();
				if (ruleId != null && !ruleId.isEmpty()) {
					String deleteUrl = rulesUrl + "/" + ruleId;
					try {
						restTemplate.exchange(deleteUrl, HttpMethod.DELETE, request, String.class);
						logger.debug(" Deleted rule ID: " + ruleId);
					} catch (Exception e) {
						logger.error("Failed to delete rule ID " + ruleId + ": " + e.getMessage());
					}
				}
			}

		} catch (Exception e) {
			logger.error("Error fetching or deleting rules: " + e.getMessage());
		}
	}

	/**
	 * For SharePoint this only clears all site inclusion rules of the policy. No group members are
	 * removed.
	 */
	@Override
	public void removeAllUsersFromGroupAndUpdateInclusionRuleIdSP(int cloudId, List<User> finalSPUsersList,
			String policyId) {
		String accessToken = Graph.getInstance().getAccessToken();
		deleteAllSiteInclusionRules(accessToken, policyId);
	}

	/**
	 * Logs the tenant's backupRestore service apps. If Graph answers 404 with a body containing
	 * "ServiceAppNotFound", it registers a service app and discards the returned id. All other
	 * errors are only logged.
	 */
	public static void getBackupRestoreServiceApps() {
		String accessToken = Graph.getInstance().getAccessToken();
		RestTemplate restTemplate = new RestTemplate();
		ObjectMapper objectMapper = new ObjectMapper();

		String url = SERVICE_APPS_URL;

		HttpHeaders headers = new HttpHeaders();
		headers.setBearerAuth(accessToken);
		headers.setContentType(MediaType.APPLICATION_JSON);

		HttpEntity<Void> request = new HttpEntity<>(headers);

		try {
			ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.GET, request, String.class);

			if (response.getStatusCode().is2xxSuccessful() && response.getBody() != null) {
				JsonNode root = objectMapper.readTree(response.getBody());
				JsonNode values = root.path("value");
				HttpEntity<Void> requestEntity = new HttpEntity<>(headers);
				logger.debug("\u2705 BackupRestore Service Apps:" + values);

				for (JsonNode app : values) {
					String appId = app.path("id").asText();
					String appDisplayName = app.path("displayName").asText();
					String tenantId = app.path("tenantId").asText();
					String status = app.path("status").asText("unknown");

					logger.debug("\ud83d\udd39 ID: " + appId);
					logger.debug("   Name: " + appDisplayName);
					logger.debug("   Tenant ID: " + tenantId);
					logger.debug("\ud83d\udd39 status:    " + status);
					logger.debug("\ud83d\udd0d App ID: " + appId + " | Status: " + status);
				}

			} else {
				logger.debug("\u274c Failed to fetch serviceApps. Status: " + response.getStatusCode());
			}
		} catch (HttpClientErrorException e) {
			String body = e.getResponseBodyAsString();
			if (e.getStatusCode() == HttpStatus.NOT_FOUND && body.contains("ServiceAppNotFound")) {
				logger.debug("\u26a0\ufe0f No BackupRestore service app found for this tenant.");
				logger.debug("\ud83d\udc49 Ensure Microsoft 365 Backup is enabled via:");
				logger.debug("   POST https://graph.microsoft.com/v1.0/solutions/backupRestore/enable");

				// Register a service app for the tenant
				registerBackupStorageController(accessToken);
			} else {
				logger.debug("\u274c Error fetching serviceApps: " + e.getMessage());
			}
		} catch (Exception e) {
			logger.debug("\u274c Error fetching serviceApps: " + e.getMessage());
		}

	}

	/**
	 * POSTs an empty JSON object to register a service app. It returns the new app's id, or null
	 * on any failure, including 4xx/5xx responses and parse errors.
	 */
	public static String registerBackupStorageController(String accessToken) {
		RestTemplate restTemplate = new RestTemplate();
		ObjectMapper objectMapper = new ObjectMapper();
		String url = SERVICE_APPS_URL;

		HttpHeaders headers = new HttpHeaders();
		headers.setBearerAuth(accessToken);
		headers.setContentType(MediaType.APPLICATION_JSON);

		// Empty JSON body
		String payload = "{}";
		HttpEntity<String> request = new HttpEntity<>(payload, headers);

		try {
			ResponseEntity<String> response = restTemplate.postForEntity(url, request, String.class);

			if (response.getStatusCode().is2xxSuccessful() && response.getBody() != null) {
				JsonNode root = objectMapper.readTree(response.getBody());
				// path().asText() returns "" when the response has no id, so a 2xx response can
				// still yield an empty id.
				String serviceAppId = root.path("id").asText();

				String displayName = root.path("displayName").asText();

				logger.debug("\u2705 Successfully registered Backup Storage Controller:");
				logger.debug("\ud83d\udd39 Service App ID: " + serviceAppId);
				logger.debug("\ud83d\udd39 Display Name  : " + displayName);

				return serviceAppId;
			} else {
				logger.debug("\u274c Failed to register service app. Status: " + response.getStatusCode());
				return null;
			}
		} catch (HttpClientErrorException | HttpServerErrorException e) {
			logger.debug(
					"\u274c Error registering service app: " + e.getStatusCode() + " - " + e.getResponseBodyAsString());
			return null;
		} catch (Exception e) {
			logger.debug("\u274c Unexpected error: " + e.getMessage());
			return null;
		}
	}

	@Override
	public MSAppSetting getMSAppSettingsDetails(int cloudId) {
		return utilDao.getMSAppSettingsDetails(cloudId);
	}

	/**
	 * Stores the service app id only when it is non-empty. A null or "" id leaves the stored value
	 * unchanged.
	 */
	@Override
	public void updateServiceAppId(int cloudId) {
		String accessToken = Graph.getInstance().getAccessToken();
		String serviceAppId = getServiceAppId(accessToken);

		if (!StringUtils.isEmpty(serviceAppId)) {
			utilDao.updateServiceAppId(cloudId, serviceAppId);
		}
	}

	@Override
	public void updateSuccessFullMSBatch(int cloudId) {
		utilDao.getMsRestoreBatches(cloudId).forEach(batch -> updateCompletedBatches(cloudId, batch));
	}
}
