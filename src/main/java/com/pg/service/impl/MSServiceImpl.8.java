package com.pg.service.impl;
import com.google.gson.JsonElement;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.Event;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.models.Recipient;
import com.microsoft.graph.options.HeaderOption;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.EventDeltaCollectionPage;
import com.microsoft.graph.requests.EventDeltaCollectionRequest;
import com.microsoft.graph.requests.EventDeltaCollectionRequestBuilder;
import com.microsoft.graph.serializer.AdditionalDataManager;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.domain.BackUpImage;
import com.pg.domain.DriveFileInfo;
import com.pg.service.MSService;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Backs up a user's Microsoft Graph calendar as drive items and filters mail by sender and
 * recipient text.
 */
@Service
public class MSServiceImpl extends BaseUploadService implements MSService {

    private static Logger logger = LogManager.getLogger(MSServiceImpl.class);
    private MSUtilDao msUtilDao;
    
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
}
