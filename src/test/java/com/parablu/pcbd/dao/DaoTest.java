/*
 * Runs the service and MSUtilDao against MongoDB. Each test seeds records either directly through
 * mongo or through the service, then checks what the look-ups return. Helpers at the top build the
 * batch, device, event-hub, policy and user records the tests need.
 */
package com.parablu.pcbd.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.EventHub;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.User;
import com.parablu.pcbd.domain.UserPolicy;
import com.pg.BeansTest;
import com.pg.domain.DriveFileInfo;
import com.pg.service.impl.MSServiceImpl;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;

/**
 * The records the jobs rest on, read and written through the service's DAOs on MongoDB.
 */
class DaoTest extends BeansTest {

	/**
	 * Inserts directly, bypassing the service, and returns the stored batch with its generated id.
	 */
	private static BackupBatch batch(String userName, String deviceUUID, long start, String status, String errorCode) {
		BackupBatch batch = new BackupBatch();
		batch.setUserName(userName);
		batch.setDeviceUUID(deviceUUID);
		batch.setBatchStartTimestamp(start);
		batch.setStatus(status);
		batch.setErrorCode(errorCode);
		return mongo.insert(batch);
	}

	private static Device device(String deviceUUID, String userName, Device.TYPE type) {
		Device device = new Device();
		device.setDeviceUUID(deviceUUID);
		device.setUserName(userName);
		// Stored as the enum's name string.
		device.setDeviceType(type.name());
		return mongo.insert(device);
	}

	/**
	 * Goes through the service, so the returned id is the one its update and delete methods
	 * expect.
	 */
	private static ObjectId action(String deviceUUID, String action, String deviceType) {
		EventHub eventHub = new EventHub();
		eventHub.setDeviceUUID(deviceUUID);
		eventHub.setAction(action);
		eventHub.setDeviceType(deviceType);
		return service.saveEventHubAction(1, eventHub);
	}

	private static List<String> names(List<?> records, Function<Object, String> name) {
		// Sorted, so assertions do not depend on the order in which MongoDB returns records.
		return records.stream().map(name).sorted().collect(Collectors.toList());
	}

	@Test
	void queuedBatchOfDeviceAndPolicy() {
		ODBBackupBatch queued = new ODBBackupBatch();
		queued.setDeviceUUID("d1");
		queued.setUserName("u1");
		queued.setStatus("QUEUED");
		// Saved as QUEUED under policy P1 with start time 100.
		String id = service.saveBatchDetails(1, queued, "P1", 100L);

		List<ODBBackupBatch> current = service.getCurrentBatch("P1", "u1", "d1");
		assertEquals(1, current.size());
		assertEquals(id, current.get(0).getId().toString());
		// The policy name is part of the match, so the same user and device under P2 find nothing.
		assertTrue(service.getCurrentBatch("P2", "u1", "d1").isEmpty());
		MSUtilDao msUtilDao = beans.context.getBean(MSUtilDao.class);
		assertEquals(id, msUtilDao.getQueuedBatch("d1", "P1", "QUEUED").getId().toString());
		assertNull(msUtilDao.getQueuedBatch("d1", "P2", "QUEUED"));

		// Taking the batch up moves it off QUEUED, so the queued look-up below returns null.
		msUtilDao.updateMsgBatchStatus(new ObjectId(id), "P1");
		assertNull(msUtilDao.getQueuedBatch("d1", "P1", "QUEUED"), "a record taken up is no longer queued");
		service.updatePauseBkp("d1", "P1");
		assertTrue(service.isPrevBkpPaused("d1", "P1"));
		assertFalse(service.isPrevBkpDeferred("d1", "P1"));

		// After deletion the batch is gone for getCurrentBatch too.
		msUtilDao.deleteBatchFromOdServer(new ObjectId(id), "P1");
		assertTrue(service.getCurrentBatch("P1", "u1", "d1").isEmpty());
	}

	@Test
	void lastBackupOfUserAndDevice() {
		batch("u1", "d1", 100, "COMPLETED", "0");
		batch("u1", "d1", 300, "SCANNING", "0");
		batch("u1", "d2", 500, "QUEUED", "0");
		batch("u2", "d1", 900, "STARTED", "0");

		// Of u1/d1's batches, start 300 beats start 100, so SCANNING is returned. The later starts
		// 500 and 900 belong to another device or another user and are ignored.
		assertEquals("SCANNING", service.getLastBackupOnly(1, "u1", "d1").getStatus());
		assertNull(service.getLastBackupOnly(1, "u3", "d1"));
	}

