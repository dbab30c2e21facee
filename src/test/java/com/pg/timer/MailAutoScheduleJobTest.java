/*
 * Runs the mail scheduling job against one cloud record per test. It checks from the log that the
 * job refuses, without starting any policy schedule, when the Exchange detail is missing or the
 * validity period has passed.
 */
package com.pg.timer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudCustomisableDetails;
import com.pg.BeansTest;
import com.pg.LogLines;
import org.junit.jupiter.api.Test;

/**
 * The job's licence checks: the Exchange backup detail, then validity period and status code.
 */
class MailAutoScheduleJobTest extends BeansTest {

	/**
	 * Validity is a millisecond time, and the status is ACTIVE in both tests, so only the detail
	 * or the validity decides.
	 */
	private static void cloud(boolean exchangeLicensed, long validityPeriod) {
		Cloud cloud = new Cloud();
		cloud.setCloudId(1);
		cloud.setStatusCode("ACTIVE");
		cloud.setValidityPeriod(validityPeriod);
		CloudCustomisableDetails detail = new CloudCustomisableDetails();
		detail.setName(exchangeLicensed ? "Exchange Backup Enabled" : "ODB Enabled");
		cloud.getCloudCustomisableDetails().add(detail);
		mongo.insert(cloud);
	}

	private static boolean refuses(String expected) throws Exception {
		MailAutoScheduleJob job = new MailAutoScheduleJob();
		job.setMsService(service);
		try (LogLines log = new LogLines()) {
			boolean refused = JobContexts.runUntil(job::executeInternal, log, expected);
			assertFalse(log.lines.stream().anyMatch(l -> l.contains("starting policy schedules")), "no schedule may start");
			return refused;
		}
	}

	@Test
	void refusesACloudWithoutExchangeBackupLicence() throws Exception {
		// Valid for another hour, so only the missing Exchange detail can refuse it.
		cloud(false, System.currentTimeMillis() + 3600000);
		assertTrue(refuses("...mail not enabled.... so sleep for 20 mins..."));
	}

	@Test
	void refusesAnExpiredCloud() throws Exception {
		// Licensed for Exchange but valid only until one second ago.
		cloud(true, System.currentTimeMillis() - 1000);
		assertTrue(refuses("....license inactive no crawl...."));
	}
}
