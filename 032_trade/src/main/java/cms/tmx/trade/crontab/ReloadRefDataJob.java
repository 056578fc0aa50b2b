/*
 * Daily job that requests a reload of static market data by sending an AUTO_RELOAD_REFDATA event
 * with no payload. The reload itself is left to handlers of that topic.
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

/**
 * 每日重载静态行情任务
 *
 */
@Creatable
@Singleton
public class ReloadRefDataJob implements Job {
	private static final Logger logger = LogManager.getLogger(ReloadRefDataJob.class);
	@Inject
	private MEventService es;

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		logger.info("开始执行重载静态行情任务：");
		es.sendEvent(MxTopic.AUTO_RELOAD_REFDATA, null);

	}

	/**
	 * Prints this instance's identity hash to stderr when it is created.
	 */
	@PostConstruct
	private void init() {
		System.err.println("init:" + System.identityHashCode(this));
	}

}
