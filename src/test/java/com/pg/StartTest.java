/*
 * Starts the whole program context, AppConfig with SchedulerConfig, against an in-memory MongoDB
 * loaded from the example seed file. It then waits up to 20000 ms for both scheduled jobs to log
 * that they started and that they declined the seeded cloud. The log is opened before the context
 * so that startup lines are caught, and all collected lines become the failure message.
 */
package com.pg;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pg.config.AppConfig;
import com.pg.config.SchedulerConfig;
import com.pg.stubs.MongoStandIn;
import de.bwaldvogel.mongo.MongoServer;
import java.net.ServerSocket;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The program's context on the MongoDB stand-in with the example seed: Quartz fires both jobs, and
 * each refuses the example cloud, which lacks their licence details.
 */
class StartTest {

	@Test
	void bothJobsFireAndRefuseAnUnlicensedCloud() throws Exception {
		// Binding port 0 yields a free port number. The socket is closed right away so the port is
		// open again, and the number goes into mongo.uri before the server and the context start.
		try (ServerSocket free = new ServerSocket(0)) {
			System.setProperty("mongo.uri", "mongodb://localhost:" + free.getLocalPort());
		}
		MongoServer mongo = MongoStandIn.start(Path.of("stubs/example/seed.json"));
		try (LogLines log = new LogLines();
				AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(AppConfig.class,
						SchedulerConfig.class)) {
			assertTrue(log.waitFor(20000, "MSStorageBackupJob ....MSStorageBackupJob job started...",
					"MailAutoScheduleJob ....MailAutoScheduleJob job started...",
					"MSStorageBackupJob ....ms storage license not eanbled...",
					"MailAutoScheduleJob ...mail not enabled.... so sleep for 20 mins..."), String.join("\n", log.lines));
		} finally {
			mongo.shutdownNow();
		}
	}
}
