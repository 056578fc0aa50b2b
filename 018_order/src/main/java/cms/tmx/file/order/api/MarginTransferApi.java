/*
 * Handles margin repayment requests that arrive as events and writes the reply back into the same
 * event. MarginTransfer sends each request to a cash payoff or a security (voucher) payoff by its
 * market_indicator, and CancelMarginVoucherPayOff cancels a voucher payoff. Each path first looks
 * up the fund account in MarginAccountMap; the voucher paths also look up the securities account.
 * It then builds an Instrument with market group CCS and appl id 750 and sends a NewOrderSingle or
 * OrderCancelRequest through TradeServiceApi. Voucher payoffs also need reference data from
 * refMap, which is filled at startup or once the reference manager reports it is done.
 */
package cms.tmx.file.order.api;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.file.order.utils.ConvertUtils;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.OpStatus;
import cms.tmx.http.api.strategy.api.TradeServiceApi;
import cms.tmx.http.api.strategy.dto.MarketIndicator;
import cms.tmx.http.api.strategy.dto.NewOrderSingle;
import cms.tmx.http.api.strategy.dto.OrderCancelRequest;
import cms.tmx.query.current.models.MarginAccountMap;

import cmx.tmx.data.IRefDataMng;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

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
public class MarginTransferApi {
	@Inject
	private MEventService es;
	@Inject
	private TradeServiceApi api;
	@Inject
	private MarginAccountMap map;
	@Inject
	private HttpBaseApi base;
	@Inject
	protected IRefDataMng refMng;

	private static final Logger logger = LogManager.getLogger(MarginTransferApi.class);
	/**
	 * Keys are the item code followed directly by its market, with no separator; for example, code
	 * "A1" and market "M" give "A1M". MarginVoucherPayOff must build its lookup key the same way.
	 */
	private Map<String, RefItem> refMap = new HashMap<>();

	/**
	 * The listener is kept in a field so that one instance is registered on the done property; it
	 * only forwards to onDoneChanged.
	 */
	private ChangeListener<? super Boolean> refListener = (observable, oldValue,
			newValue) -> onDoneChanged(observable, oldValue, newValue);

	@PostConstruct
	private void init() {
		// If reference data is not loaded yet, the map stays empty until the done property turns
		// true, and until then every voucher payoff gets the "no static quote" reply.
		if (!refMng.doneProperty().get()) {
			refMng.doneProperty().addListener(refListener);
		} else {
			Collection<RefItem> items = refMng.getItems(new String[]{"STOCK", "BOND", "FUND"});
			items.forEach(item -> refMap.put(new StringBuilder().append(item.getCode()).append(item.getMarket()).toString(), item));
		}
	}

	public void MarginTransfer(MEvent event) throws MException {
		String code = event.getStr("market_indicator");
		// An indicator that MarketIndicator does not recognize gets the error reply fields here;
		// the two checks below then match neither constant, so no backend call is made.
		if (MarketIndicator.getValue(code).isEmpty()) {
			event.put("error_code", "-1");
			event.put("erroe_msg", "未知的业务标识");
			event.put("invest_id", "");
			event.put("topic", "response_margin_transfer");
		}
		if (MarketIndicator.KCREDIT_VOUCHER_PAYOFF.getCode().equals(code))
			this.MarginVoucherPayOff(event);
		else if (MarketIndicator.KCREDIT_CASH_PAYOFF.getCode().equals(code))
			this.MarginCashPayOff(event);
	}

