/*
 * Checks two decisions of the scheduling service: how many minutes remain until a policy's next
 * run, and which users' mailboxes get a queued batch. Policies are built in memory with a single
 * schedule at now plus a given number of minutes. Users, devices and earlier batches go to the
 * MongoDB test store. queue() hands each device to createQueuedBatch with its user looked up by
 * name.
 */
package com.pg.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.Schedule;
import com.parablu.pcbd.domain.User;
import com.pg.BeansTest;
import com.pg.dao.UtilDao;
import com.pg.domain.BackupAttempt;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/**
 * What MailAutoScheduleJob decides on: when a policy is due, and the batch queued for a user.
 */
class ScheduledBackupTest extends BeansTest {

	/**
	 * The same numbering as Calendar.DAY_OF_WEEK, 1 for Sunday to 7 for Saturday, so every day of
	 * the week.
	 */
	private static final List<Integer> EVERY_DAY = List.of(1, 2, 3, 4, 5, 6, 7);

	private static OfficeBackupPolicy policyAt(int minutesFromNow, List<Integer> days) {
		Calendar at = Calendar.getInstance();
		at.add(Calendar.MINUTE, minutesFromNow);
		Schedule schedule = new Schedule();
		// Only hours and minutes are kept, so the seconds already passed in the current minute are
		// dropped.
		schedule.setTime(new SimpleDateFormat("HH:mm").format(at.getTime()));
		schedule.setDayArray(days);
		OfficeBackupPolicy policy = new OfficeBackupPolicy();
		policy.setPolicyName("Mail-Daily");
		policy.getSchedules().add(schedule);
		return policy;
	}

	@Test
	void nextScheduledMinuteOfAPolicy() {
		assertEquals(1, service.getNextScheduledMinute(policyAt(1, EVERY_DAY)), "due in the next minute");
		assertEquals(90, service.getNextScheduledMinute(policyAt(90, EVERY_DAY)), "later today");
		Calendar now = Calendar.getInstance();
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), and (d + 1) % 7 + 1 is two days ahead.
		// For example, Friday 6 gives 7 % 7 + 1 = 1 (Sunday), and Saturday 7 gives 2 (Monday).
		int dayAfterTomorrow = (now.get(Calendar.DAY_OF_WEEK) + 1) % 7 + 1;
		long minutes = service.getNextScheduledMinute(policyAt(0, List.of(dayAfterTomorrow)));
		// Two days is 2 × 1440 = 2880 minutes; because the schedule's seconds are dropped, 2879 is
		// also accepted.
		assertTrue(minutes >= 2 * 1440 - 1 && minutes <= 2 * 1440, "on another day: " + minutes);
		// Neither a missing schedule nor an empty day list is an error; both give the same
		// default.
		assertEquals(12, service.getNextScheduledMinute(new OfficeBackupPolicy()), "no schedule: the default");
		assertEquals(12, service.getNextScheduledMinute(policyAt(1, List.of())), "a schedule without days: the default");
	}

	private static Device userWithMailbox(String userName) {
		User user = new User();
		user.setUserName(userName);
		user.setEmailId(userName + "@contoso.example");
		mongo.insert(user);
		Device device = new Device();
		device.setDeviceUUID(userName + "-mail");
		device.setUserName(userName);
		device.setDeviceName(userName + " mailbox");
		device.setDeviceType(Device.TYPE.OUTLOOK.name());
		return mongo.insert(device);
	}

	/**
	 * A finished earlier batch with the given status: started 3600000 ms (one hour) ago and ended
	 * 1800000 ms (half an hour) ago.
	 */
	private static void lastBatch(Device device, String status) {
		BackupBatch batch = new BackupBatch();
		batch.setUserName(device.getUserName());
		batch.setDeviceUUID(device.getDeviceUUID());
		batch.setStatus(status);
		batch.setBatchStartTimestamp(System.currentTimeMillis() - 3600000);
		batch.setBatchEndTimestamp(System.currentTimeMillis() - 1800000);
		mongo.insert(batch);
	}

	private static void queue(Cloud cloud, OfficeBackupPolicy policy, Device device) {
		User user = mongo.findOne(new Query(Criteria.where("userName").is(device.getUserName())), User.class);
		service.createQueuedBatch(cloud, policy, System.currentTimeMillis(), user, false, device);
	}

	private static long count(Class<?> type, String field, Object value) {
		return mongo.count(new Query(Criteria.where(field).is(value)), type);
	}

	@Test
	void queuedBatchForEachUserNotUnderWay() {
		Cloud cloud = new Cloud();
		cloud.setCloudId(1);
		OfficeBackupPolicy policy = policyAt(1, EVERY_DAY);
		// Three users: one with no earlier batch, one whose last batch completed, and one whose
		// last batch is still scanning.
		Device fresh = userWithMailbox("carol");
		Device done = userWithMailbox("alice");
		lastBatch(done, "COMPLETED");
		Device busy = userWithMailbox("bob");
		lastBatch(busy, "SCANNING");

		queue(cloud, policy, fresh);
		queue(cloud, policy, done);
		queue(cloud, policy, busy);

		// Each user not under way gets a queue record, a backup batch and a backup attempt, all
		// QUEUED and sharing one id.
		for (Device device : List.of(fresh, done)) {
			ODBBackupBatch record = service.getCurrentBatch("Mail-Daily", device.getUserName(), device.getDeviceUUID()).get(0);
			assertEquals("QUEUED", record.getStatus());
			BackupBatch batch = service.getLastBackupOnly(1, device.getUserName(), device.getDeviceUUID());
			assertEquals(record.getId(), batch.getId(), "the backup batch has the queue record's id");
			assertEquals("QUEUED", batch.getStatus());
			assertEquals("QUEUED", beans.context.getBean(UtilDao.class)
					.getLastBackupAttemptById(1, batch.getId().toString()).getStatus());
		}
		// The user with no earlier records gets exactly one overview.
		assertEquals(1, count(DeviceBackupOverView.class, "deviceUUID", fresh.getDeviceUUID()), "a first overview");
		// The scanning user gets no queue record and keeps its running batch, and the total of two
		// QUEUED attempts shows no attempt was made for it.
		assertTrue(service.getCurrentBatch("Mail-Daily", "bob", busy.getDeviceUUID()).isEmpty());
		assertEquals("SCANNING", service.getLastBackupOnly(1, "bob", busy.getDeviceUUID()).getStatus());
		assertEquals(2, count(BackupAttempt.class, "status", "QUEUED"));
	}
}
