/*
 * Backs an XBond trade ticket: JavaFX properties hold separate buy-side and sell-side inputs
 * (price, count, yield, match and settlement type), plus accounts and the selected bond in
 * refItem. submit turns the current side into one limit NewOrderSingle for the trade service, and
 * getEntrustList builds local entrust records for whichever of buy and sell are flagged.
 * calcYieldResp asks the calculation service on the injected executor to derive yield from price
 * or price from yield, then writes the answer back on the JavaFX thread. Cancellation arrives as
 * an event, subscribed in init, whose list of orders goes one by one through cancel.
 */
package cms.tmx.bond.models;

import cms.tmx.bond.views.ICallBack;
import cms.tmx.core.MConfService;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.BsDict;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.data.XBond;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.marketdata.dto.YieldData;
import cms.tmx.http.api.strategy.api.CalculateServiceApi;
import cms.tmx.http.api.strategy.api.TradeServiceApi;
import cms.tmx.http.api.strategy.dto.CalcYieldReq;
import cms.tmx.http.api.strategy.dto.CalcYieldResp;
import cms.tmx.http.api.strategy.dto.ClearingMethod;
import cms.tmx.http.api.strategy.dto.MatchType;
import cms.tmx.http.api.strategy.dto.NewOrderSingle;
import cms.tmx.http.api.strategy.dto.OrdType;
import cms.tmx.http.api.strategy.dto.OrderCancelRequest;
import cms.tmx.http.api.strategy.dto.Party;
import cms.tmx.http.api.strategy.dto.PartySub;
import cms.tmx.http.api.strategy.dto.SettlType;
import cms.tmx.http.api.strategy.dto.Side;
import cms.tmx.http.api.strategy.dto.SingleOrder;
import cms.tmx.http.manage.api.CounterPartyServiceApi;
import cms.tmx.javafx.MxNode;
import cms.tmx.manage.models.TraderModel;
import cms.tmx.trade.entrust.CcsEntrustFactory;
import cms.tmx.trade.entrust.CcsSingleEntrust;
import cms.tmx.utils.MarketUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class XBondTradeModel {
	private static final Logger logger = LogManager.getLogger(XBondTradeModel.class);

	/**
	 * Account and investor ids; the two account ids go into both submitted orders and entrusts,
	 * while the investor ids are only copied into entrusts.
	 */
	private StringProperty extFundAccntId = new SimpleStringProperty("");
	private StringProperty extSecAccntId = new SimpleStringProperty("");
	private StringProperty investorId = new SimpleStringProperty("");
	private StringProperty investorsecId = new SimpleStringProperty("");

	// 交易单SECURITY字段
	private StringProperty security = new SimpleStringProperty("");
	private StringProperty name = new SimpleStringProperty("");

	// 交易方向
	public BooleanProperty buy = new SimpleBooleanProperty(true);
	public BooleanProperty sell = new SimpleBooleanProperty(false);

	/**
	 * Selected dictionary nodes: submit maps their raw value to MatchType or SettlType, and
	 * getEntrustList copies their value into the entrust's instruction and resource ids.
	 */
	private ObjectProperty<MxNode> matchTypeBuy = new SimpleObjectProperty<>();
	private ObjectProperty<MxNode> matchTypeSell = new SimpleObjectProperty<>();
	private ObjectProperty<MxNode> settlTypeBuy = new SimpleObjectProperty<>();
	private ObjectProperty<MxNode> settlTypeSell = new SimpleObjectProperty<>();

	// 报价
	private DoubleProperty priceBuy = new SimpleDoubleProperty();
	private DoubleProperty priceSell = new SimpleDoubleProperty();

	// 手数
	private DoubleProperty countBuy = new SimpleDoubleProperty();
	private DoubleProperty countSell = new SimpleDoubleProperty();

	// 收益率
	private DoubleProperty yieldBuy = new SimpleDoubleProperty();
	private DoubleProperty yieldSell = new SimpleDoubleProperty();

	// 选中债券参考项
	public XBond refItem = null;

	/**
	 * 初始化自动执行方法
	 */
	@PostConstruct
	public void init() {
		// 注册撤单事件
		es.subscribe(MxTopic.XBOND_CANCEL_ORDER, cancelOrder);
	}

	@Inject
	private TradeServiceApi api;
	@Inject
	private CounterPartyServiceApi api2;
	@Inject
	private CalculateServiceApi calcApi;
	@Inject
	private MConfService cs;
	@Inject
	private MEventService es;
	@Inject
	private HttpBaseApi baseApi;

	@Inject
	protected ExecutorService exe;

	// 时间戳
	private AtomicLong lastTimeBuy = new AtomicLong(0);
	private AtomicLong lastTimeSell = new AtomicLong(0);

	/**
	 * Builds a cancel request from the order's own instrument, refreshing its market group from
	 * its market, plus the configured partyId as executing firm with the current trader as person
	 * sub-party; a service failure surfaces as MException to the caller.
	 */
	public void cancel(SingleOrder singleOrder) throws MException {
		OrderCancelRequest order = new OrderCancelRequest();
		order.setOpUser(baseApi.getHttpOpUser());
		Instrument instrument = singleOrder.getInstrument();
		instrument.setMarketGroup(MarketUtils.getMarketGroup(instrument.getMarket()));
		order.setInstrument(instrument);
		order.setOrderId(singleOrder.getOrderId());
		Party party = new Party();
		party.setPartyId(cs.getValue("partyId"));
		party.setPartyRole("EXECUTING_FIRM");
		PartySub sub = new PartySub();
		sub.setPartySubId(TraderModel.traderId);
		sub.setPartySubIdType("PERSON");
		party.getPartySub().add(sub);
		order.getParty().add(party);
		api.orderCancel(order);
	}

	/**
	 * Event handler for cancel requests: ignores events whose payload is not a List and skips list
	 * items that are not SingleOrder, cancelling the rest one at a time so one failure does not
	 * stop the others.
	 */
	private MEventHandler cancelOrder = (event) -> {
		Object object = event.getObj();
		if (!(object instanceof List)) {
			return;
		}

		List<?> list = (List<?>) event.getObj();

		int countSuc = 0;
		int countFailed = 0;
		StringBuilder failMessage = new StringBuilder();

		for (Object obj : list) {
			if (obj instanceof SingleOrder) {
				SingleOrder ctpOrder = SingleOrder.class.cast(obj);
				try {
					cancel(ctpOrder);
					countSuc++;
				} catch (MException e) {
					countFailed++;
					logger.error("撤单失败", e);
					// Each failure adds the order id directly followed by the error message and a
					// newline, so the caller can show all failures together.
					failMessage.append(ctpOrder.getOrderId() + e.getMessage()).append("\n");
				}
				// Running totals and the message buffer are written back into the event after each
				// order, so the event holds the final counts once the loop ends.
				event.put(MxDict.SUC_COUNT, countSuc);
				event.put(MxDict.FAIL_COUNT, countFailed);
				event.put(MxDict.FAIL_MESSAGE, failMessage);
			}
		}
	};

	/**
	 * 提交订单
	 * 
	 * @throws MException
	 */
	public void submit() throws MException {
		NewOrderSingle order = new NewOrderSingle();
		order.setOpUser(baseApi.getHttpOpUser());
		// The instrument is only filled from refItem, with market indicator CBT and sub-type
		// XcfeXBond fixed for every order.
		Instrument security = new Instrument();
		if (refItem != null) {
			security.setSecurityId(refItem.getCode());
			security.setMarket(refItem.getMarket());
			security.setMarketGroup(MarketUtils.getMarketGroup(refItem.getMarket()));
			security.setSecurityType(refItem.getType());
			security.setMarketIndicator("CBT");
			security.setSecuritySubType("XcfeXBond");
		}
		order.setInstrument(security);
		order.setOrdType(OrdType.ORD_TYPE_LIMIT);
		order.setExtCashAccntId(getExtFundAccntId());
		order.setExtSecAccntId(getExtSecAccntId());
		// Match and settlement types come from the nodes of whichever side isBuy selects.
		if (isBuy()) {
			order.setMatchType(MatchType.getMatchType(getMatchTypeBuy().getRaw()));
			order.setSettlType(SettlType.getSettlType(getSettlTypeBuy().getRaw()));
		} else {
			order.setMatchType(MatchType.getMatchType(getMatchTypeSell().getRaw()));
			order.setSettlType(SettlType.getSettlType(getSettlTypeSell().getRaw()));
		}
		order.setPreMarketBondIndicator("N");
		order.setCfetsUserId(TraderModel.traderId);
		Party party = new Party();
		party.setPartyId(cs.getValue("partyId"));
		party.setPartyRole("EXECUTING_FIRM");
		PartySub sub = new PartySub();
		sub.setPartySubId(TraderModel.traderId);
		sub.setPartySubIdType("PERSON");
		party.getPartySub().add(sub);
		order.getParty().add(party);
		order.setSide(isBuy() ? Side.SIDE_BID : Side.SIDE_OFFER);
		order.setPrice(isBuy() ? getPriceBuy() : getPriceSell());
		order.setYieldData(new YieldData(1, isBuy() ? getYieldBuy() : getYieldSell()));
		// The entered count is scaled by 10000000, for example count 2 becomes an order quantity
		// of 20,000,000.
		order.setOrderQty(isBuy() ? getCountBuy() * 10000000 : getCountSell() * 10000000);
		order.setClearingMethod(ClearingMethod.CLEARINGMETHOD_SELF_CLEARING);
		api.newOrderSingle(order);
	}

	@Inject
	protected CcsEntrustFactory ef;
	/**
	 * Formats the yield tip with four decimals and grouping, for example 3.25 becomes "3.2500" and
	 * 12345.5 becomes "12,345.5000".
	 */
	private DecimalFormat decimalFormat = new DecimalFormat(",##0.0000");

	/**
	 * Returns a new list with a buy entrust first if buy is set and a sell entrust after it if
	 * sell is set; each reads refItem for market, type, code and name.
	 */
	public List<CcsSingleEntrust> getEntrustList() {
		List<CcsSingleEntrust> enList = new LinkedList<>();
		if (isBuy()) {
			CcsSingleEntrust en = ef.createCcsSingle(getExtFundAccntId(), getExtSecAccntId());
			en.setInvestorId(investorId.get());
			en.setInvestorSecId(investorsecId.get());
			en.setSide(BsDict.BUY);
			// Entrust quantity is the count times 1000 truncated to long, for example 2.5 gives
			// 2500.
			en.setQuantity((long) (getCountBuy() * 1000));
			en.setMarket(refItem.getMarket());
			en.setSecType(refItem.getType());
			en.setPrice(getPriceBuy());
			en.setOrderType(50);
			en.setSec(refItem.getCode());
			en.setSecName(refItem.getName());
			en.setAppID("010");
			en.setInstructionId(getMatchTypeBuy().getValue());
			en.setResourceId(getSettlTypeBuy().getValue());
			en.setTip(decimalFormat.format(getYieldBuy()) + "%");
			enList.add(en);
		}
		if (isSell()) {
			CcsSingleEntrust en = ef.createCcsSingle(getExtFundAccntId(), getExtSecAccntId());
			en.setInvestorId(investorId.get());
			en.setInvestorSecId(investorsecId.get());
			en.setSide(BsDict.SELL);
			en.setQuantity((long) (getCountSell() * 1000));
			en.setMarket(refItem.getMarket());
			en.setSecType(refItem.getType());
			en.setPrice(getPriceSell());
			en.setOrderType(50);
			en.setSec(refItem.getCode());
			en.setSecName(refItem.getName());
			en.setAppID("010");
			en.setInstructionId(getMatchTypeSell().getValue());
			en.setResourceId(getSettlTypeSell().getValue());
			en.setTip(decimalFormat.format(getYieldSell()) + "%");
			enList.add(en);
		}
		return enList;
	}

	SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");

	/**
	 * The two accepted values of calcYieldResp's change argument: which field the user edited.
	 */
	public static final String PRICE = "PRICE";
	public static final String YIELD = "YIELD";
	/**
	 * True only while a calculated value is being written back, so a calcYieldResp call made
	 * during those setter calls returns at once instead of starting another request.
	 */
	private boolean lock = false;

	// 上一次结果
	private CalcYieldResp resp = null;

	public CalcYieldResp getResp() {
		return resp;
	}

	public void setResp(CalcYieldResp resp) {
		this.resp = resp;
	}

	/**
	 * 计算响应事件
	 * 
	 * @param change
	 *            根据哪个变化计算
	 * @param call
	 *            回调函数
	 */
	public void calcYieldResp(String change, ICallBack call) {
		if (lock) {
			return;
		}
		if (refItem == null) {
			setResp(null);
			return;
		}
		// Side, price and yield are captured now, so a later side switch or edit cannot change
		// which request is sent or which side the result lands on.
		final boolean isBuy = isBuy();
		final long nowTime = System.currentTimeMillis();
		final AtomicLong lastTime = isBuy ? lastTimeBuy : lastTimeSell;
		// Stamping before the request lets a newer call on the same side supersede this one, for
		// example two quick edits at 100 ms and 150 ms leave only the 150 ms result applied.
		lastTime.set(nowTime);
		final double price = isBuy ? getPriceBuy() : getPriceSell();
		final double yield = isBuy ? getYieldBuy() : getYieldSell();

		// 价格或收益率为0，不计算
		if (change.equals(PRICE) && price == 0) {
			if (isBuy()) {
				setYieldBuy(0L);
			} else {
				setYieldSell(0L);
			}
			setResp(null);
			return;
		} else if (change.equals(YIELD) && yield == 0) {
			if (isBuy) {
				setPriceBuy(0L);
			} else {
				setPriceSell(0L);
			}
			setResp(null);
			return;
		}

		CalcYieldReq req = new CalcYieldReq();
		Instrument ins = new Instrument();
		ins.setSecurityId(refItem.getCode());
		ins.setMarket(refItem.getMarket());
		ins.setMarketGroup(MarketUtils.getMarketGroup(refItem.getMarket()));
		ins.setSecurityType(refItem.getType());
		req.setInstrument(ins);
		// Only the edited quantity is sent: clean price as entered, or yield converted from
		// percent to a fraction, for example 3.25 becomes 0.0325.
		if (change.equals(PRICE)) {
			req.setCleanPx(price);
		} else {
			req.setYield(yield / 100D);
		}
		req.setSettlDate(call.getSettlDate());
		exe.execute(() -> {
			try {
				CalcYieldResp resp = calcApi.getYield(req);

				// 已经有新的数据被调用时，放弃本次结果
				if (lastTime.get() != nowTime) {
					return;
				}

				Platform.runLater(() -> {
					lock = true;
					if (isBuy) {
						if (change.equals(PRICE)) {
							// Yield is rounded to six decimals as a fraction and then shown in
							// percent: 0.0325123456 rounds to 32512 millionths, and 100 × 32512 /
							// 1000000 gives 3.2512.
							setYieldBuy(100L * Math.round(resp.getYield() * 1000000) / 1000000D);
						} else {
							// Clean price is rounded to four decimals, for example 101.234567
							// becomes 101.2346.
							setPriceBuy(Math.round(resp.getCleanPx() * 10000) / (double) 10000);
						}
					} else {
						if (change.equals(PRICE)) {
							setYieldSell(100L * Math.round(resp.getYield() * 1000000) / 1000000D);
						} else {
							setPriceSell(Math.round(resp.getCleanPx() * 10000) / (double) 10000);
						}
					}
					lock = false;
					this.resp = resp;
				});
			} catch (Exception | MException e) {
				// On any failure the lock is released, the previous response is discarded and the
				// error is logged.
				lock = false;
				setResp(null);
				logger.error("xbond计算到期收益率报错：" + e.getMessage(), e);
			} finally {
				// Always scheduled on the JavaFX thread, whether the result was applied, dropped
				// as stale or failed.
				Platform.runLater(() -> {
					// 重置额外信息
					call.resetExtraInfo();
				});
			}
		});
	}

	public final StringProperty securityProperty() {
		return this.security;
	}

	public final java.lang.String getSecurity() {
		return this.securityProperty().get();
	}

	public final void setSecurity(final java.lang.String security) {
		this.securityProperty().set(security);
	}

	public final StringProperty nameProperty() {
		return this.name;
	}

	public final java.lang.String getName() {
		return this.nameProperty().get();
	}

	public final void setName(final java.lang.String name) {
		this.nameProperty().set(name);
	}

	public final BooleanProperty buyProperty() {
		return this.buy;
	}

	/**
	 * Every side choice in submit, getEntrustList and calcYieldResp reads through this getter.
	 */
	public final boolean isBuy() {
		return this.buyProperty().get();
	}

	public final void setBuy(final boolean buy) {
		this.buyProperty().set(buy);
	}

	public final DoubleProperty priceBuyProperty() {
		return this.priceBuy;
	}

	public final double getPriceBuy() {
		return this.priceBuyProperty().get();
	}

	public final void setPriceBuy(final double priceBuy) {
		this.priceBuyProperty().set(priceBuy);
	}

	public final DoubleProperty priceSellProperty() {
		return this.priceSell;
	}

	public final double getPriceSell() {
		return this.priceSellProperty().get();
	}

	public final void setPriceSell(final double priceSell) {
		this.priceSellProperty().set(priceSell);
	}

	public final DoubleProperty countBuyProperty() {
		return this.countBuy;
	}

	public final double getCountBuy() {
		return this.countBuyProperty().get();
	}

	public final void setCountBuy(final double countBuy) {
		this.countBuyProperty().set(countBuy);
	}

	public final DoubleProperty countSellProperty() {
		return this.countSell;
	}

	public final double getCountSell() {
		return this.countSellProperty().get();
	}

	public final void setCountSell(final double countSell) {
		this.countSellProperty().set(countSell);
	}

	public final ObjectProperty<MxNode> matchTypeBuyProperty() {
		return this.matchTypeBuy;
	}

	public final MxNode getMatchTypeBuy() {
		return this.matchTypeBuyProperty().get();
	}

	public final void setMatchTypeBuy(final MxNode matchTypeBuy) {
		this.matchTypeBuyProperty().set(matchTypeBuy);
	}

	public final ObjectProperty<MxNode> matchTypeSellProperty() {
		return this.matchTypeSell;
	}

	public final MxNode getMatchTypeSell() {
		return this.matchTypeSellProperty().get();
	}

	public final void setMatchTypeSell(final MxNode matchTypeSell) {
		this.matchTypeSellProperty().set(matchTypeSell);
	}

	public final ObjectProperty<MxNode> settlTypeBuyProperty() {
		return this.settlTypeBuy;
	}

	public final MxNode getSettlTypeBuy() {
		return this.settlTypeBuyProperty().get();
	}

	public final void setSettlTypeBuy(final MxNode settlTypeBuy) {
		this.settlTypeBuyProperty().set(settlTypeBuy);
	}

	public final ObjectProperty<MxNode> settlTypeSellProperty() {
		return this.settlTypeSell;
	}

	public final MxNode getSettlTypeSell() {
		return this.settlTypeSellProperty().get();
	}

	public final void setSettlTypeSell(final MxNode settlTypeSell) {
		this.settlTypeSellProperty().set(settlTypeSell);
	}

	public final BooleanProperty sellProperty() {
		return this.sell;
	}

	public final boolean isSell() {
		return this.sellProperty().get();
	}

	public final void setSell(final boolean sell) {
		this.sellProperty().set(sell);
	}

	public final DoubleProperty yieldBuyProperty() {
		return this.yieldBuy;
	}

	public final double getYieldBuy() {
		return this.yieldBuyProperty().get();
	}

	/**
	 * Set with a percent value by calcYieldResp, and read back as percent for orders and entrust
	 * tips.
	 */
	public final void setYieldBuy(final double yieldBuy) {
		this.yieldBuyProperty().set(yieldBuy);
	}

	public final DoubleProperty yieldSellProperty() {
		return this.yieldSell;
	}

	public final double getYieldSell() {
		return this.yieldSellProperty().get();
	}

	public final void setYieldSell(final double yieldSell) {
		this.yieldSellProperty().set(yieldSell);
	}

	public final StringProperty extFundAccntIdProperty() {
		return this.extFundAccntId;
	}

	public final java.lang.String getExtFundAccntId() {
		return this.extFundAccntIdProperty().get();
	}

	public final void setExtFundAccntId(final java.lang.String extFundAccntId) {
		this.extFundAccntIdProperty().set(extFundAccntId);
	}

	public final StringProperty extSecAccntIdProperty() {
		return this.extSecAccntId;
	}

	public final java.lang.String getExtSecAccntId() {
		return this.extSecAccntIdProperty().get();
	}

	public final void setExtSecAccntId(final java.lang.String extSecAccntId) {
		this.extSecAccntIdProperty().set(extSecAccntId);
	}

	public final StringProperty investorIdProperty() {
		return this.investorId;
	}

	public final java.lang.String getInvestorId() {
		return this.investorIdProperty().get();
	}

	public final void setInvestorId(final java.lang.String investorId) {
		this.investorIdProperty().set(investorId);
	}

	public final StringProperty investorsecIdProperty() {
		return this.investorsecId;
	}

	public final java.lang.String getInvestorsecId() {
		return this.investorsecIdProperty().get();
	}

	public final void setInvestorsecId(final java.lang.String investorsecId) {
		this.investorsecIdProperty().set(investorsecId);
	}

}
