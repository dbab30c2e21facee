/*
 * Declares the user and site lookups behind policy membership, the failed-mailbox update and a
 * user's policy resolution; every method takes a cloudId.
 */
package com.parablu.pcbd.dao;

import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.User;
import java.util.List;

/**
 * Users and sites, and the policy each one is under.
 */
public interface UserDao {

	List<User> getAllUsersForOfficeBackupPolicy(int cloudId, String policyName, String productType);

	/**
	 * Sites come back as User records, the same type that user lookups return.
	 */
	List<User> getAllSitesForOfficeBackupPolicy(int cloudId, String policyName);

	List<User> getAllUsers(int cloudId, String cloudName);

	User getUserInfoByName(int cloudId, String cloudName, String userName);

	User getUserByName(int cloudId, String userName);

	User getUserDetailsForEmail(int cloudId, String emailId);

	void updateFailedMailBox(int cloudId, String userName);

	OfficeBackupPolicy getOfficeBackupPolicyForUserName(int cloudId, String userName, String policyType);
}