	@Test
	void batchStoppedByErrorCode() {
		// Only the first batch counts as stopped; the freshly generated id on the next line
		// matches no batch at all.
		assertTrue(service.isBkpStopped(1, batch("u1", "d1", 1, "STARTED", "1310").getId().toString()));
		assertFalse(service.isBkpStopped(1, batch("u1", "d1", 2, "INTERRUPTED", "1996").getId().toString()));
		assertFalse(service.isBkpStopped(1, new ObjectId().toString()));
	}

	@Test
	void fullBackupFromEventHubActions() {
		Cloud cloud = new Cloud();
		cloud.setCloudId(1);
		action("d1", "FULL_BACKUP", "OUTLOOK");
		action("d2", "START_BACKUP", "OUTLOOK");

		// d1 carries a FULL_BACKUP action, while d2 has only START_BACKUP.
		assertTrue(service.isFullBkpStarted(cloud, device("d1", "u1", Device.TYPE.OUTLOOK), "u1"));
		assertFalse(service.isFullBkpStarted(cloud, device("d2", "u2", Device.TYPE.OUTLOOK), "u2"));
	}

	@Test
	void eventHubListsRemovalAndUpdates() {
		action("d1", "START_BACKUP", "OUTLOOK");
		ObjectId od = action("d2", "START_BACKUP", "ONEDRIVE");
		ObjectId full = action("d1", "FULL_BACKUP", "OUTLOOK");
		EventHub old = new EventHub();
		old.setAction("START_BACKUP");
		// Stamped two days back so that removeOldEventHub drops it.
		old.setTimestamp(System.currentTimeMillis() - 2L * 24 * 3600 * 1000);
		mongo.insert(old);

		// Three START_BACKUP actions are counted: d1's, d2's and the old one. FULL_BACKUP is not
		// counted.
		assertEquals(3, service.getStartBackupEventHubList(1).size());
		assertEquals(List.of("d2"), names(service.getStartBackupEventHubList(1, "ONEDRIVE"), e -> ((EventHub) e).getDeviceUUID()));
		service.removeOldEventHub(1);
		// The old action is gone, leaving d1's and d2's.
		assertEquals(2, service.getStartBackupEventHubList(1).size());
		service.updateEventHubOdStatus(1, od);
		assertTrue(service.getStartBackupEventHubList(1, "ONEDRIVE").isEmpty(), "a handled action is not listed");

		// Removes d1's START_BACKUP, so only its FULL_BACKUP remains.
		service.deleteActionBasedOnBackupBatchStatus(1, "d1", "START_BACKUP");
		assertEquals(List.of("FULL_BACKUP"), names(service.getEventHubForDeviceUUID(1, "d1"), e -> ((EventHub) e).getAction()));
		service.deleteEventHub(1, full);
		assertTrue(service.getEventHubForDeviceUUID(1, "d1").isEmpty());
	}

	@Test
	void deltaLinksPerPathAndUser() {
		MSUtilDao msUtilDao = beans.context.getBean(MSUtilDao.class);
		msUtilDao.updateDeltaForPathAndUser("Inbox", "u1", "L1");
		msUtilDao.updateDeltaForPathAndUser("Inbox", "u2", "L2");
		// A second write for Inbox and u1 replaces L1, as the next assertion shows.
		msUtilDao.updateDeltaForPathAndUser("Inbox", "u1", "L3");
		msUtilDao.updateDeltaForPathAndUser("contacts", "u1", "C1");

		assertEquals("L3", msUtilDao.getDeltaLinkForPathAndUser("Inbox", "u1"));
		assertEquals("L2", msUtilDao.getDeltaLinkForPathAndUser("Inbox", "u2"));
		assertNull(msUtilDao.getDeltaLinkForPathAndUser("Sent", "u1"));
		// u1 has links for Inbox and contacts.
		assertEquals(2, msUtilDao.getAllDeltaLinkUser("u1").size());
		msUtilDao.deletedeltPathForUser("contacts", "u1");
		assertEquals(1, msUtilDao.getAllDeltaLinkUser("u1").size());

		// the writer passes (path, listId, userName), the reader (path, userName, listId)
		msUtilDao.updateDeltaForPathAndUserTasks("tasks", "list1", "u1", "T1");
		assertEquals("T1", msUtilDao.getDeltaLinkForPathAndUserTasks("tasks", "u1", "list1"));
		// The list id is part of the key, so list2 has no link.
		assertNull(msUtilDao.getDeltaLinkForPathAndUserTasks("tasks", "u1", "list2"));
	}

