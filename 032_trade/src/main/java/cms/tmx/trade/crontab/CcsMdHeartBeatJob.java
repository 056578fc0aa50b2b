/*
 * Quartz job that, each time it fires, calls heartBeat on the injected HeartBeatMng; the DI
 * container creates it as a singleton and it needs no setup.
 */
package cms.tmx.trade.crontab;

import cms.tmx.data.impl.HeartBeatMng;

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
public class CcsMdHeartBeatJob implements Job {

	private Logger logger = LogManager.getLogger(CcsMdHeartBeatJob.class);

	@Inject
	private HeartBeatMng manageHeart;

	@PostConstruct
	public void init() {
	}

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		// Unchecked exceptions from heartBeat are not caught here and go to the scheduler.
		manageHeart.heartBeat();

	}
}
