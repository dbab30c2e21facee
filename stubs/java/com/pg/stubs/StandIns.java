/*
 * Starts the stand-ins for the outside servers in one process: the MongoDB stand-in loaded from
 * the seed file and the stand-in for Microsoft Graph, its sign-in and EWS on port 443, serving the
 * Graph data file. Writes target/standins.ready once they answer; stubs/start waits for it.
 */
package com.pg.stubs;

import java.nio.file.Files;
import java.nio.file.Path;

public final class StandIns {

	private StandIns() {
	}

	public static void main(String[] args) throws Exception {
		MongoStandIn.start(Path.of(args[0]));
		new GraphStandIn(Path.of(args[1]), 443);
		Files.writeString(Path.of("target", "standins.ready"), "ready\n");
		System.out.println("stand-ins ready");
		Thread.currentThread().join();
	}
}
