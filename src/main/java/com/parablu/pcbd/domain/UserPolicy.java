/*
 * Links a user name to a policy name for one policy type in the userPolicies collection. The three
 * strings are stored as given, and nothing here prevents two records for the same user and type.
 */
package com.parablu.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * The policy of a user for one policy type.
 */
@Document("userPolicies")
public class UserPolicy {

	private String userName;
	private String policyType;
	private String policyName;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPolicyType() {
		return policyType;
	}

	public void setPolicyType(String policyType) {
		this.policyType = policyType;
	}

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}
}
