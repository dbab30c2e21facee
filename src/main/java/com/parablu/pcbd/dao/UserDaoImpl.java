/*
 * Answers the UserDao queries through the inherited MongoTemplate over the User, UserPolicy and
 * OfficeBackupPolicy collections. Policy membership ORs two sources: UserPolicy records of the
 * given type and name, linked by user name, and the policy name stored on the User itself. Single
 * lookups return the first match, or null.
 */
package com.parablu.pcbd.dao;

import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.User;
import com.parablu.pcbd.domain.UserPolicy;
import java.util.List;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

/**
 * A user is under a policy through a user policy record of that policy type, or through the policy
 * name on the user record; site users (site set) belong to SharePoint policies.
 */
public class UserDaoImpl extends MongoDao implements UserDao {

	public static final String SP_POLICY_TYPE = "Sharepoint";

	public UserDaoImpl(MongoTemplate mongo) {
		super(mongo);
	}

	@Override
	public List<User> getAllUsersForOfficeBackupPolicy(int cloudId, String policyName, String productType) {
		// Distinct user names, so a user with several matching records counts once; an empty list
		// makes the in clause match nothing, which leaves only the policy-name test.
		List<String> linked = mongo.findDistinct(where("policyType", productType, "policyName", policyName), "userName",
				UserPolicy.class, String.class);
		Criteria ofPolicy = new Criteria().orOperator(Criteria.where("policyName").is(policyName),
				Criteria.where("userName").in(linked));
		// Compared ignoring case, so any casing of SP_POLICY_TYPE selects sites and a null type
		// takes the non-site branch; ne(true) keeps records whose site field is false or missing.
		Criteria site = SP_POLICY_TYPE.equalsIgnoreCase(productType) ? Criteria.where("site").is(true)
				: Criteria.where("site").ne(true);
		return mongo.find(new Query(new Criteria().andOperator(ofPolicy, site)), User.class);
	}

	@Override
	public List<User> getAllSitesForOfficeBackupPolicy(int cloudId, String policyName) {
		return getAllUsersForOfficeBackupPolicy(cloudId, policyName, SP_POLICY_TYPE);
	}

	@Override
	public List<User> getAllUsers(int cloudId, String cloudName) {
		return mongo.findAll(User.class);
	}

	@Override
	public User getUserInfoByName(int cloudId, String cloudName, String userName) {
		return getUserByName(cloudId, userName);
	}

	@Override
	public User getUserByName(int cloudId, String userName) {
		return mongo.findOne(where("userName", userName), User.class);
	}

	@Override
	public User getUserDetailsForEmail(int cloudId, String emailId) {
		return mongo.findOne(where("emailId", emailId), User.class);
	}

	@Override
	public void updateFailedMailBox(int cloudId, String userName) {
		// Sets the flag on every record with that user name, not just the first.
		mongo.updateMulti(where("userName", userName), Update.update("mailBoxNotFound", true), User.class);
	}

	/**
	 * The policy of the user's policy record of that type, else the one named on the user.
	 */
	@Override
	public OfficeBackupPolicy getOfficeBackupPolicyForUserName(int cloudId, String userName, String policyType) {
		UserPolicy userPolicy = mongo.findOne(where("userName", userName, "policyType", policyType), UserPolicy.class);
		String policyName = userPolicy != null ? userPolicy.getPolicyName() : null;
		// Also reached when the record found has a null policy name.
		if (policyName == null) {
			User user = getUserByName(cloudId, userName);
			policyName = user == null ? null : user.getPolicyName();
		}
		// Example: a UserPolicy naming P for this type wins over a User naming Q; if neither gives
		// a name, the query is for a null policyName, which MongoDB also matches on records that
		// lack the field.
		return mongo.findOne(where("policyName", policyName, "policyType", policyType), OfficeBackupPolicy.class);
	}
}
