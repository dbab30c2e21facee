/*
 * Runs processDeltaChangesForUserDrive for alice's OneDrive against a served drive of six files,
 * then checks what it records for upload. That covers the DriveFileInfo entries of each batch, the
 * batch and attempt statuses, the delta token, and the images marked DELETED. upload does the
 * uploader's part between crawls, so a second crawl sees the first crawl's images and a completed
 * batch. The last test calls handleElement and handleFolderElement directly to pin down the policy
 * rules.
 */
package com.pg.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.BackupFolders;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.parablu.pcbd.domain.ExcludedFolders;
import com.parablu.pcbd.domain.InclusionFilter;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.User;
import com.parablu.pcbd.domain.UserDefinedFolders;
import com.pg.BeansTest;
import com.pg.TestGraph;
import com.pg.TestRecords;
import com.pg.domain.BackupAttempt;
import com.pg.domain.DriveFileInfo;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/**
 * The OneDrive crawl through the program's beans against the Graph and MongoDB stand-ins, and the
 * policy rules it rests on.
 */
class DriveCrawlTest extends BeansTest {

	private Cloud cloud;
	private User alice;
	private Device drive;
	/**
	 * The active OD-Policy. Tests change it in place or replace it, and crawl always passes the
	 * current one.
	 */
	private OfficeBackupPolicy policy;
	private ObjectNode graph;

	@BeforeEach
	void records() {
		cloud = TestRecords.cloud(mongo);
		alice = TestRecords.user(mongo, "alice", "OD-Policy");
		drive = TestRecords.device(mongo, "alice", Device.TYPE.ONEDRIVE);
		policy = policy("/Private");
		mongo.insert(policy);
		graph = TestGraph.data();
		graph.put("pageSize", 3);
		graph.putArray("users").addObject().put("id", "id-alice").put("mail", "alice@contoso.example")
				.put("userPrincipalName", "alice@contoso.example");
		ArrayNode items = graph.putArray("drives").addObject().put("id", "drive-alice").put("user", "id-alice")
				.putArray("items");
		// With the policy from policy("/Private"), three files are dropped: cache.tmp by its
		// extension, big.jpg at 5L << 20 bytes (5 MiB) by the size limit, and secret.txt by its
		// folder. That leaves report, notes and cat.
		file(items, "report", "/Docs/report.docx", 1000);
		file(items, "notes", "/Docs/notes.txt", 200);
		file(items, "cache", "/Docs/cache.tmp", 50);
		file(items, "big", "/Photos/big.jpg", 5L << 20);
		file(items, "cat", "/Photos/cat.jpg", 3000);
		file(items, "secret", "/Private/secret.txt", 10);
		TestGraph.serve(graph);
	}

	/**
	 * Only the excluded folder changes between calls. Under the exclusion filter type, the entries
	 * of getInclusionFilter list extensions to skip, here tmp.
	 */
	private static OfficeBackupPolicy policy(String excludedFolder) {
		OfficeBackupPolicy policy = new OfficeBackupPolicy();
		policy.setPolicyName("OD-Policy");
		policy.setPolicyType("ODB");
		policy.setMsAppBluKrypt("backend");
		policy.setActive(true);
		// The assertions below show the unit: 2L << 20 bytes is over a limit of 1 and 3000 bytes
		// is under it.
		policy.setMaxFileSize("1");
		policy.setFilterType("exclusion");
		InclusionFilter tmp = new InclusionFilter();
		tmp.setExtensionName("tmp");
		policy.getInclusionFilter().add(tmp);
		ExcludedFolders excluded = new ExcludedFolders();
		excluded.setFolderPath(excludedFolder);
		policy.getExcludedFolders().add(excluded);
		return policy;
	}

	private static void file(ArrayNode items, String id, String path, long size) {
		items.addObject().put("id", id).put("path", path).put("size", size)
				.put("lastModifiedDateTime", "2024-03-05T10:00:00Z");
	}

	/**
	 * Lists a batch's recorded files as item path plus name, sorted so comparisons do not depend
	 * on insert order. For example, report.docx in /Docs comes back as Files/Docs/report.docx, so
	 * stored item paths start with Files.
	 */
	private List<String> recorded(String batchId) {
		return mongo.find(new Query(Criteria.where("backupBatchId").is(batchId)), DriveFileInfo.class).stream()
				.map(info -> info.getItemPath() + "/" + info.getItemName()).sorted().collect(Collectors.toList());
	}

	/**
	 * oldPolicy is passed only together with policyModified true, so the crawl can compare the two
	 * policies.
	 */
	private void crawl(boolean policyModified, OfficeBackupPolicy oldPolicy) {
		service.processDeltaChangesForUserDrive(alice, cloud, policy, oldPolicy, policyModified, null,
				System.currentTimeMillis());
	}

