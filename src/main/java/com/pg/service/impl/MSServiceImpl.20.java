package com.pg.service.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.parablu.pcbd.dao.BackUpImageDao;
import com.parablu.pcbd.dao.DeviceDao;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.parablu.pcbd.domain.EventHub;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.Schedule;
import com.parablu.pcbd.domain.User;
import com.pg.graph.helper.Graph;
import com.pg.graph.helper.ScheduleTO;
import com.pg.odb.util.RetryPolicyFactory;
import com.pg.service.MSService;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.NavigableSet;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;

@Service
public class MSServiceImpl extends BaseUploadService implements MSService {

  private static Logger logger = LogManager.getLogger(MSServiceImpl.class);

  private DeviceDao deviceDao;
  private MSUtilDao msUtilDao;
  private BackUpImageDao backUpImageDao;
  
  @Autowired
  private RetryPolicyFactory retryPolicyFactory;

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
      if ("INTERRUPTED".equals(deviceBackupOverView.getLastBkpStatus())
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
    Date highestDateUpUntilNow = dates.higher(Calendar.getInstance().getTime());
    // ..collect the previous schedules as well
    NavigableSet<Date> datesToCheckPreviousSchedule = new TreeSet<Date>();
    getAppropriateDatesForSchedules(list, datesToCheckPreviousSchedule, 1);
    Date currentDate = Calendar.getInstance().getTime();
    // ..setting zero as this is the format that is stored in the db.
    currentDate.setSeconds(0);

    // If no schedule lies after now, fall back to the earliest computed schedule date.
    Date nextScheduleDate;
    if(highestDateUpUntilNow == null){

        Date scheduleMaxDate = Collections.min(dates);

        nextScheduleDate = scheduleMaxDate;
    } else {

        nextScheduleDate = highestDateUpUntilNow;
    }

    Calendar currentTime = Calendar.getInstance();
    // ..seting schedule seconds as default in the current time
    currentTime.set(Calendar.SECOND, 0);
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
                ScheduleTO tempFile = new ScheduleTO();
                tempFile.setScheduleName(schedule.getScheduleName());
                tempFile.setStartTime(schedule.getTime());
                tempFile.setDayArray(schedule.getDayArray());
                tempFile.setBackupType(schedule.getBackupType());
                tempFile.setContainerName("");
                list.add(tempFile);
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
        Date date1 = sdf.parse(scheduleTO.getStartTime());

        Calendar calendar = Calendar.getInstance();
        // ..set the current day
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        if (!CollectionUtils.isEmpty(scheduleTO.getDayArray())) {
          for (Integer i : scheduleTO.getDayArray()) {
            Calendar calendar1 = Calendar.getInstance();
            int currentSeconds = Calendar.getInstance().getTime().getSeconds();
            if (i > dayOfWeek) {
              if(checkPrevSchedule == 0){
              calendar1.add(Calendar.DATE, i - dayOfWeek);
                  // The "HH:mm" pattern has no seconds field, so the parsed seconds are always 0
                  // here.
                  calendar1.set(Calendar.HOUR_OF_DAY, date1.getHours());
                  calendar1.set(Calendar.MINUTE, date1.getMinutes());
                  calendar1.set(Calendar.SECOND, date1.getSeconds());
              dates.add(calendar1.getTime());
              }else if(checkPrevSchedule == 1){
                 // Mode 1 goes back to last week's occurrence. On Wednesday (4) a Friday (6)
                 // schedule moves 6 - 4 - 7 = -5 days.
                 calendar1.add(Calendar.DATE, i - dayOfWeek - 7);
                 calendar1.set(Calendar.HOUR_OF_DAY, date1.getHours());
                 calendar1.set(Calendar.MINUTE, date1.getMinutes());
                 calendar1.set(Calendar.SECOND, date1.getSeconds());
                dates.add(calendar1.getTime());
              }
            } else if (i < dayOfWeek) {
                if(checkPrevSchedule == 0){

                  // Wraps into next week. For example, on Wednesday (4) a Monday (2) schedule gets
                  // 7 - (4 - 2) = 5 days added.
                  calendar1.add(Calendar.DATE, 7 - (dayOfWeek - i));
                  
                  calendar1.set(Calendar.HOUR_OF_DAY, date1.getHours());
                  calendar1.set(Calendar.MINUTE, date1.getMinutes());
                  calendar1.set(Calendar.SECOND, date1.getSeconds());
                   
                  dates.add(calendar1.getTime());
                }else if(checkPrevSchedule == 1){
                    
                  // An earlier weekday in the current week is already past, so mode 1 moves back 2
                  // - 4 = -2 days for Monday on a Wednesday.
                  calendar1.add(Calendar.DATE, i - dayOfWeek);
                  calendar1.set(Calendar.HOUR_OF_DAY, date1.getHours());
                  calendar1.set(Calendar.MINUTE, date1.getMinutes());
                  calendar1.set(Calendar.SECOND, date1.getSeconds());
                   
                  dates.add(calendar1.getTime());
                }

            } else if (i == dayOfWeek) {
              calendar1.set(Calendar.HOUR_OF_DAY, date1.getHours());
              calendar1.set(Calendar.MINUTE, date1.getMinutes());
              // ..setting same seconds for the comparison having current seconds.
              calendar1.set(Calendar.SECOND, currentSeconds);

              // Today's slot counts as next week once its minute has passed in mode 0, and as last
              // week while it is still ahead in mode 1.
              if(checkPrevSchedule == 0 &&
                  (Calendar.getInstance().getTime().getTime() > calendar1.getTime().getTime())){
              // ..means hrs and mins elapsed and since today is dayofweek then it will be considered as next week so adding 7 days.
                  calendar1.add(Calendar.DATE, 7);
              }else if(checkPrevSchedule == 1 &&
                  (Calendar.getInstance().getTime().getTime() < calendar1.getTime().getTime())){

                  calendar1.add(Calendar.DATE, -7);
              }
              dates.add(calendar1.getTime());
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
   * missing node rather than null, so an entry without "id" yields "". Every other outcome ends in
   * null.
   */
  public static String getServiceAppId(String accessToken) {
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
              "https://graph.microsoft.com/v1.0/solutions/backupRestore/serviceApps",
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
      if(ex.getRawStatusCode() == 403 || ex.getStatusCode() == HttpStatus.FORBIDDEN
          || ex.getRawStatusCode() == 404 || ex.getStatusCode() == HttpStatus.NOT_FOUND) {
        // ..register the backup storage controller and query the service apps again.
        logger.error("❌ Access forbidden (403): " + ex.getResponseBodyAsString());
        registerBackupStorageController(accessToken);
        getServiceAppId(accessToken);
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

}
