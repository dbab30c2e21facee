/*
 * Inserts the starting records a crawl needs: a cloud with id 1, an active user with a policy and
 * an assigned backup target, a device of a given type, and a queued batch. The batch goes through
 * the program's own service and UtilDao, so it is stored in the same collections and shape the
 * crawl reads.
 */
package com.pg;

import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.User;
import com.pg.dao.UtilDao;
import com.pg.domain.BackupAttempt;
import com.pg.service.impl.MSServiceImpl;
import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * The records a crawl starts from, written the way the program writes them.
 */
public final class TestRecords {

	private TestRecords() {
	}

	public static Cloud cloud(MongoTemplate mongo) {
		Cloud cloud = new Cloud();
		// Id 1 matches the cloud id that every other helper here and every service call in the
		// tests pass.
		cloud.setCloudId(1);
		cloud.setCloudName("contoso");
		return mongo.insert(cloud);
	}

	public static User user(MongoTemplate mongo, String userName, String policyName) {
		User user = new User();
		user.setUserName(userName);
		user.setEmailId(userName + "@contoso.example");
		user.setDisplayName(userName);
		user.setPolicyName(policyName);
		user.setBackupTargetAssigned(true);
		user.setActive(true);
		return mongo.insert(user);
	}

	public static Device device(MongoTemplate mongo, String userName, Device.TYPE type) {
		Device device = new Device();
		// The UUID is derived from the user and the type; for example, alice and ONEDRIVE give
		// alice-onedrive. A second device of the same user and type would get the same UUID.
		device.setDeviceUUID(userName + "-" + type.name().toLowerCase());
		device.setUserName(userName);
		device.setDeviceName(userName + " " + type.name().toLowerCase());
		device.setDeviceType(type.name());
		// Each user's images go to their own collection, for example images_alice, which
		// DriveCrawlTest reads through getDestCollection.
		device.setDestCollection("images_" + userName);
		return mongo.insert(device);
	}

	/**
	 * A queued batch of the device and policy: the queue record and the backup batch with its id,
	 * and, when asked for, the batch's QUEUED attempt. Returns the batch id.
	 */
	public static String queuedBatch(TestBeans beans, Device device, String policyName, boolean withAttempt) {
		MSServiceImpl service = beans.service;
		ODBBackupBatch record = new ODBBackupBatch();
		record.setDeviceUUID(device.getDeviceUUID());
		record.setUserName(device.getUserName());
		record.setStatus("QUEUED");
		long start = System.currentTimeMillis();
		// The returned batch id is what later tests query by. The BackupBatch below takes
		// record.getId() as it stands after this call, so the two records share one id and this
		// call must come first.
		String batchId = service.saveBatchDetails(1, record, policyName, start);
		BackupBatch batch = new BackupBatch();
		batch.setId(record.getId());
		batch.setUserName(device.getUserName());
		batch.setDeviceUUID(device.getDeviceUUID());
		batch.setDeviceType(device.getDeviceType());
		batch.setStatus("QUEUED");
		batch.setJobType("BACKUP");
		// The same start time goes to both the queue record and the batch.
		batch.setBatchStartTimestamp(start);
		UtilDao utilDao = beans.context.getBean(UtilDao.class);
		utilDao.saveBackupBatch(1, batch);
		// Without an attempt, any attempts for the batch come only from the program itself, which
		// DriveCrawlTest relies on when it counts attempts.
		if (withAttempt) {
			BackupAttempt attempt = new BackupAttempt();
			attempt.setBatchId(batchId);
			attempt.setStatus("QUEUED");
			attempt.setErrorCode("0");
			utilDao.saveBackupAttempt(1, attempt);
		}
		return batchId;
	}
}