	/** What the uploader does with a batch: stores the images of its files and completes it. */
	private void upload(String batchId) {
		// Each recorded file becomes a present image, keyed by its OneDrive item id, in the
		// device's destination collection. That image is what a later crawl marks DELETED. The
		// DriveFileInfo entries are then removed and the last batch is set to COMPLETED, so the
		// next crawl starts after a finished backup.
		for (DriveFileInfo info : mongo.find(new Query(Criteria.where("backupBatchId").is(batchId)), DriveFileInfo.class)) {
			BackUpImage image = new BackUpImage();
			image.setOdItemId(info.getItemId());
			image.setDeviceUUID(info.getDeviceUUID());
			image.setDevicePath(info.getItemPath());
			image.setFileName(info.getItemName());
			image.setPresent(true);
			mongo.insert(image, drive.getDestCollection());
		}
		mongo.remove(new Query(Criteria.where("backupBatchId").is(batchId)), DriveFileInfo.class);
		BackupBatch batch = service.getLastBackupOnly(1, "alice", drive.getDeviceUUID());
		batch.setStatus("COMPLETED");
		mongo.save(batch);
	}

	@Test
	void fullCrawlThenDeltaCrawlRecordsTheAllowedFilesAndThenOnlyTheChanges() {
		String first = TestRecords.queuedBatch(beans, drive, "OD-Policy", false);
		// The first crawl of the device is a full one, as isFullBackup confirms below.
		crawl(false, null);

		assertEquals(List.of("Files/Docs/notes.txt", "Files/Docs/report.docx", "Files/Photos/cat.jpg"), recorded(first));
		BackupBatch batch = service.getLastBackupOnly(1, "alice", drive.getDeviceUUID());
		assertEquals("WAITING_FOR_BACKUP", batch.getStatus());
		assertEquals("3", batch.getTotalNoOfFiles());
		assertTrue(batch.isFullBackup());
		List<String> attempts = mongo.find(new Query(Criteria.where("batchId").is(first)), BackupAttempt.class).stream()
				.map(BackupAttempt::getStatus).collect(Collectors.toList());
		// queuedBatch added no attempt here, so all three attempt statuses, in this order, were
		// written by the program.
		assertEquals(List.of("QUEUED", "SCANNING", "WAITING_FOR_BACKUP"), attempts);
		assertEquals("WAITING_FOR_BACKUP", service.getDeviceBackupOverViewForDevice(1, drive.getDeviceUUID()).getLastBkpStatus());
		// The crawl must store a delta token on the OneDrive device, and the next crawl starts
		// from it.
		String token = service.getODDeviceForUserName(1, "alice").getDeltaToken();
		assertFalse(token.isEmpty());

		upload(first);
		ArrayNode items = (ArrayNode) graph.path("drives").get(0).path("items");
		// Adds new.txt and removes index 1, which is notes.txt. The delta crawl then records only
		// the new file and marks the image of notes DELETED.
		file(items, "new", "/Docs/new.txt", 10);
		items.remove(1);
		TestGraph.serve(graph);
		String second = TestRecords.queuedBatch(beans, drive, "OD-Policy", false);
		crawl(false, null);

		assertEquals(List.of("Files/Docs/new.txt"), recorded(second));
		List<BackUpImage> deleted = mongo.find(new Query(Criteria.where("status").is("DELETED")), BackUpImage.class,
				drive.getDestCollection());
		assertEquals(List.of("notes"), deleted.stream().map(BackUpImage::getOdItemId).collect(Collectors.toList()));
		// The second crawl is a delta crawl and advances the stored token.
		assertFalse(service.getLastBackupOnly(1, "alice", drive.getDeviceUUID()).isFullBackup());
		assertFalse(token.equals(service.getODDeviceForUserName(1, "alice").getDeltaToken()));
	}

	@Test
	void changedPolicyRecordsWhatTheNewPolicyAddsAndDropsWhatItExcludes() {
		String first = TestRecords.queuedBatch(beans, drive, "OD-Policy", false);
		crawl(false, null);
		upload(first);
		// The old policy excluded /Private and the new one excludes /Photos. So secret.txt becomes
		// eligible and is recorded, and the image of cat.jpg is marked DELETED. big.jpg was never
		// uploaded, so it has no image to mark.
		OfficeBackupPolicy oldPolicy = policy("/Private");
		policy = policy("/Photos");
		// The new policy is saved into the policies collection, and the stored document that still
		// excludes /Private is removed.
		mongo.save(policy, "policies");
		mongo.remove(new Query(Criteria.where("policyName").is("OD-Policy").and("excludedFolders.folderPath").is("/Private")),
				OfficeBackupPolicy.class);

		String second = TestRecords.queuedBatch(beans, drive, "OD-Policy", false);
		crawl(true, oldPolicy);

		assertEquals(List.of("Files/Private/secret.txt"), recorded(second));
		List<BackUpImage> deleted = mongo.find(new Query(Criteria.where("status").is("DELETED")), BackUpImage.class,
				drive.getDestCollection());
		assertEquals(List.of("cat"), deleted.stream().map(BackUpImage::getOdItemId).collect(Collectors.toList()));
	}

