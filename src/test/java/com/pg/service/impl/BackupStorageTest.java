/*
 * Runs the Backup Storage calls of MSServiceImpl against Graph data served through TestGraph and
 * the in-memory database, then reads the results back with plain REST GETs using the same token.
 * Each test starts with two EX-Policy users, alice and bob, known to Graph as id-alice and id-bob.
 * It also sets up a backup group holding both users, restore points for each user and for one
 * site, and pageSize 1. The tests cover service enablement, app registration, policy creation,
 * protection units, inclusion rules and completion of MS batches.
 */
package com.pg.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.MSAppSetting;
import com.parablu.pcbd.domain.User;
import com.pg.BeansTest;
import com.pg.TestGraph;
import com.pg.TestRecords;
import com.pg.dao.UtilDaoImpl;
import com.pg.graph.helper.Graph;
import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import org.bson.Document;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestTemplate;

/**
 * The Microsoft 365 Backup Storage calls that MSStorageBackupJob makes, through the program's beans
 * against the Graph and MongoDB stand-ins.
 */
class BackupStorageTest extends BeansTest {

	/**
	 * Root of the backup and restore API; get() appends collection paths and ids to it.
	 */
	private static final String BR = "https://graph.microsoft.com/v1.0/solutions/backupRestore";

	/**
	 * Incremented on every records() call and written into the served data, so each test serves
	 * data that differs from the previous test's.
	 */
	private static int seed;

	/**
	 * Kept per test so that serve(status) can change this same tree and serve it again.
	 */
	private ObjectNode graph;
	private User alice;
	private User bob;

	@BeforeEach
	void records() {
		alice = TestRecords.user(mongo, "alice", "EX-Policy");
		bob = TestRecords.user(mongo, "bob", "EX-Policy");
		graph = TestGraph.data();
		ArrayNode users = graph.putArray("users");
		for (String name : List.of("alice", "bob")) {
			users.addObject().put("id", "id-" + name).put("mail", name + "@contoso.example")
					.put("userPrincipalName", name + "@contoso.example").put("displayName", name);
		}
		graph.put("pageSize", 1);
		ObjectNode backupRestore = graph.putObject("backupRestore").put("status", "enabled").put("seed", ++seed);
		ArrayNode points = backupRestore.putArray("restorePoints");
		// alice has two restore points and bob has one. The last point carries a siteId instead of
		// a directoryObjectId and belongs to site-team.
		points.addObject().put("directoryObjectId", "id-alice").put("protectionDateTime", "2024-01-01T10:00:00Z");
		points.addObject().put("directoryObjectId", "id-alice").put("protectionDateTime", "2024-06-01T10:00:00Z");
		points.addObject().put("directoryObjectId", "id-bob").put("protectionDateTime", "2024-03-01T10:00:00Z");
		points.addObject().put("siteId", "site-team").put("protectionDateTime", "2024-02-01T10:00:00Z");
		// group-ex, with both users as members, is the group whose memberOf inclusion rule the
		// later tests look up.
		graph.putArray("groups").addObject().put("id", "group-ex").put("displayName", "Acme-EX-BKP-Group")
				.putArray("members").add("id-alice").add("id-bob");
		TestGraph.serve(graph);
	}

	/**
	 * Changes only backupRestore.status and serves the whole tree again, so users, points and
	 * groups stay as records() set them.
	 */
	private void serve(String status) {
		((ObjectNode) graph.path("backupRestore")).put("status", status);
		TestGraph.serve(graph);
	}

