/*
 * Builds a batch job protobuf message from a BatchJob entity and the given begin, end and creation
 * time strings. Inside it, an import-account record holding only the job's investor id is wrapped
 * in a protobuf Any. The message travels in an MEvent through the inherited action call, using the
 * batch job service and code 420. The event's object is then read back as OpStatus and
 * GetBatchJobResp.
 */
package cms.tmx.manage.models;

import cms.tmx.api.CallApi;
import cms.tmx.api.TradeServiceDefines;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.entity.BatchJob;

import com.google.gson.Gson;
import com.google.protobuf.Any;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

import proto.trade.BatchjobService;

@Creatable
@Singleton
public class BatchjobServiceImpl extends CallApi{

	@Inject
	private IBaseApi baseApi;
	private Gson gson = new Gson();

	@Inject
	private TradeServiceDefines.BatchJobService batchJobApi;
	
	BatchJob batchJob;

	public void addBatchjob(BatchJob batchJob, String beginDate, String endDate, String startTime) throws MException {
		BatchjobService.BatchJob.Builder builder = BatchjobService.BatchJob.newBuilder();
		BatchjobService.ImportAccountData.Builder accBuilder = BatchjobService.ImportAccountData.newBuilder();
		MEvent event = new MEvent();
		builder.setMarket(batchJob.getMarket());
		builder.setMarketGrp(batchJob.getMarketGrp());
		builder.setOpUser(batchJob.getOpUser());
		builder.setBatchStatus(batchJob.getBatchStatus());
		// startTime becomes the creation datetime; beginDate and endDate become the batch begin
		// and end datetimes.
		builder.setBatchCreateDatetime(startTime);
		builder.setBatchBegDatetime(beginDate);
		builder.setBatchEndDatetime(endDate);
		accBuilder.setInvestorId(batchJob.getJob().getInvestorId());
		// Any.pack stores the message together with its type URL, so the receiver can unpack it as
		// ImportAccountData.
		builder.setJob(Any.pack(accBuilder.build()));
		gson.toJson(batchJob);
		// The event carries the builder itself, not a built message.
		event.setObj(builder);
		action(batchJobApi, "420", event);
		// After action returns, the event's object is taken as the response. Class.cast throws
		// ClassCastException if that object is not an OpStatus.
		PBase.OpStatus status = PBase.OpStatus.class.cast(event.getObj());
		PBase.OpStatus obj = event.getObj(PBase.OpStatus.class);
		BatchjobService.GetBatchJobResp obj1 = event.getObj(BatchjobService.GetBatchJobResp.class);
	}

}
