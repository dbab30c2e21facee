/*
 * Stored in msAppSettings. UtilDao reads it by cloud id through getMSAppSettingsDetails and writes
 * serviceAppId through updateServiceAppId; this class only carries the two strings.
 */
package com.parablu.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Settings of the Microsoft 365 Backup Storage app.
 */
@Document("msAppSettings")
public class MSAppSetting {

	private String billingTenantId;
	private String serviceAppId;

	public String getBillingTenantId() {
		return billingTenantId;
	}

	public void setBillingTenantId(String billingTenantId) {
		this.billingTenantId = billingTenantId;
	}

	public String getServiceAppId() {
		return serviceAppId;
	}

	public void setServiceAppId(String serviceAppId) {
		this.serviceAppId = serviceAppId;
	}
}
