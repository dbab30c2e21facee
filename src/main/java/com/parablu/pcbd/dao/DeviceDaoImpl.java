package com.parablu.pcbd.dao;

import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.parablu.pcbd.domain.RestoreEvents;
import com.parablu.pcbd.domain.UserDefinedFolders;
import java.util.List;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

/**
 * Implements the device queries on MongoDB through the MongoTemplate from the constructor. The
 * four per-kind user lookups all go through getDevice and differ only in the Device.TYPE they
 * pass. Writes are keyed by deviceUUID, except updateDevice, which saves the whole object.
 */
public class DeviceDaoImpl extends MongoDao implements DeviceDao {

	public DeviceDaoImpl(MongoTemplate mongo) {
		super(mongo);
	}

	/**
	 * Matches on the enum's name(), so stored deviceType values must be the exact constant names.
	 * If several devices match, findOne returns just one of them.
	 */
	private Device getDevice(String userName, Device.TYPE type) {
		return mongo.findOne(where("userName", userName, "deviceType", type.name()), Device.class);
	}

	@Override
	public Device getODDeviceForUserName(int cloudId, String userName) {
		return getDevice(userName, Device.TYPE.ONEDRIVE);
	}

	@Override
	public Device getMailDeviceForUserName(int cloudId, String userName) {
		// Reads the OUTLOOK device, giving the same result as getOutlookDeviceForUserName.
		return getDevice(userName, Device.TYPE.OUTLOOK);
	}

	@Override
	public Device getOutlookDeviceForUserName(int cloudId, String userName) {
		return getDevice(userName, Device.TYPE.OUTLOOK);
	}

	@Override
	public Device getSharePointDeviceForUserName(int cloudId, String userName) {
		return getDevice(userName, Device.TYPE.SHAREPOINT);
	}

	@Override
	public Device getDeviceInfoByUUID(int cloudId, String cloudName, String deviceUUID) {
		return mongo.findOne(where("deviceUUID", deviceUUID), Device.class);
	}

	@Override
	public void updateDeviceDeltaToken(int cloudId, String deviceUUID, String deltaToken, String prevDeltaToken) {
		// updateFirst writes deltaToken on at most one device with that UUID, and changes nothing
		// when no device matches.
		mongo.updateFirst(where("deviceUUID", deviceUUID), Update.update("deltaToken", deltaToken), Device.class);
	}

	@Override
	public void blockUnblockDevice(int cloudId, String cloudName, Device device, boolean block) {
		// Only the device's UUID is read from the passed object. A block of true sets blocked,
		// false clears it, and no other field of the passed Device is written.
		mongo.updateFirst(where("deviceUUID", device.getDeviceUUID()), Update.update("blocked", block), Device.class);
	}

	@Override
	public void updateDevice(int cloudId, Device device) {
		// save replaces the stored document with the same id, or inserts one when the id is null
		// or not yet stored. Every field of the passed object is therefore written.
		mongo.save(device);
	}

	@Override
	public List<UserDefinedFolders> getAllUserDefinedInclusionFolders(int cloudId, String deviceUUID, String userName) {
		// ne(true) also matches folders whose exclusion field is false or missing. So a folder
		// stored without the flag counts as an inclusion, and this query and the exclusion query
		// split each device's folders between them.
		return mongo.find(new Query(Criteria.where("deviceUUID").is(deviceUUID).and("userName").is(userName)
				.and("exclusion").ne(true)), UserDefinedFolders.class);
	}

	@Override
	public List<UserDefinedFolders> getAllUserDefinedExclusionFolders(int cloudId, String deviceUUID, String userName) {
		return mongo.find(where("deviceUUID", deviceUUID, "userName", userName, "exclusion", true),
				UserDefinedFolders.class);
	}

	@Override
	public RestoreEvents getRestoreEventsByUUID(int cloudId, String deviceUUID) {
		// Gives one RestoreEvents record for the device through newest, or null when the device
		// has none.
		return mongo.findOne(newest(where("deviceUUID", deviceUUID)), RestoreEvents.class);
	}

	@Override
	public DeviceBackupOverView getDeviceBkpOverviewForDeviceUUID(int cloudId, String deviceUUID) {
		// Because saveDeviceBackupOverView inserts every time, several overviews can share a UUID;
		// findOne then gives only one of them.
		return mongo.findOne(where("deviceUUID", deviceUUID), DeviceBackupOverView.class);
	}

	@Override
	public List<DeviceBackupOverView> getAllOfficeOverViews(int cloudId, String userName) {
		// Filters only by user name, so every overview of the user comes back, whatever the device
		// kind.
		return mongo.find(where("userName", userName), DeviceBackupOverView.class);
	}
}
