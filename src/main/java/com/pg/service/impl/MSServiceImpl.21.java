package com.pg.service.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.MSAppSetting;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.User;
import com.pg.dao.UtilDao;
import com.pg.element.ExchangeProtectionPoliciesResponse;
import com.pg.element.ExchangeProtectionPolicy;
import com.pg.element.RuleExecutionResult;
import com.pg.graph.helper.Graph;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.MSService;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;

@Service
public class MSServiceImpl extends BaseUploadService implements MSService{

	/**
	 * Static, so the static Graph helper methods in this class can log.
	 */
	private static Logger logger = LogManager.getLogger(MSServiceImpl.class);
	@Autowired
	private UtilDao utilDao;
	
	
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
                "https://graph.microsoft.com/v1.0/solutions/backupRestore/enable",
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
	 * whether it is activated. An empty or missing list returns "", and any failure returns null.
	 */
	public String fetchAndActivateExchangePolicy(String accessToken) {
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
	        String polcyId=""; 
	        boolean isEligibleForActivation=false;
	        // Print each policy's ID and other details
	        if (policies != null && policies.isArray()) {
	        	
	            for (JsonNode policy : policies) {
	            	
	                logger.debug(" Policy ID: " + policy.get("id").asText());
	                logger.debug("Display Name: " + policy.get("displayName").asText());
	                String status = policy.has("status") ? policy.get("status").asText() : "unknown";
	                isEligibleForActivation = "inactive".equalsIgnoreCase(status);
	                polcyId = policy.get("id").asText();
	                logger.debug(isEligibleForActivation+"..Is Active: " + status);
	                logger.debug("----------");
	            }
	        } else {
	            logger.debug("No SharePoint protection policies found.");
	        }
	        if(isEligibleForActivation) {
	        	activatePolicy(accessToken, polcyId);
	        	logger.debug("🔄 Activated policy ID: " + polcyId);
	        }
	        return polcyId;

	    } catch (Exception e) {
	        logger.error("❌ Failed to fetch or activate policies: " + e.getMessage());
	        
	        // RestTemplate builds client error messages as status code plus reason phrase, so this
	        // substring test matches an HTTP 402 from the list call. On a match the service is
	        // enabled with the stored billing tenant and the whole fetch runs again. Any other
	        // failure falls through to null.
	        if(e.getMessage().contains("402 Payment Required")){
	        	MSAppSetting msAppSetting =utilDao.getMSAppSettingsDetails(1);
	        	enableBackupRestore(accessToken, msAppSetting.getBillingTenantId());
	        	fetchAndActivateExchangePolicy(accessToken);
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
	        String polcyId=""; 
	        boolean isEligibleForActivation=false;
	        // Print each policy's ID and other details
	        if (policies != null && policies.isArray()) {
	        	
	            for (JsonNode policy : policies) {
	            	
	                logger.debug(" Policy ID: " + policy.get("id").asText());
	                logger.debug("Display Name: " + policy.get("displayName").asText());
	                String status = policy.has("status") ? policy.get("status").asText() : "unknown";
	                isEligibleForActivation = "inactive".equalsIgnoreCase(status);
	                polcyId = policy.get("id").asText();
	                logger.debug(isEligibleForActivation+"..Is Active: " + status);
	                logger.debug("----------");
	            }
	        } else {
	            logger.debug("No SharePoint protection policies found.");
	        }
	        if(isEligibleForActivation) {
	        	activatePolicy(accessToken, polcyId);
	        	logger.debug("🔄 Activated policy ID: " + polcyId);
	        }
	        return polcyId;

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
	        String polcyId=""; 
	        boolean isEligibleForActivation=false;
	        // Print each policy's ID and other details
	        if (policies != null && policies.isArray()) {
	        	
	            for (JsonNode policy : policies) {
	            	
	                logger.debug(" Policy ID: " + policy.get("id").asText());
	                logger.debug("Display Name: " + policy.get("displayName").asText());
	                String status = policy.has("status") ? policy.get("status").asText() : "unknown";
	                isEligibleForActivation = "inactive".equalsIgnoreCase(status);
	                polcyId = policy.get("id").asText();
	                logger.debug(isEligibleForActivation+"..Is Active: " + status);
	                logger.debug("----------");
	            }
	        } else {
	            logger.debug("No SharePoint protection policies found.");
	        }
	        if(isEligibleForActivation) {
	        	activatePolicy(accessToken, polcyId);
	        	logger.debug("🔄 Activated policy ID: " + polcyId);
	        }
	        return polcyId;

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
		        latestRule.get("id").asText();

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
	  

	  
}
