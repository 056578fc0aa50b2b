/*
 * Start-of-day job that, once logged in, sends two events with no payload. REQUERY_DATA refreshes
 * host data, then NEW_DAY_REQUERY_DATA starts the new-day requery. The actual work is done by
 * listeners of those topics.
 */
package cms.tmx.trade.crontab;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.core.MEventService;
import cms.tmx.define.MxTopic;

import com.alibaba.druid.util.StringUtils;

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
 * 每日初刷新任务
 * 
 *
 */
@Creatable
@Singleton
public class RequeryDataJob implements Job {
	private static final Logger logger = LogManager.getLogger(RequeryDataJob.class);
	@Inject
	private MEventService es;
    @Inject
    private IBaseApi baseApi;

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		logger.info("开始触发每日日初刷新功能：");
        // Without a post id neither event is sent, so nothing is refreshed until a later run finds
        // a logged-in session.
        if (StringUtils.isEmpty(baseApi.getPostId())) {
            logger.info("尚未登陆,不进行日初数据刷新");
            return;
        }
		// 发送刷新主机数据事件
		es.sendEvent(MxTopic.REQUERY_DATA, null);
		// 发送新一天重新查询事件
		es.sendEvent(MxTopic.NEW_DAY_REQUERY_DATA, null);

	}

	@PostConstruct
	private void init() {
		System.err.println("init:" + System.identityHashCode(this));
	}

}
