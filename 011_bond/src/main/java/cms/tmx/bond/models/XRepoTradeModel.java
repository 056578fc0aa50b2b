/*
 * Holds the form state for entering a collateral-repo (XREPO) trade as JavaFX properties. It turns
 * that state into a limit order, a new repo-algo strategy context, single cancels and a mass
 * cancel. It also runs an accrued-interest calculation in the background and reports back to the
 * view through a callback. refItem must be set before submit, getOrderQty, getSettingsByStrategy
 * or the calculation is used, since each reads the instrument from it. Order cancels can also
 * arrive through the XBOND_CANCEL_ORDER event, whose handler writes success and failure counts
 * back into the event.
 */
package cms.tmx.bond.models;

import cms.tmx.bond.views.ICallBack;
import cms.tmx.core.MConfService;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.data.RepoRefItem;
import cms.tmx.entity.trade.XRepoStrategy;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.strategy.api.CalculateServiceApi;
import cms.tmx.http.api.strategy.api.NewStrategyServiceApi;
import cms.tmx.http.api.strategy.api.TradeServiceApi;
import cms.tmx.http.api.strategy.api.TradeServiceNewApi;
import cms.tmx.http.api.strategy.dto.AccountSettings;
import cms.tmx.http.api.strategy.dto.CalcAccruedInterestReq;
import cms.tmx.http.api.strategy.dto.CalcAccruedInterestResp;
import cms.tmx.http.api.strategy.dto.ContextSettings;
import cms.tmx.http.api.strategy.dto.ExecModeType;
import cms.tmx.http.api.strategy.dto.NewCtxSettingsReq;
import cms.tmx.http.api.strategy.dto.NewOrderSingle;
import cms.tmx.http.api.strategy.dto.OrdType;
import cms.tmx.http.api.strategy.dto.OrderCancelRequest;
import cms.tmx.http.api.strategy.dto.OrderMassCancelRequest;
import cms.tmx.http.api.strategy.dto.Party;
import cms.tmx.http.api.strategy.dto.PartySub;
import cms.tmx.http.api.strategy.dto.RepoContextSettings;
import cms.tmx.http.api.strategy.dto.SecuritySettings;
import cms.tmx.http.api.strategy.dto.SettlType;
import cms.tmx.http.api.strategy.dto.Side;
import cms.tmx.http.api.strategy.dto.SingleOrder;
import cms.tmx.javafx.MxNode;
import cms.tmx.manage.models.TraderModel;
import cms.tmx.trade.entrust.CcsEntrustFactory;
import cms.tmx.utils.MarketUtils;

import java.time.LocalDate;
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
public class XRepoTradeModel {

	private static final Logger logger = LogManager.getLogger(XRepoTradeModel.class);

	private StringProperty extFundAccntId = new SimpleStringProperty("");
	private StringProperty extSecAccntId = new SimpleStringProperty("");

	private StringProperty investorId = new SimpleStringProperty("");

	private StringProperty investorsecId = new SimpleStringProperty("");

	private StringProperty security = new SimpleStringProperty("");
	private StringProperty name = new SimpleStringProperty("");
	/**
	 * true means the offer side; it chooses both the order side and which price limit a strategy
	 * gets.
	 */
	public BooleanProperty offer = new SimpleBooleanProperty(true);
	private ObjectProperty<MxNode> ordType = new SimpleObjectProperty<MxNode>();
	private ObjectProperty<MxNode> settlType = new SimpleObjectProperty<MxNode>();
	private DoubleProperty price = new SimpleDoubleProperty();
	private DoubleProperty count = new SimpleDoubleProperty();
	public RefItem refItem = null;
	/**
	 * Start time of the latest accrued-interest request; a background result is kept only if this
	 * still matches its own start time.
	 */
	private AtomicLong lastTime = new AtomicLong(0);

	@Inject
	private TradeServiceApi tradeApi;

	@Inject
	private TradeServiceNewApi tradeNewApi;

	@Inject
	private NewStrategyServiceApi strategyApi;

	@Inject
	private MConfService cs;

	@Inject
	private MEventService es;

	@Inject
	private HttpBaseApi baseApi;

	@Inject
	protected ExecutorService exe;
	@Inject
	private CalculateServiceApi calcApi;

	@PostConstruct
	public void init() {
		es.subscribe(MxTopic.XBOND_CANCEL_ORDER, cancelOrder);
	}

