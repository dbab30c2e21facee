/*
 * Gives each test class one TestBeans context, started in @BeforeAll and closed in @AfterAll, and
 * drops the whole database before every test so that records from one test never reach the next.
 */
package com.pg;

import com.pg.service.impl.MSServiceImpl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * Base of the tests that run on the program's beans: one context per test class, an empty
 * database before each test.
 */
public abstract class BeansTest {

	protected static TestBeans beans;
	protected static MSServiceImpl service;
	protected static MongoTemplate mongo;

	@BeforeAll
	protected static void startBeans() {
		beans = new TestBeans();
		service = beans.service;
		mongo = beans.mongo;
	}

	@AfterAll
	protected static void stopBeans() {
		beans.close();
	}

	@BeforeEach
	protected void emptyDatabase() {
		mongo.getDb().drop();
	}
}
