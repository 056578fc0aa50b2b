/*
 * Scheduled job that stops file monitoring by sending a STOP_FILE_MONITOR event with no payload.
 * It logs through the logger inherited from LoggerInterface instead of declaring its own.
 */
package cms.tmx.trade.crontab;

import cms.tmx.core.MEventService;
import cms.tmx.define.MxTopic;
import cms.tmx.javafx.LoggerInterface;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * 停止文件监听任务
 *
 */
@Creatable
@Singleton
public class StopMonitorFileJob extends LoggerInterface implements Job {

	@Inject
	private MEventService es;

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		logger.info("开始执行停止文件监听任务：");
		es.sendEvent(MxTopic.STOP_FILE_MONITOR, null);

	}

	/**
	 * Prints this instance's identity hash to stderr when it is created.
	 */
	@PostConstruct
	private void init() {
		System.err.println("init:" + System.identityHashCode(this));
	}

}
