/*
 * Drives one user's mailbox crawl through the service against served Graph data and the MongoDB
 * test store, then reads back what each backup batch recorded. The setup writes a policy with
 * contacts, tasks, calendar and the in-place archive turned on, plus a sender filter and one
 * excluded folder. It also builds a mailbox whose messages each test a rule to keep or drop.
 * recorded() turns a batch's items into sorted text lines so a whole crawl compares as one list,
 * and crawl() calls the service with the shared cloud, policy and device. The folder-rule test
 * calls the element check directly and adds backup folders in an order its assertions depend on.
 */
package com.pg.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.BackupFolders;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.EWSAppSetting;
import com.parablu.pcbd.domain.ExcludedFolders;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.User;
import com.pg.BeansTest;
import com.pg.TestGraph;
import com.pg.TestRecords;
import com.pg.domain.DriveFileInfo;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/**
 * The mailbox crawl (mail, contacts, To Do tasks, calendar and the in-place archive over EWS)
 * through the program's beans against the Graph, EWS and MongoDB stand-ins, and the rules it rests
 * on.
 */
class MailCrawlTest extends BeansTest {

	private Cloud cloud;
	private User alice;
	private Device mailbox;
	private OfficeBackupPolicy policy;
	/**
	 * The served Graph data; a test edits it and serves it again to change what the next crawl
	 * sees.
	 */
	private ObjectNode graph;
	/**
	 * The Inbox's message array, kept so a test can add a message before a second crawl.
	 */
	private ArrayNode inbox;

	@BeforeEach
	void records() {
		cloud = TestRecords.cloud(mongo);
		alice = TestRecords.user(mongo, "alice", "EX-Policy");
		mailbox = TestRecords.device(mongo, "alice", Device.TYPE.OUTLOOK);
		policy = new OfficeBackupPolicy();
		policy.setPolicyName("EX-Policy");
		policy.setPolicyType("Exchange");
		policy.setMsAppBluKrypt("backend");
		policy.setActive(true);
		policy.setContactsEnabled(true);
		policy.setTasksEnabled(true);
		policy.setCalendarEnabled(true);
		policy.setInPlaceMailArchiveEnabled(true);
		// Mail from a sender matching the spam@ filter is left out, which is why no item is
		// recorded for m-spam.
		policy.setOutlookFilters(Map.of("from", "spam@"));
		// Excluding Junk Email keeps m-junk out of every recorded batch.
		ExcludedFolders junk = new ExcludedFolders();
		junk.setFolderPath("Junk Email");
		policy.getExcludedFolders().add(junk);
		mongo.insert(policy);
		// App credentials read by the crawl for its EWS token requests, the ones tokenThreads()
		// counts.
		EWSAppSetting ews = new EWSAppSetting();
		ews.setTenantId("contoso.example");
		ews.setClientId("backend-app");
		ews.setClientSecretKey("backend-secret");
		mongo.insert(ews);

		// The mailbox holds an Inbox with one kept and one filtered message, and Sent Items with a
		// message and a nested subfolder. It also has an excluded Junk Email folder, one contact,
		// one To Do list with one task, one event and one archive folder.
		graph = TestGraph.data();
		graph.putArray("users").addObject().put("id", "id-alice").put("mail", "alice@contoso.example")
				.put("userPrincipalName", "alice@contoso.example");
		ObjectNode box = graph.putArray("mailboxes").addObject().put("user", "id-alice");
		ArrayNode folders = box.putArray("folders");
		inbox = folder(folders, "Inbox");
		message(inbox, "m-hello", "bob@contoso.example");
		message(inbox, "m-spam", "spam@offers.example");
		ObjectNode sent = folders.addObject().put("name", "Sent Items");
		message(sent.putArray("messages"), "m-sent", "alice@contoso.example");
		message(folder(sent.putArray("folders"), "2023"), "m-old-sent", "alice@contoso.example");
		message(folder(folders, "Junk Email"), "m-junk", "bob@contoso.example");
		box.putArray("contacts").addObject().put("id", "c-carol").put("displayName", "Carol");
		box.putArray("todoLists").addObject().put("id", "list-1").put("displayName", "Tasks").putArray("tasks").addObject()
				.put("id", "t-plan").put("title", "Plan").put("createdDateTime", "2024-03-01T09:00:00Z");
		box.putArray("events").addObject().put("id", "e-review").put("subject", "Review").put("start", "2024-03-05T10:00:00")
				.put("timeZone", "UTC").put("createdDateTime", "2024-03-01T09:00:00Z");
		box.putArray("archive").addObject().put("name", "Old Mail").putArray("items").addObject().put("id", "a-2019")
				.put("subject", "From 2019");
		TestGraph.serve(graph);
	}

