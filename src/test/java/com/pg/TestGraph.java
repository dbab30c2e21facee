/*
 * Writes Graph test data as JSON to target/test-graph.json and serves it from one GraphStandIn on
 * port 443, shared by all tests in the JVM. Each serve call overwrites the file and then calls
 * data() on the running instance, so later tests replace the data instead of starting a second
 * server on the same port.
 */
package com.pg;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pg.stubs.GraphStandIn;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The Graph stand-in on port 443, started once for all tests, serving target/test-graph.json.
 */
public final class TestGraph {

	private static final Path DATA = Path.of("target", "test-graph.json");

	private static GraphStandIn standIn;

	private TestGraph() {
	}

	/** Data with the app of the program's settings and no other contents. */
	public static ObjectNode data() {
		ObjectNode data = new ObjectMapper().createObjectNode();
		data.putArray("apps").addObject().put("tenantId", "contoso.example").put("clientId", "backend-app")
				.put("clientSecret", "backend-secret");
		return data;
	}

	/** Serves the given data, starting the stand-in on first use. */
	public static synchronized GraphStandIn serve(ObjectNode data) {
		try {
			Files.writeString(DATA, data.toPrettyString());
			if (standIn == null) {
				standIn = new GraphStandIn(DATA, 443);
			}
			standIn.data();
			return standIn;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
