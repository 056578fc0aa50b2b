/*
 * Jobs are Quartz Job classes registered under a job id and a trigger id, by cron or interval.
 * addJob reports failure by SchedulerException, the reset methods by their boolean, and
 * resetJobGroup takes several crons.
 */
package cms.tmx.core;

import java.util.List;

import org.quartz.Job;
import org.quartz.SchedulerException;

/**
 * Timed jobs by cron expression or interval in seconds.
 */
public interface MCrontabService {

	void addJob(Class<? extends Job> clazz, String cron, int interval, String jobId, String triggerId)
			throws SchedulerException;

	boolean resetJob(Class<? extends Job> clazz, String cron, int interval, String jobId, String triggerId);

	void removeJob(String jobId);

	boolean resetJobGroup(Class<? extends Job> clazz, List<String> crons, int interval, String jobId,
			String triggerId);
}
