/*
 * Sends fund and position transfer requests, and related queries, to an order service, one request
 * per call. Every method follows the same steps: it gets the operator user from baseApi, fills a
 * protobuf request builder, puts the built message in a fresh MEvent, and calls action with the
 * service definition and a request code. Methods that call checkStatus afterwards read the reply
 * out of the same event as a PBase.OpStatus. The get methods leave the reply in the event and
 * return nothing. The class is a singleton, so one instance and its injected fields serve all
 * callers.
 */
package cms.tmx.api.trade.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.TradeServiceDefines;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.trade.ITransferFundApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.message.PMainTenance;
import cms.tmx.datatype.proto.PBase;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 资金划拨
 */
@Creatable
@Singleton
public class TransferFundApiImpl extends CallApi implements ITransferFundApi {

	//基础 API接口
	@Inject
	private IBaseApi baseApi;
	/**
	 * Service definition passed to every action call in this class.
	 */
	@Inject
	private TradeServiceDefines.OrderServiceDefine os; //Service 定义

	/**
	 * Sends code "280" with currency and amount; fundId goes into the request's seq field. The
	 * final cast needs the reply to be an OpStatus and throws ClassCastException otherwise.
	 */
	@Override
	public void TransferFund(String marketGrp, String investorId,
			String currencyId, double amount, int fundId, int operationType)
			throws MException {

		MEvent e = new MEvent();

		// 获取操作用户
		PBase.OpUser u = baseApi.getOpUser();

		// 请求参数构造
		PMainTenance.TransferFundRequest.Builder tfr = PMainTenance.TransferFundRequest.newBuilder(); 
		tfr.setOpUser(u);
		tfr.setMarketGrp(marketGrp);
		tfr.setInvestorId(investorId);
		tfr.setCurrency(currencyId);
		tfr.setAmount(amount);
		tfr.setSeq(fundId);
		tfr.setOperationType(operationType);

		e.setObj(tfr.build());

		action(os, "280", e); 
		checkStatus(PBase.OpStatus.class.cast(e.getObj()));


	}

	/**
	 * Sends code "281" for one instrument and securities account; posiId goes into seq.
	 */
	@Override
	public void TransferPosi(String marketGrp, String investorId,
			String secAccountId, int volume, int posiId, int operationType,
			PComponent.Instrument instrument) throws MException {

		MEvent e = new MEvent();

		// 获取操作用户
		PBase.OpUser u = baseApi.getOpUser();

		// 请求参数构造
		PMainTenance.TransferPositionRequest.Builder tpr = PMainTenance.TransferPositionRequest.newBuilder(); 
		tpr.setOpUser(u); 
		tpr.setMarketGrp(marketGrp);
		tpr.setInvestorId(investorId);
		tpr.setSecAccntId(secAccountId);
		tpr.setVolume(volume);
		tpr.setInstrument(instrument);
		tpr.setSeq(posiId);
		tpr.setOperationType(operationType);

		e.setObj(tpr.build());
		action(os, "281", e); 
		checkStatus(PBase.OpStatus.class.cast(e.getObj()));	
	}

	/**
	 * Sends code "288" with avaId in seq; no status check follows and the reply is not read here.
	 */
	@Override
	public void getTransferFund(String marketGrp, String investorId,
			String currencyId, int avaId) throws MException {
		MEvent e = new MEvent();

		// 获取操作用户
		PBase.OpUser u = baseApi.getOpUser();

		// 查询条件参数构造
		PMainTenance.GetTransferFundRequest.Builder tfr = PMainTenance.GetTransferFundRequest.newBuilder(); 
		tfr.setOpUser(u);
		tfr.setMarketGrp(marketGrp);
		tfr.setInvestorId(investorId);
		tfr.setCurrency(currencyId);
		tfr.setSeq(avaId);

		e.setObj(tfr.build());
		action(os, "288", e); 

	}

	/**
	 * The parameter order is investorId before marketGrp, the reverse of most methods here. Sends
	 * code "289" without an instrument.
	 */
	@Override
	public void getTransferPosi(String investorId, String marketGrp,
			int posiAvaId) throws MException {
		
		MEvent e = new MEvent();
		
		// 获取操作用户
		PBase.OpUser u = baseApi.getOpUser();

		// 查询条件参数构造
		PMainTenance.GetTransferPositionRequest.Builder tfr = PMainTenance.GetTransferPositionRequest.newBuilder(); 
		tfr.setOpUser(u);
		tfr.setMarketGrp(marketGrp);
		tfr.setInvestorId(investorId);
		tfr.setSeq(posiAvaId);

		e.setObj(tfr.build());
		action(os, "289", e);		
	}
	/**
	 * Uses the same code "289" as getTransferPosi but adds an instrument made from code and
	 * market; the builder is passed directly, so it is built into the request at that point.
	 */
	@Override
	public void getTransferPosition(String code,String market,String investorId, String marketGrp,
			int posiAvaId) throws MException {
		MEvent e = new MEvent();
		// 获取操作用户
		PBase.OpUser u = baseApi.getOpUser();
		
		PComponent.Instrument.Builder in = PComponent.Instrument.newBuilder(); 
		in.setSecurityId(code);
		in.setMarket(market);
		PMainTenance.GetTransferPositionRequest.Builder tfr = PMainTenance.GetTransferPositionRequest.newBuilder(); 
		tfr.setOpUser(u);
		tfr.setInstrument(in);
		tfr.setMarketGrp(marketGrp);
		tfr.setInvestorId(investorId);
		tfr.setSeq(posiAvaId);

		e.setObj(tfr.build());
		action(os, "289", e); 
	}

	/**
	 * Sends a SyncAccountingRequest under code "293" carrying only user, market group and
	 * investor.
	 */
	@Override
	public void getTransferResult(String investorId, String marketGrp)
			throws MException {
		MEvent e = new MEvent();
		// 获取操作用户
		PBase.OpUser u = baseApi.getOpUser();
		
		
		PMainTenance.SyncAccountingRequest.Builder tfr = PMainTenance.SyncAccountingRequest.newBuilder();
		tfr.setOpUser(u);
		tfr.setMarketGrp(marketGrp);
		tfr.setInvestorId(investorId);
		e.setObj(tfr.build());
		action(os, "293", e); 
		checkStatus(PBase.OpStatus.class.cast(e.getObj()));
	}

	/**
	 * Reuses code "281" and the request type of TransferPosi but leaves the securities account and
	 * instrument unset, so those fields keep their protobuf defaults.
	 */
	@Override
	public void TransferAllPosi(String marketGrp, String investorId,int volume, int posiId, int operationType)
			throws MException {
		MEvent e = new MEvent();

		// 获取操作用户
		PBase.OpUser u = baseApi.getOpUser();

		// 请求参数构造
		PMainTenance.TransferPositionRequest.Builder tpr = PMainTenance.TransferPositionRequest.newBuilder(); 
		tpr.setOpUser(u); 
		tpr.setMarketGrp(marketGrp);
		tpr.setInvestorId(investorId);
		tpr.setVolume(volume);

		tpr.setSeq(posiId);
		tpr.setOperationType(operationType);

		e.setObj(tpr.build());
		action(os, "281", e); 
		checkStatus(PBase.OpStatus.class.cast(e.getObj()));	
	}


}
