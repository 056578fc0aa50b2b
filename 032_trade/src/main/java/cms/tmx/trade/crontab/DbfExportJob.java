/*
 * Quartz job that sends the DBF export topic on the event service each time it fires.
 * CrontabMngService schedules it by a daily cron or an interval, or removes it, according to each
 * DBF begin event.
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
public class DbfExportJob implements Job{
	private Logger logger = LogManager.getLogger(DbfExportJob.class);
	@Inject
	private MEventService es;
	
	@PostConstruct
	public void init(){
	}
	
	/**
	 * Volatile, so a value set through setFlag on one thread is seen by readers on other threads.
	 */
	private volatile boolean flag = false;
	
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		logger.info("定时导出dbf资券");
		// Exceptions from sending are logged here rather than thrown to the scheduler.
		try{
			es.sendEvent(MxTopic.DBF_EXPORT, null);
		}catch(Exception e){
			logger.error("定时导出dbf资券出错",e);
		}
	}
	public boolean isFlag() {
		return flag;
	}
	public void setFlag(boolean flag) {
		this.flag = flag;
	}
	
}
