/*
 * Quartz job that asks the reference-data manager for a timed refresh of static market data,
 * logging before the call and logging any failure.
 */
package cms.tmx.trade.crontab;

import cms.tmx.core.MException;
import cms.tmx.data.impl.RefDataMngImpl;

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
 * 静态行情定时刷新
 *
 */
@Creatable
@Singleton
public class RefDataRefreshJob implements Job {
	
	private Logger logger = LogManager.getLogger(RefDataRefreshJob.class);

	@Inject
	private RefDataMngImpl refMng;

	@PostConstruct
	public void init() {

	}

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		logger.info("定时查询ng静态行情版本号");
		// Both catch branches only log, so a failed refresh never reaches the scheduler as a
		// JobExecutionException and later runs still fire.
		try {
			refMng.timingRefresh();
		} catch (Exception | MException e) {
			logger.error("定时查询ng静态行情版本号失败", e);
		}
	}
}
