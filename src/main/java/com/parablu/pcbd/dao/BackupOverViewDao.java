/*
 * Declares how a device's backup overview is stored.
 */
package com.parablu.pcbd.dao;

import com.parablu.pcbd.domain.DeviceBackupOverView;

/**
 * Backup overviews of devices.
 */
public interface BackupOverViewDao {

	void saveDeviceBackupOverView(int cloudId, DeviceBackupOverView overView);
}