	/**
	 * Adds a named folder and returns its messages array, so messages can be added straight into
	 * it.
	 */
	private static ArrayNode folder(ArrayNode folders, String name) {
		return folders.addObject().put("name", name).putArray("messages");
	}

	/**
	 * Each message's subject is its id and its only recipient is the mailbox owner, which the "to"
	 * filter test relies on.
	 */
	private static void message(ArrayNode messages, String id, String from) {
		messages.addObject().put("id", id).put("subject", id).put("from", from).putArray("to").add("alice@contoso.example");
	}

	/**
	 * Lists a batch's items as "kind path id". The kind comes from the first flag that is set, in
	 * the order mail, contact, task, event, archive, or "?" if none is set. For example, a mail in
	 * Sent Items/2023 with id m-old-sent gives "mail Sent Items/2023 m-old-sent". Sorting makes
	 * the list independent of crawl order.
	 */
	private List<String> recorded(String batchId) {
		return mongo.find(new Query(Criteria.where("backupBatchId").is(batchId)), DriveFileInfo.class).stream()
				.map(info -> (info.isMail() ? "mail " : info.isContact() ? "contact " : info.isTasks() ? "task "
						: info.isCalendar() ? "event " : info.isInPlaceArchive() ? "archive " : "? ") + info.getItemPath() + " "
						+ info.getItemId())
				.sorted().collect(Collectors.toList());
	}

	/**
	 * Crawls with the setup's cloud and policy at the current time; the two false flags and the
	 * null are passed as they stand in every test.
	 */
	private void crawl(User user, Device device) {
		service.processDeltaChangesForUserMail(user, cloud, policy, false, false, null, System.currentTimeMillis(), device);
	}

	@Test
	void fullCrawlThenOnlyTheNewMessage() throws InterruptedException {
		// The batch is queued before the crawl, which records items under its id.
		String first = TestRecords.queuedBatch(beans, mailbox, "EX-Policy", false);
		crawl(alice, mailbox);

		// Kept: Inbox, Sent Items and its nested folder, and one contact, task, event and archive
		// item. Left out: the filtered sender and Junk Email. The event path is its start date as
		// year/month/day, and the task id joins the list and task ids with -##-.
		assertEquals(List.of("archive In-Place Archive/Old Mail a-2019", "contact Contacts c-carol", "event Calendar/2024/Mar/05 e-review",
				"mail Inbox m-hello", "mail Sent Items m-sent", "mail Sent Items/2023 m-old-sent", "task Tasks list-1-##-t-plan"),
				recorded(first));
		// The crawl leaves both the batch and the device overview waiting for the backup, not
		// completed.
		BackupBatch batch = service.getLastBackupOnly(1, "alice", mailbox.getDeviceUUID());
		assertEquals("WAITING_FOR_BACKUP", batch.getStatus());
		assertEquals("WAITING_FOR_BACKUP", service.getDeviceBackupOverViewForDevice(1, mailbox.getDeviceUUID()).getLastBkpStatus());
		MSUtilDao msUtilDao = beans.context.getBean(MSUtilDao.class);
		// A delta link is stored per mail folder path and for contacts, calendar and the archive
		// folder, and one for the task list by its list id.
		for (String path : List.of("Inbox", "Sent Items", "Sent Items/2023", "contacts", "calendar", "In-Place Archive/Old Mail")) {
			assertNotNull(msUtilDao.getDeltaLinkForPathAndUser(path, "alice"), path);
		}
		assertNotNull(msUtilDao.getDeltaLinkForPathAndUserTasks("tasks", "alice", "list-1"));

		// Completing the batch, adding one Inbox message and emptying the contact list set up an
		// incremental crawl from those delta links.
		batch.setStatus("COMPLETED");
		mongo.save(batch);
		message(inbox, "m-new", "carol@contoso.example");
		((ArrayNode) graph.path("mailboxes").get(0).path("contacts")).removeAll();
		TestGraph.serve(graph);
		String second = TestRecords.queuedBatch(beans, mailbox, "EX-Policy", false);
		// Pool threads counted before the second crawl, whose EWS token requests may start more.
		long tokenThreads = tokenThreads();
		crawl(alice, mailbox);

		assertEquals(List.of("mail Inbox m-new"), recorded(second), "a removed contact is not backed up");
		// Waits at most 20 × 100 ms, that is 2 seconds, for the extra threads to end before the
		// counts are compared.
		for (int wait = 0; wait < 20 && tokenThreads() > tokenThreads; wait++) {
			Thread.sleep(100);
		}
		assertEquals(tokenThreads, tokenThreads(), "the EWS token requests leave no thread behind");
	}

