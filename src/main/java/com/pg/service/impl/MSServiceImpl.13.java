package com.pg.service.impl;
import com.microsoft.aad.adal4j.AuthenticationCallback;
import com.microsoft.aad.adal4j.AuthenticationContext;
import com.microsoft.aad.adal4j.AuthenticationResult;
import com.microsoft.aad.adal4j.ClientCredential;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.DriveRequestBuilder;
import com.microsoft.graph.requests.MailFolderCollectionRequestBuilder;
import com.microsoft.graph.requests.MailFolderRequestBuilder;
import com.microsoft.graph.requests.UserCollectionPage;
import com.microsoft.graph.requests.UserRequestBuilder;
import com.parablu.pcbd.dao.DeviceDao;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.dao.UserDao;
import com.parablu.pcbd.domain.AuditHistory;
import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.DeltaPath;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.parablu.pcbd.domain.EWSAppSetting;
import com.parablu.pcbd.domain.EventHub;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.RestoreEvents;
import com.parablu.pcbd.domain.User;
import com.parablu.pcbd.domain.UserDefinedFolders;
import com.pg.dao.UtilDao;
import com.pg.domain.BackupAttempt;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.odb.util.RetryPolicyFactory;
import com.pg.service.MSService;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.misc.ConnectingIdType;
import microsoft.exchange.webservices.data.misc.ImpersonatedUserId;

import org.apache.commons.collections.CollectionUtils;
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

   
    @Autowired
    private RetryPolicyFactory retryPolicyFactory;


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
                com.microsoft.graph.models.User userFoundFianl = userFound;
                // Only building the request for the found user's id is retried; the delta probe
                // below runs once.
                UserRequestBuilder users = retryPolicyFactory.executeWithRetry(() -> {
                    UserRequestBuilder userReqBuilder = getGraphClient().users(userFoundFianl.id);
                    return userReqBuilder;
                });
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
    


    private void deleteEventHubForUser(int cloudId, String userName, String string) {
        msUtilDao.deleteEventHub(cloudId,userName,string);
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
                // When this unfiltered query succeeds, the mail-only match below runs over that
                // single unfiltered user, not the filtered result.
                iUserCollectionPage = retryPolicyFactory.executeWithRetry( () -> getGraphClient().users()
                        .buildRequest()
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
        if (userFound == null) {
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
        
        UserCollectionPage iUserCollectionPage =  retryPolicyFactory.executeWithRetry(() -> {
            UserCollectionPage currentPage = getGraphClient().users()
                    .buildRequest(requestOptions)
                    .top(1)
                    .get();
            return currentPage;
        });       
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
     * builds its own two-thread pool for the authentication context.
     */
    public synchronized static String getEWSAccesToken(EWSAppSetting ewsAppSetting)  {
            logger.debug("getEWSAccesToken....");
            // Returned unchanged when the request fails or times out, so callers get an empty
            // token and no exception.
            String accessToken = "";
            
        try {
            long currentTimeMillis = System.currentTimeMillis();

            ExecutorService es = Executors.newFixedThreadPool(2);

            AuthenticationContext context
              = new AuthenticationContext(
                "https://login.microsoftonline.com/"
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
                "https://outlook.office365.com",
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
            
            service.setUrl(new URI("https://outlook.office365.com/EWS/Exchange.asmx"));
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
    public static String getKeyFromValue(Map<String, String> hm, Object value) {
        for (Object o : hm.keySet()) {
            if (hm.get(o).equals(value)) {
                return (String) o;
            }
        }

        return null;
    }

    /**
     * Returns null when building the drive request fails with a GraphServiceException or an Error,
     * so callers must check for null.
     */
    private DriveRequestBuilder getDrive(int cloudId, String deviceUUID) {
        DriveRequestBuilder drives = null;
        try {
            drives = retryPolicyFactory.executeWithRetry(() -> {
                return getGraphClient().drives(deviceUUID);
            });    
        } catch (GraphServiceException ee) {
            logger.error(ee.getMessage() + "... error in getting drives ...." + deviceUUID
                    + "...error code..." + ee.getResponseCode());
           
        } catch (Error ee) {
            logger.error(ee.getMessage() + "... error in getting drives ...." + deviceUUID);
        }
        return drives;
    }

    @Override
    public Device getSharePointDeviceForUserName(int cloudId, String userName) {
        return deviceDao.getSharePointDeviceForUserName(cloudId, userName);
    }

}
