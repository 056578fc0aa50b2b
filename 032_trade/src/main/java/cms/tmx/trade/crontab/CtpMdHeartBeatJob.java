/*
 * Quartz job that, each time its trigger fires, logs a line and sends the CTP heartbeat topic with
 * no payload on the event service. CrontabMngService schedules it every ten seconds once the
 * after-login event arrives.
 */
package cms.tmx.trade.crontab;

import cms.tmx.core.MEventService;
import cms.tmx.define.MxTopic;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

@Creatable
@Singleton
public class CtpMdHeartBeatJob implements Job{
	private Logger logger = LogManager.getLogger(CtpMdHeartBeatJob.class);
	@Inject
	private MEventService es;
	
	@PostConstruct
	public void init(){
	}
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		logger.info("ctp market heartbeat");
		es.sendEvent(MxTopic.CTP_HEARTBEAT, null);
	}

	
}
