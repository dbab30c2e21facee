/*
 * Runs as a Quartz job that, when cloud 1 has the Exchange backup feature and an active, unexpired
 * licence, starts a background loop that queues Exchange mailbox backups for users of due
 * policies. executeInternal makes a one-thread executor wrapped in a CompletionService, starts a
 * class-wide Timer whose task waits for each finished policy run and submits the next one, and
 * then submits the first run. Each run in scheduleUsersForPolicy gathers the users of due active
 * policies and drops those without a usable mail device or with a backup still in progress. It
 * then calls createQueueForUser for each remaining user on a ten-thread pool and waits on a
 * CountDownLatch. The static timer fields are the shared state that keeps a single loop alive
 * across firings.
 */
package com.pg.timer;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudCustomisableDetails;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.User;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.MSService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletionService;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.map.HashedMap;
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
 * Quartz never runs two instances of this job detail at once, and changes to its job data map are
 * stored after each firing.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class MailAutoScheduleJob extends QuartzJobBean implements Job {
    /**
     * Set through setMsService before executeInternal runs, because QuartzJobBean applies matching
     * job data and scheduler context entries as bean properties.
     */
    private MSService msService;

    public void setMsService(MSService msService) {
        this.msService = msService;
    }


    static private Logger logger = LogManager.getLogger(MailAutoScheduleJob.class);

    /**
     * Quartz makes a new job instance for every firing, so the timer that drives the policy loop is
     * kept for the class: the first licensed firing starts it and later firings leave it running.
     */
    private static TimerTask policyTimerTask = null;

    /**
     * Non-null once the loop has started, and no shown code clears it, so every later firing
     * returns at the check in executeInternal.
     */
    private static Timer policyTimer = null;

    public static final String DD_MMM_YYYY_HH_MM_SS = "dd-MMM-yyyy HH:mm:ss";

    /**
     * Policy type passed to both the policy lookup and the user lookup, so only Exchange policies
     * and their users are read.
     */
    private static String EX_POLICY_TYPE = "Exchange";

    @Override
    protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
        // Looks for another running instance on the same trigger; this instance is also in the
        // list, so the identity check skips it.
        try {
            List<JobExecutionContext> jobs = context.getScheduler().getCurrentlyExecutingJobs();
            if (jobs != null && !jobs.isEmpty()) {
                for (JobExecutionContext job : jobs) {
                    if (job.getTrigger().equals(context.getTrigger())) {
                        if (!job.getJobInstance().equals(this)) {
                            logger.debug("There's another instance running,SO skipping>>>>>>>>>>>>> : " + this);
                            return;
                        }
                    }
                }
            }
        } catch (SchedulerException e) {
            // A scheduler error only stops the duplicate check, and the job goes on as if no other
            // instance were running.
            logger.debug("" + e);
            logger.error("" + e.getCause());
        }
        logger.debug("....MailAutoScheduleJob job started...");

        ExecutorService executor = null;
        try {
            // The cloud id is fixed, so only cloud 1 is ever checked and scheduled.
            int cloudId = 1;
            Cloud cloud = msService.getCloud(cloudId);

            boolean isMailEnabled = isExchangeBackupEnabled(cloud);


            if (isMailEnabled) {
                if (cloud != null) {
                    logger.debug("......cloud val...." + cloud.getCloudName());
                }

                //vaildated the cloud licensce the status  & expiredDate
                boolean licenseActive = vaildatedLicensceStatus(cloud);
                // An inactive licence holds this firing for 1,200,000 ms (20 minutes), and because
                // concurrent execution is disallowed, the next firing waits behind it.
                if (!licenseActive) {
                    logger.debug("....license inactive no crawl....");
                    Thread.sleep(1200000);
                    return;
                }

                //fetch the threadlimit value from data base
                long threadSize = msService.getThreadSize(cloud.getCloudId(), cloud.getCloudName());
                // A stored limit of zero means none is set, so the value falls back to
                // PCHelperConstant.getThreadLimit().
                if (threadSize == 0) {
                    threadSize = PCHelperConstant.getThreadLimit();
                }
                // This check comes before the executor is created, so a firing that finds the loop
                // already running allocates nothing.
                if (policyTimer != null) {
                    logger.debug("....policy loop already running....");
                    return;
                }
                // A single thread means policy runs never overlap, and the CompletionService lets
                // the timer task block until a run finishes.
                executor = Executors.newFixedThreadPool(1);
                CompletionService<String> pool = new ExecutorCompletionService<>(executor);

                //check thread status for schedule policy
                checkThreadStatusAndStartScheduleForPolicy(cloud, executor, pool);

                // The loop body runs once, for i = 0, so exactly one first-time run is submitted.
                for (int i = 0; i < 1; i++) {
                    logger.debug("Creating thread for first time policy >>>>>>>>> i value::" + i);
                    initiatePolicySchedules(cloud, executor, pool, true);
                }


            } else {
                logger.debug("...mail not enabled.... so sleep for 20 mins...");
                Thread.sleep(1200000);
            }


            logger.debug(" exit upload part.........." + isMailEnabled);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(" exception in MailAutoScheduleJob......." + e.getMessage());
            logger.trace("exception in MailAutoScheduleJob ......." + e);
        }
        logger.debug("....MailAutoScheduleJob job ended...");
    }

    /**
     * The licence is valid only while the validity period, in epoch milliseconds, is not yet
     * passed and the status equals "ACTIVE" exactly. For example, a validity of now + 1000 with
     * status "ACTIVE" gives true, and status "active" gives false.
     */
    private boolean vaildatedLicensceStatus(Cloud cloud) {
        boolean validatedCloudLicense = false;
        if ((cloud.getValidityPeriod() >= System.currentTimeMillis()) && (cloud.getStatusCode()).equals("ACTIVE")) {
            validatedCloudLicense = true;
        }
        return validatedCloudLicense;
    }

    /*
     * checking exchangeBackupEnabled or not - ExchangeBackupEnabledForCloud
     */
    private boolean isExchangeBackupEnabled(Cloud cl) {
        // The result is true only if some customisable detail is named "Exchange Backup Enabled",
        // ignoring case. An empty list gives false.
        boolean isExchangeBackupEnabled = false;
        List<CloudCustomisableDetails> list = cl.getCloudCustomisableDetails();
        // Null entries are removed in place, which also changes the list held by the Cloud object.
        list.removeAll(Collections.singleton(null));
        if (!CollectionUtils.isEmpty(list)) {
            for (CloudCustomisableDetails cloudPluginDetails : list) {
                if (cloudPluginDetails != null && !StringUtils.isEmpty(cloudPluginDetails.getName())) {
                    if ("Exchange Backup Enabled".equalsIgnoreCase(cloudPluginDetails.getName())) {
                        isExchangeBackupEnabled = true;
                        break;
                    }
                }
            }
        }
        return isExchangeBackupEnabled;
    }

    /* call back method for schedule policy */
    private void initiatePolicySchedules(Cloud cloud, ExecutorService executor,
                                         CompletionService<String> pool, boolean firstTime) {

        logger.debug("starting policy schedules ............... :");
        // The run is wrapped so it can go through the CompletionService; the empty-string result
        // is what future.get() returns to the timer task.
        Runnable schedulePolicyJob = () -> scheduleUsersForPolicy(cloud, executor, pool, firstTime);
        pool.submit(schedulePolicyJob, "");

    }

    /* starts a timer that resubmits the policy schedule once the previous run has completed */
    private void checkThreadStatusAndStartScheduleForPolicy(Cloud cloud, ExecutorService executor,
                                                            CompletionService<String> pool) {

        // The timer and its task are created only when none runs yet, so repeated firings never
        // start a second timer.
        if (policyTimer == null) {
            policyTimer = new Timer();
        }
        if (policyTimerTask == null) {
            // The task first runs after 100 ms and then with a fixed delay of 1000 ms. Because
            // take() blocks the timer thread until a run finishes, each new run is submitted at
            // most about a second after the previous one ends.
            policyTimerTask = new TimerTask() {
                @Override
                public void run() {
                    try {
                        logger.error("Check the task is completed schedule policy >>>>>>>>");
                        Future<String> future = pool.take();
                        // A future returned by take() has always completed, so this branch runs
                        // whenever get() does not throw. An exception thrown by get() is logged
                        // and no new run is submitted on that tick.
                        if (future.isDone()) {
                            logger.debug("Thread is completed for schedule policy so assign new task with future>>>>>>>>>>>" + future.get());
                            initiatePolicySchedules(cloud, executor, pool, false);
                        }
                    } catch (Exception e) {
                        logger.error("Error in checkThreadStatusAndStartScheduleForPolicy", e);
                        logger.trace("" + e);
                    }

                }
            };
            logger.debug(".......inside checkThreadStatusAndStartScheduleForPolicy....  ");
            policyTimer.schedule(policyTimerTask, 100, 1000);
        }
    }

    /* schedule for policy mtd*/
    private void scheduleUsersForPolicy(Cloud cloud, ExecutorService executor,
                                        CompletionService<String> pool, boolean firstTime) {
        try {
            // Lists are reset on every run, so each pass re-reads policies and users from the
            // service.
            int cloudId = cloud.getCloudId();
            List<OfficeBackupPolicy> policyList = msService.getAllOfficeBackupPoliciesForBluKrypt(cloudId, EX_POLICY_TYPE);
            List<User> usersList = new ArrayList<>();
            Map<String, OfficeBackupPolicy> map = new HashedMap();
            List<OfficeBackupPolicy> eligiblePolicy = new ArrayList<>();


            for (OfficeBackupPolicy officeBackupPolicy : policyList) {
                if (!officeBackupPolicy.isActive())
                    continue;
                // Inactive policies are skipped before this call. A result of 0 or 1 makes the
                // policy due, and a result of 5 skips it until a later run.
                long nextSchedule = msService.getNextScheduledMinute(officeBackupPolicy);
                logger.debug(officeBackupPolicy.getPolicyName() + "....policy and next schedule..." + nextSchedule);
                if (nextSchedule <= 1) {
                    eligiblePolicy.add(officeBackupPolicy);
                    logger.debug("...eligible policy added...." + eligiblePolicy.size());
                }

            }
            logger.debug("...eligible policy...." + eligiblePolicy.size());
            //write for eligible policy
            for (OfficeBackupPolicy officeBackupPolicy : eligiblePolicy) {
                // A user in two due policies is added to usersList twice, and the map keeps the
                // later policy for that user name.
                List<User> allUsersForOfficeBackupPolicy = msService.getAllUsersForOfficeBackupPolicy(cloud.getCloudId(), officeBackupPolicy.getPolicyName(), EX_POLICY_TYPE);
                usersList.addAll(allUsersForOfficeBackupPolicy);
                for (User user : allUsersForOfficeBackupPolicy) {
                    map.put(user.getUserName(), officeBackupPolicy);
                }
            }


            // Nulls are removed so the loop below can read each user without a null check.
            usersList.removeAll(Collections.singleton(null));
            try {
                // Each run pauses for 60,000 ms here, so consecutive runs on the single policy
                // thread start at least a minute apart; an interruption is ignored.
                Thread.sleep(60000);
            } catch (InterruptedException e1) {
            }
            logger.debug(".... before mail backup..................." + usersList.size());
            // Holds the last user who reached the batch check, so the outer error log can name
            // that user.
            String userNameforError = "";
            try {
                long batchStartTime = System.currentTimeMillis();
                List<User> finalList = new ArrayList<>();
                List<User> finalMSList = new ArrayList<>();
                for (User user : usersList) {

                    if (!user.isExchangeBkpEnabled())
                        continue;

                    String userName = user.getUserName();

                    // Eligibility uses the mail device, while createQueueForUser looks up the
                    // Outlook device again before queuing.
                    Device device = msService.getMailDeviceForUserName(cloud.getCloudId(),
                            userName);
                    boolean userEligible = true;
                    if (device==null || device.isBlocked() || device.isDeleted()) {
                        userEligible = false;
                    } else {
                        finalMSList.add(user);
                        //including mailbox backup part
                        BackupBatch lastBkpBatch = msService.getLastBackupOnly(cloud.getCloudId(), userName, device.getDeviceUUID());
                        userNameforError = userName;
                        logger.debug(lastBkpBatch + "....start user...." + userName);
                        // A last batch that is STARTED, PAUSED, QUEUED, SCANNING or
                        // WAITING_FOR_BACKUP (compared ignoring case) is not requeued;
                        // checkBatchExistsOrNot is still called with the user's mapped policy
                        // name.
                        if (lastBkpBatch != null && (lastBkpBatch.getStatus()
                                .equalsIgnoreCase(BackupBatch.STATUS.STARTED.toString())
                                || lastBkpBatch.getStatus().equalsIgnoreCase(BackupBatch.STATUS.PAUSED.toString())
                                || lastBkpBatch.getStatus().equalsIgnoreCase(BackupBatch.STATUS.QUEUED.toString())
                                || lastBkpBatch.getStatus()
                                .equalsIgnoreCase(BackupBatch.STATUS.SCANNING.toString())
                                || lastBkpBatch.getStatus().equalsIgnoreCase(BackupBatch.STATUS.WAITING_FOR_BACKUP.toString()))) {
                            logger.debug("....user already in "
                                    + lastBkpBatch.getStatus()
                                    + " so not scheduling..." + userName + "...."
                                    + device.getDeviceType());
                            msService.checkBatchExistsOrNot(lastBkpBatch, map.get(user.getUserName()).getPolicyName());
                            userEligible = false;
                        }
                        if (lastBkpBatch != null && BackupBatch.STATUS.INTERRUPTED.toString().equalsIgnoreCase(lastBkpBatch.getStatus())) {
                            // An interrupted batch is skipped only with this exact error code;
                            // interrupted batches with any other code stay eligible.
                            if (StringUtils.isNotEmpty(lastBkpBatch.getErrorCode()) && "1996".equalsIgnoreCase(lastBkpBatch.getErrorCode())) {
                                msService.checkBatchExistsOrNot(lastBkpBatch, map.get(user.getUserName()).getPolicyName());
                                userEligible = false;
                            }
                        }
                    }

                    if (userEligible) {
                        finalList.add(user);
                    }

                }


                logger.debug("....policy and users....." + finalList.size());

                // No pool is created when no user is eligible, so an empty run only logs and
                // returns to the timer.
                if (!CollectionUtils.isEmpty(finalList)) {
                    ThreadFactoryBuilder threadFactoryBuilder =
                            new ThreadFactoryBuilder()
                                    .setNameFormat("MaQueueThread-$$%d$$");
                    // The latch count equals the number of queued users; each branch of
                    // createQueueForUser counts down once, so await() returns after every user is
                    // handled.
                    CountDownLatch latch = new CountDownLatch(finalList.size());
                    // A new ten-thread pool is built for each run, with threads named from a
                    // counter such as MaQueueThread-$$0$$.
                    ExecutorService executorService = Executors.newFixedThreadPool(10, threadFactoryBuilder.build());
                    for (User user : finalList) {
                        // batchStartTime is taken before the device checks, so every batch queued
                        // in one run shares the same start time.
                        Runnable uploadJob = () -> createQueueForUser(cloud, map.get(user.getUserName()), batchStartTime, cloudId, user, latch);
                        executorService.submit(uploadJob);
                    }
                    try {
                        latch.await();
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    // The pool is shut down only after the latch is released, so its threads end
                    // once all queuing tasks have returned.
                    executorService.shutdown();
                }


            } catch (Exception e1) {
                e1.printStackTrace();
                logger.error(userNameforError + "..error trying to parse user mail..." + e1.getMessage());
            }


            logger.debug(".... completed usersList....................");

        } catch (Exception e) {
            e.printStackTrace();
            logger.error("exception inside MailAutoScheduleJob .... " + e.getMessage());
            logger.trace("exception inside MailAutoScheduleJob ...." + e);
        }
        logger.error("completed users for schedule wait for next retry>>>>");
    }

    /**
     * Looks up the user's Outlook device and queues a batch only if the device exists and is
     * neither blocked nor deleted. isFullBkpStarted decides which backup flag is passed to
     * createQueuedBatch.
     */
    private void createQueueForUser(Cloud cloud, OfficeBackupPolicy officeBackupPolicy, long batchStartTime, int cloudId, User user, CountDownLatch latch) {
        String userName = user.getUserName();
        Device device = msService.getOutlookDeviceForUserName(cloudId,
                userName);

        if (device==null || device.isBlocked() || device.isDeleted()) {
            logger.debug("... no mail device or device blocked for user.. " + userName);
            latch.countDown();
        }else{
            // The latch is counted down even when queuing fails, so the policy loop goes on.
            try {
                boolean isFullBkp = msService.isFullBkpStarted(cloud, device, userName);
                msService.createQueuedBatch(cloud, officeBackupPolicy, batchStartTime, user, isFullBkp, device);
            } finally {
                latch.countDown();
            }
        }
    }


    /**
     * Follows the same device check as createQueueForUser but creates a storage batch tagged with
     * the given policy, run and rule ids. Each branch counts the latch down once.
     */
    private void createMSBatchForUser(Cloud cloud, OfficeBackupPolicy officeBackupPolicy, long batchStartTime, int cloudId, User user, CountDownLatch latch,String policyId,String runId,String ruleId) {
        String userName = user.getUserName();
        Device device = msService.getOutlookDeviceForUserName(cloudId,
                userName);

        if (device==null || device.isBlocked() || device.isDeleted()) {
            logger.debug("... no mail device or device blocked for user.. " + userName);
            latch.countDown();
        }else{
            boolean isFullBkp = msService.isFullBkpStarted(cloud, device, userName);
            msService.createMSStroageBatch(cloud, officeBackupPolicy, batchStartTime, user, isFullBkp, device,policyId,runId,ruleId);
            latch.countDown();
        }
    }
}
