package com.pg.service.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.User;
import com.pg.dao.UtilDao;
import com.pg.element.RuleExecutionResult;
import com.pg.graph.helper.Graph;
import com.pg.service.MSService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class MSServiceImpl extends BaseUploadService implements MSService {

	private static Logger logger = LogManager.getLogger(MSServiceImpl.class);

	@Autowired
	private UtilDao utilDao;

	@Override
	public void updateProtectionDateForUsers(int cloudId, List<User> finalUsersList, String policyId,
			String type) {
		// One token is fetched for the whole list and reused for every user, so a long list runs
		// on that single token.
		String accessToken = Graph.getInstance().getAccessToken();
		int batchSize = Math.min(10, finalUsersList.size());
		for (User user : finalUsersList) {

			try {
				String azureUniqueId = null;
				azureUniqueId = user.getAzureUniqueId();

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

	/**
	 * Immutable result of a protection-status lookup: epoch-style time plus status text.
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
			return "ProtectionStatusInfo{" + "protectionTime=" + protectionTime + ", status='" + status + '\''
					+ '}';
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
			JsonNode existingUnits = mapper.readTree(response.getBody()).get("value");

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

			JsonNode existingUnits = mapper.readTree(spuResponse.getBody()).get("value");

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
			JsonNode existingUnits = mapper.readTree(response.getBody()).get("value");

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

}