	/** Threads of the pools made without a thread factory of their own, as the EWS token requests make them. */
	private static long tokenThreads() {
		// Thread.getAllStackTraces() lists live threads, and the Executors default thread factory
		// names threads pool-N-thread-M, hence the prefix.
		return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("pool-")).count();
	}

	@Test
	void mailboxGraphDoesNotKnowRecordsTheFailedBatch() {
		// This user has a device and a queued batch but no mailbox in the served Graph data.
		User bob = TestRecords.user(mongo, "bob", "EX-Policy");
		Device bobMailbox = TestRecords.device(mongo, "bob", Device.TYPE.OUTLOOK);
		String batchId = TestRecords.queuedBatch(beans, bobMailbox, "EX-Policy", true);
		crawl(bob, bobMailbox);

		BackupBatch batch = service.getLastBackupOnly(1, "bob", bobMailbox.getDeviceUUID());
		// The failed crawl aborts the batch, removes its queue record and records no item.
		assertEquals("ABORTED", batch.getStatus());
		assertEquals("544", batch.getErrorCode());
		assertTrue(service.getCurrentBatch("EX-Policy", "bob", bobMailbox.getDeviceUUID()).isEmpty(), "the queue record is gone");
		assertTrue(recorded(batchId).isEmpty());
	}

	@Test
	void toFilterLeavesOutMailToThoseAddresses() {
		// Every message in the data is addressed to the owner, so this "to" filter drops them all;
		// with the other parts off, nothing should be recorded.
		policy.setOutlookFilters(Map.of("to", "alice@"));
		policy.setContactsEnabled(false);
		policy.setTasksEnabled(false);
		policy.setCalendarEnabled(false);
		policy.setInPlaceMailArchiveEnabled(false);
		mongo.save(policy);
		String batchId = TestRecords.queuedBatch(beans, mailbox, "EX-Policy", false);
		crawl(alice, mailbox);

		// The recorded list is also the failure message, showing whatever slipped through.
		assertTrue(recorded(batchId).isEmpty(), recorded(batchId).toString());
	}

	@Test
	void folderRulesOfMailAndArchive() {
		// The eighth argument is true only for in-place archive paths in this test.
		assertTrue(service.handleMailElement("Inbox", "Inbox", policy, "d", "alice", 1, false, cloud));
		// An excluded folder also excludes its subfolders.
		assertFalse(service.handleMailElement("Junk Email/Sub", "Junk Email", policy, "d", "alice", 1, false, cloud), "excluded");
		BackupFolders inboxOnly = new BackupFolders();
		inboxOnly.setFolderPath("Inbox");
		// Backup folders accumulate on the shared policy from here on, so each later assertion
		// sees every folder listed before it.
		policy.getBackupFolders().add(inboxOnly);
		// A listed folder lets its subfolders pass.
		assertTrue(service.handleMailElement("Inbox/Sub", "Inbox", policy, "d", "alice", 1, false, cloud));
		assertFalse(service.handleMailElement("Sent Items", "Sent Items", policy, "d", "alice", 1, false, cloud), "not included");
		// Recoverable Items is not listed, yet it passes while the cloud's flag is 1.
		cloud.setMailRecoverableItemsEnabled(1);
		assertTrue(service.handleMailElement("Recoverable Items", "Recoverable Items", policy, "d", "alice", 1, false, cloud),
				"recoverable items pass when the cloud backs them up");
		cloud.setMailRecoverableItemsEnabled(0);
		assertTrue(service.handleMailElement("In-Place Archive/Old Mail", "/In-Place Archive", policy, "d", "alice", 1, true, cloud),
				"archive folders pass while no archive folder is listed");
		BackupFolders archived = new BackupFolders();
		archived.setFolderPath("In-Place Archive/Kept");
		policy.getBackupFolders().add(archived);
		assertFalse(service.handleMailElement("In-Place Archive/Old Mail", "/In-Place Archive", policy, "d", "alice", 1, true, cloud),
				"once an archive folder is listed only it passes");
		assertTrue(service.handleMailElement("In-Place Archive/Kept/2019", "/In-Place Archive", policy, "d", "alice", 1, true, cloud));
		// Listing "/" lets every mailbox folder pass, while the archive still passes only through
		// its listed folder.
		BackupFolders everything = new BackupFolders();
		everything.setFolderPath("/");
		policy.getBackupFolders().add(everything);
		assertTrue(service.handleMailElement("Sent Items", "Sent Items", policy, "d", "alice", 1, false, cloud));
		assertFalse(service.handleMailElement("In-Place Archive/Old Mail", "/In-Place Archive", policy, "d", "alice", 1, true, cloud),
				"with an archive folder listed, / covers only the mailbox");
		cloud.setMailRecoverableItemsEnabled(1);
		// With the flag back at 1, Recoverable Items passes again despite the listed folders.
		assertTrue(service.handleMailElement("Recoverable Items", "Recoverable Items", policy, "d", "alice", 1, false, cloud));
	}
}