	@Test
	void userGraphDoesNotKnowRecordsTheFailedBatch() {
		// bob is not among the served Graph users, so his crawl cannot resolve him.
		User bob = TestRecords.user(mongo, "bob", "OD-Policy");
		Device bobDrive = TestRecords.device(mongo, "bob", Device.TYPE.ONEDRIVE);
		// With the attempt flag set, a QUEUED attempt exists before the crawl.
		String batchId = TestRecords.queuedBatch(beans, bobDrive, "OD-Policy", true);

		// The crawl must abort bob's batch with error code 546, remove its queue record, and
		// record no files.
		service.processDeltaChangesForUserDrive(bob, cloud, policy, null, false, null, System.currentTimeMillis());

		BackupBatch batch = service.getLastBackupOnly(1, "bob", bobDrive.getDeviceUUID());
		assertEquals("ABORTED", batch.getStatus());
		assertEquals("546", batch.getErrorCode());
		assertTrue(service.getCurrentBatch("OD-Policy", "bob", bobDrive.getDeviceUUID()).isEmpty(), "the queue record is gone");
		assertTrue(recorded(batchId).isEmpty());
	}

	@Test
	void policyRulesOfFilesAndFolders() {
		assertTrue(service.handleElement("/Docs", "a.docx", 10L, policy, "d", "alice", 1, false));
		assertFalse(service.handleElement("/Private/Sub", "a.docx", 10L, policy, "d", "alice", 1, false), "excluded folder");
		// Folder exclusion matches whole path segments, so /Private/Sub is excluded while
		// /PrivateNotes is not.
		assertTrue(service.handleElement("/PrivateNotes", "a.docx", 10L, policy, "d", "alice", 1, false), "a folder boundary");
		// a.TMP is excluded by the tmp entry, so extensions are compared without case.
		assertFalse(service.handleElement("/Docs", "a.TMP", 10L, policy, "d", "alice", 1, false), "excluded extension");
		assertFalse(service.handleElement("/Docs", "a.docx", 2L << 20, policy, "d", "alice", 1, false), "over the size limit");
		assertTrue(service.handleElement("/Docs", "a.docx", 2L << 20, policy, "d", "alice", 1, true), "mail has no size limit");

		// Under inclusion filtering, the same list admits only tmp. The entry tmp,all, split at
		// the comma, then admits every extension.
		policy.setFilterType("inclusion");
		assertTrue(service.handleElement("/Docs", "a.tmp", 10L, policy, "d", "alice", 1, false));
		assertFalse(service.handleElement("/Docs", "a.docx", 10L, policy, "d", "alice", 1, false), "not an included extension");
		policy.getInclusionFilter().get(0).setExtensionName("tmp,all");
		assertTrue(service.handleElement("/Docs", "a.docx", 10L, policy, "d", "alice", 1, false), "all extensions");

		BackupFolders docs = new BackupFolders();
		docs.setFolderPath("Docs");
		policy.getBackupFolders().add(docs);
		// Once a backup folder Docs is set, only paths under it pass, matched without case and
		// without the leading slash: /docs/Sub passes and /Photos fails.
		assertTrue(service.handleElement("/docs/Sub", "a.docx", 10L, policy, "d", "alice", 1, false));
		assertFalse(service.handleElement("/Photos", "a.docx", 10L, policy, "d", "alice", 1, false), "not a backup folder");
		UserDefinedFolders photos = new UserDefinedFolders();
		photos.setDeviceUUID("d");
		photos.setUserName("alice");
		photos.setFolderPath("/Photos");
		// Inserting a UserDefinedFolders record for this device and user lets /Photos pass as
		// well. The result changes only after the insert, so these folders are read from the
		// database.
		mongo.insert(photos);
		assertTrue(service.handleElement("/Photos", "a.docx", 10L, policy, "d", "alice", 1, false), "a device-level folder");
		// A limit of "0" skips every file, even a 1-byte one.
		policy.setMaxFileSize("0");
		assertFalse(service.handleElement("/Docs", "a.docx", 1L, policy, "d", "alice", 1, false), "size limit 0 skips all");
		// Legal hold lets the file through in /Private, which is excluded and outside the backup
		// folders, even with a limit of "0".
		policy.setLegalHoldEnabled(true);
		assertTrue(service.handleElement("/Private", "a.tmp", 1L, policy, "d", "alice", 1, false), "legal hold takes all");

		policy.setLegalHoldEnabled(false);
		// Folder checks use the same rules: /Docs/Sub lies under the backup folder Docs, /Private
		// is excluded, and /Music is neither a backup folder nor a device folder, so only the
		// first passes.
		assertTrue(service.handleFolderElement("/Docs/Sub", "/Docs/Sub", policy, "d", "alice", 1, cloud));
		assertFalse(service.handleFolderElement("/Private", "/Private", policy, "d", "alice", 1, cloud));
		assertFalse(service.handleFolderElement("/Music", "/Music", policy, "d", "alice", 1, cloud));
	}
}
