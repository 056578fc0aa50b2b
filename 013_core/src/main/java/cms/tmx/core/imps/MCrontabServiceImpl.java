/*
 * Schedules Quartz jobs on cron expressions or fixed intervals in seconds, with every job and
 * trigger in one group. Quartz asks the custom JobFactory for job instances, and it builds them
 * through the injected object factory. The scheduler starts at construction; addJob and
 * resetJobGroup create it from the default scheduler if that failed. resetJobGroup schedules one
 * job per cron under index-suffixed ids and remembers their keys, so the next resetJob or
 * resetJobGroup deletes them.
 */
package cms.tmx.core.imps;

import cms.tmx.core.MCrontabService;
import cms.tmx.core.MObjFactory;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.spi.JobFactory;

@Creatable
@Singleton
public class MCrontabServiceImpl implements MCrontabService {

    private static final Logger logger = LogManager.getLogger(MCrontabServiceImpl.class);

    private static final String JOB_GROUP = "job_group";

    private Scheduler scheduler;

    /**
     * Keys of the jobs scheduled by resetJobGroup. resetJob deletes those jobs but leaves the
     * list, while resetJobGroup deletes them and clears it.
     */
    List<JobKey> jobKeyList = new ArrayList<JobKey>();

    @Inject
    private MObjFactory of;

    /**
     * Quartz calls this for every firing. It relies on the injected field, which is filled before
     * init installs the factory.
     */
    private JobFactory jobFactory = (bundle, scheduler) -> {
        JobDetail jobDetail = bundle.getJobDetail();
        Class<? extends Job> jobClass = jobDetail.getJobClass();
        return of.create(jobClass);
    };

    @PostConstruct
    private void init() {
        try {
            scheduler = new StdSchedulerFactory().getScheduler();
            scheduler.setJobFactory(this.jobFactory);
            scheduler.start();
        } catch (SchedulerException e) {
            // On failure the scheduler stays null until addJob or resetJobGroup creates one.
            logger.error("quartz init failed" + e.getMessage());
        }
    }

    @Override
    public void addJob(Class<? extends Job> clazz, String cron, int interval, String jobId, String triggerId)
            throws SchedulerException {
        if (scheduler == null) {
            scheduler = StdSchedulerFactory.getDefaultScheduler();
            scheduler.setJobFactory(this.jobFactory);
            scheduler.start();
        }

        JobDetail job = JobBuilder.newJob(clazz).withIdentity(jobId, JOB_GROUP).build();
        Trigger trigger = null;
        // A cron takes precedence over the interval. With an empty or null cron and an interval of
        // 0 or less, no trigger is built and the method returns without scheduling and without
        // error.
        if (cron != null && !"".equals(cron)) {
            trigger = TriggerBuilder.newTrigger().withIdentity(triggerId, JOB_GROUP).startNow()
                    .withSchedule(CronScheduleBuilder.cronSchedule(cron)).build();
        } else if (interval > 0) {
            // With no start time given, the trigger starts at scheduling time. For example,
            // interval 5 fires every five seconds, forever.
            trigger = TriggerBuilder.newTrigger().withIdentity(triggerId, JOB_GROUP)
                    .withSchedule(SimpleScheduleBuilder.repeatSecondlyForever(interval)).build();
        }
        if (trigger == null) {
            return;
        }
        // Quartz rejects a job whose key already exists, which is why resetJob deletes the key
        // first.
        scheduler.scheduleJob(job, trigger);
    }

    @Override
    public boolean resetJob(Class<? extends Job> clazz, String cron, int interval, String jobId, String triggerId) {
        // Also drops every job from the last resetJobGroup.
        removeJobGroup(jobKeyList);
        JobKey jobKey = new JobKey(jobId, JOB_GROUP);
        try {
            // Deleting a job in Quartz removes its triggers as well, so the same triggerId can be
            // reused.
            if (scheduler.checkExists(jobKey)){
                scheduler.deleteJob(jobKey);
            }
            addJob(clazz, cron, interval, jobId, triggerId);
            return true;
        } catch (SchedulerException e) {
            logger.error("重置定时任务出错，jobId：" + jobId, e);
            return false;
        }
    }

    @Override
    public void removeJob(String jobId) {
        JobKey jobKey = new JobKey(jobId, JOB_GROUP);
        try {
            if (scheduler.checkExists(jobKey)){
                scheduler.deleteJob(jobKey);
            }
        } catch (SchedulerException e) {
            logger.error("停止定时任务出错，jobId：" + jobId, e);
        }
    }

    private void removeJobGroup(List<JobKey> jobKeyList) {
        if (!jobKeyList.isEmpty()) {
            try {
                scheduler.deleteJobs(jobKeyList);
            } catch (SchedulerException e) {
                logger.error("删除定时组任务出错，jobKeyList：" + jobKeyList, e);
            }
        }
    }

    @Override
    public boolean resetJobGroup(Class<? extends Job> clazz, List<String> crons, int interval, String jobId,
            String triggerId) {
        // Drops the single job with this id, then deletes the previous group jobs from the
        // scheduler and forgets their keys.
        removeJob(jobId);
        removeJobGroup(jobKeyList);
        jobKeyList.clear();
        try {
            if (scheduler == null) {
                scheduler = StdSchedulerFactory.getDefaultScheduler();
                scheduler.setJobFactory(this.jobFactory);
                scheduler.start();
            }
            JobDetail job = null;
            Trigger trigger = null;
            // Both builders are reused across iterations. Each withIdentity overwrites the
            // previous identity, and each build returns a new object.
            JobBuilder exJobClass = JobBuilder.newJob(clazz);
            TriggerBuilder<Trigger> exTrigger = TriggerBuilder.newTrigger();
            for (int i = 0; i < crons.size(); i++) {
                // For example, jobId "sync" with two crons gives the keys sync0 and sync1, and the
                // triggers get the same numeric suffixes.
                JobKey jobKey = new JobKey(jobId+i, JOB_GROUP);
                if (scheduler.checkExists(jobKey)){
                    scheduler.deleteJob(jobKey);
                }
                String cron = crons.get(i);

                job = exJobClass.withIdentity(jobId+i, JOB_GROUP).build();
                // A blank cron after the first is skipped; only a blank first cron
                // makes the method return false.
                if (cron != null && !"".equals(cron)) {
                    trigger = exTrigger.withIdentity(triggerId+i, JOB_GROUP).startNow().withSchedule(CronScheduleBuilder.cronSchedule(cron))
                            .build();
                } else if (trigger != null) {
                    continue;
                }
                // An empty crons list never reaches this check, so it returns true with nothing
                // scheduled.
                if (trigger == null) {
                    return false;
                }
                jobKeyList.add(jobKey);
                scheduler.scheduleJob(job, trigger);
            }
        } catch (SchedulerException e) {
            // Jobs scheduled earlier in the loop stay scheduled, and their keys stay in
            // jobKeyList.
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
