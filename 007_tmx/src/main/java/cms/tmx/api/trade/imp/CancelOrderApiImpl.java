/*
 * Cancels orders through two services. submit forwards a ready-made cancel request to the order
 * service define with code "211". etfCancelOrder builds a cross-order cancel with a buy side and a
 * sell side of the same quantity. It sends that cancel to the ETF trade service define with code
 * "221" and returns the numeric status from the reply.
 */
package cms.tmx.api.trade.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.TradeServiceDefines;
import cms.tmx.api.mng.imp.BaseApiImpl;
import cms.tmx.api.trade.ICancelOrderApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.message.PField;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.define.MxDict;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class CancelOrderApiImpl extends CallApi implements ICancelOrderApi {
	@Inject
	private TradeServiceDefines.OrderServiceDefine hs;
	@Inject
	private BaseApiImpl bmi;
	@Inject
	private TradeServiceDefines.EtfTradeServiceDefine etf;
	

	@Override
	public void submit(PMessage.OrderCancelRequest orderCancel) throws MException {
		MEvent me = new MEvent();
		me.setObj(orderCancel);
		action(hs, "211", me);
		// The cast raises ClassCastException if the reply is not an OpStatus, before any status
		// check runs.
		checkStatus(PBase.OpStatus.class.cast(me.getObj()));
	}
	
	/**
	 * synchronized lets only one ETF cancel run at a time on this singleton.
	 */
	@Override
	public synchronized int etfCancelOrder(String accntId, String secAccntId, int buynum, POrderService.CrossOrder order, PComponent.Instrument instrument) throws MException {
		// buynum is the quantity for both sides. The single built OrderQtyData is shared by both,
		// which is fine because built protobuf messages are immutable.
		PComponent.OrderQtyData.Builder ob1 = PComponent.OrderQtyData.newBuilder();
		ob1.setOrderQty(buynum);
		PComponent.OrderQtyData od = ob1.build();
		
		PComponent.SideCrossOrdCxl.Builder sb1 = PComponent.SideCrossOrdCxl.newBuilder();
		sb1.setSide(PField.Side.SIDE_BUY);
		sb1.setOrderQtyData(od);
		PComponent.SideCrossOrdCxl s1 = sb1.build();
		
		PComponent.SideCrossOrdCxl.Builder sb2 = PComponent.SideCrossOrdCxl.newBuilder();
		sb2.setSide(PField.Side.SIDE_SELL);
		sb2.setOrderQtyData(od);
		PComponent.SideCrossOrdCxl s2 = sb2.build();
		
		List<PComponent.SideCrossOrdCxl> cxlSitList = new LinkedList<PComponent.SideCrossOrdCxl>();
		cxlSitList.add(s1);
		cxlSitList.add(s2);
		
		PMessage.CrossOrderCancelRequest.Builder ccsBuilder = PMessage.CrossOrderCancelRequest.newBuilder();
		ccsBuilder.setOpUser(bmi.getOpUser());
		ccsBuilder.setCrossId(order.getCrossId());
		// The cross id and the host cross id both take the order's cross id.
		ccsBuilder.setHostCrossId(order.getCrossId());
		ccsBuilder.setCrossType(order.getCrossType());
		ccsBuilder.addAllCxlSide(cxlSitList);
		ccsBuilder.setInstrument(instrument);
		ccsBuilder.setExtAccntId(accntId);
		ccsBuilder.setExtSecAccntId(secAccntId);
		PMessage.CrossOrderCancelRequest req = ccsBuilder.build();
		MEvent me = new MEvent();
		// The user id goes on the event under MxDict.USER_ID, in addition to the operator user
		// already set inside the request.
		me.put(MxDict.USER_ID, bmi.getOpUser().getUserId());
		me.setObj(req);
		action(etf, "221", me);
		checkStatus(me.getObj());
		// After the check, the same reply object is read as an OpStatus and its status code is
		// returned to the caller.
		PBase.OpStatus status = PBase.OpStatus.class.cast(me.getObj());
		return status.getStatus();
	}
}