	/**
	 * Fetches a fresh token from the Graph singleton on every call and parses the body as a JSON
	 * tree, so tests can read back what the service created.
	 */
	private static JsonNode get(String url) throws Exception {
		HttpHeaders headers = new HttpHeaders();
		headers.setBearerAuth(Graph.getInstance().getAccessToken());
		return new ObjectMapper().readTree(new RestTemplate()
				.exchange(url, HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody());
	}

	/**
	 * Lists one policy's protection units and returns the chosen field of each as a sorted set,
	 * with duplicates collapsed. The unit path follows the policy kind: names starting with
	 * exchange give mailbox, names starting with one give drive, and any other name gives site.
	 * For example, kind exchangeProtectionPolicies and policy p1 give
	 * BR/exchangeProtectionPolicies/p1/mailboxProtectionUnits?$top=100.
	 */
	private static Set<String> units(String kind, String policyId, String key) throws Exception {
		Set<String> ids = new TreeSet<>();
		get(BR + "/" + kind + "/" + policyId + "/" + (kind.startsWith("exchange") ? "mailbox" : kind.startsWith("one") ? "drive" : "site")
				+ "ProtectionUnits?$top=100").path("value").forEach(unit -> ids.add(unit.path(key).asText()));
		return ids;
	}

	/**
	 * Stores an MSAppSetting that carries only a billing tenant id. It must be called before the
	 * service reads app settings or the billing tenant.
	 */
	private static MSAppSetting appSetting() {
		MSAppSetting setting = new MSAppSetting();
		setting.setBillingTenantId("tenant-billing");
		return mongo.insert(setting);
	}

	@Test
	void serviceAppIsRegisteredAndItsIdStored() {
		appSetting();
		service.updateServiceAppId(1);

		String stored = service.getMSAppSettingsDetails(1).getServiceAppId();
		assertFalse(stored == null || stored.isEmpty());
		// A second call must leave the stored id unchanged, so an already registered app is looked
		// up rather than registered again.
		service.updateServiceAppId(1);
		assertEquals(stored, service.getMSAppSettingsDetails(1).getServiceAppId(), "a registered app is found again");
	}

	@Test
	void disabledServiceIsEnabledForTheBillingTenant() throws Exception {
		serve("disabled");
		// The served status starts as disabled, and the service status GET must then report
		// enabled for the billing tenant.
		service.ensureBackupRestoreEnabled("tenant-billing");
		assertEquals("enabled", get(BR).path("serviceStatus").path("status").asText());
	}

	@Test
	void protectionPoliciesAreCreatedActivatedAndFoundAgain() throws Exception {
		// The service starts disabled and appSetting supplies the billing tenant, so the first
		// policy fetch has to enable the service before it can create the policy.
		serve("disabled");
		appSetting();
		String exchange = service.fetchExchangePolicyId();
		assertFalse(exchange == null || exchange.isEmpty(), "a 402 enables the service for the billing tenant");
		// A repeat fetch returns the same id while the list still holds exactly one active policy,
		// so an existing policy is reused instead of created again.
		assertEquals(exchange, service.fetchExchangePolicyId());
		assertEquals(1, get(BR + "/exchangeProtectionPolicies").path("value").size());
		assertEquals("active", get(BR + "/exchangeProtectionPolicies").path("value").get(0).path("status").asText());
		String oneDrive = service.fetchODBPolicyId();
		String sharePoint = service.fetchSPPolicyId();
		// Three distinct ids show that each workload gets its own policy.
		assertEquals(3, Set.of(exchange, oneDrive, sharePoint).size());
		assertEquals(sharePoint, service.fetchSPPolicyId());
	}

	@Test
	void exchangeUnitsFollowTheEligibleUsersAndProtectionTimesAreStored() throws Exception {
		String policyId = service.fetchExchangePolicyId();
		// Both users become mailbox units, and each user's Graph id is written back to their
		// stored user record as the Azure unique id.
		service.createAndGetMailBoxInclusionRuleId(1, List.of(alice, bob), policyId);
		assertEquals(Set.of("id-alice", "id-bob"), units("exchangeProtectionPolicies", policyId, "directoryObjectId"));
		assertEquals("id-bob", service.getUserInfo(1, "bob").getAzureUniqueId(), "the directory id is stored");

		// For each user, the latest protectionDateTime among their restore points is stored as
		// epoch milliseconds under type OUTLOOK. alice has two points and gets the later one,
		// while bob's single point is taken as it is.
		service.updateProtectionDateForUsers(1, List.of(alice, bob), policyId, "OUTLOOK");
		assertEquals(Instant.parse("2024-06-01T10:00:00Z").toEpochMilli(), protectionTime("alice", "OUTLOOK"), "the latest point");
		assertEquals(Instant.parse("2024-03-01T10:00:00Z").toEpochMilli(), protectionTime("bob", "OUTLOOK"));

		// Passing only alice removes bob's unit, so the units follow the given list instead of
		// only growing.
		service.createAndGetMailBoxInclusionRuleId(1, List.of(service.getUserInfo(1, "alice")), policyId);
		assertEquals(Set.of("id-alice"), units("exchangeProtectionPolicies", policyId, "directoryObjectId"));
	}

	/**
	 * Reads straight from the collection named by UtilDaoImpl.PROTECTION_TIMES, matching on user
	 * name and type. When nothing was stored, findOne returns null and getLong throws.
	 */
	private static long protectionTime(String userName, String type) {
		Document stored = mongo.findOne(new Query(Criteria.where("userName").is(userName).and("type").is(type)), Document.class,
				UtilDaoImpl.PROTECTION_TIMES);
		return stored.getLong("protectionTime");
	}

	@Test
	void oneDriveAndSiteUnitsFollowTheEligibleUsersAndSites() throws Exception {
		String oneDrive = service.fetchODBPolicyId();
		service.createAndGetODBInclusionRuleId(1, List.of(alice, bob), oneDrive);
		assertEquals(Set.of("id-alice", "id-bob"), units("oneDriveForBusinessProtectionPolicies", oneDrive, "directoryObjectId"));
		// An empty list removes every drive unit.
		service.createAndGetODBInclusionRuleId(1, List.of(), oneDrive);
		assertTrue(units("oneDriveForBusinessProtectionPolicies", oneDrive, "directoryObjectId").isEmpty());

		// Site records are users that carry the site flag and a siteId. The flags are set only on
		// these objects, which are then passed to the service directly.
		User site = TestRecords.user(mongo, "team", "SP-Policy");
		site.setSite(true);
		site.setSiteId("site-team");
		User hr = TestRecords.user(mongo, "hr", "SP-Policy");
		hr.setSite(true);
		hr.setSiteId("site-hr");
		String sharePoint = service.fetchSPPolicyId();
		// A first call with hr and team, then a second with team alone, leaves only site-team, so
		// sites are dropped the same way as users.
		service.createAndGetSPInclusionRuleId(1, List.of(hr, site), sharePoint);
		service.createAndGetSPInclusionRuleId(1, List.of(site), sharePoint);
		assertEquals(Set.of("site-team"), units("sharePointProtectionPolicies", sharePoint, "siteId"));
		// site-team matches the single restore point that has a siteId, and its time is stored
		// under type SHAREPOINT.
		service.updateProtectionDateForUsers(1, List.of(site), sharePoint, "SHAREPOINT");
		assertEquals(Instant.parse("2024-02-01T10:00:00Z").toEpochMilli(), protectionTime("team", "SHAREPOINT"));
	}

	@Test
	void emptyingTheBackupGroupKeepsItsInclusionRule() throws Exception {
		String policyId = service.fetchExchangePolicyId();
		// An empty user list must leave group-ex with no members while keeping its memberOf rule
		// on the policy.
		service.removeAllUsersFromGroupAndUpdateInclusionRuleId(1, List.of(), policyId);

		assertTrue(service.getGroupMemberIds("group-ex").isEmpty());
		String expression = "(memberOf -any (group.id -in ['group-ex']))";
		String token = Graph.getInstance().getAccessToken();
		assertNotNull(MSServiceImpl.getMailboxInclusionRuleIdByExpression(token, policyId, expression));

		String oneDrive = service.fetchODBPolicyId();
		service.removeAllUsersFromGroupAndUpdateInclusionRuleIdODB(1, List.of(), oneDrive);
		// The OneDrive group is looked up by type, so the expected expression uses whatever group
		// id the service chose.
		String odbGroup = MSServiceImpl.findGroupByNameByType("ONEDRIVE").id;
		assertNotNull(MSServiceImpl.getOdbInclusionRuleIdByExpression(token, oneDrive,
				"(memberOf -any (group.id -in ['" + odbGroup + "']))"));

		String sharePoint = service.fetchSPPolicyId();
		// A rule for group-sp is created first. For SharePoint, emptying then leaves no site
		// inclusion rules at all, unlike for mail and drive.
		MSServiceImpl.createSPInclusionRule(token, sharePoint, "group-sp");
		service.removeAllUsersFromGroupAndUpdateInclusionRuleIdSP(1, List.of(), sharePoint);
		assertEquals(0, get(BR + "/sharePointProtectionPolicies/" + sharePoint + "/siteInclusionRules").path("value").size());
	}

	@Test
	void msBatchesOfProtectedUsersAreCompleted() {
		String policyId = service.fetchExchangePolicyId();
		service.createAndGetMailBoxInclusionRuleId(1, List.of(alice), policyId);
		String token = Graph.getInstance().getAccessToken();
		// Adds the group rule so that the batch below can point at a rule id that exists on the
		// policy.
		MSServiceImpl.createMailboxInclusionRule(token, policyId, "group-ex");
		String ruleId = MSServiceImpl.getMailboxInclusionRuleIdByExpression(token, policyId,
				"(memberOf -any (group.id -in ['group-ex']))");
		// The batch is flagged as an MS batch and points at the policy, the group rule and alice's
		// Graph id. alice is already a protected unit of that policy, and updateSuccessFullMSBatch
		// must then mark the batch COMPLETED.
		BackupBatch batch = new BackupBatch();
		batch.setMsBatch(true);
		batch.setStatus("QUEUED");
		batch.setMsPolicyId(policyId);
		batch.setMsBatchRuleId(ruleId);
		batch.setAzureUserId("id-alice");
		mongo.insert(batch);

		service.updateSuccessFullMSBatch(1);

		assertEquals("COMPLETED", mongo.findById(batch.getId(), BackupBatch.class).getStatus());
	}
}
