/*
 * Builds one durable JobDetail for each job class and a SimpleTrigger for each that first fires
 * one second after startup and then repeats. The scheduler bean registers both triggers, which
 * also brings in their jobs, and runs them on two daemon threads. The same MSService bean is
 * placed in the scheduler context for both jobs to read.
 */
package com.pg.config;

import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.MSService;
import com.pg.timer.MSStorageBackupJob;
import com.pg.timer.MailAutoScheduleJob;
import java.util.Map;
import java.util.Properties;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.Trigger;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.quartz.JobDetailFactoryBean;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.scheduling.quartz.SimpleTriggerFactoryBean;

/**
 * Quartz fires the two jobs on repeating triggers (settings job.mail.interval.seconds and
 * job.msstorage.interval.seconds); each job gets msService from the scheduler context.
 */
@Configuration
public class SchedulerConfig {

	private static JobDetailFactoryBean job(Class<? extends Job> jobClass) {
		JobDetailFactoryBean job = new JobDetailFactoryBean();
		job.setJobClass(jobClass);
		// Durability keeps the job stored in the scheduler even when no trigger refers to it.
		job.setDurability(true);
		return job;
	}

	private static SimpleTriggerFactoryBean every(JobDetail job, String intervalSetting) {
		SimpleTriggerFactoryBean trigger = new SimpleTriggerFactoryBean();
		trigger.setJobDetail(job);
		trigger.setStartDelay(1000);
		// The setting is in seconds and Quartz expects milliseconds, so 300 becomes 300000. A
		// missing or non-numeric value makes parseLong throw and stops startup. No repeat count is
		// set, and the factory bean's default repeats the trigger indefinitely.
		trigger.setRepeatInterval(Long.parseLong(PCHelperConstant.getSetting(intervalSetting)) * 1000);
		return trigger;
	}

	@Bean
	public JobDetailFactoryBean mailAutoScheduleJob() {
		return job(MailAutoScheduleJob.class);
	}

	@Bean
	public JobDetailFactoryBean msStorageBackupJob() {
		return job(MSStorageBackupJob.class);
	}

	@Bean
	public SimpleTriggerFactoryBean mailAutoScheduleTrigger(JobDetail mailAutoScheduleJob) {
		return every(mailAutoScheduleJob, "job.mail.interval.seconds");
	}

	@Bean
	public SimpleTriggerFactoryBean msStorageBackupTrigger(JobDetail msStorageBackupJob) {
		return every(msStorageBackupJob, "job.msstorage.interval.seconds");
	}

	@Bean
	public SchedulerFactoryBean scheduler(MSService msService, Trigger mailAutoScheduleTrigger,
			Trigger msStorageBackupTrigger) {
		SchedulerFactoryBean scheduler = new SchedulerFactoryBean();
		Properties quartz = new Properties();
		// Two threads let the two jobs fire at the same time without one waiting for the other.
		quartz.setProperty("org.quartz.threadPool.threadCount", "2");
		// Daemon threads do not keep the JVM alive, which is why Main has to block its own thread.
		quartz.setProperty("org.quartz.threadPool.makeThreadsDaemons", "true");
		scheduler.setQuartzProperties(quartz);
		scheduler.setSchedulerContextAsMap(Map.of("msService", msService));
		scheduler.setTriggers(mailAutoScheduleTrigger, msStorageBackupTrigger);
		// Shutdown does not wait for running jobs, so a job still running is cut off when the JVM
		// exits.
		scheduler.setWaitForJobsToCompleteOnShutdown(false);
		return scheduler;
	}
}
