/*
 * Declares device lookups, either by user name and device kind or by device UUID. Also declares
 * updates of a device's delta token, blocked flag and whole record. Reads cover the folders a user
 * includes or excludes, restore events and backup overviews. Every method takes a cloudId, and
 * some also take a cloud name.
 */
package com.parablu.pcbd.dao;

import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.parablu.pcbd.domain.RestoreEvents;
import com.parablu.pcbd.domain.UserDefinedFolders;
import java.util.List;

/**
 * Devices (mailboxes, drives and sites of users), their folders and overviews.
 */
public interface DeviceDao {

	Device getODDeviceForUserName(int cloudId, String userName);

	/**
	 * Mail and Outlook devices have separate lookups here; each implementation decides which
	 * stored device type each one reads.
	 */
	Device getMailDeviceForUserName(int cloudId, String userName);

	Device getOutlookDeviceForUserName(int cloudId, String userName);

	Device getSharePointDeviceForUserName(int cloudId, String userName);

	Device getDeviceInfoByUUID(int cloudId, String cloudName, String deviceUUID);

	void updateDeviceDeltaToken(int cloudId, String deviceUUID, String deltaToken, String prevDeltaToken);

	void blockUnblockDevice(int cloudId, String cloudName, Device device, boolean block);

	void updateDevice(int cloudId, Device device);

	List<UserDefinedFolders> getAllUserDefinedInclusionFolders(int cloudId, String deviceUUID, String userName);

	List<UserDefinedFolders> getAllUserDefinedExclusionFolders(int cloudId, String deviceUUID, String userName);

	RestoreEvents getRestoreEventsByUUID(int cloudId, String deviceUUID);

	DeviceBackupOverView getDeviceBkpOverviewForDeviceUUID(int cloudId, String deviceUUID);

	List<DeviceBackupOverView> getAllOfficeOverViews(int cloudId, String userName);
}
