/*
 * Stand-in for MongoDB, which can't be installed here: starts the in-memory MongoDB server of
 * de.bwaldvogel:mongo-java-server on the host and port of the setting mongo.uri and loads a seed
 * file into the database of the setting mongo.database. The seed file is a JSON object whose keys
 * are collection names and whose values are arrays of documents (MongoDB extended JSON, so
 * {"$oid": ...} and {"$numberLong": ...} may be used); the README documents it.
 */
package com.pg.stubs;

import com.mongodb.ConnectionString;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;
import com.pg.helper.constant.PCHelperConstant;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.bson.Document;

public final class MongoStandIn {

	private MongoStandIn() {
	}

	/**
	 * Starts the server and loads the seed file, if one is given.
	 */
	public static MongoServer start(Path seed) throws IOException {
		String address = new ConnectionString(PCHelperConstant.getSetting("mongo.uri")).getHosts().get(0);
		int colon = address.lastIndexOf(':');
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind(colon < 0 ? address : address.substring(0, colon),
				colon < 0 ? 27017 : Integer.parseInt(address.substring(colon + 1)));
		if (seed != null) {
			load(Document.parse(Files.readString(seed)));
		}
		return server;
	}

	@SuppressWarnings("unchecked")
	private static void load(Document seed) {
		try (MongoClient client = MongoClients.create(PCHelperConstant.getSetting("mongo.uri"))) {
			MongoDatabase database = client.getDatabase(PCHelperConstant.getSetting("mongo.database"));
			for (Map.Entry<String, Object> collection : seed.entrySet()) {
				List<Document> documents = (List<Document>) collection.getValue();
				if (!documents.isEmpty()) {
					database.getCollection(collection.getKey()).insertMany(documents);
				}
			}
		}
	}
}