	/**
	 * 直接还款
	 * @param event
	 * @throws MException
	 */
	private void MarginCashPayOff(MEvent event) throws MException {

		// The uuid and start time are only used in log lines, which report the time from parsing
		// to the backend call.
		String uuid = event.getStr("file.manipulate.record.uuid");
		long startTime = event.getLong("file.manipulate.record.start.time");
		String investorId = event.getStr("fund_acct");
		String cashAccountId = "";
		// If the fund account is unknown, the event code is set to -1 and the reply fields are
		// filled, a separate MESSAGE_LOG event with the same text is posted, and the method
		// returns before any backend call.
		CcsFundAccount fundAcc = this.map.getFundAcc(investorId);
		if (fundAcc != null) {
			cashAccountId = fundAcc.getNewCashAccntId();
		} else {
			event.setCode(-1);
			event.put("error_code", "-1");
			event.put("erroe_msg", "资金账户:" + investorId + " 无权限或者登录失败");
			event.put("invest_id", investorId);
			event.put("topic", "response_margin_transfer");
			
			MEvent e = new MEvent();
			e.setDesc("资金账户:" + investorId + " 无权限或者登录失败");
			event.setDesc("资金账户:" + investorId + " 无权限或者登录失败");
			es.postEvent(MxTopic.MESSAGE_LOG, e);
			
			return;
		}

		// A cash payoff instrument carries only the indicator, appl id and market group, with no
		// security fields.
		Instrument inst = new Instrument();
		inst.setMarketIndicator(MarketIndicator.KCREDIT_CASH_PAYOFF.getValue());
		inst.setApplId("750");
		inst.setMarketGroup("CCS");
		NewOrderSingle req = new NewOrderSingle();
		req.setOpUser(this.base.getHttpOpUser());
		req.setInstrument(inst);
		String clientSeq = event.getStr("client_seq");
		double amount = event.getDouble("amount");
		// The client order id gets the prefix "file|" and the investor; for example, fund_acct F1
		// and client_seq 7 give "file|F1|7". The cancel path builds the same string to refer to
		// the original order.
		clientSeq = "file|" + investorId + "|" + clientSeq;
		req.setClOrdId(clientSeq);
		req.setOrderAmount(amount);
		req.setExtCashAccntId(cashAccountId);
		req.setTradePlatformId(fundAcc.getCounterId());

		try {
			logger.info(new StringBuilder().append("[").append(uuid).append("]").append("开始调用后台接口，直接還款  从开始解析到調用接口耗時： ").append(System.currentTimeMillis() - startTime).toString());
			OpStatus status = this.api.newOrderSingle(req);
			// The backend's returned data is stored as trans_seq, which CancelMarginVoucherPayOff
			// later reads as the order id.
			event.put("trans_seq", status.getData());
			
			logger.info(new StringBuilder().append("[").append(uuid).append("]").append("結束调用后台接口，直接還款: ").append(event.entrySet()).toString());
		} catch (MException e) {
			// On a backend failure, the exception's own code becomes error_code and no MESSAGE_LOG
			// event is posted.
			event.setCode(-1);
			event.put("error_code", String.valueOf(e.getCode()));
			event.put("erroe_msg", e.getMessage());
			event.put("invest_id", investorId);
			event.put("topic", "response_margin_transfer");
			return;
		}

		// The value "1" in error_code marks success, and setOK marks the event itself.
		event.put("error_code", "1");
		event.put("erroe_msg", "直接还款请求成功");
		event.put("invest_id", investorId);
		event.put("topic", "response_margin_transfer");
		event.setOK();
	}