	/**
	 * Only a List payload is handled, and non-SingleOrder elements are skipped. Counts and the
	 * failure text are put back into the event after each order, so the publisher can read them
	 * once dispatch returns. An empty list leaves the event without counts.
	 */
	private MEventHandler cancelOrder = e -> {
		Object object = e.getObj();
		if (!(object instanceof List)) {
			return;
		}

		List<?> list = (List<?>) e.getObj();

		int countSuc = 0;
		int countFailed = 0;
		StringBuilder str = new StringBuilder();
		for (Object obj : list) {
			if (obj instanceof SingleOrder) {
				SingleOrder ctpOrder = SingleOrder.class.cast(obj);
				try {
					cancel(ctpOrder);
					countSuc++;
				} catch (MException e1) {
					countFailed++;
					logger.error("撤单失败", e1);
					// Each failed order adds one line: the order id followed directly by the
					// exception message.
					str.append(ctpOrder.getOrderId() + e1.getMessage() + "\n");
				}
				e.put(MxDict.SUC_COUNT, countSuc);
				e.put(MxDict.FAIL_COUNT, countFailed);
				e.put(MxDict.FAIL_MESSAGE, str);
			}
		}

	};

	@Inject
	protected CcsEntrustFactory ef;

	/**
	 * Always sends a limit order; the settle type comes from the raw value of the selected MxNode,
	 * so a settle type must be chosen first.
	 */
	public void submit() throws MException {
		NewOrderSingle order = new NewOrderSingle();

		order.setOpUser(baseApi.getHttpOpUser());

		Instrument instrument = new Instrument();
		instrument.setSecurityId(refItem.getCode());
		instrument.setSymbol(refItem.getName());
		instrument.setMarket(refItem.getMarket());
		instrument.setMarketGroup(MarketUtils.getMarketGroup(refItem.getMarket()));
		instrument.setSecurityType(refItem.getType());
		instrument.setMarketIndicator("COLLATERAL_REPO");
		instrument.setSecuritySubType("XcfeXRepo");

		order.setInstrument(instrument);

		order.setOrdType(OrdType.ORD_TYPE_LIMIT);
		order.setExtCashAccntId(extFundAccntId.get());
		order.setExtSecAccntId(extSecAccntId.get());
		order.setSettlType(SettlType.getSettlType(getSettlType().getRaw()));
		order.setCfetsUserId(TraderModel.traderId);// 与交易员统一
		order.setSide(isOffer() ? Side.SIDE_OFFER : Side.SIDE_BID);
		order.setPrice(getPrice());
		order.setOrderQty(getOrderQty());

		tradeApi.newOrderSingle(order);
	}

	/**
	 * Count is scaled by a per-lot factor: codes containing "mini" use 10,000,000, all others
	 * 100,000,000. For example, a count of 2 gives 20,000,000 for a mini code and 200,000,000
	 * otherwise.
	 */
	public double getOrderQty() {
		int unit = 0;
		if (refItem.getCode().contains("mini")) {
			unit = 10000000;
		} else {
			unit = 100000000;
		}
		return getCount() * unit;
	}

	/**
	 * Wraps the built ContextSettings in an XREPO_MARKET_MAKING add request for the strategy
	 * service.
	 */
	public void addStrategy(XRepoStrategy strategy) throws MException {
		NewCtxSettingsReq builder = new NewCtxSettingsReq();
		builder.setOpUser(baseApi.getHttpOpUser());
		builder.setSettings(getSettingsByStrategy(strategy));
		builder.setServiceType("XREPO_MARKET_MAKING");
		strategyApi.addStrategy(builder);
	}

	/**
	 * Account ids and schedule come from the strategy, while instrument, side, price and quantity
	 * come from this model's current form state. The strategy's context id is sent as the algo id,
	 * and the exec mode matches the one XRepoStrategyModel.onPush accepts.
	 */
	public ContextSettings getSettingsByStrategy(XRepoStrategy strategy) throws MException {
		// AccountSettings
		AccountSettings builderAcct = new AccountSettings();
		builderAcct.setParentExtAccntId(strategy.getParentExtAccntId());
		builderAcct.setExtFundAccntId(strategy.getExtFundAccntId());
		builderAcct.setExtSecAccntId(strategy.getExtSecAccntId());
		// Instrument
		Instrument builderInst = new Instrument();
		builderInst.setSecurityId(refItem.getCode());
		builderInst.setSymbol(refItem.getName());
		builderInst.setMarket(refItem.getMarket());
		builderInst.setMarketGroup(MarketUtils.getMarketGroup(refItem.getMarket()));
		builderInst.setSecurityType(refItem.getType());

		builderInst.setApplId("010");

		// ContextSettings
		ContextSettings builderCt = new ContextSettings();
		builderCt.setName(strategy.getName());
		builderCt.setAlgoId(strategy.getContextId());
		builderCt.setOpUser(baseApi.getHttpOpUser());

		// Details
		builderCt.setDetails(packDetails(builderAcct, strategy, builderInst));

		// ExecModeType
		builderCt.setExecModeType(ExecModeType.EXEC_MODE_TYPE_REPO_ALGO.getValue());

		return builderCt;
	}

