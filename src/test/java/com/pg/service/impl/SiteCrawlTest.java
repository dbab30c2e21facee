/*
 * Crawls a SharePoint site through the service against served Graph data and reads back what each
 * batch recorded. The setup marks a user as a site with an id the data knows, gives it a policy
 * that excludes Documents/Drafts, and serves two document libraries and a generic list. recorded()
 * renders items as list:name@version and flags any item not marked as a SharePoint item of this
 * site. crawlAgain() completes the last batch and queues a new one, so a second crawl shows only
 * what changed. The last test calls the file and folder checks directly, adding backup folders in
 * an order its assertions rely on.
 */
package com.pg.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.BackupFolders;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.ExcludedFolders;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.SiteDeltaPath;
import com.parablu.pcbd.domain.User;
import com.pg.BeansTest;
import com.pg.TestGraph;
import com.pg.TestRecords;
import com.pg.domain.DriveFileInfo;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/**
 * The SharePoint site crawl through the program's beans against the Graph and MongoDB stand-ins,
 * and the policy rules it rests on.
 */
class SiteCrawlTest extends BeansTest {

	private Cloud cloud;
	private User site;
	private Device device;
	private OfficeBackupPolicy policy;
	private ObjectNode graph;
	private ArrayNode documents;

	@BeforeEach
	void records() {
		cloud = TestRecords.cloud(mongo);
		site = TestRecords.user(mongo, "team", "SP-Policy");
		// The site flag and site id are saved before any crawl reads this user.
		site.setSite(true);
		site.setSiteId("site-team");
		mongo.save(site);
		device = TestRecords.device(mongo, "team", Device.TYPE.SHAREPOINT);
		policy = new OfficeBackupPolicy();
		policy.setPolicyName("SP-Policy");
		policy.setPolicyType("Sharepoint");
		policy.setMsAppBluKrypt("backend");
		policy.setActive(true);
		// Drafts is a folder inside the Documents library, so draft.txt must never be recorded.
		ExcludedFolders drafts = new ExcludedFolders();
		drafts.setFolderPath("Documents/Drafts");
		policy.getExcludedFolders().add(drafts);
		mongo.insert(policy);
		graph = TestGraph.data();
		ArrayNode lists = graph.putArray("sites").addObject().put("id", "site-team").put("displayName", "Team")
				.putArray("lists");
		// Documents holds Plan.docx with versions 1.0 and 2.0, a file under Specs and one under
		// the excluded Drafts; Archive holds one file in a subfolder.
		documents = library(lists, "list-docs", "Documents");
		file(documents, "plan", "/Plan.docx", "1.0", "2.0");
		file(documents, "spec", "/Specs/spec.txt");
		file(documents, "draft", "/Drafts/draft.txt");
		file(library(lists, "list-archive", "Archive"), "old", "/2023/old.txt");
		// A genericList list with no drive; no item of it appears in any recorded batch.
		lists.addObject().put("id", "list-tasks").put("name", "Tasks").put("template", "genericList");
		TestGraph.serve(graph);
	}

	/**
	 * Adds a documentLibrary list whose drive id is "drive-" plus the list id, and returns that
	 * drive's items array.
	 */
	private static ArrayNode library(ArrayNode lists, String id, String name) {
		ObjectNode list = lists.addObject().put("id", id).put("name", name).put("template", "documentLibrary");
		return list.putObject("drive").put("id", "drive-" + id).putArray("items");
	}

	/**
	 * Every file gets size 100 and the same modified time, so only an edited field shows a second
	 * crawl what changed. The versions array is added only when versions are given.
	 */
	private static void file(ArrayNode items, String id, String path, String... versions) {
		ObjectNode item = items.addObject().put("id", id).put("path", path).put("size", 100)
				.put("lastModifiedDateTime", "2024-03-05T10:00:00Z");
		if (versions.length > 0) {
			ArrayNode ids = item.putArray("versions");
			for (String version : versions) {
				ids.add(version);
			}
		}
	}

	private List<String> recorded(String batchId) {
		return mongo.find(new Query(Criteria.where("backupBatchId").is(batchId)), DriveFileInfo.class).stream()
				.map(info -> info.getListId() + ":" + info.getItemName() + (info.getVersionId() == null ? "" : "@" + info.getVersionId())
						+ (info.isSharePoint() && "site-team".equals(info.getSiteId()) ? "" : " (not flagged)"))
				.sorted().collect(Collectors.toList());
	}

	private void crawl() {
		// The site id is passed apart from the user, which lets the failure test ask for an id the
		// data lacks.
		service.processDeltaChangesForSite(site, 1, policy, false, false, null, System.currentTimeMillis(), "site-team");
	}

	/** Completes the last batch, serves the edited Graph data and crawls a new batch; returns its id. */
	private String crawlAgain() {
		// The last batch is completed first; the batch queued after it is the one whose id is
		// returned.
		BackupBatch batch = service.getLastBackupOnly(1, "team", device.getDeviceUUID());
		batch.setStatus("COMPLETED");
		mongo.save(batch);
		TestGraph.serve(graph);
		String batchId = TestRecords.queuedBatch(beans, device, "SP-Policy", false);
		crawl();
		return batchId;
	}

