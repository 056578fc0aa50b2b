/*
 * Sends new orders to the trade services through the inherited action call. Each method puts a
 * request message into an MEvent, calls action with a service definition and a code, then reads
 * the reply back out of the same event and passes it to checkStatus. Single and batch orders go
 * through orderServiceDefine. Cross orders and their amendments go through etfTradeServiceDefine
 * and also carry the operator's user id in the event. The cross-order methods are synchronized on
 * this singleton, so only one of them runs at a time, while submit and batchSubmit are not
 * synchronized.
 */
package cms.tmx.api.trade.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.TradeServiceDefines;
import cms.tmx.api.mng.imp.BaseApiImpl;
import cms.tmx.api.trade.INewOrderSingleApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.message.PField;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.define.MxDict;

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
public class NewOrderSingleApiImpl extends CallApi implements INewOrderSingleApi {
	@Inject
	private TradeServiceDefines.OrderServiceDefine orderServiceDefine;
	@Inject
	private BaseApiImpl baseApiImpl;
	@Inject
	private TradeServiceDefines.EtfTradeServiceDefine etfTradeServiceDefine;
	/**
	 * Injected with the same type as orderServiceDefine; only the NewOrderSingle overload of
	 * newFutureOrder uses it.
	 */
	@Inject
	private TradeServiceDefines.OrderServiceDefine singleOrderServiceDefine;
	
	
	/**
	 * 提交订单
	 * 
	 * @param newOrder 订单
	 * @throws MException 
	 */
	@Override
	public String submit(PMessage.NewOrderSingle newOrder) throws MException {
		MEvent event = new MEvent();
		event.setObj(newOrder);
		this.action(orderServiceDefine, "210", event);
		// After action the event holds the reply rather than the request, so the cast expects an
		// OpStatus; its attachment is read only after checkStatus has been called on it.
		PBase.OpStatus opStatus = PBase.OpStatus.class.cast(event.getObj());
		this.checkStatus(opStatus);
		return opStatus.getAttachment();
	}

	/**
	 * 批量提交订单
	 * 
	 * @param newOrder 订单
	 * @throws MException 
	 */
	@Override
	public void batchSubmit(PMessage.NewOrderBatchRequest newOrder) throws MException {
		MEvent event = new MEvent();
		event.setObj(newOrder);
		this.action(orderServiceDefine, "230", event);
		// The batch reply wraps its status, and nothing from the reply is returned beyond that
		// check.
		PMessage.NewOrderBatchResponse resp = PMessage.NewOrderBatchResponse.class.cast(event.getObj());
		this.checkStatus(resp.getStatus());
	}
	
	
	/**
	 * 提交交叉订单（一买一卖）
	 * 
	 */
	@Override
	public synchronized void etfNewOrder(final String accntId, final String secAccntId, 
			final double buyprice, final int buynum, final double sellprice, final int sellnum,
			PComponent.Instrument instrument, PComponent.ExecMode mode) throws MException {
		
		// The instrument, limit order type, accounts and exec mode set here apply to both legs;
		// only side, price and quantity differ per leg.
		PMessage.NewOrderCross.Builder data = PMessage.NewOrderCross.newBuilder();
		data.setOpUser(baseApiImpl.getOpUser());
		data.setInstrument(instrument);
		data.setOrdType(PField.OrdType.ORD_TYPE_LIMIT); //限价
		data.setCrossType(1);
		data.setExtAccntId(accntId);
		data.setExtSecAccntId(secAccntId);
		data.setExecMode(mode);
		
		// The buy leg is added before the sell leg, so the mod-side list is ordered buy then sell:
		// buyprice 10.5 with buynum 100 and sellprice 10.6 with sellnum 200 gives two entries in
		// that order.
		PComponent.SideCrossOrdMod.Builder sb1 = PComponent.SideCrossOrdMod.newBuilder();
		sb1.setSide(PField.Side.SIDE_BUY);
		sb1.setPrice(buyprice);
		sb1.setOrderQty(buynum);
		PComponent.SideCrossOrdMod s1 = sb1.build();
		data.addModSide(s1);
		
		PComponent.SideCrossOrdMod.Builder sb2 = PComponent.SideCrossOrdMod.newBuilder();
		sb2.setSide(PField.Side.SIDE_SELL);
		sb2.setPrice(sellprice);
		sb2.setOrderQty(sellnum);
		PComponent.SideCrossOrdMod s2 = sb2.build();
		data.addModSide(s2);
		
		PMessage.NewOrderCross req = data.build();
	
		MEvent event = new MEvent();
		// Unlike submit, cross requests also put the user id into the event itself, taken from the
		// same op user that goes into the message.
		event.put(MxDict.USER_ID, baseApiImpl.getOpUser().getUserId());
		event.setObj(req);
		
		this.action(etfTradeServiceDefine, "220", event);
		// Here the raw reply object goes to checkStatus without a cast.
		this.checkStatus(event.getObj());
	}
	
	/**
	 * 提交交叉订单
	 * @param req 交叉订单请求
	 * @throws MException
	 */
	@Override
	public synchronized void newFutureOrder(PMessage.NewOrderCross req) throws MException{
			
			MEvent event = new MEvent();
			// Sends an already built cross request unchanged, so the caller must fill op user,
			// legs and accounts.
			event.put(MxDict.USER_ID, baseApiImpl.getOpUser().getUserId());
			event.setObj(req);
			
			this.action(etfTradeServiceDefine, "220", event);
			this.checkStatus(event.getObj());
			
	}
	/**
	 * 提交交叉订单改单
	 * @param req 改单请求
	 * @throws MException
	 */
	@Override
	public synchronized void CancelReplaceFutureOrder(PMessage.CrossOrderCancelReplaceRequest req) throws MException{
		MEvent event = new MEvent();
		event.put(MxDict.USER_ID, baseApiImpl.getOpUser().getUserId());
		event.setObj(req);
		
		// Uses the cross service with code "222", the same path that
		// OrderCancelReplaceApiImpl.etfCancelReplaceOrder takes.
		this.action(etfTradeServiceDefine, "222", event);
		this.checkStatus(event.getObj());
	}
	
	/**
	 * 提交单笔订单
	 * @param req 订单
	 * @throws MException
	 */
	@Override
	public synchronized void newFutureOrder(PMessage.NewOrderSingle req) throws MException {
	
			MEvent event = new MEvent();
			// Same code as submit, but it goes through singleOrderServiceDefine with the user id
			// in the event, and nothing is returned.
			event.put(MxDict.USER_ID, baseApiImpl.getOpUser().getUserId());
			event.setObj(req);
			this.action(singleOrderServiceDefine, "210", event);
			this.checkStatus(event.getObj());
	}
}
