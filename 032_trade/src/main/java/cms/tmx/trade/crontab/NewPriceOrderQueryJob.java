/*
 * Quartz job that posts newPriceBaketQuery on each firing, which CrontabMngService sets to every
 * five seconds from 09:00 to 16:59. It logs only every fifth run, about once every 25 seconds.
 */
package cms.tmx.trade.crontab;

import cms.tmx.core.MEventService;
import cms.tmx.javafx.LoggerInterface;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

@Singleton
@Creatable
public class NewPriceOrderQueryJob extends LoggerInterface implements Job{
	
	@Inject
	private MEventService es;
	private int i = 0;
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		if(i++%5 == 0)logger.info("触发了委托查询最新价任务");
		es.postEvent("newPriceBaketQuery", null);
	}

}
