/*
 * Runs a job's work in a test, on its own thread, inside a context that reports no other running
 * job, and stops it by interrupt once an expected log line shows.
 */
package com.pg.timer;

import com.pg.LogLines;
import java.lang.reflect.Proxy;
import java.util.List;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;

/**
 * The context a job runs in when no other job runs beside it.
 */
final class JobContexts {

	private JobContexts() {
	}

	/** A job's executeInternal, which throws. */
	interface Job {
		void execute(JobExecutionContext context) throws Exception;
	}

	/**
	 * Every context method returns the scheduler proxy, and every scheduler method returns an
	 * empty list. So getScheduler().getCurrentlyExecutingJobs() is empty, while a method of any
	 * other return type fails with ClassCastException.
	 */
	static JobExecutionContext alone() {
		Scheduler scheduler = (Scheduler) Proxy.newProxyInstance(Scheduler.class.getClassLoader(),
				new Class<?>[] { Scheduler.class }, (proxy, method, args) -> List.of());
		return (JobExecutionContext) Proxy.newProxyInstance(JobExecutionContext.class.getClassLoader(),
				new Class<?>[] { JobExecutionContext.class }, (proxy, method, args) -> scheduler);
	}

	/**
	 * Runs the job's work in a thread of its own, waits until the log shows the expected line, then
	 * ends the job's wait by interrupting it.
	 */
	static boolean runUntil(Job job, LogLines log, String expected) throws InterruptedException {
		Thread thread = new Thread(() -> {
			try {
				job.execute(alone());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		thread.start();
		boolean seen = log.waitFor(10000, expected);
		thread.interrupt();
		thread.join(10000);
		return seen && !thread.isAlive();
	}
}