	private RepoContextSettings packDetails(AccountSettings builderAcct, XRepoStrategy strategy,
			Instrument builderInst) {
		RepoContextSettings builderSec = new RepoContextSettings();

		SecuritySettings security = new SecuritySettings();
		security.setCfetsTraderId(TraderModel.traderId);
		security.setInstrument(builderInst);
		security.setSide(isOffer() ? Side.SIDE_OFFER : Side.SIDE_BID);
		// An offer sets only the upper limit and a bid only the floor limit. For example, price
		// 2.1 on the offer side gives upLimit 2.1 with no floor.
		if (isOffer()) {
			security.setUpLimit(getPrice());
		} else {
			security.setFloorLimit(getPrice());
		}
		security.setTotalQty(getOrderQty());
		security.setStartTime(strategy.getStartTime());
		security.setEndTime(strategy.getEndTime());

		builderSec.setAccount(builderAcct);
		builderSec.setSecurity(security);

		return builderSec;
	}

	public void cancel(SingleOrder singleOrder) throws MException {

		OrderCancelRequest order = new OrderCancelRequest();

		order.setOpUser(baseApi.getHttpOpUser());

		// The cancel reuses the order's own Instrument object, so its market group is set in place
		// on the order being cancelled.
		Instrument instrument = singleOrder.getInstrument();
		instrument.setMarketGroup(MarketUtils.getMarketGroup(instrument.getMarket()));

		order.setInstrument(instrument);
		order.setOrderId(singleOrder.getOrderId());

		// The executing firm comes from the "partyId" configuration value, with the trader
		// attached as a PERSON sub-party.
		Party party = new Party();
		party.setPartyId(cs.getValue("partyId"));
		party.setPartyRole("EXECUTING_FIRM");
		PartySub sub = new PartySub();
		sub.setPartySubId(TraderModel.traderId);
		sub.setPartySubIdType("PERSON");
		party.getPartySub().add(sub);

		order.getParty().add(party);

		tradeApi.orderCancel(order);
	}

	/**
	 * Cancels in bulk across the COLLATERAL_REPO market indicator for the current user, trader and
	 * party, rather than by order id.
	 */
	public void stopAll() throws MException {

		OrderMassCancelRequest req = new OrderMassCancelRequest();

		req.setOpUser(baseApi.getHttpOpUser());

		Instrument instrument = new Instrument();
		instrument.setMarketIndicator("COLLATERAL_REPO");

		req.setInstrument(instrument);
		req.setUserId(baseApi.getHttpOpUser().getUserId());
		req.setTraderId(TraderModel.traderId);
		req.setPartyId(baseApi.getHttpOpUser().getPartyId());

		tradeNewApi.orderMassCancel(req);
	}

	/**
	 * Set while a background calculation is running; a call that finds it set returns without
	 * starting another.
	 */
	private boolean lock = false;

	/**
	 * The last request and response that were applied together; the view reads them through getReq
	 * and getResp after resetExtraInfo.
	 */
	private CalcAccruedInterestReq req = null;
	private CalcAccruedInterestResp resp = null;

