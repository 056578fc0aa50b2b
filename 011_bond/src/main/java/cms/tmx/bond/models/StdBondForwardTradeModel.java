/*
 * Backs an order form for standardized bond forwards: JavaFX properties hold the side, price,
 * count and expiry time, and refItem holds the chosen instrument. submit turns these values into a
 * NewOrderSingle and sends it through TradeServiceApi. getEntrustList converts the same values
 * into a one-element CcsSingleEntrust list. Cancellation comes in as STDBOND_CANCEL_ORDER events
 * subscribed in init; each SingleOrder in the event's list goes through cancel, and the success
 * and failure counts are written back onto the event. submit and cancel build the same party block
 * from the configured partyId and TraderModel.traderId.
 */
package cms.tmx.bond.models;

import cms.tmx.core.MConfService;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.data.StdBondForward;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.strategy.api.TradeServiceApi;
import cms.tmx.http.api.strategy.dto.ClearingMethod;
import cms.tmx.http.api.strategy.dto.NewOrderSingle;
import cms.tmx.http.api.strategy.dto.OrdType;
import cms.tmx.http.api.strategy.dto.OrderCancelRequest;
import cms.tmx.http.api.strategy.dto.Party;
import cms.tmx.http.api.strategy.dto.PartySub;
import cms.tmx.http.api.strategy.dto.Side;
import cms.tmx.http.api.strategy.dto.SingleOrder;
import cms.tmx.manage.models.TraderModel;
import cms.tmx.trade.entrust.CcsEntrustFactory;
import cms.tmx.trade.entrust.CcsSingleEntrust;
import cms.tmx.utils.MarketUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class StdBondForwardTradeModel {
	private static final Logger logger = LogManager.getLogger(StdBondForwardTradeModel.class);

	private StringProperty security = new SimpleStringProperty("");
	private StringProperty name = new SimpleStringProperty("");
	private StringProperty time = new SimpleStringProperty("");
	/**
	 * Defaults to true, so an untouched form submits Side.SIDE_BID and builds an entrust with side
	 * '1'.
	 */
	public BooleanProperty buy = new SimpleBooleanProperty(true);
	private DoubleProperty price = new SimpleDoubleProperty();
	private DoubleProperty count = new SimpleDoubleProperty();
	/**
	 * Set from outside; while null, submit sends an Instrument with no fields set, and
	 * getEntrustList leaves market, type, code and name unset.
	 */
	public StdBondForward refItem = null;

	@Inject
	private TradeServiceApi api;
	@Inject
	private MConfService cs;
	@Inject
	private MEventService es;
	@Inject
	private HttpBaseApi baseApi;

	@PostConstruct
	public void init() {
		// cancelOrder is a field initializer, so it is already assigned when this PostConstruct
		// method runs.
		es.subscribe(MxTopic.STDBOND_CANCEL_ORDER, cancelOrder);
	}

	// =========== process cancel order ==================================
	private MEventHandler cancelOrder = event -> {
		Object object = event.getObj();
		// Events whose object is not a List return at once and get no count or message entries.
		if (!(object instanceof List))
			return;
		List<?> list = (List<?>) event.getObj();
		int countSuc = 0;
		int countFailed = 0;
		StringBuilder str = new StringBuilder();

		for (Object obj : list) {
			// Elements that are not SingleOrder are skipped and counted neither as success nor as
			// failure.
			if (obj instanceof SingleOrder) {
				SingleOrder ctpOrder = SingleOrder.class.cast(obj);
				try {
					cancel(ctpOrder);
					countSuc++;
				} catch (MException e) {
					countFailed++;
					logger.error("撤单失败", e);
					// Each failure adds one line made of the order id followed directly by the
					// exception message.
					str.append(ctpOrder.getOrderId() + e.getMessage() + "\n");
				}
				// The three entries are rewritten after every SingleOrder, so the last write holds
				// the totals for the whole list; a list with no SingleOrder leaves them unset.
				event.put(MxDict.SUC_COUNT, countSuc);
				event.put(MxDict.FAIL_COUNT, countFailed);
				event.put(MxDict.FAIL_MESSAGE, str);
			}
		}
	};

	// =========== process submit order ==================================
	@Inject
	protected CcsEntrustFactory ef;

	public void submit() throws MException {

		NewOrderSingle order = new NewOrderSingle();
		order.setOpUser(baseApi.getHttpOpUser());
		Instrument security = new Instrument();
		// Security fields come only from refItem; the market group is derived from its market.
		if (refItem != null) {
			security.setSecurityId(refItem.getCode());
			security.setMarket(refItem.getMarket());
			security.setMarketGroup(MarketUtils.getMarketGroup(refItem.getMarket()));
			security.setSecurityType(refItem.getType());
			// Every forward order gets this fixed market indicator and security subtype.
			security.setMarketIndicator("SBFWD");
			security.setSecuritySubType("CfetsXSwap");
		}
		order.setInstrument(security);
		order.setOrdType(OrdType.ORD_TYPE_LIMIT);
		// The cash account and securities account ids come from configuration, and getEntrustList
		// reads the same keys.
		order.setExtCashAccntId(cs.getValue("extFundAccntId"));
		// 资券托管账户
		order.setExtSecAccntId(cs.getValue("extSecAccntId"));
		order.setCfetsUserId(TraderModel.traderId);

		// Executing firm from the configured partyId, with one PERSON sub-party holding the
		// current trader id; cancel builds the same structure.
		Party party = new Party();
		party.setPartyId(cs.getValue("partyId"));
		party.setPartyRole("EXECUTING_FIRM");
		PartySub sub = new PartySub();
		sub.setPartySubId(TraderModel.traderId);
		sub.setPartySubIdType("PERSON");
		party.getPartySub().add(sub);
		order.getParty().add(party);

		order.setSide(isBuy() ? Side.SIDE_BID : Side.SIDE_OFFER);
		order.setPrice(getPrice());
		// The form count is scaled by 10,000,000, so a count of 2.5 sends an order quantity of
		// 25,000,000.
		order.setOrderQty(getCount() * 10000000);
		order.setClearingMethod(ClearingMethod.CLEARINGMETHOD_CLEAR_AGAINST_CENTRAL_COUNTERPARTY);
		// Today's date as yyyyMMdd and a dash are prefixed to the time field, and seconds are
		// appended, so a time of 16:30 becomes <today>-16:30:00.
		SimpleDateFormat date = new SimpleDateFormat("yyyyMMdd-");
		String time = date.format(new Date()) + getTime() + ":00";
		order.setExpireTime(time);

		// An MException from the API goes straight to the caller; the model keeps no record of the
		// submitted order.
		api.newOrderSingle(order);
	}

	// =========== process cancel order ==================================
	public void cancel(SingleOrder singleOrder) throws MException {
		OrderCancelRequest order = new OrderCancelRequest();

		order.setOpUser(baseApi.getHttpOpUser());
		// Reuses the order's own Instrument object and sets its market group in place, derived
		// from its market, before attaching it.
		Instrument security = singleOrder.getInstrument();
		security.setMarketGroup(MarketUtils.getMarketGroup(security.getMarket()));
		order.setInstrument(security);
		order.setOrderId(singleOrder.getOrderId());

		Party party = new Party();
		party.setPartyId(cs.getValue("partyId"));
		party.setPartyRole("EXECUTING_FIRM");
		PartySub sub = new PartySub();
		sub.setPartySubId(TraderModel.traderId);
		sub.setPartySubIdType("PERSON");
		party.getPartySub().add(sub);
		order.getParty().add(party);
		// An MException here reaches the cancelOrder handler, which counts it as a failure.
		api.orderCancel(order);
	}

	/**
	 * Builds a single entrust that mirrors the order form. Like submit, it fills the security
	 * fields only when refItem is set.
	 */
	public List<CcsSingleEntrust> getEntrustList() {

		// 创建entrust对象
		List<CcsSingleEntrust> enList = new LinkedList<>();
		// The factory receives both account ids, and the investor ids are then set from the same
		// configuration keys.
		CcsSingleEntrust en = ef.createCcsSingle(cs.getValue("extFundAccntId"),
				cs.getValue("extSecAccntId"));

		// 获取投资者id
		en.setInvestorId(cs.getValue("extFundAccntId"));
		en.setInvestorSecId(cs.getValue("extSecAccntId"));

		// The side is stored as a character code: buy gives 49 ('1') and sell gives 50 ('2').
		en.setSide(buy.get() ? (int) '1' : (int) '2');
		// Same scaling as submit, truncated to long: a count of 1.23456789 gives 12,345,678.
		en.setQuantity((long) (getCount() * 10000000));
		if (refItem != null) {
			en.setMarket(refItem.getMarket());
			en.setSecType(refItem.getType());
		}
		en.setPrice(getPrice());
		// The order type is fixed at character '2' (50), and the app id is fixed at "010".
		en.setOrderType((int) '2');
		if (refItem != null) {
			en.setSec(refItem.getCode());
			en.setSecName(refItem.getName());
		}
		en.setAppID("010");

		enList.add(en);

		return enList;
	}

	// ===========Property==========================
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

	public final BooleanProperty buyProperty() {
		return this.buy;
	}

	public final boolean isBuy() {
		return this.buyProperty().get();
	}

	public final void setBuy(final boolean buy) {
		this.buyProperty().set(buy);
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

	public final StringProperty timeProperty() {
		return this.time;
	}

	public final String getTime() {
		return this.timeProperty().get();
	}

	public final void setTime(final String time) {
		this.timeProperty().set(time);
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
}
