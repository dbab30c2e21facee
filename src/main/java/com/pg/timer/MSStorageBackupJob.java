/*
 * Quartz job that checks the cloud's license, then either sets up the Microsoft service app or
 * refreshes backup membership and protection dates for Exchange, OneDrive and SharePoint users.
 * executeInternal skips the run if another instance holds the same trigger, loads cloud 1, and
 * checks for the license entry. It then calls either the service-app setup or the three
 * per-workload methods, in that order. Each per-workload method reads policies of one type, keeps
 * the active ones, and gathers their users. It filters those users by a user flag and by their
 * device state, then passes the list, or an empty one, to msService with that workload's policy
 * id. The only state shared between methods is the injected msService.
 */
package com.pg.timer;

import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudCustomisableDetails;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.MSAppSetting;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.User;
import com.pg.service.MSService;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.quartz.SchedulerException;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * With these Quartz annotations, the job data map is stored again after each run, and two runs of
 * the same job detail never overlap.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class MSStorageBackupJob extends QuartzJobBean implements Job {
	private static Logger logger = LogManager.getLogger(MSStorageBackupJob.class);

	private static final String IS_JOB_RUNNING = "isJobRunning";

	/**
	 * Spring's QuartzJobBean applies job data and scheduler context entries as bean properties
	 * before executeInternal runs, so this setter must be fed a value or every later call fails
	 * with a NullPointerException.
	 */
	private MSService msService;

	public void setMsService(MSService msService) {
		this.msService = msService;
	}
	
	/**
	 * These type strings pick which policies and users the msService lookups return.
	 */
	private static String OD_POLICY_TYPE = "ODB";
	private static String EX_POLICY_TYPE = "Exchange";
	private static String SP_POLICY_TYPE = "Sharepoint";
	
	/**
	 * Null entries are skipped, the name match ignores case, and the first hit ends the scan; an
	 * empty list gives false. A null list throws inside the loop and lands in executeInternal's
	 * catch-all.
	 */
	private boolean isMSStorageAPIEnabled(List<CloudCustomisableDetails> licenseDetails) {
		boolean isInPlaceArchiveBackupEnabled = false;
		for (CloudCustomisableDetails license : licenseDetails) {
			if (license != null && "MS Storage API Enabled".equalsIgnoreCase(license.getName())) {
				isInPlaceArchiveBackupEnabled = true;
				break;
			}
		} 
		
		return isInPlaceArchiveBackupEnabled;
	}
	

	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {

		try {
		
			// bypass if triggered job is already running
		List<JobExecutionContext> jobs = context.getScheduler().getCurrentlyExecutingJobs();
		if (jobs != null && !jobs.isEmpty()) {
			for (JobExecutionContext job : jobs) {
				if (job.getTrigger().equals(context.getTrigger()) && //
						!job.getJobInstance().equals(this)) {
					logger.debug("There's another instance running,SO skipping>>>>>>>>>>>>> : " + this);
					return;
				}
			}
		}
		} catch (SchedulerException e) {
			logger.debug("" + e);
			  logger.error("" + e.getCause());
		}

		logger.debug("....MSStorageBackupJob job started...");
		try {
			// The cloud id is fixed at 1 and is reused for the app-setting lookup and the batch
			// update.
			int cloudId = 1;
			Cloud cloud = msService.getCloud(cloudId);

			boolean isMSStorageAPIEnabled = isMSStorageAPIEnabled(cloud.getCloudCustomisableDetails());
			
			// Without the license, the thread sleeps for an hour before returning, and
			// @DisallowConcurrentExecution keeps any further run of this job detail waiting that
			// long. An interrupt cuts the sleep short and restores the thread's interrupt flag.
			if(!isMSStorageAPIEnabled) {
				logger.error("....ms storage license not eanbled...");
				try {
					
					Thread.sleep(TimeUnit.MINUTES.toMillis(60));
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
				}
			   return;	
			
			}
			MSAppSetting msAppSetting =  msService.getMSAppSettingsDetails(cloudId);
			logger.debug("....MSStorageBackupJob job started1...");
			if (msAppSetting != null) {
				boolean isBkpRestoreEnabled = false;
				logger.debug(msAppSetting.getBillingTenantId()+"....msappsetting....."+msAppSetting.getServiceAppId());
				
				// An empty or null service app id sends the run down the setup path only, so the
				// workload updates wait for a later firing. The billing tenant value comes from
				// the settings read before updateServiceAppId, because msAppSetting is not
				// reloaded.
				if(StringUtils.isEmpty(msAppSetting.getServiceAppId())) {
					
					msService.updateServiceAppId(cloudId);
					if(!StringUtils.isEmpty(msAppSetting.getBillingTenantId())) {
						msService.ensureBackupRestoreEnabled(msAppSetting.getBillingTenantId());
					}
					
				}
				
				else {
					// The workloads run one after another. An exception in one skips the rest,
					// since they share the outer catch.
					msService.updateSuccessFullMSBatch(cloudId);
					updateProtectionTimeForExchangeUsers(cloud);
					updateProtectionTimeForODBUsers(cloud);
					updateProtectionTimeForSPUsers(cloud);
				}
				
				

			}
			else
			{
				logger.debug(".. no ms app setting....");
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(" exception in MSStorageBackupJob......." +e.getMessage());
		}

		logger.debug("....MSStorageBackupJob job ended...");


	}
	
	private void updateProtectionTimeForExchangeUsers(Cloud cloud) {
		// get list of eligible policies
		int cloudId = cloud.getCloudId();
		List<OfficeBackupPolicy> policyList = msService.getAllOfficePolicies(cloudId, EX_POLICY_TYPE);
		// Unlike the OneDrive and SharePoint paths, Exchange also requires
		// isMsStorageBackupEnabled on the policy.
		List<OfficeBackupPolicy> eligiblePolicies = policyList.stream().filter(OfficeBackupPolicy::isActive).toList();
		logger.debug(" Eligible OfficeBackupPolicies: {}", eligiblePolicies.size());
		// get list of eligible users
		
		 List<User> finalExUsersList = eligiblePolicies.stream()
		        .filter(OfficeBackupPolicy::isMsStorageBackupEnabled)
		        .flatMap(policy -> {
		            // A null user list becomes an empty stream. There is no de-duplication, so a
		            // user named by policies A and B appears twice in the final list.
		            List<User> users = msService.getAllUsersForOfficeBackupPolicy(cloud.getCloudId(), policy.getPolicyName(), EX_POLICY_TYPE);
		            return users != null ? users.stream() : Stream.empty();
		        })
		        .filter(Objects::nonNull)
		        .filter(User::isExchangeBkpEnabled)
		        .filter(user -> {
		            // Each user costs one device lookup, and a missing, blocked or deleted mail
		            // device drops that user.
		            Device device = msService.getMailDeviceForUserName(cloud.getCloudId(), user.getUserName());
		            return device != null && !device.isBlocked() && !device.isDeleted();
		        })
		        .toList();
		 
		logger.debug(" Final eligible Exchange users: {}", finalExUsersList.size() );
		
		// A non-empty list creates the inclusion rule before dates are stamped with device type
		// OUTLOOK. An empty list still fetches the policy id and passes the empty list to the
		// removal call.
		if(!CollectionUtils.isEmpty(finalExUsersList) ) {
			String policyId = msService.fetchExchangePolicyId();
			
			msService.createAndGetMailBoxInclusionRuleId(cloud.getCloudId(), finalExUsersList, policyId);
			msService.updateProtectionDateForUsers(cloud.getCloudId(), finalExUsersList, policyId, Device.TYPE.OUTLOOK.name());
		}
		else
		{
			String policyId = msService.fetchExchangePolicyId();
			
			msService.removeAllUsersFromGroupAndUpdateInclusionRuleId(cloud.getCloudId(), finalExUsersList, policyId);
		}
		
	}
	
private void updateProtectionTimeForODBUsers(Cloud cloud) {
	// get list of eligible policies
	int cloudId = cloud.getCloudId();
	List<OfficeBackupPolicy> policyList = msService.getAllOfficePolicies(cloudId, OD_POLICY_TYPE);
	List<OfficeBackupPolicy> eligiblePolicies = policyList.stream().filter(OfficeBackupPolicy::isActive).toList();
	logger.debug(" Eligible OfficeBackupPolicies: {}", eligiblePolicies.size());
	  // The isActive filter repeats the one already applied above, and no storage flag is checked
	  // here. Users need isOnedriveBkpEnabled and a live OneDrive device.
	  List<User> finalODBUsersList = eligiblePolicies.stream()
		        .filter(OfficeBackupPolicy::isActive)
		        .flatMap(policy -> {
		            List<User> users = msService.getAllUsersForOfficeBackupPolicy(cloud.getCloudId(), policy.getPolicyName(), OD_POLICY_TYPE);
		            return users != null ? users.stream() : Stream.empty();
		        })
		        .filter(Objects::nonNull)
		        .filter(User::isOnedriveBkpEnabled)
		        .filter(user -> {
		            Device device = msService.getODDeviceForUserName(cloud.getCloudId(), user.getUserName());
		            return device != null && !device.isBlocked() && !device.isDeleted();
		        })
		        .toList();
		logger.debug(" Final eligible odb users: {}", finalODBUsersList.size() );
		
		// The branch pattern matches Exchange, using the ODB rule and removal calls and the
		// ONEDRIVE device type.
		if(!CollectionUtils.isEmpty(finalODBUsersList) ) {
			String policyId = msService.fetchODBPolicyId();
			logger.debug(".....odbpolicyID....."+policyId);
			
			msService.createAndGetODBInclusionRuleId(cloud.getCloudId(), finalODBUsersList, policyId);
			msService.updateProtectionDateForUsers(cloud.getCloudId(), finalODBUsersList, policyId, Device.TYPE.ONEDRIVE.name());
		}
		else
		{
			String policyId = msService.fetchODBPolicyId();
			
			msService.removeAllUsersFromGroupAndUpdateInclusionRuleIdODB(cloud.getCloudId(), finalODBUsersList, policyId);
		}
	
}

private void updateProtectionTimeForSPUsers(Cloud cloud) {
    // Get list of eligible policies
    int cloudId = cloud.getCloudId();
    List<OfficeBackupPolicy> policyList = msService.getAllOfficePolicies(cloudId, SP_POLICY_TYPE);
    List<OfficeBackupPolicy> eligiblePolicies = policyList.stream()
            .filter(OfficeBackupPolicy::isActive)
            .toList();

    logger.debug(" Eligible OfficeBackupPolicies: {}", eligiblePolicies.size());

    // Get list of eligible SP users
    List<User> finalSPUsersList = eligiblePolicies.stream()
            .filter(OfficeBackupPolicy::isActive)
            .flatMap(policy -> {
                List<User> users = msService.getAllUsersForOfficeBackupPolicy(cloud.getCloudId(), policy.getPolicyName(), SP_POLICY_TYPE);
                return users != null ? users.stream() : Stream.empty();
            })
            .filter(Objects::nonNull)
            .filter(User::isSite)
            .filter(user -> {
                Device device = msService.getSharePointDeviceForUserName(cloud.getCloudId(), user.getUserName());
                return device != null && !device.isBlocked() && !device.isDeleted();
            })
            .toList();

    logger.debug(" Final eligible sp users: {}", finalSPUsersList.size());

    // The SharePoint branch fetches its policy id on both paths, and stamps dates with the
    // SHAREPOINT device type only when the list is non-empty.
    if (!CollectionUtils.isEmpty(finalSPUsersList)) {
        String policyId = msService.fetchSPPolicyId();
        logger.debug(".....spolicyID....." + policyId);

        msService.createAndGetSPInclusionRuleId(cloud.getCloudId(), finalSPUsersList, policyId);
        msService.updateProtectionDateForUsers(cloud.getCloudId(), finalSPUsersList, policyId, Device.TYPE.SHAREPOINT.name());
    } else {
        String policyId = msService.fetchSPPolicyId();
        msService.removeAllUsersFromGroupAndUpdateInclusionRuleIdSP(cloud.getCloudId(), finalSPUsersList, policyId);
    }
}
	


}
