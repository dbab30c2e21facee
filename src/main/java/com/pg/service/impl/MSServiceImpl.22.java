package com.pg.service.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.microsoft.graph.models.DirectoryObject;
import com.microsoft.graph.models.Group;
import com.microsoft.graph.requests.DirectoryObjectCollectionWithReferencesPage;
import com.microsoft.graph.requests.UserCollectionPage;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.Device;
import com.pg.graph.helper.Graph;
import com.pg.odb.util.RetryPolicyFactory;
import com.pg.service.MSService;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Handles Microsoft Graph and Microsoft 365 backup operations: group
 * membership, protection policy inclusion rules, and user lookups.
 */
@Service
public class MSServiceImpl extends BaseUploadService implements MSService {

    private static Logger logger = LogManager.getLogger(MSServiceImpl.class);

    private MSUtilDao msUtilDao;


    @Autowired
    private RetryPolicyFactory retryPolicyFactory;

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

        String groupDisplayName = "Acme-EX-BKP-Group";
        if(Device.TYPE.ONEDRIVE.name().equals(type)){
            groupDisplayName = "ACME-ODB-BKP-Group";
        }
        if(Device.TYPE.SHAREPOINT.name().equals(type)){
            groupDisplayName = "Acme-SP-BKP-Group";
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


}
