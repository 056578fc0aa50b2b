/*
 * Turns file-driven order events into trade service requests for single limit orders, single
 * cancels, batch orders and batch cancels. Each public method reads fields from an MEvent or its
 * children and prefixes client ids as "file|<fund account>|<id>". It resolves external cash and
 * securities account ids through the margin account map, calls TradeServiceApi, and writes the
 * outcome back onto the same events as error_code, erroe_msg and a reply topic. A validation
 * failure fills those fields and returns early, and most account failures also post a MESSAGE_LOG
 * event. A reference-item map keyed by code plus market is loaded once reference data is done,
 * either in init or from a listener.
 */
package cms.tmx.file.order.api;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.file.order.define.TranCode;
import cms.tmx.file.order.utils.ConvertUtils;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.OpStatus;
import cms.tmx.http.api.strategy.api.TradeServiceApi;
import cms.tmx.http.api.strategy.dto.MarketIndicator;
import cms.tmx.http.api.strategy.dto.NewOrderSingle;
import cms.tmx.http.api.strategy.dto.OrdType;
import cms.tmx.http.api.strategy.dto.OrderCancelRequest;
import cms.tmx.http.api.trade.dto.DoListCancelReq;
import cms.tmx.http.api.trade.dto.DoNewOrderListReq;
import cms.tmx.http.api.trade.dto.OrdLeg;
import cms.tmx.http.api.trade.dto.Orders;
import cms.tmx.query.current.models.MarginAccountMap;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class TradeApiNew {
	/**
	 * Receives every built request; each caller catches its MException and turns it into reply
	 * fields rather than rethrowing.
	 */
	@Inject
	private TradeServiceApi api;

	/**
	 * Supplies the op user stamped on every request built here.
	 */
	@Inject
	private HttpBaseApi apiBase;

	/**
	 * Reference data source: getItem(market, code) gives the symbol name and security type, and
	 * doneProperty tells whether loading has finished.
	 */
	@Inject
	protected IRefDataMng refMng;

	// 保证金账户映射
	@Inject
	private MarginAccountMap marginAccMap;

	/**
	 * Used two ways here: postEvent for MESSAGE_LOG messages, and sendEvent for SAVE_ORDER_FUNDID.
	 */
	@Inject
	private MEventService es;

	/**
	 * Keyed by String.valueOf(code) followed by the market with no separator, so code "000001" and
	 * market "M" give "000001M".
	 */
	private Map<String, RefItem> map = new HashMap<>();

	/**
	 * Kept in a field so the same instance is registered on doneProperty; it only forwards to
	 * onRefDoneChanged.
	 */
	private ChangeListener<? super Boolean> refListener = new ChangeListener<Boolean>() {

		@Override
		public void changed(final ObservableValue<? extends Boolean> observable, final Boolean oldValue,
				final Boolean newValue) {
			TradeApiNew.this.onRefDoneChanged(observable, oldValue, newValue);
		}
	};

	private static final Logger logger = LogManager.getLogger(TradeApiNew.class);

	/**
	 * Only one branch runs: if reference data is not done yet, loading waits for the listener;
	 * otherwise the map is filled at once.
	 */
	@PostConstruct
	private void init() {
		if (!this.refMng.doneProperty().get()) {
			this.refMng.doneProperty().addListener(this.refListener);
		} else {
			// Only STOCK, BOND and FUND items are loaded; a later item with the same key replaces
			// the earlier one.
			Collection<RefItem> items= refMng.getItems("STOCK","BOND","FUND");
			items.forEach((item)->{
				map.put(new StringBuilder(String.valueOf(item.getCode())).append(item.getMarket()).toString(), item);
			});
		}
	}
	
	/**
	 * Checks run in a fixed order (market indicator, reference item, securities account, cash
	 * account) and the first failure fills the reply fields and returns. On success the event gets
	 * error_code "1", the order id from the service and setOK. The account failures also set code
	 * -1 and post a log message; the indicator, reference and service failures only fill the reply
	 * fields.
	 */
	public void newOrderSingle(MEvent e) throws MException {
		String uuid = e.getStr("file.manipulate.record.uuid");
		String investorId = e.getStr("fund_acct");// 投资者ID
		String market = ConvertUtils.getMarket(e.getStr("market_code"));
		String investorSecId = e.getStr("holder_acc_no"); // 投资者证券账户
		double price = e.getDouble("price");// 申报价格
		String sec_code = e.getStr("sec_code");// 证券代码
		int count = e.getInt("count");
		// An empty mapped value is treated as an unknown indicator and rejects the order before
		// any lookup.
		String marketIndicate = MarketIndicator.getValue(e.getStr("market_indicator"));
		if(marketIndicate.isEmpty()) {
			e.put("order_id", "单笔委托失败");
			e.put("error_code", "-1");
			e.put("erroe_msg", "未知的业务标识");
			e.put("invest_id", investorId);
			// In the reply, the security code is stored under market_code.
			e.put("market_code", sec_code);
			e.put("topic", "response_entrust_confirm");
			return;
		}

		String client_seq = e.getStr("client_seq");// 客户委托唯一编号
		
		// Looked up with the converted market, not the raw market_code field.
		RefItem item=refMng.getItem(market,sec_code);
		if(item==null) {
			e.put("order_id", "单笔委托失败");
			e.put("error_code", "-1");
			e.put("erroe_msg", "securityId:"+sec_code+",market:"+market+",未获取到静态行情");
			e.put("invest_id", investorId);
			e.put("market_code", sec_code);
			e.put("topic", "response_entrust_confirm");
			return;
		}

		NewOrderSingle order = new NewOrderSingle();
		
		order.setOpUser(apiBase.getHttpOpUser());
		
		Instrument inst=new Instrument();
		inst.setSecurityId(sec_code);
		inst.setMarket(market);
		inst.setMarketIndicator(marketIndicate);
		if(item!=null) {
			inst.setSymbol(item.getName());
			inst.setSecurityType(item.getType());
		}
		// The same fixed applId and market group are set on every request and leg built in this
		// class.
		inst.setApplId("750");
		inst.setMarketGroup("CCS");
		order.setInstrument(inst);
		order.setOrdType(OrdType.ORD_TYPE_LIMIT);
		order.setOrderQty(count);
		order.setPrice(price);

		// With fund account "A1" and client_seq "17" this gives "file|A1|17"; cancelOrderSingle
		// builds the same string, so a cancel can refer back to this order.
		client_seq = new StringBuilder("file|").append(investorId).append("|")
				.append(client_seq).toString();
		order.setClOrdId(client_seq);

		String extSecAccntId = "";
		String extCashAccntId = "";
		// A missing account and an empty external id fail the same way. Securities is checked
		// first, so its message wins when both are missing.
		FundAccount fundAcc = this.marginAccMap.getFundAcc(investorId);
		if (fundAcc != null) {
			extCashAccntId = fundAcc.getNewCashAccntId();
		}
		SecAccount secAccount = this.marginAccMap.getSecAcc(investorSecId);
		if (secAccount != null) {
			extSecAccntId = secAccount.getExtSecAccntId();
		}
		if (extSecAccntId.isEmpty()) {
			e.setCode(-1);
			e.put("error_code", "-1");
			e.put("erroe_msg", "證券账户:" + investorSecId + " 无权限或者登录失败");
			e.put("order_id", "单笔委托失败");
			e.put("invest_id", investorId);
			e.put("market_code", sec_code);
			e.put("topic", "response_entrust_confirm");
			MEvent eventErrorMsg = new MEvent();
			eventErrorMsg.setDesc("證券账户:" + investorSecId + " 无权限或者登录失败");
			es.postEvent(MxTopic.MESSAGE_LOG,eventErrorMsg);
			return;
		}
		if (extCashAccntId.isEmpty()) {
			e.setCode(-1);
			e.put("error_code", "-1");
			e.put("erroe_msg", "资金账户:" + investorId + " 无权限或者登录失败");
			e.put("order_id", "单笔委托失败");
			e.put("invest_id", investorId);
			e.put("market_code", sec_code);
			e.put("topic", "response_entrust_confirm");
			MEvent eventErrorMsg = new MEvent();
			eventErrorMsg.setDesc("资金账户:" + investorId + " 无权限或者登录失败");
			es.postEvent(MxTopic.MESSAGE_LOG,eventErrorMsg);
			return;
		}
		order.setAccount(investorId);
		order.setInvestorSecId(investorSecId);
		order.setExtCashAccntId(extCashAccntId);
		order.setExtSecAccntId(extSecAccntId);
		// fundAcc cannot be null here, because a non-empty extCashAccntId is only set when the
		// lookup succeeded.
		order.setTradePlatformId(fundAcc.getCounterId());

		// Read only to log the elapsed time after the service call.
		long startTime=e.getLong("file.manipulate.record.start.time");
		e.put(MxDict.FUND_ACCOUNT, fundAcc);
		// Sent before the service call, so the fund account is saved even when the order is later
		// rejected.
		es.sendEvent(MxTopic.SAVE_ORDER_FUNDID, e);
		
		String orderId="";
		try {
			logger.info(new StringBuilder("[").append(uuid).append("]").append("开始调用后台接口，下单笔委托: ").append(e.entrySet()).toString());
			// Only MException is caught; any other exception leaves this method with the event
			// partly filled.
			OpStatus op = api.newOrderSingle(order);
			logger.info(new StringBuilder("[").append(uuid).append("]").append("从开始到下单耗时: ").append(System.currentTimeMillis()-startTime).toString());
			orderId=op.getData();
		} catch (MException ex) {
			e.put("order_id", "单笔委托失败");
			e.put("error_code", ex.getCode());
			e.put("erroe_msg", ex.getMessage());
			e.put("invest_id", investorId);
			e.put("market_code", sec_code);
			e.put("topic", "response_entrust_confirm");
			return;
		}

		// A success reply uses the same keys as the failure replies, so consumers read one shape.
		e.put("error_code", "1");
		e.put("erroe_msg", "单笔委托成功");
		e.put("order_id", orderId);
		e.put("invest_id", investorId);
		e.put("market_code", sec_code);
		e.put("topic", "response_entrust_confirm");
		e.setOK();

	}

	/**
	 * Only the fund account is checked; no securities account or reference data is needed. The
	 * client id is rebuilt as "file|<fund account>|<client_seq>" and used as both the original and
	 * the new client order id, with entrust_no as the order id.
	 */
	public void cancelOrderSingle(MEvent e) throws MException {
		String uuid = e.getStr("file.manipulate.record.uuid");
		String investorId = e.getStr("fund_acct");// 投资者ID
		String orderId = e.getStr("entrust_no");
		
		String client_seq = e.getStr("client_seq");// 客户委托唯一编号
		client_seq = new StringBuilder("file|").append(investorId).append("|")
				.append(client_seq).toString();
		
		OrderCancelRequest req=new OrderCancelRequest();
		req.setOpUser(apiBase.getHttpOpUser());
		
		String extCashAccntId = "";
		FundAccount fundAcc = this.marginAccMap.getFundAcc(investorId);
		if (fundAcc != null) {
			extCashAccntId = fundAcc.getNewCashAccntId();
		}
		if (extCashAccntId.isEmpty()) {
			e.setCode(-1);
			e.put("error_code", "-1");
			e.put("erroe_msg", "资金账户:" + investorId + " 无权限或者登录失败");
			e.put("order_id", "单笔撤单失败");
			e.put("invest_id", investorId);
			e.put("topic", "response_entrust_cancel_confirm");
			MEvent eventErrorMsg = new MEvent();
			eventErrorMsg.setDesc("资金账户:" + investorId + " 无权限或者登录失败");
			es.postEvent(MxTopic.MESSAGE_LOG, eventErrorMsg);
			return;
		} 
		
		Instrument inst=new Instrument();
		inst.setApplId("750");
		inst.setMarketGroup("CCS");
		req.setInstrument(inst);
		req.setOrderId(orderId);
		req.setOrigClOrdId(client_seq);
		req.setClOrdId(client_seq);
		req.setExtCashAccntId(extCashAccntId);
		// Safe to dereference: an empty cash id, including the null-account case, has already
		// returned.
		req.setTradePlatformId(fundAcc.getCounterId());
		logger.info(new StringBuilder("[").append(uuid).append("]").append("开始调用后台接口，新框架单笔撤单: ").append(e.entrySet()).toString());

		// The elapsed time is logged before the cancel call, so it measures time up to the request
		// and not the service round trip.
		long startTime=e.getLong("file.manipulate.record.start.time");
		logger.info(new StringBuilder("[").append(uuid).append("]").append("从开始到调用撤单耗时: ").append(System.currentTimeMillis()-startTime).toString());
		try {
			api.orderCancel(req);
		} catch (MException ex) {
			e.put("error_code", ex.getCode());
			e.put("erroe_msg", ex.getMessage());
			e.put("invest_id", investorId);
			e.put("order_id", orderId);
			e.put("topic", "response_entrust_cancel_confirm");
			return;
		}
		
		
		e.put("error_code", "1");
		e.put("erroe_msg", "请求成功");
		e.put("invest_id", investorId);
		e.put("order_id", orderId);
		e.put("topic", "response_entrust_cancel_confirm");
		
	}
	
	/**
	 * Only children whose function code is BATCH_ENTRUST_MARGIN become legs, but both success and
	 * failure replies are written to every child. All legs must share one cl_list_id and one fund
	 * account, and any failing child aborts the whole batch. The parent then gets
	 * onBatchEntrustError and every child a failure via buildBatchEntrusEventError, so no partial
	 * batch is sent.
	 */
	@SuppressWarnings("unchecked")
	public void newOrderList(MEvent e) throws MException {
		// 批量委托文件获取
		List<MEvent> batchlist = e.children.stream().filter(val -> val.getFunctionCode() == TranCode.BATCH_ENTRUST_MARGIN)
				.collect(Collectors.toList());
		HashSet<String> clListIds = new HashSet<>(); // 自定义批次号
		HashSet<String> accounts = new HashSet<>(); // 资金账号
		String clListID = "";
		String extCashAccntId = "";
		String uuid = e.getStr("file.manipulate.record.uuid");
		logger.error(new StringBuilder("批量下单开始,size:").append(batchlist.size()).append(" uuid:").append(uuid).toString());
		List<OrdLeg> tradeItems = new ArrayList<>();
		String investorId = "";
		for (MEvent mEvent : batchlist) {
			// Each batch child is marked -1 before validation; the success path sets only the
			// parent OK and fills the children's reply fields.
			mEvent.setCode(-1);
			investorId = mEvent.getStr("fund_acct");// 投资者ID
			String investorSecId = mEvent.getStr("holder_acc_no"); // 投资者证券账户
			String clOrderId = mEvent.getStr("cl_order_id");// 委托代码
			String marketIndicate = MarketIndicator.getValue(mEvent.getStr("market_indicator"));
			if(marketIndicate.isEmpty()) {
				onBatchEntrustError(e, investorId, "", "未知的业务标识");
				onErrorTip("未知的业务标识");
				// 如果有一条委托验证失败退出校验，返回提示本批次全部委托失败，并且标示这一条的失败原因
				buildBatchEntrusEventError(e, "未知的业务标识");
				return;
			} 
			double price = mEvent.getDouble("price");// 申报价格
			// Quantity is read as a double here, while the single order reads an int.
			double count = mEvent.getDouble("count");// 委托数量
			clListID = mEvent.getStr("cl_list_id");
			// The parent keeps the raw, unprefixed id; after the loop it holds the last child's
			// value.
			e.put("cl_list_id", new String(clListID));
			clListID = new StringBuilder("file|").append(investorId).append("|").append(clListID)
					.toString();
			// Because the prefix includes the fund account, "B1" under "A1" and "B1" under "A2"
			// become two entries and fail this check before the account check runs.
			clListIds.add(clListID);
			clOrderId = new StringBuilder("file|").append(investorId).append("|").append(clOrderId)
					.toString();
			

			if (clListIds.size() > 1) {
				onBatchEntrustError(e, investorId, "", "一个批量单文件只允许下一个自定义批次号的批量单");
				buildBatchEntrusEventError(e, "一个批量单文件只允许下一个自定义批次号的批量单");
				return;
			}
			
			String market = ConvertUtils.getMarket(mEvent.getStr("market_code"));
			String securityId = mEvent.getStr("sec_code");
			RefItem refItem=refMng.getItem(market, securityId);
			if(refItem==null) {
				String errorMsg="securityId:"+securityId+",market:"+market+",未获取到静态行情";
				onBatchEntrustError(e,investorId,"",errorMsg);
				onErrorTip(errorMsg);
				buildBatchEntrusEventError(e, errorMsg);
				return;
			}
			
			OrdLeg leg=new OrdLeg();
			Instrument inst=new Instrument();
			inst.setSecurityId(securityId);
			inst.setSymbol(refItem.getName());
			inst.setMarketGroup("CCS");
			inst.setMarket(market);
			inst.setSecurityType(refItem.getType());
			inst.setMarketIndicator(marketIndicate);
			inst.setApplId("750");
			leg.setInstrument(inst);
			leg.setClOrdId(clOrderId);
			leg.setOrdType(OrdType.ORD_TYPE_LIMIT);
			leg.setOrderQty(count);
			leg.setPrice(price);
			
			String extSecAccntId = "";
			// Looked up for every child; accounts only records ids whose lookup succeeded.
			FundAccount fundAcc = this.marginAccMap.getFundAcc(investorId);
			if (fundAcc != null) {
				extCashAccntId = fundAcc.getNewCashAccntId();
			}
			SecAccount secAccount = this.marginAccMap.getSecAcc(investorSecId);
			if (secAccount != null) {
				extSecAccntId = secAccount.getExtSecAccntId();
			}
			
			// Each found account is saved on its own new event, not on the parent or the child.
			if (fundAcc != null) {
				accounts.add(investorId);
				MEvent eventAcc=new MEvent();
				eventAcc.put(MxDict.FUND_ACCOUNT, fundAcc);
				es.sendEvent(MxTopic.SAVE_ORDER_FUNDID, eventAcc);
			}
			
			// A second distinct fund account stops the batch with a single-account error.
			if (accounts.size() > 1) {
				String errorMsg = "批量委托失败   一个批量单文件只允许下一个资金账号的批量单";
				onBatchEntrustError(e, investorSecId, "", errorMsg);
				onErrorTip(errorMsg);
				buildBatchEntrusEventError(e, errorMsg);
				return;
			}

			if (extSecAccntId.isEmpty()) {
				String errorMsg="证券账户账户:" + investorSecId + " 无权限或者登录失败";
				onBatchEntrustError(e, investorSecId, "", errorMsg);
				onErrorTip(errorMsg);
				buildBatchEntrusEventError(e, errorMsg);
				return;
			}
			
			if (extCashAccntId.isEmpty()) {
				String errorMsg="资金账户账户:" + investorId + " 无权限或者登录失败";
				onBatchEntrustError(e, investorId, "", errorMsg);
				onErrorTip(errorMsg);
				buildBatchEntrusEventError(e, errorMsg);
				return;
			}
			
			leg.setExtCashAccntId(extCashAccntId);
			leg.setExtSecAccntId(extSecAccntId);
			
			tradeItems.add(leg);
		}
		
		
		// Every validation failure returns inside the loop, so this is reached only when no child
		// had the batch function code.
		if (tradeItems.size() == 0) {
			onBatchEntrustError(e, "", "", "批量委托失败   无校验通过的批量单");
			onErrorTip("批量委托失败   无校验通过的批量单");
			buildBatchEntrusEventError(e, "批量委托失败   无校验通过的批量单");
			return;
		}
		
		Orders orders=new Orders();
		orders.setOrdLeg(tradeItems);
		// The request's trade platform is taken from the last batch child's fund account.
		FundAccount fundAcc = this.marginAccMap.getFundAcc(investorId);
		DoNewOrderListReq req=new DoNewOrderListReq();
		req.setOrders(orders);
		req.setOpUser(apiBase.getHttpOpUser());
		req.setMarketGrp("CCS");
		req.setApplId("750");
		req.setClListId(clListID);
		req.setTradePlatformId(fundAcc.getCounterId());
		
		OpStatus status;
		try {
			// On success the parent's list fields are blanked and every child gets a success
			// reply; the list id returned by the service is only logged.
			status = api.newOrderList(req);
			
			logger.info(new StringBuilder("批量下单完成,笔数：").append(tradeItems.size()).toString());
			e.setOK();
			e.put("list_id", "");
			e.put("list_leg_id", "");
			e.put("sec_code", "");
			e.put("cl_order_id", "");
			for (MEvent et : e.children) {
				et.put("error_code", "1");
				et.put("invest_id", et.getStr("fund_acct"));
				et.put("erroe_msg", "批量委托成功");
				et.put("sec_code", et.getStr("sec_code"));
				et.put("topic", "response_batch_entrust_confirm");
			}
			
			String listId=status.getData();
			logger.info(new StringBuilder("批量單後台返迴批次號：").append(listId).toString());
		} catch (MException ex) {
			
			// Every child gets a failure reply that carries the service message, and the parent
			// gets the generic batch error.
			for (MEvent et : e.children) {
				et.put("error_code", "-1");
				et.put("invest_id", et.getStr("fund_acct"));
				et.put("erroe_msg", "批量委托失败" + ex.getMessage());
				et.put("sec_code", et.getStr("sec_code"));
				et.put("topic", "response_batch_entrust_confirm");
			}
			this.onBatchEntrustError(e, extCashAccntId, "", "批量委托失败");
		}
		
	}
	
	/**
	 * Overwrites the reply fields of all children, not only the batch ones, with "-1" and the
	 * prefixed message. invest_id and sec_code are copied from each child's own fields so the
	 * reply has those keys.
	 */
	private void buildBatchEntrusEventError(MEvent e, String msg) {
		for (MEvent et : e.children) {
			et.put("error_code", "-1");
			et.put("invest_id", et.getStr("fund_acct"));
			et.put("erroe_msg", "批量委托失败:" + msg);
			et.put("sec_code", et.getStr("sec_code"));
			et.put("topic", "response_batch_entrust_confirm");
		}
	}
	
	/**
	 * Each child names either a whole list (no leg id and no order id) or one leg to cancel. If
	 * any child names a list, the request cancels by that list id with the last child's cash
	 * account as attachment, and collected legs are not sent. Otherwise all legs go in one Orders
	 * block. Only one distinct list id and one fund account are allowed per file.
	 */
	public void batchCancelByBatchNo(MEvent event) throws MException {
		List<MEvent> children = event.children;
		HashSet<String> clListIds=new HashSet<>();
		HashSet<String> accounts = new HashSet<>(); // 资金账号
		String clListID="";
		String extCashAccntId="";
		String uuid=event.getStr("file.manipulate.record.uuid");
		List<OrdLeg> legs=new ArrayList<>();
		logger.info(new StringBuilder("[").append(uuid).append("]").append("开始批次号批量撤单").toString());
		DoListCancelReq req=new DoListCancelReq();
		String investorId="";
		for (MEvent e : children) {
			investorId = e.getStr("fund_acct");
			// 取出批次腿sno
			String legId = e.getStr("batch_leg_sno");
			// 取出单笔委托序列号
			String clOrderId = e.getStr("cl_order_id");
			// 取出单个批次号
			String clListId = e.getStr("cl_list_id");
			// Only non-empty ids get the prefix, so an absent id stays empty and the
			// list-versus-leg test below still works.
			if(!clOrderId.isEmpty()) {
				clOrderId = new StringBuilder("file|").append(investorId).append("|").append(clOrderId).toString();
			}
			if(!clListId.isEmpty()) {
				clListId= new StringBuilder("file|").append(investorId).append("|").append(clListId).toString();
			}
			
			// Unlike newOrderList, the cash id is reset for each child, so a failed lookup cannot
			// reuse the previous child's value.
			FundAccount fundAcc = this.marginAccMap.getFundAcc(investorId);
			if (fundAcc != null) {
				extCashAccntId = fundAcc.getNewCashAccntId();
			} else {
				extCashAccntId = "";
			}
			if (fundAcc != null) {
				accounts.add(investorId);
				MEvent eventAcc=new MEvent();
				eventAcc.put(MxDict.FUND_ACCOUNT, fundAcc);
				es.sendEvent(MxTopic.SAVE_ORDER_FUNDID, eventAcc);
			}
			if (accounts.size() > 1) {
				String errorMsg = "批量委托失败   一个批量单文件只允许下一个资金账号的批量单";
				// Reports the list id collected so far, not this child's.
				onBatchCancelError(event, legId, clOrderId,clListID, errorMsg);
				onErrorTip(errorMsg);
				return;
			}
			
			if (extCashAccntId.isEmpty()) {
				String errorMsg="资金账户账户:" + investorId + " 无权限或者登录失败";
				onBatchCancelError(event, legId, clOrderId,clListID, errorMsg);
				onErrorTip(errorMsg);
				return;
			}
			
			// With neither leg id nor order id the child counts as a list cancel; two different
			// prefixed list ids stop the file.
			if(StringUtils.isEmpty(legId)&&StringUtils.isEmpty(clOrderId)) {
				clListID=clListId;
				clListIds.add(clListID);
				if (clListIds.size() > 1) {
					// This error is written onto the current child rather than the parent event,
					// and no log message is posted.
					onBatchCancelError(e, legId, clOrderId,clListID, "一个批量单文件只允许下一个自定义批次号的批量单");
					return;
				}
			}else {
				Instrument inst=new Instrument();
				inst.setMarketGroup("CCS");
				inst.setApplId("750");
				OrdLeg leg=new OrdLeg();
				leg.setExtCashAccntId(extCashAccntId);
				leg.setClOrdId(clOrderId);
				leg.setOrigClOrdId(clOrderId);
				leg.setOrderId(legId);
				leg.setInstrument(inst);
				legs.add(leg);
			}
		}
		
		req.setOpUser(apiBase.getHttpOpUser());
		
		// List mode takes precedence: once any child set a list id, the legs collected for other
		// children are ignored.
		if (!StringUtils.isEmpty(clListID)) {
			req.setOrigListId(clListID);
			req.setAttachment(extCashAccntId);
			req.setMarketGrp("CCS");
		}else {
			Orders orders=new Orders();
			orders.setOrdLeg(legs);
			req.setOrders(orders);
			req.setMarketGrp("CCS");
		}
		FundAccount fundAcc = this.marginAccMap.getFundAcc(investorId);
		// investorId is the last child's account. An empty child list leaves it empty, and a
		// failed lookup ends the cancel with an error.
		if (fundAcc == null) {
			String errorMsg="资金账户账户:" + investorId + " 无权限或者登录失败";
			onBatchCancelError(event, "", "", clListID, errorMsg);
			onErrorTip(errorMsg);
			return;
		}
		// fundAcc is non-null past the check above, so the platform id can be read directly.
		req.setTradePlatformId(fundAcc.getCounterId());
		req.setApplId("750");
		try {
			// A successful call marks every child with the same success reply; the parent is set
			// OK only after the try completes.
			api.orderListCancel(req);
			for (MEvent et : event.children) {
				et.put("error_code", "1");
				et.put("erroe_msg", "批量撤单请求成功");
				et.put("topic", "response_batch_cancel_margin_confirm");
			}
		}catch (MException ex) {
			for (MEvent et : event.children) {
				et.put("error_code", "-1");
				et.put("erroe_msg", "批量撤单请求失败");
				et.put("topic", "response_batch_cancel_margin_confirm");
			}
			// The parent carries the service message with empty leg, order and list ids.
			onBatchCancelError(event, "", "","", ex.getMessage());
			return;
		}
		
		event.setOK();
		logger.info(new StringBuilder("[").append(uuid).append("]").append("批次号批量撤单请求已发送 ").toString());
	}

	/**
	 * Posts the message on MESSAGE_LOG without touching any reply event.
	 */
	private void onErrorTip(String msg) {
		MEvent ev = new MEvent();
		ev.setDesc(msg);
		es.postEvent(MxTopic.MESSAGE_LOG, ev);
	}

	/**
	 * Blanks the list, leg, security and order fields on the given event, then sets the reply
	 * topic, code 999981 and the message as its description.
	 */
	private void onBatchEntrustError(MEvent e, String investorId, String clListId, String errMsg) {
		e.put("list_id", "");
		e.put("list_leg_id", "");
		e.put("invest_id", investorId);
		// 关联证券代码
		e.put("sec_code", "");
		// 关联外部订单号
		e.put("cl_order_id", "");
		e.put("cl_list_id", clListId);
		// 返回码：成功或者错误代码
		e.put("error_code", "-1");
		e.put("erroe_msg", errMsg);
		e.put("topic", "response_batch_entrust_confirm");
		e.setCode(999981);
		e.setDesc(errMsg);
	}
	
	/**
	 * Sets the given leg, order and list ids on the event with "-1", the cancel reply topic, code
	 * 999981 and the message as description.
	 */
	private void onBatchCancelError(MEvent e, String legId, String clOrderId,String clListId, String errMsg) {
		e.put("list_leg_id", legId);
		e.put("cl_order_id", clOrderId);
		e.put("cl_list_id", clListId);
		e.put("error_code", "-1");
		e.put("erroe_msg", errMsg);
		e.put("topic", "response_batch_cancel_margin_confirm");
		e.setCode(999981);
		e.setDesc(errMsg);
	}
	
	/**
	 * Loads only when done turns true, using the same key scheme as init; a change to false leaves
	 * the map as it is.
	 */
	private void onRefDoneChanged(final ObservableValue observable, final Boolean oldValue, final Boolean newValue) {
		if (newValue) {
			Collection<RefItem> items= refMng.getItems("STOCK","BOND","FUND");
			items.forEach((item)->{
				map.put(new StringBuilder(String.valueOf(item.getCode())).append(item.getMarket()).toString(), item);
			});
		}
	}

}
