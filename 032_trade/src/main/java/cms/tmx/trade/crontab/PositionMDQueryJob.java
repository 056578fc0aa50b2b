/*
 * Quartz job fired every five seconds from 09:00 to 16:59. It asks each of five position models to
 * query new prices, then posts the QUERY_NEW_PRICE topic. The logger comes from LoggerInterface,
 * and i limits logging to every fifth run.
 */
package cms.tmx.trade.crontab;

import cms.tmx.core.MEventService;
import cms.tmx.define.MxTopic;
import cms.tmx.javafx.LoggerInterface;
import cms.tmx.query.current.models.CcsPortfPositionModel;
import cms.tmx.query.current.models.CcsPositionModel;
import cms.tmx.query.current.models.HkwolunPositionModel;
import cms.tmx.query.current.models.PositionCarriedForwardModel;
import cms.tmx.query.current.models.portfolio.HkwolunPortfPositionModel;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

@Creatable
@Singleton
public class PositionMDQueryJob extends LoggerInterface implements Job{
	
	@Inject
	private CcsPositionModel positionModel;
	@Inject
	private CcsPortfPositionModel portfPositionModel;
	@Inject
	private PositionCarriedForwardModel positionCarriedForwardModel;
	@Inject
	private MEventService es;
	@Inject
	private HkwolunPositionModel hkPosition;
	@Inject
	private HkwolunPortfPositionModel hkPortfPosition;
	
	private int i = 0;
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {

		if(i++%5 == 0) logger.info("触发了持仓查询最新价任务");
		// These calls run in order with no try block, so an exception from one model skips the
		// models after it and the event.
		positionModel.queryNewPrice();
		positionCarriedForwardModel.queryNewPrice();
		portfPositionModel.queryNewPrice();
		hkPosition.queryNewPrice();
		hkPortfPosition.queryNewPrice();
		es.postEvent(MxTopic.QUERY_NEW_PRICE, null);
	}

}
