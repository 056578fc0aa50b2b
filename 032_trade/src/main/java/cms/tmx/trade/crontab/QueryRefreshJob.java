/*
 * Quartz job that posts the query refresh topic on the event service each time it fires;
 * CrontabMngService schedules it after login with an interval of 5. Unlike the price jobs, it logs
 * every run, and it logs a failure to post instead of throwing it.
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
 * 定时刷新查询结果
 *
 */
@Creatable
@Singleton
public class QueryRefreshJob implements Job {
	private Logger logger = LogManager.getLogger(QueryRefreshJob.class);
	@Inject
	private MEventService es;
	
	@PostConstruct
	public void init() {
	}
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		logger.info("定时刷新查询结果");
		try{
			es.postEvent(MxTopic.QUERY_REFRESH, null);
		}catch(Exception e){
			logger.error("定时刷新查询结果",e);
		}
	}
	
}
