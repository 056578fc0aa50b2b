/*
 * Holds the editable state of a manual ETF trade form as JavaFX properties and turns form actions
 * into order requests. After injection, init creates one market data item. onSecChange keeps that
 * item attached to a reference item only when its type matches the trade type, hands the item to
 * the market data manager, and copies its market into the model; it also copies the name unless
 * the item is stopped. submit, cancel and cancelReplace each build the instrument message the same
 * way, with application id "010", and pass it with the account ids to the injected order API.
 * cancel and cancelReplace identify the existing order through a cross-order message holding its
 * id and cross type, and new and amended orders also carry a manual execution mode.
 */
package cms.tmx.fund.models;

import cms.tmx.api.trade.ICancelOrderApi;
import cms.tmx.api.trade.INewOrderSingleApi;
import cms.tmx.api.trade.IOrderCancelReplaceApi;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.message.PField;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CrossOrder;
import cms.tmx.entity.trade.Instrument;
import cms.tmx.fund.api.IEtfTradeModel;
import cms.tmx.javafx.MxNode;
import cms.tmx.trade.entrust.SingleEntrust;

import cmx.tmx.data.IMarketDataMng;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * Creatable lets the Eclipse DI container build an instance on request, inject the fields below
 * and then call init.
 */
@Creatable
public class EtfManualTradeModel implements IEtfTradeModel {
	private ObjectProperty<FundAccount> fundAcct = new SimpleObjectProperty<>();
	private ObjectProperty<SecAccount> secAcct = new SimpleObjectProperty<>();
	private StringProperty security = new SimpleStringProperty("");
	private StringProperty name = new SimpleStringProperty("");

	private StringProperty base = new SimpleStringProperty(""); // 所属ETF
	private DoubleProperty basePrice = new SimpleDoubleProperty();// ETF昨收

	/**
	 * Starts on the buy side and is read through isBuy.
	 */
	private BooleanProperty buy = new SimpleBooleanProperty(true);
	/**
	 * Buy and sell sides keep separate diff, price and count values, just as submit takes a price
	 * and a quantity for each side in one call.
	 */
	private DoubleProperty diffBuy = new SimpleDoubleProperty();
	private DoubleProperty diffSell = new SimpleDoubleProperty();
	private DoubleProperty priceBuy = new SimpleDoubleProperty();
	private DoubleProperty priceSell = new SimpleDoubleProperty();
	private LongProperty countBuy = new SimpleLongProperty();
	private LongProperty countSell = new SimpleLongProperty();
	/**
	 * Defaults to "FUND"; getValidRef accepts a reference item only when its type string equals
	 * this value exactly.
	 */
	private StringProperty tradeType = new SimpleStringProperty("FUND");
	/**
	 * A plain field rather than a property, so nothing observes it; it is set from the reference
	 * item in onSecChange or through setMarket.
	 */
	private String market;

	/**
	 * Created once in init and reused for every security change; views reach it through getMI.
	 */
	private MarketItem mktItem;

	/**
	 * Field-injected, so mktMng and the order APIs are null during construction and can only be
	 * used from init onward.
	 */
	@Inject
	private IMarketDataMng mktMng;
	@Inject
	private INewOrderSingleApi submit;
	@Inject
	private ICancelOrderApi cancel;
	@Inject
	private IOrderCancelReplaceApi replace;

	/**
	 * Runs once after injection, which is why mktMng can be used here but not in a field
	 * initializer.
	 */
	@PostConstruct
	public void init() {
		mktItem = mktMng.createItem(10);
	}

	/**
	 * getValidRef reads the item currently on mktItem, so it is validated before being reattached;
	 * if its type does not match the trade type, null is attached before dye runs.
	 */
	public void onSecChange() {
		mktItem.setRefItem(getValidRef());
		mktMng.dye(mktItem);
		// The market is copied as a plain string, so listeners on the model are not notified of
		// the change.
		setMarket(mktItem.getRefItem().getMarket());
		
		// 根据合约名ETF
		if (!mktItem.getStop().getValue()) { 
			// The name is refreshed only while the item's stop flag is false, so a stopped item
			// keeps whatever name the model already held.
			setName(mktItem.getRefItem().getName());
		}
	}

	/**
	 * Returns the current reference item only if it is non-null and its type equals the trade
	 * type. For example, with trade type "FUND" an item of type "FUND" is returned and an item of
	 * any other type gives null.
	 */
	public RefItem getValidRef() {
		RefItem item = mktItem.getRefItem();
		if (item != null && item.getType().equals(getTradeType())) {
			return item;
		}
		return null;
	}

