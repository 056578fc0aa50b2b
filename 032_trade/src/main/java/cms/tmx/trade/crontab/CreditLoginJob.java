/*
 * Quartz job that, each time it fires, logs a start line and publishes the CREDIT_LOGIN topic with
 * no payload, leaving the login itself to that topic's subscribers.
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
public class CreditLoginJob implements Job {

	private Logger logger = LogManager.getLogger(CreditLoginJob.class);
	
	@Inject
	private MEventService es;
	
	@PostConstruct
	public void init() {
	}

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		logger.info("credit login job begin");
		// There is no try/catch here, so an unchecked exception from sendEvent reaches the
		// scheduler.
		es.sendEvent(MxTopic.CREDIT_LOGIN, null);
	}
}
