/*
 * Start-of-day job that, when a session exists, triggers the penetrative-supervision registration
 * by querying the fund account list through the fund service.
 */
package cms.tmx.trade.crontab;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.manage.models.FundAccountMngServiceImpl;

import com.alibaba.druid.util.StringUtils;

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
public class RegistDeepSuperviseJob implements Job {
	private static final Logger logger = LogManager.getLogger(RegistDeepSuperviseJob.class);
	
	@Inject
	private FundAccountMngServiceImpl fundService;
    @Inject
    private IBaseApi baseApi;

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		logger.info("触发每日日初注册穿透式监管功能：");
        // Druid's StringUtils.isEmpty treats both null and an empty post id as not logged in, so
        // in either case the query is skipped for this run.
        if (StringUtils.isEmpty(baseApi.getPostId())) {
            logger.info("尚未登陆,不触发每日日初注册穿透式监管");
            return;
        }
		fundService.queryFundAccountList();
	}
}