	/**
	 * Returns the model's own market data item, not a copy, so callers see and change the same
	 * object that onSecChange updates.
	 */
	public final MarketItem getMI() {
		return mktItem;
	}

	/**
	 * Both sides go out in one etfNewOrder call, buy price and quantity followed by sell price and
	 * quantity, together with the instrument and execution mode messages; any MException from the
	 * API propagates to the caller.
	 */
	@Override
	public void submit(String accntId, String secAccntId, double buyprice, int buynum, double sellprice, int sellnum,
			Instrument instrument) throws MException {

		PComponent.Instrument.Builder builder = PComponent.Instrument.newBuilder();
		builder.setSecurityId(instrument.getSecId()); // 合约代码
		builder.setMarket(instrument.getMarket().getRaw()); // 市场
		builder.setSecurityType(instrument.getSecType()); // 合约分类
		// The same application id is set in cancel and cancelReplace, so all three requests tag
		// the instrument alike.
		builder.setApplId("010");

		PComponent.ExecMode.Builder moBuilder = PComponent.ExecMode.newBuilder();
		moBuilder.setEmName("手工"); 
		moBuilder.setEmType(PField.ExecModeType.EXEC_MODE_TYPE_MANUAL); // 委托方式: 手工

		submit.etfNewOrder(accntId, secAccntId, buyprice, buynum, sellprice, sellnum, builder.build(),
				moBuilder.build());
	}

	/**
	 * Identifies the order to withdraw by its cross id and cross type, and unlike submit and
	 * cancelReplace sends no execution mode. The int returned is the status from the cancel API,
	 * passed through unchanged.
	 */
	@Override
	public int cancel(String accntId, String secAccntId, int buynum, CrossOrder order, Instrument instrument)
			throws MException {
		// ETF 撤单
		POrderService.CrossOrder.Builder ccsBuilder = POrderService.CrossOrder.newBuilder();
		ccsBuilder.setCrossId(order.getId()); 
		ccsBuilder.setCrossType(order.getCrossType()); // 组合类型
		
		PComponent.Instrument.Builder builder2 = PComponent.Instrument.newBuilder();
		builder2.setSecurityId(instrument.getSecId()); // 合约代码
		builder2.setMarket(instrument.getMarket().getRaw()); // 市场
		builder2.setSecurityType(instrument.getSecType()); // 合约分类
		builder2.setApplId("010");

		int status = cancel.etfCancelOrder(accntId, secAccntId, buynum, ccsBuilder.build(), builder2.build());

		return status;
	}

	/**
	 * Amends an existing cross order with new prices and quantities for both sides and returns the
	 * API's status unchanged. The replace API takes the instrument before the cross order, the
	 * reverse of the order cancel uses.
	 */
	@Override
	public int cancelReplace(String accntId, String secAccntId, double buyprice, int buynum, double sellprice,
			int sellnum, Instrument instrument, CrossOrder order) throws MException {
		// ETF 改单
		POrderService.CrossOrder.Builder ccsBuilder = POrderService.CrossOrder.newBuilder();
		ccsBuilder.setCrossId(order.getId());
		ccsBuilder.setCrossType(order.getCrossType());

		PComponent.Instrument.Builder builder2 = PComponent.Instrument.newBuilder();
		builder2.setSecurityId(instrument.getSecId()); // 合约代码
		builder2.setMarket(instrument.getMarket().getRaw()); // 市场
		builder2.setSecurityType(instrument.getSecType());
		builder2.setApplId("010");

		PComponent.ExecMode.Builder moBuilder = PComponent.ExecMode.newBuilder();
		moBuilder.setEmName("手工");
		moBuilder.setEmType(PField.ExecModeType.EXEC_MODE_TYPE_MANUAL); // 委托方式: 手工

		int status = replace.etfCancelReplaceOrder(accntId, secAccntId, buyprice, buynum, sellprice, sellnum,
				builder2.build(), ccsBuilder.build(), moBuilder.build());

		return status;
	}

	/**
	 * Each property has a final accessor trio; the getter and setter go through the property
	 * object, so bound controls see every change.
	 */
	@Override
	public final ObjectProperty<FundAccount> fundAcctProperty() {
		return fundAcct;
	}

	@Override
	public final FundAccount getFundAcct() {
		return fundAcctProperty().get();
	}

	@Override
	public final void setFundAcct(FundAccount fundAcct) {
		fundAcctProperty().set(fundAcct);
	}

