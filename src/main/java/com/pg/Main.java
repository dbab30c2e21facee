/*
 * Builds the Spring context from both configuration classes, and the Quartz scheduler starts while
 * that context refreshes.
 */
package com.pg;

import com.pg.config.AppConfig;
import com.pg.config.SchedulerConfig;
import org.apache.logging.log4j.LogManager;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Starts the service: the Spring context with MongoDB, the DAOs, the service and the Quartz
 * scheduler that fires the jobs; it runs until the process is stopped.
 */
public final class Main {

	private Main() {
	}

	public static void main(String[] args) throws InterruptedException {
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(AppConfig.class,
				SchedulerConfig.class);
		context.registerShutdownHook();
		LogManager.getLogger(Main.class).info("context up: " + context.getBeanDefinitionCount() + " beans");
		// Joining its own thread never returns. Because the Quartz threads are daemons, the JVM
		// would exit as soon as main ended without this wait.
		Thread.currentThread().join();
	}
}
