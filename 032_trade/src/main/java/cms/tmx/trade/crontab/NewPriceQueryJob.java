/*
 * Quartz job that asks InstructionModel to query new prices on each five-second firing between
 * 09:00 and 16:59, logging every fifth run.
 */
package cms.tmx.trade.crontab;

import cms.tmx.javafx.LoggerInterface;
import cms.tmx.query.current.models.InstructionModel;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

@Singleton
@Creatable
public class NewPriceQueryJob extends LoggerInterface implements Job{
	
	@Inject
	private InstructionModel instructionModel;
	private int i = 0;
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		if(i++%5 == 0)logger.info("触发了指令查询最新价任务");
		// Nothing is queried while the instruction list is empty.
		if(instructionModel.getList().getList().isEmpty()){
			return;
		}
		instructionModel.queryNewPrice();
	}

}
