/*
 * Quartz job that, each time it fires, logs an info line and publishes the APAMA_ALGO_REFRESH
 * topic with no payload, leaving the refresh itself to that topic's subscribers.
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
public class AlgoRefreshJob implements Job {

	private Logger logger = LogManager.getLogger(AlgoRefreshJob.class);

	@Inject
	private MEventService es;

	@PostConstruct
	public void init() {
	}

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		logger.info("定时查询apama算法");

		// A failure to send is logged and swallowed, so it does not propagate to the scheduler and
		// later firings still run.
		try {
			es.sendEvent(MxTopic.APAMA_ALGO_REFRESH, null);
		} catch (Exception e) {
			logger.error("定时查询apama算法失败", e);
		}
	}
}