	@Test
	void fullCrawlOfTheLibrariesThenOnlyTheChangedFile() {
		// A page size of 1 in the served data makes the crawl go through the items one page at a
		// time.
		graph.put("pageSize", 1);
		TestGraph.serve(graph);
		String first = TestRecords.queuedBatch(beans, device, "SP-Policy", false);
		crawl();

		// The excluded draft and the generic list are absent, and Plan.docx appears once with no
		// version under this policy.
		assertEquals(List.of("list-archive:old.txt", "list-docs:Plan.docx", "list-docs:spec.txt"), recorded(first));
		assertEquals("WAITING_FOR_BACKUP", service.getLastBackupOnly(1, "team", device.getDeviceUUID()).getStatus());
		// One delta token record per library, named by list name, plus a delta token on the
		// device.
		List<SiteDeltaPath> tokens = mongo.findAll(SiteDeltaPath.class);
		assertEquals(List.of("Archive", "Documents"), tokens.stream().map(SiteDeltaPath::getSiteName).sorted().collect(Collectors.toList()));
		assertFalse(service.getSharePointDeviceForUserName(1, "team").getDeltaToken().isEmpty());

		((ObjectNode) documents.get(1)).put("size", 200);

		// Only spec.txt, whose size went from 100 to 200, is recorded by the second crawl.
		assertEquals(List.of("list-docs:spec.txt"), recorded(crawlAgain()));
	}

	@Test
	void allVersionsPolicyRecordsTheVersions() {
		// With all versions kept, each version is recorded, and a file with no versions array is
		// recorded at version 1.0.
		policy.setBackupAllVersions(true);
		policy.setCrawlVersions(5);
		mongo.save(policy);
		String batchId = TestRecords.queuedBatch(beans, device, "SP-Policy", false);
		crawl();

		assertEquals(List.of("list-archive:old.txt@1.0", "list-docs:Plan.docx@1.0", "list-docs:Plan.docx@2.0", "list-docs:spec.txt@1.0"),
				recorded(batchId));

		// A file added after the first crawl is the only item of the second, at version 1.0.
		file(documents, "flow", "/Specs/flow.txt");

		assertEquals(List.of("list-docs:flow.txt@1.0"), recorded(crawlAgain()));
	}

	@Test
	void siteGraphDoesNotKnowRecordsTheFailedBatch() {
		TestRecords.queuedBatch(beans, device, "SP-Policy", true);
		// The crawl asks for a site id the data doesn't know, while the user still names
		// site-team.
		service.processDeltaChangesForSite(site, 1, policy, false, false, null, System.currentTimeMillis(), "site-gone");

		BackupBatch batch = service.getLastBackupOnly(1, "team", device.getDeviceUUID());
		assertEquals("ABORTED", batch.getStatus());
		assertEquals("545", batch.getErrorCode());
		// Besides aborting the batch, the failure blocks the site's device.
		assertTrue(service.getSharePointDeviceForUserName(1, "team").isBlocked());
	}

	@Test
	void sitesOfAPolicy() {
		// A second user on the same policy that is not marked as a site is left out.
		TestRecords.user(mongo, "alice", "SP-Policy");
		assertEquals(List.of("team"), service.getAllSitesForOfficeBackupPolicy(1, "SP-Policy").stream()
				.map(User::getUserName).collect(Collectors.toList()));
	}

	@Test
	void policyRulesOfLibraryFilesAndFolders() {
		// Exclusion matches regardless of case, as the lower-case path shows, and it covers
		// subfolders.
		assertTrue(service.handleSPElement("Documents/Specs", "spec.txt", 10L, policy, "d", "team", 1, false));
		assertFalse(service.handleSPElement("documents/drafts/2024", "a.txt", 10L, policy, "d", "team", 1, false), "excluded");
		BackupFolders archive = new BackupFolders();
		archive.setFolderPath("Archive");
		// Once a backup folder is listed, only it and its subfolders pass; it stays on the shared
		// policy for the rest of the test.
		policy.getBackupFolders().add(archive);
		assertFalse(service.handleSPElement("Documents/Specs", "spec.txt", 10L, policy, "d", "team", 1, false), "not included");
		assertTrue(service.handleSPElement("Archive/2023", "old.txt", 10L, policy, "d", "team", 1, false));
		// The folder check applies the same backup folder list.
		assertTrue(service.handleSPFolderElement("Archive/2023", "Archive/2023", policy, "d", "team", 1, cloud));
		assertFalse(service.handleSPFolderElement("Documents", "Documents", policy, "d", "team", 1, cloud));
		policy.setLegalHoldEnabled(true);
		// Legal hold lets a folder pass even when it is not listed.
		assertTrue(service.handleSPFolderElement("Documents", "Documents", policy, "d", "team", 1, cloud));
	}
}
