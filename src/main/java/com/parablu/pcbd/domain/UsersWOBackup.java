/*
 * Stores a user name with its policy name in the usersWOBackup collection. With no id field, the
 * generated _id is not read back into the object.
 */
package com.parablu.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A user not yet backed up.
 */
@Document("usersWOBackup")
public class UsersWOBackup {

	private String userName;
	private String policyName;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}
}
