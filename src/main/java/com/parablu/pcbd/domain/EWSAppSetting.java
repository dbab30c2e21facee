/*
 * Holds the client id, secret key and tenant id of one app registration as a MongoDB document in
 * the ewsAppSettings collection. The class has only getters and setters and does no work of its
 * own.
 */
package com.parablu.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * App registration used to read the in-place archive over EWS.
 */
@Document("ewsAppSettings")
public class EWSAppSetting {

	private String clientId;
	private String clientSecretKey;
	private String tenantId;

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecretKey() {
		return clientSecretKey;
	}

	public void setClientSecretKey(String clientSecretKey) {
		this.clientSecretKey = clientSecretKey;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}
}