	public void calcAccruedInterest(ICallBack call) {

		if (lock) {
			return;
		}
		// Missing instrument, zero price or zero count clears the previous result and still asks
		// the view to refresh, so stale figures are not shown.
		if (refItem == null || getPrice() == 0 || getCount() == 0) {
			setReq(null);
			setResp(null);
			Platform.runLater(() -> call.resetExtraInfo());
			return;
		}

		// 使用时间戳计算和卡锁来限制调用
		long nowTime = System.currentTimeMillis();
		lastTime.set(nowTime);

		// 计算信息

		CalcAccruedInterestReq request = new CalcAccruedInterestReq();

		Instrument instrument = new Instrument();
		instrument.setMarket(refItem.getMarket());
		instrument.setSecurityId(refItem.getCode());

		instrument.setSecurityType(refItem.getType());

		request.setInstrument(instrument);

		request.setRate(getPrice());
		request.setQty(getOrderQty());
		// yyyy-MM-dd becomes yyyyMMdd by removing the dashes.
		request.setSettlDate(LocalDate.now().toString().replace("-", ""));
		// refItem must be a RepoRefItem here; its expire day is sent as the repo days.
		request.setRepoDays((int) ((RepoRefItem) refItem).getExpireDay());

		exe.execute(() -> {
			try {
				lock = true;
				CalcAccruedInterestResp resp = calcApi.getCalcAccruedInterest(request);
				// A newer call has moved lastTime on, so this outdated response is dropped without
				// touching req or resp.
				if (lastTime.get() != nowTime) {
					lock = false;
					return;
				}
				lock = false;
				req = request;
				this.resp = resp;
			} catch (Exception | MException e) {
				lock = false;
				setResp(null);
				logger.error("xrepo计算结算信息报错：" + e.getMessage(), e);
			} finally {
				// The view is refreshed on the JavaFX thread after every outcome: success, stale
				// result or failure.
				Platform.runLater(() -> call.resetExtraInfo());
			}
		});
	}

	public CalcAccruedInterestReq getReq() {
		return req;
	}

	public void setReq(CalcAccruedInterestReq req) {
		this.req = req;
	}

	public CalcAccruedInterestResp getResp() {
		return resp;
	}

	public void setResp(CalcAccruedInterestResp resp) {
		this.resp = resp;
	}

	public final StringProperty securityProperty() {
		return this.security;
	}

	public final String getSecurity() {
		return this.securityProperty().get();
	}

	public final void setSecurity(final String security) {
		this.securityProperty().set(security);
	}

	public final StringProperty nameProperty() {
		return this.name;
	}

	public final String getName() {
		return this.nameProperty().get();
	}

	public final void setName(final String name) {
		this.nameProperty().set(name);
	}

	public final DoubleProperty priceProperty() {
		return this.price;
	}

	public final double getPrice() {
		return this.priceProperty().get();
	}

	public final void setPrice(final double price) {
		this.priceProperty().set(price);
	}

	public final DoubleProperty countProperty() {
		return this.count;
	}

	public final double getCount() {
		return this.countProperty().get();
	}

	public final void setCount(final double count) {
		this.countProperty().set(count);
	}

	/**
	 * Its raw value is what submit passes to SettlType.getSettlType.
	 */
	public final ObjectProperty<MxNode> settlTypeProperty() {
		return this.settlType;
	}

	public final MxNode getSettlType() {
		return this.settlTypeProperty().get();
	}

	public final void setSettlType(final MxNode settlType) {
		this.settlTypeProperty().set(settlType);
	}

	public final StringProperty extFundAccntIdProperty() {
		return this.extFundAccntId;
	}

	public final String getExtFundAccntId() {
		return this.extFundAccntIdProperty().get();
	}

	public final void setExtFundAccntId(final String extFundAccntId) {
		this.extFundAccntIdProperty().set(extFundAccntId);
	}

	public final StringProperty extSecAccntIdProperty() {
		return this.extSecAccntId;
	}

	public final String getExtSecAccntId() {
		return this.extSecAccntIdProperty().get();
	}

	public final void setExtSecAccntId(final String extSecAccntId) {
		this.extSecAccntIdProperty().set(extSecAccntId);
	}

	public final StringProperty investorIdProperty() {
		return this.investorId;
	}

	public final String getInvestorId() {
		return this.investorIdProperty().get();
	}

	public final void setInvestorId(final String investorId) {
		this.investorIdProperty().set(investorId);
	}

	public final StringProperty investorsecIdProperty() {
		return this.investorsecId;
	}

	public final String getInvestorsecId() {
		return this.investorsecIdProperty().get();
	}

	public final void setInvestorsecId(final String investorsecId) {
		this.investorsecIdProperty().set(investorsecId);
	}

	public final ObjectProperty<MxNode> ordTypeProperty() {
		return this.ordType;
	}

	public final MxNode getOrdType() {
		return this.ordTypeProperty().get();
	}

	public final void setOrdType(final MxNode ordType) {
		this.ordTypeProperty().set(ordType);
	}

	public final BooleanProperty offerProperty() {
		return this.offer;
	}

	public final boolean isOffer() {
		return this.offerProperty().get();
	}

	public final void setOffer(final boolean offer) {
		this.offerProperty().set(offer);
	}

}