	private void MarginVoucherPayOff(MEvent event) throws MException {
		String uuid = event.getStr("file.manipulate.record.uuid");
		long startTime = event.getLong("file.manipulate.record.start.time");
		String investorId = event.getStr("fund_acct");
		String cashAccountId = "";
		String investorsecId = event.getStr("holder_acc_no");
		String secAccntId = "";

		CcsFundAccount fundAcc = this.map.getFundAcc(investorId);
		if (fundAcc != null) {
			cashAccountId = fundAcc.getNewCashAccntId();
		} else {
			event.setCode(-1);
			event.put("error_code", "-1");
			event.put("erroe_msg", "资金账户:" + investorId + " 无权限或者登录失败");
			event.put("invest_id", investorId);
			event.put("topic", "response_margin_transfer");

			MEvent e = new MEvent();
			e.setDesc("资金账户:" + investorId + " 无权限或者登录失败");
			event.setDesc("资金账户:" + investorId + " 无权限或者登录失败");
			es.postEvent(MxTopic.MESSAGE_LOG, e);

			return;
		}

		// The securities account is looked up by holder_acc_no alone; the market is not part of
		// this lookup.
		SecAccount secAccount = this.map.getSecAcc(investorsecId);
		if (secAccount != null) {
			secAccntId = secAccount.getExtSecAccntId();
		} else {
			event.setCode(-1);
			event.put("error_code", "-1");
			event.put("erroe_msg", "證券账户:" + investorsecId + " 无权限或者登录失败");
			event.put("invest_id", investorId);
			event.put("topic", "response_margin_transfer");
			
			MEvent e = new MEvent();
			e.setDesc("證券账户:" + investorsecId + " 无权限或者登录失败");
			event.setDesc("證券账户:" + investorsecId + " 无权限或者登录失败");
			es.postEvent(MxTopic.MESSAGE_LOG, e);

			return;
		}
		// The market code is converted before it is combined with sec_code, so the key matches the
		// code-plus-market form stored in refMap.
		String market = ConvertUtils.getMarket(event.getStr("market_code"));
		String secCode = event.getStr("sec_code");
		
		RefItem item = refMap.get(new StringBuilder().append(secCode).append(market).toString());
		
		// When the security has no reference data, the reply fields are filled but the event code
		// is not set to -1, unlike the account failures above.
		if(item == null) {
			event.put("error_code", "-1");
			event.put("erroe_msg", "securityId:" + secCode + "," + "market:" + market + "," + "未获取到静态行情");
			event.put("invest_id", investorId);
			event.put("topic", "response_margin_transfer");
			return;
		}

		Instrument inst = new Instrument();
		inst.setSecurityId(secCode);
		inst.setMarket(market);
		inst.setMarketIndicator(MarketIndicator.KCREDIT_VOUCHER_PAYOFF.getValue());
		
		if(item != null) {
			// The reference item supplies the symbol name and security type, which the request
			// does not carry.
			inst.setSymbol(item.getName());			
			inst.setSecurityType(item.getType());
		}
		inst.setApplId("750");
		inst.setMarketGroup("CCS");
		NewOrderSingle req = new NewOrderSingle();
		req.setOpUser(this.base.getHttpOpUser());
		req.setInstrument(inst);
		String clientSeq = event.getStr("client_seq");
		// Price and count come straight from the event; count becomes the order quantity, and no
		// amount is set for this payoff type.
		double price = event.getDouble("price");
		int count = event.getInt("count");
		clientSeq = "file|" + investorId + "|" + clientSeq;
		req.setClOrdId(clientSeq);
		req.setOrderQty(count);
		req.setPrice(price);
		req.setExtCashAccntId(cashAccountId);
		req.setExtSecAccntId(secAccntId);
		req.setTradePlatformId(fundAcc.getCounterId());

		try {
			logger.info(new StringBuilder().append("[").append(uuid).append("]").append("开始调用后台接口，現券還券  从开始解析到調用接口耗時： ").append(System.currentTimeMillis() - startTime).toString());
			OpStatus status = this.api.newOrderSingle(req);
			event.put("trans_seq", status.getData());
			
			logger.info(new StringBuilder().append("[").append(uuid).append("]").append("結束调用后台接口，現券還券: ").append(event.entrySet()).toString());
		} catch (MException e) {
			event.setCode(-1);
			event.put("error_code", String.valueOf(e.getCode()));
			event.put("erroe_msg", e.getMessage());
			event.put("invest_id", investorId);
			event.put("topic", "response_margin_transfer");
			return;
		}

		event.put("error_code", "1");
		event.put("erroe_msg", "现券还券请求成功");
		event.put("invest_id", investorId);
		event.put("topic", "response_margin_transfer");
		event.setOK();
	}

