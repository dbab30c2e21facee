/*
 * Reads clouds and their properties through the MongoTemplate handed to the constructor.
 */
package com.parablu.pcbd.dao;

import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudProperties;
import java.util.List;
import org.springframework.data.mongodb.core.MongoTemplate;

public class CloudDaoImpl extends MongoDao implements CloudDao {

	public CloudDaoImpl(MongoTemplate mongo) {
		super(mongo);
	}

	@Override
	public List<Cloud> getAllClouds() {
		// Loads every cloud document in one call, with no filter or paging.
		return mongo.findAll(Cloud.class);
	}

	@Override
	public CloudProperties getCloudProperties(int cloudId) {
		// Gives null when no properties document carries that cloudId.
		return mongo.findOne(where("cloudId", cloudId), CloudProperties.class);
	}
}
