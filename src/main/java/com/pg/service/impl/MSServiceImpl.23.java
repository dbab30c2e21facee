package com.pg.service.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.domain.BackupBatch;
import com.pg.element.MailboxInclusionRuleStatus;
import com.pg.graph.helper.Graph;
import com.pg.service.MSService;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Most helpers here build their own RestTemplate and ObjectMapper per call and turn errors into a
 * null or false result instead of throwing.
 */
@Service
public class MSServiceImpl extends BaseUploadService implements MSService {
    private static Logger logger = LogManager.getLogger(MSServiceImpl.class);
    private MSUtilDao msUtilDao;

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
}
