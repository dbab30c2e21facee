/*
 * Creates a single MongoClient and a single MongoTemplate, and passes that template to every DAO
 * and to the service, so all of them share one connection pool and one database. msUtilDao is the
 * only DAO bean the service receives; its other DAOs are built inside msService.
 */
package com.pg.config;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.parablu.pcbd.dao.BackUpImageDaoImpl;
import com.parablu.pcbd.dao.BackupOverViewDaoImpl;
import com.parablu.pcbd.dao.CloudDaoImpl;
import com.parablu.pcbd.dao.DeviceDaoImpl;
import com.parablu.pcbd.dao.MSUtilDaoImpl;
import com.parablu.pcbd.dao.UserDaoImpl;
import com.pg.dao.UtilDaoImpl;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.odb.util.RetryPolicyFactory;
import com.pg.service.impl.MSServiceImpl;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * The service and what it reads and writes through: MongoDB (settings mongo.uri and
 * mongo.database) and the DAOs on it.
 */
@Configuration
public class AppConfig {

	/**
	 * destroyMethod close shuts down the client's connection pool when the context closes,
	 * including on the shutdown hook that Main registers.
	 */
	@Bean(destroyMethod = "close")
	public MongoClient mongoClient() {
		// MongoClients.create rejects a malformed connection string, so a bad setting stops the
		// context from starting.
		return MongoClients.create(PCHelperConstant.getSetting("mongo.uri"));
	}

	@Bean
	public MongoTemplate mongoTemplate(MongoClient mongoClient) {
		return new MongoTemplate(mongoClient, PCHelperConstant.getSetting("mongo.database"));
	}

	@Bean
	public UtilDaoImpl utilDao(MongoTemplate mongoTemplate) {
		return new UtilDaoImpl(mongoTemplate);
	}

	@Bean
	public BackupOverViewDaoImpl backupOverViewDao(MongoTemplate mongoTemplate) {
		return new BackupOverViewDaoImpl(mongoTemplate);
	}

	@Bean
	public RetryPolicyFactory retryPolicyFactory() {
		return new RetryPolicyFactory();
	}

	@Bean
	public MSUtilDaoImpl msUtilDao(MongoTemplate mongoTemplate) {
		return new MSUtilDaoImpl(mongoTemplate);
	}

	@Bean
	public MSServiceImpl msService(MongoTemplate mongoTemplate, MSUtilDaoImpl msUtilDao) {
		MSServiceImpl service = new MSServiceImpl();
		// These four DAOs are created here rather than as beans, so no other bean in the context
		// can inject or share them.
		service.setUserDao(new UserDaoImpl(mongoTemplate));
		service.setDeviceDao(new DeviceDaoImpl(mongoTemplate));
		service.setCloudDao(new CloudDaoImpl(mongoTemplate));
		service.setMsUtilDao(msUtilDao);
		service.setBackUpImageDao(new BackUpImageDaoImpl(mongoTemplate));
		return service;
	}
}
