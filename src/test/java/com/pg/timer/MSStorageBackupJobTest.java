/*
 * Runs the storage job with a cloud licensed for Exchange backup only, and checks from the log
 * that it stops at the licence check.
 */
package com.pg.timer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudCustomisableDetails;
import com.pg.LogLines;
import com.pg.TestBeans;
import org.junit.jupiter.api.Test;

/**
 * The job's licence check: a cloud without "MS Storage API Enabled" is refused before any call.
 */
class MSStorageBackupJobTest {

	@Test
	void refusesACloudWithoutTheStorageApiLicence() throws Exception {
		try (TestBeans beans = new TestBeans(); LogLines log = new LogLines()) {
			Cloud cloud = new Cloud();
			cloud.setCloudId(1);
			CloudCustomisableDetails exchange = new CloudCustomisableDetails();
			exchange.setName("Exchange Backup Enabled");
			// The only detail is the Exchange one, so the refusal needs the storage API detail
			// itself, not just any licence.
			cloud.getCloudCustomisableDetails().add(exchange);
			beans.mongo.insert(cloud);
			MSStorageBackupJob job = new MSStorageBackupJob();
			job.setMsService(beans.service);

			assertTrue(JobContexts.runUntil(job::executeInternal, log, "....ms storage license not eanbled..."));
			assertFalse(log.lines.stream().anyMatch(l -> l.contains("job started1")), "no app setting is read");
		}
	}
}
