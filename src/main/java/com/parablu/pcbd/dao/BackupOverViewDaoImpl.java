/*
 * Stores overviews through the MongoTemplate given to the constructor.
 */
package com.parablu.pcbd.dao;

import com.parablu.pcbd.domain.DeviceBackupOverView;
import org.springframework.data.mongodb.core.MongoTemplate;

public class BackupOverViewDaoImpl extends MongoDao implements BackupOverViewDao {

	public BackupOverViewDaoImpl(MongoTemplate mongo) {
		super(mongo);
	}

	@Override
	public void saveDeviceBackupOverView(int cloudId, DeviceBackupOverView overView) {
		// insert always adds a new document, so saving a second overview for the same device
		// creates a separate record rather than replacing the first.
		mongo.insert(overView);
	}
}