	@Override
	public final ObjectProperty<SecAccount> secAcctProperty() {
		return secAcct;
	}

	@Override
	public final SecAccount getSecAcct() {
		return secAcctProperty().get();
	}

	@Override
	public final void setSecAcct(SecAccount secAcct) {
		secAcctProperty().set(secAcct);
	}

	@Override
	public final StringProperty securityProperty() {
		return security;
	}

	@Override
	public final String getSecurity() {
		return securityProperty().get();
	}

	@Override
	public final void setSecurity(String security) {
		securityProperty().set(security);
	}

	@Override
	public final StringProperty nameProperty() {
		return name;
	}

	@Override
	public final String getName() {
		return nameProperty().get();
	}

	@Override
	public final void setName(String name) {
		nameProperty().set(name);
	}

	@Override
	public final StringProperty baseProperty() {
		return base;
	}

	@Override
	public final String getBase() {
		return baseProperty().get();
	}

	@Override
	public final void setBase(String base) {
		baseProperty().set(base);
	}

	@Override
	public final DoubleProperty basePriceProperty() {
		return basePrice;
	}

	@Override
	public final double getBasePrice() {
		return basePriceProperty().get();
	}

	@Override
	public final void setBasePrice(double basePrice) {
		basePriceProperty().set(basePrice);
	}

	@Override
	public final BooleanProperty buyProperty() {
		return buy;
	}

	@Override
	public final boolean isBuy() {
		return buyProperty().get();
	}

	@Override
	public final void setBuy(boolean buy) {
		buyProperty().set(buy);
	}

	@Override
	public final DoubleProperty diffBuyProperty() {
		return diffBuy;
	}

	@Override
	public final double getDiffBuy() {
		return diffBuyProperty().get();
	}

	@Override
	public final void setDiffBuy(double diffBuy) {
		diffBuyProperty().set(diffBuy);
	}

	@Override
	public final DoubleProperty diffSellProperty() {
		return diffSell;
	}

	@Override
	public final double getDiffSell() {
		return diffSellProperty().get();
	}

	@Override
	public final void setDiffSell(double diffSell) {
		diffSellProperty().set(diffSell);
	}

	@Override
	public final DoubleProperty priceBuyProperty() {
		return priceBuy;
	}

	@Override
	public final double getPriceBuy() {
		return priceBuyProperty().get();
	}

	@Override
	public final void setPriceBuy(double priceBuy) {
		priceBuyProperty().set(priceBuy);
	}

	@Override
	public final DoubleProperty priceSellProperty() {
		return priceSell;
	}

	@Override
	public final double getPriceSell() {
		return priceSellProperty().get();
	}

	@Override
	public final void setPriceSell(double priceSell) {
		priceSellProperty().set(priceSell);
	}

	@Override
	public final LongProperty countBuyProperty() {
		return countBuy;
	}

	@Override
	public final long getCountBuy() {
		return countBuyProperty().get();
	}

	@Override
	public final void setCountBuy(long countBuy) {
		countBuyProperty().set(countBuy);
	}

	@Override
	public final LongProperty countSellProperty() {
		return countSell;
	}

	@Override
	public final long getCountSell() {
		return countSellProperty().get();
	}

	@Override
	public final void setCountSell(long countSell) {
		countSellProperty().set(countSell);
	}

	@Override
	public String getMarket() {
		return market;
	}

	@Override
	public void setMarket(String market) {
		this.market = market;
	}

	/**
	 * These trade type accessors carry no override; changing the value changes which reference
	 * items getValidRef accepts on the next onSecChange.
	 */
	public final StringProperty tradeTypeProperty() {
		return tradeType;
	}

	public final String getTradeType() {
		return tradeTypeProperty().get();
	}

	public final void setTradeType(String tradeType) {
		tradeTypeProperty().set(tradeType);
	}

	@Override
	public SingleEntrust createEntrust(String acc, String secAcc) {
		return null;
	}

	@Override
	public DoubleProperty priceProperty() {
		return null;
	}

	@Override
	public double getPrice() {
		return 0;
	}

	@Override
	public void setPrice(double price) {

	}

	@Override
	public ObjectProperty<MxNode> priceStgProperty() {
		return null;
	}

	@Override
	public MxNode getPriceStg() {
		return null;
	}

	@Override
	public void setPriceStg(MxNode node) {
	}

	@Override
	public LongProperty countProperty() {
		return null;
	}

	@Override
	public long getCount() {
		return 0;
	}

	@Override
	public void setCount(long count) {
	}
}