	/**
	 * 还券撤单
	 * @param event
	 * @throws MException
	 */
	public void CancelMarginVoucherPayOff(MEvent event) throws MException {
		String uuid = event.getStr("file.manipulate.record.uuid");
		long startTime = event.getLong("file.manipulate.record.start.time");
		// trans_seq is expected to hold the value that the voucher payoff stored from the backend
		// reply; it is sent as the order id of the cancel.
		String transSeq = event.getStr("trans_seq");
		String investorId = event.getStr("fund_acct");
		String cashAccountId = "";
		String investorsecId = event.getStr("holder_acc_no");
		String secAccntId = "";

		CcsFundAccount fundAcc = this.map.getFundAcc(investorId);
		if (fundAcc != null) {
			cashAccountId = fundAcc.getNewCashAccntId();
		} else {
			event.setCode(-1);
			event.put("error_code", "-1");
			event.put("erroe_msg", "资金账户:" + investorId + " 无权限或者登录失败");
			// Cancel replies use the topic response_margin_transfer_cancel and, unlike the payoff
			// paths, never set invest_id.
			event.put("topic", "response_margin_transfer_cancel");
			
			MEvent e = new MEvent();
			e.setDesc("资金账户:" + investorId + " 无权限或者登录失败");
			event.setDesc("资金账户:" + investorId + " 无权限或者登录失败");
			es.postEvent(MxTopic.MESSAGE_LOG, e);
			
			return;
		}

		SecAccount secAccount = this.map.getSecAcc(investorsecId);
		if (secAccount != null) {
			secAccntId = secAccount.getExtSecAccntId();
		} else {
			event.setCode(-1);
			event.put("error_code", "-1");
			event.put("erroe_msg", "证券账户:" + investorsecId + " 无权限或者登录失败");
			event.put("topic", "response_margin_transfer_cancel");
			
			MEvent e = new MEvent();
			e.setDesc("证券账户:" + investorsecId + " 无权限或者登录失败");
			event.setDesc("证券账户:" + investorsecId + " 无权限或者登录失败");
			es.postEvent(MxTopic.MESSAGE_LOG, e);
			
			return;
		}
		OrderCancelRequest req = new OrderCancelRequest();
		req.setOpUser(this.base.getHttpOpUser());
		Instrument inst = new Instrument();
		// The cancel always uses the voucher payoff indicator, so cash payoffs are not cancelled
		// through this method.
		inst.setMarketIndicator(MarketIndicator.KCREDIT_VOUCHER_PAYOFF.getValue());
		inst.setApplId("750");
		inst.setMarketGroup("CCS");
		req.setInstrument(inst);
		String clientSeq = event.getStr("client_seq");
		clientSeq = "file|" + investorId + "|" + clientSeq;
		// The original and new client order ids are the same "file|investor|client_seq" string
		// that the payoff request used.
		req.setOrigClOrdId(clientSeq);
		req.setClOrdId(clientSeq);
		req.setOrderId(transSeq);
		req.setExtCashAccntId(cashAccountId);
		req.setExtSecAccntId(secAccntId);
		req.setTradePlatformId(fundAcc.getCounterId());

		try {
			logger.info(new StringBuilder().append("[").append(uuid).append("]").append("开始调用后台接口，直接还券撤单  从开始解析到調用接口耗時： ").append(System.currentTimeMillis() - startTime).toString());
			// The cancel result is not read; success means only that no MException was thrown.
			this.api.orderCancel(req);
			
			logger.info(new StringBuilder().append("[").append(uuid).append("]").append("結束调用后台接口，直接还券撤单: ").append(event.entrySet()).toString());
		} catch (MException e) {
			event.setCode(-1);
			event.put("error_code", String.valueOf(e.getCode()));
			event.put("erroe_msg", e.getMessage());
			event.put("topic", "response_margin_transfer_cancel");
			return;
		}

		event.put("error_code", "1");
		event.put("erroe_msg", "现券还券撤单请求成功");
		event.put("topic", "response_margin_transfer_cancel");
		event.setOK();
	}
	
	private void onDoneChanged(ObservableValue o, Boolean ov, Boolean nv) {
		// Data is loaded only when the property becomes true. The listener stays registered, so
		// any later change to true reloads the data and replaces entries that have the same
		// code-plus-market key.
		if (nv) {
			Collection<RefItem> items = refMng.getItems(new String[]{"STOCK", "BOND", "FUND"});
			items.forEach(item -> refMap.put(new StringBuilder().append(item.getCode()).append(item.getMarket()).toString(), item));
		}
	}
}
