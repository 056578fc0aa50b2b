/*
 * Quartz job that calls HeartBeatMng.heartBeat on each firing and does nothing else;
 * CrontabMngService runs it every ten seconds after the login stage. It catches nothing, so any
 * exception from heartBeat reaches the scheduler.
 */
package cms.tmx.trade.crontab;

import cms.tmx.manage.heartbeat.HeartBeatMng;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * 同manage保持心跳
 *
 */
@Creatable
@Singleton
public class ManageHeartBeatJob implements Job {
	private Logger logger = LogManager.getLogger(ManageHeartBeatJob.class);
	@Inject
	private HeartBeatMng manageHeart;
	
	@PostConstruct
	public void init() {
	}
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		manageHeart.heartBeat();
	}
	
}
