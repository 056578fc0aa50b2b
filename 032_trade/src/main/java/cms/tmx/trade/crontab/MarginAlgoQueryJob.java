/*
 * Quartz job, fired every ten seconds after login, that posts nothing until an isMargin event
 * arrives and then posts marginAlgoQuery on every run.
 */
package cms.tmx.trade.crontab;

import cms.tmx.core.MEventService;
import cms.tmx.javafx.LoggerInterface;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

@Singleton
@Creatable
public class MarginAlgoQueryJob extends LoggerInterface implements Job{
	
	@Inject
	private MEventService es;
	private int i = 0;
	private Boolean flag = false;
	@PostConstruct
	public void init(){
		es.subscribe("isMargin", (event) -> {
			flag = true;
		});
	}
	
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		// Logs on runs 1, 6, 11 and so on, because i is 0, 5, 10 before the increment.
		if(i++%5 == 0)logger.info("触发了委托查询最新价任务");
		if(flag) {
			es.postEvent("marginAlgoQuery", null);
		}
	}

}
