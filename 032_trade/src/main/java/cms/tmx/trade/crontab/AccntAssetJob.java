/*
 * Quartz job that, each time its trigger fires, asks the injected fund account service to query
 * account assets; the DI container creates it as a singleton and it needs no setup.
 */
package cms.tmx.trade.crontab;

import cms.tmx.manage.models.FundAccountMngServiceImpl;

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
public class AccntAssetJob implements Job {

	private Logger logger = LogManager.getLogger(AccntAssetJob.class);

	@Inject
	private FundAccountMngServiceImpl fundAccntService;

	@PostConstruct
	public void init() {}

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		// Unchecked exceptions from the query are not caught here, so they reach Quartz.
		fundAccntService.queryAccntAsset();
	}


}
