package com.pg.service.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.microsoft.graph.models.Group;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.MSAppSetting;
import com.parablu.pcbd.domain.User;
import com.pg.dao.UtilDao;
import com.pg.graph.helper.Graph;
import com.pg.service.MSService;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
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

/**
 * Spring service that drives the Microsoft Graph backupRestore endpoints for SharePoint, mailbox
 * and OneDrive protection policies. Every Graph call sends the bearer token it is given and builds
 * its own RestTemplate and ObjectMapper.
 */
@Service
public class MSServiceImpl extends BaseUploadService implements MSService {

	private static Logger logger = LogManager.getLogger(MSServiceImpl.class);

	@Autowired
	private UtilDao utilDao;
	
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
			JsonNode existingUnits = mapper.readTree(spuResponse.getBody()).get("value");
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
	public void removeAllUsersFromGroupAndUpdateInclusionRuleIdODB(int cloudId, List<User> finalExUsersList,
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

		String url = "https://graph.microsoft.com/v1.0/solutions/backupRestore/serviceApps";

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
		String url = "https://graph.microsoft.com/v1.0/solutions/backupRestore/serviceApps";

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
		utilDao.getMsRestoreBatches(cloudId);
	}

}