	private static void policy(String name, String type, String component) {
		OfficeBackupPolicy policy = new OfficeBackupPolicy();
		policy.setPolicyName(name);
		policy.setPolicyType(type);
		policy.setMsAppBluKrypt(component);
		mongo.insert(policy);
	}

	private static void user(String userName, String policyName, boolean site) {
		User user = new User();
		user.setUserName(userName);
		user.setPolicyName(policyName);
		user.setSite(site);
		mongo.insert(user);
	}

	@Test
	void policyAndUserLookupsByPolicyNameAndType() {
		policy("P-EX", "Exchange", "BACKEND");
		// The component "other" keeps P-EX2 out of the BluKrypt list checked below.
		policy("P-EX2", "Exchange", "other");
		policy("P-OD", "ODB", "backend");
		policy("P-SP", "Sharepoint", "backend");
		user("alice", "P-OD", false);
		// bob's User record has no policy; his Exchange policy comes only from the UserPolicy
		// saved below.
		user("bob", null, false);
		// Flagged as a site, so it is found through getAllSitesForOfficeBackupPolicy.
		user("site1", "P-SP", true);
		UserPolicy bobExchange = new UserPolicy();
		bobExchange.setUserName("bob");
		bobExchange.setPolicyType("Exchange");
		bobExchange.setPolicyName("P-EX");
		service.saveUserPolicy(bobExchange);

		// Both Exchange policies are returned, whatever their component.
		assertEquals(2, service.getAllOfficePolicies(1, "Exchange").size());
		assertEquals(List.of("P-EX"), names(service.getAllOfficeBackupPoliciesForBluKrypt(1, "Exchange"),
				p -> ((OfficeBackupPolicy) p).getPolicyName()));
		assertEquals(List.of("bob"), names(service.getAllUsersForOfficeBackupPolicy(1, "P-EX", "Exchange"), u -> ((User) u).getUserName()));
		assertEquals(List.of("alice"), names(service.getAllUsersForOfficeBackupPolicy(1, "P-OD", "ODB"), u -> ((User) u).getUserName()));
		assertEquals(List.of("site1"), names(service.getAllSitesForOfficeBackupPolicy(1, "P-SP"), u -> ((User) u).getUserName()));
		assertEquals("P-EX", service.getOfficeBackupPolicyForUserName(1, "bob", "Exchange").getPolicyName());
		assertEquals("P-OD", service.getOfficeBackupPolicyForUserName(1, "alice", "ODB").getPolicyName());
		service.deleteUserPolicy("bob", "Exchange");
		assertNull(service.getUserPolicy("bob", "Exchange"));
	}

	@Test
	void deviceLookupsByUserNameAndType() {
		device("d-od", "alice", Device.TYPE.ONEDRIVE);
		device("d-mail", "alice", Device.TYPE.OUTLOOK);
		device("d-sp", "site1", Device.TYPE.SHAREPOINT);

		assertEquals("d-od", service.getODDeviceForUserName(1, "alice").getDeviceUUID());
		assertEquals("d-mail", service.getMailDeviceForUserName(1, "alice").getDeviceUUID());
		// The Mail and Outlook look-ups both resolve to the same OUTLOOK device.
		assertEquals("d-mail", service.getOutlookDeviceForUserName(1, "alice").getDeviceUUID());
		assertEquals("d-sp", service.getSharePointDeviceForUserName(1, "site1").getDeviceUUID());
		// site1 has only a SharePoint device, so no OneDrive device is found.
		assertNull(service.getODDeviceForUserName(1, "site1"));
	}

	@Test
	void failedFilesCountOfPreviousBackup() {
		// d1 gets two failed records and one that is not failed; d2's failed record must not be
		// counted for d1.
		for (String[] item : new String[][] { { "d1", "true" }, { "d1", "true" }, { "d1", "false" }, { "d2", "true" } }) {
			DriveFileInfo info = new DriveFileInfo();
			info.setDeviceUUID(item[0]);
			info.setFailed(Boolean.parseBoolean(item[1]));
			mongo.insert(info);
		}
		MSUtilDao msUtilDao = beans.context.getBean(MSUtilDao.class);
		assertEquals(2, msUtilDao.getTotaFailedlFilesFromPrevBackup("d1"));
		// d1's three records yield 1 here.
		assertEquals(1, msUtilDao.getTotalFilesCountByDeviceUUID("d1"));
	}
}
