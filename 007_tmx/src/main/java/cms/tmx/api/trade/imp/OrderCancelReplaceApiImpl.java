/*
 * Sends order amendments to the trade services. submit forwards a ready amendment request through
 * orderServiceDefine. etfCancelReplaceOrder builds a two-leg cross amendment from prices,
 * quantities and an existing cross order, then sends it through etfTradeServiceDefine with the
 * user id in the event. In both, action replaces the request in the event with the reply, which
 * checkStatus then examines.
 */
package cms.tmx.api.trade.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.TradeServiceDefines;
import cms.tmx.api.mng.imp.BaseApiImpl;
import cms.tmx.api.trade.IOrderCancelReplaceApi;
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

/**
 * 
 * @tag 委托
 *
 */
@Creatable
@Singleton
public class OrderCancelReplaceApiImpl extends CallApi implements IOrderCancelReplaceApi {
	@Inject
	private TradeServiceDefines.OrderServiceDefine orderServiceDefine;
	@Inject
	private BaseApiImpl baseApiImpl;
	@Inject
	private TradeServiceDefines.EtfTradeServiceDefine etfTradeServiceDefine;
	/**
	 * 提交改单委托
	 * @param orderCancelReplace 改单请求
	 * @throws MException 
	 */
	@Override
	public void submit(PMessage.OrderCancelReplaceRequest orderCancelReplace) throws MException {
		MEvent event = new MEvent();
		event.setObj(orderCancelReplace);
		this.action(orderServiceDefine, "212", event);
		// The reply is cast to OpStatus, so a reply of any other type fails with
		// ClassCastException before checkStatus runs.
		this.checkStatus(PBase.OpStatus.class.cast(event.getObj()));
	}
	
	/**
	 * 提交交叉订单改单（一买一卖）
	 */
	@Override
	public synchronized int etfCancelReplaceOrder(final String accntId, final String secAccntId,
			final double buyprice, final int buynum, final double sellprice, final int sellnum,
			PComponent.Instrument instrument, POrderService.CrossOrder order, PComponent.ExecMode mode) throws MException {
		
		// Legs are built buy first, then sell, the same order that
		// NewOrderSingleApiImpl.etfNewOrder uses.
		PComponent.SideCrossOrdMod.Builder sb1 = PComponent.SideCrossOrdMod.newBuilder();
		sb1.setSide(PField.Side.SIDE_BUY);
		sb1.setPrice(buyprice);
		sb1.setOrderQty(buynum);
		PComponent.SideCrossOrdMod s1 = sb1.build();
		
		PComponent.SideCrossOrdMod.Builder sb2 = PComponent.SideCrossOrdMod.newBuilder();
		sb2.setSide(PField.Side.SIDE_SELL);
		sb2.setPrice(sellprice);
		sb2.setOrderQty(sellnum);
		PComponent.SideCrossOrdMod s2 = sb2.build();
		List<PComponent.SideCrossOrdMod> modSitList = new LinkedList<PComponent.SideCrossOrdMod>();
		modSitList.add(s1);
		modSitList.add(s2);
		
		PMessage.CrossOrderCancelReplaceRequest.Builder ccsBuilder = PMessage.CrossOrderCancelReplaceRequest.newBuilder();
		ccsBuilder.setOpUser(baseApiImpl.getOpUser());
		// Cross id and cross type come from the existing order; legs, accounts, instrument and
		// exec mode come from the arguments.
		ccsBuilder.setCrossId(order.getCrossId());
		ccsBuilder.setHostCrossId(order.getCrossId());
		ccsBuilder.setCrossType(order.getCrossType());
		ccsBuilder.addAllModSide(modSitList);
		ccsBuilder.setOrdType(PField.OrdType.ORD_TYPE_LIMIT); //限价
		ccsBuilder.setInstrument(instrument);
		ccsBuilder.setExtAccntId(accntId);
		ccsBuilder.setExtSecAccntId(secAccntId);
		ccsBuilder.setExecMode(mode);
		PMessage.CrossOrderCancelReplaceRequest req = ccsBuilder.build();
	
		MEvent event = new MEvent();
		event.put(MxDict.USER_ID, baseApiImpl.getOpUser().getUserId());
		event.setObj(req);
		
		this.action(etfTradeServiceDefine, "222", event);
		// The status check runs on the raw reply. The same reply is then cast to OpStatus, and its
		// numeric status is returned to the caller.
		this.checkStatus(event.getObj());
		
		PBase.OpStatus status = PBase.OpStatus.class.cast(event.getObj());
		return status.getStatus();
	}
}
