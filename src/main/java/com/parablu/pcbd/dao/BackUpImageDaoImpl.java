/*
 * Answers batch lookups and image-size sums through the MongoTemplate handed to the constructor.
 * The size sum first reads the device to learn which collection holds its images, then adds up the
 * user's images found there.
 */
package com.parablu.pcbd.dao;

import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.Device;
import com.pg.helper.constant.PCHelperConstant;
import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

public class BackUpImageDaoImpl extends MongoDao implements BackUpImageDao {

	public BackUpImageDaoImpl(MongoTemplate mongo) {
		super(mongo);
	}

	@Override
	public BackupBatch getBackupBatchById(int cloudId, String batchId) {
		// An id that is not a valid ObjectId hex string gives null here, not the exception the
		// ObjectId constructor would throw.
		return ObjectId.isValid(batchId) ? mongo.findById(new ObjectId(batchId), BackupBatch.class) : null;
	}

	@Override
	public BackupBatch getBackupBatchByDeviceUUID(int cloudId, String deviceUUID) {
		return mongo.findOne(newest(where("deviceUUID", deviceUUID), "batchStartTimestamp"), BackupBatch.class);
	}

	/**
	 * Bytes of the user's current images in the device's collection.
	 */
	@Override
	public long getTotalSizeUsedByUserForDevice(int cloudId, String userName, ObjectId deviceId) {
		// A null deviceId, an unknown device, or a device with no destCollection all give 0,
		// because the images can only be found in the collection the device names.
		Device device = deviceId == null ? null : mongo.findById(deviceId, Device.class);
		if (device == null || device.getDestCollection() == null) {
			return 0;
		}
		Query query = new Query(Criteria.where("userName").is(userName).and("status")
				.ne(PCHelperConstant.REVISION_STATUS.DELETED.name()));
		// Every matching image is loaded and summed in memory, and revisions with DELETED status
		// are left out. For example, sizes 10 and 20 plus a DELETED 5 give 30.
		return mongo.find(query, BackUpImage.class, device.getDestCollection()).stream()
				.mapToLong(BackUpImage::getSize).sum();
	}
}
