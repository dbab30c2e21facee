/*
 * Starts an in-memory MongoDB server, points mongo.uri at it, and builds a Spring context from the
 * given configuration classes, or from AppConfig alone when none are given. The service and
 * MongoTemplate beans are taken from that context for tests. close shuts the context before the
 * server, so the beans stop while their database is still up.
 */
package com.pg;

import com.pg.config.AppConfig;
import com.pg.service.impl.MSServiceImpl;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * The program's own beans on an in-memory MongoDB, one per test class.
 */
public class TestBeans implements AutoCloseable {

	public final MongoServer mongoServer = new MongoServer(new MemoryBackend());

	public final AnnotationConfigApplicationContext context;

	public final MSServiceImpl service;

	public final MongoTemplate mongo;

	public TestBeans(Class<?>... configs) {
		System.setProperty("mongo.uri", mongoServer.bindAndGetConnectionString());
		context = new AnnotationConfigApplicationContext(configs.length == 0 ? new Class<?>[] { AppConfig.class } : configs);
		service = context.getBean(MSServiceImpl.class);
		mongo = context.getBean(MongoTemplate.class);
	}

	@Override
	public void close() {
		context.close();
		mongoServer.shutdownNow();
	}
}
