package com.parablu.pcbd.domain;

/**
 * Settings of the Microsoft 365 Backup Storage app.
 */
public class MSAppSetting {

	private int cloudId;
	private String billingTenantId;
	private String serviceAppId;

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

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
