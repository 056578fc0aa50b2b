/*
 * Holds the fields of one trade order as observable JavaFX properties that a form can bind to, and
 * turns them into an order message sent to the order service. submit() reads the current property
 * values and builds two instruments: the traded security and its underlying. It then fills a
 * NewOrderSingle with account, broker, investor, portfolio and order parameters. It asks the
 * buildMessage() hook for an optional extension, which it packs into the order, and hands the
 * built order to the injected INewOrderSingleApi. Both APIs come from dependency injection, so the
 * object must be created by the injector before submit() is called.
 */
package cms.tmx.trade.entrust;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.trade.INewOrderSingleApi;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PCcsExtra;
import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxNode;

import com.google.protobuf.Any;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class SingleEntrust extends MxModel {

	/**
	 * Sent as the ApplId of the traded instrument only; the underlying instrument carries no
	 * application id.
	 */
	protected StringProperty appID = new SimpleStringProperty("");
	/**
	 * Supplies the operator user stamped on every order that submit() builds.
	 */
	@Inject
	private IBaseApi apiBase;
	/**
	 * Receives the fully built order at the last step of submit().
	 */
	@Inject
	private INewOrderSingleApi apiOrder;
	/**
	 * 报单编号
	 */
	protected StringProperty instructionId = new SimpleStringProperty("");
	/**
	 * Copied unchanged into the order's ResourceId.
	 */
	protected StringProperty resourceId = new SimpleStringProperty("");
	/**
	 * 委托数量容量
	 */
	protected LongProperty ordQuantityCapacity = new SimpleLongProperty();
	/**
	 * 证券代码
	 */
	protected StringProperty sec = new SimpleStringProperty("");
	/**
	 * 证券名称
	 */
	protected StringProperty secName = new SimpleStringProperty("");
	/**
	 * 市场
	 */
	protected StringProperty market = new SimpleStringProperty("");
	/**
	 * 证券类型
	 */
	protected StringProperty secType = new SimpleStringProperty();
	/**
	 * 证券子类型
	 */
	protected StringProperty subSecType = new SimpleStringProperty("");
	/**
	 * 资金账号
	 */
	protected StringProperty acc = new SimpleStringProperty("");
	/**
	 * 证券账号
	 */
	protected StringProperty secAcc = new SimpleStringProperty("");
	/**
	 * 价格
	 */
	protected DoubleProperty price = new SimpleDoubleProperty();
	/**
	 * 委托金额
	 */
	protected DoubleProperty amt = new SimpleDoubleProperty();
	/**
	 * 委托类型
	 */
	protected IntegerProperty orderType = new SimpleIntegerProperty();
	/**
	 * 买卖：买|卖
	 */
	protected IntegerProperty side = new SimpleIntegerProperty();
	/**
	 * 操作数量
	 */
	protected LongProperty quantity = new SimpleLongProperty();
	/**
	 * 合同编号
	 */
	protected StringProperty contractNo = new SimpleStringProperty();
	/**
	 * 返回码
	 */
	protected StringProperty returnCode = new SimpleStringProperty();
	/**
	 * 有效期限
	 */
	protected IntegerProperty tif = new SimpleIntegerProperty();

	/**
	 * 券商成员
	 */
	protected StringProperty brokerId = new SimpleStringProperty("");
	/**
	 * 投资者
	 */
	protected StringProperty investorId = new SimpleStringProperty("");
	/**
	 * 投资者证券号
	 */
	protected StringProperty investorSecId = new SimpleStringProperty("");
	/**
	 * 标的证券
	 */
	protected StringProperty underlyingId = new SimpleStringProperty("");
	/**
	 * 标的证券名称
	 */
	protected StringProperty underlyingName = new SimpleStringProperty("");
	/**
	 * 标的证券市场
	 */
	protected StringProperty underlyingMkt = new SimpleStringProperty("");
	/**
	 * 组合编号
	 */
	protected StringProperty portfolioId = new SimpleStringProperty("");
	/**
	 * 子账户编号
	 */
	protected StringProperty subAccntId = new SimpleStringProperty("");
	/**
	 * 子证券账户编号
	 */
	protected StringProperty subSecAccntId = new SimpleStringProperty("");
	/**
	 * 是否资金不足
	 */
	protected BooleanProperty insufficient = new SimpleBooleanProperty(false);
	/**
	 * 提示信息
	 */
	protected StringProperty tip = new SimpleStringProperty();
	/**
	 * 资金账号
	 */
	protected ObjectProperty<FundAccount> fundAccount = new SimpleObjectProperty<>();
	/**
	 * submit() sends the secAcc string, not this object; the same holds for fundAccount versus
	 * acc.
	 */
	protected ObjectProperty<SecAccount> secAccount = new SimpleObjectProperty<>();
	protected StringProperty portfolioName = new SimpleStringProperty("");
	/**
	 * 可买
	 */
	protected LongProperty canBuy = new SimpleLongProperty();
	/**
	 * 可卖
	 */
	protected LongProperty canSell = new SimpleLongProperty();

	/**
	 * A plain field rather than a property, so form bindings do not see changes to it; it is sent
	 * as the instrument's MarketGroup and defaults to "".
	 */
	protected String marketGrp = "";

	/**
	 * When set, its raw text is parsed as an int and sent as the position effect; when null, the
	 * position effect is left at the protobuf default.
	 */
	private ObjectProperty<MxNode> offsetFlag = new SimpleObjectProperty<>();
	/**
	 * Sent as the order's purpose; it stays 0 unless setHedgeFlag() is called.
	 */
	private int hedgeFlag;

	/**
	 * Used only inside submit(), to debug-log an order that carries the CCS extension and to log
	 * an unpack failure.
	 */
	private static final Logger logger = LogManager.getLogger(SingleEntrust.class);

	/**
	 * 合约到期日期
	 */
	private String insExpiredDate = "";

	/** 关联的交易资金账户代码 */
	private String extCashAccntId;

	/**
	 * Extension hook, called once per submit() after every base field has been set; returning
	 * null, as here, sends the order with no extension object, and a subclass returns its own
	 * message to have it packed in.
	 */
	protected Message buildMessage() {
		return null;
	}

	/**
	 * Builds and sends one order from the current property values; no field is checked for range
	 * or emptiness here, so validation must happen before the call.
	 */
	public void submit() throws MException {

		// The traded security: code, market, type, optional subtype, application id and market
		// group.
		PComponent.Instrument.Builder builderI = PComponent.Instrument.newBuilder();
		builderI.setSecurityId(sec.get());
		builderI.setMarket(market.get());
		// secType starts with a null value, unlike most string properties here, and protobuf
		// string setters reject null with a NullPointerException, so secType must be set before
		// submit().
		builderI.setSecurityType(secType.get());
		// Only the subtype is null-checked; a null in any other string property sent below makes
		// the builder throw.
		if (subSecType.get() != null) {
			builderI.setSecuritySubType(subSecType.get());
		}
		builderI.setApplId(getAppID());
		builderI.setMarketGroup(marketGrp);
		PComponent.Instrument instrument = builderI.build();

		// The underlying instrument carries only id, name (as Symbol) and market; it is sent even
		// when all three are empty strings.
		PComponent.Instrument.Builder builderU = PComponent.Instrument.newBuilder();
		builderU.setSecurityId(underlyingId.get());
		builderU.setSymbol(underlyingName.get());
		builderU.setMarket(underlyingMkt.get());
		PComponent.Instrument instrumentU = builderU.build();

		PMessage.NewOrderSingle.Builder builderO = PMessage.NewOrderSingle.newBuilder();
		// The operator comes from the injected base API, not from a property, so it cannot be
		// overridden per order.
		builderO.setOpUser(apiBase.getOpUser());
		builderO.setInstrument(instrument);
		// 委托类型为 0 时按 50 报送
		builderO.setOrdTypeValue(Integer.toString(orderType.get()).equals("0") ? 50 : orderTypeProperty().get());
		builderO.setTifValue(tif.get());
		builderO.setSideValue(side.get());
		builderO.setOrderQty(quantity.get());
		// 委托类型为 49 时价格报 0（688 开头的证券除外）
		builderO.setPrice((orderType.intValue() == 49 && !sec.get().startsWith("688")) ? 0 : price.get());
		// The fund account goes out as ExtAccntId and the securities account as ExtSecAccntId.
		builderO.setExtAccntId(acc.get());
		builderO.setExtSecAccntId(secAcc.get());
		builderO.setUnderlying(instrumentU);
		// investorId fills both Account and InvestorId; the acc property does not feed Account.
		builderO.setAccount(investorId.get());
		builderO.setBrokerId(brokerId.get());
		builderO.setInvestorId(investorId.get());
		builderO.setPurpose(hedgeFlag);
		if (offsetFlag.get() != null) {
			// Integer.parseInt throws NumberFormatException for a non-numeric raw value, which
			// aborts submit() before anything is sent.
			builderO.setPositionEffectValue(Integer.parseInt(offsetFlag.get().getRaw()));
		}
		builderO.setPortfolioId(portfolioId.get());
		builderO.setSubAccntId(subAccntId.get());
		builderO.setSubSecAccntId(subSecAccntId.get());
		// The instruction id is sent twice, as InstructionId and as Reference, so both fields
		// always carry the same value.
		builderO.setInstructionId(instructionId.get());
		builderO.setReference(instructionId.get());
		builderO.setResourceId(resourceId.get());
		// Copied as is; a default of 0 is sent when the property was never set.
		builderO.setOrderQtyCapacity(ordQuantityCapacity.get());

		Message message = buildMessage();
		if (message != null) {
			// Any.pack stores the message together with its type URL, so the receiver can unpack
			// it to the right class.
			builderO.setObject(Any.pack(message));
		}

		// Only for the CCS extension, the packed object is unpacked back from the builder so that
		// both the builder and the decoded extension appear in the debug log.
		try {
			if (message instanceof PCcsExtra.CcsNewOrderSingleExtra) {
				PCcsExtra.CcsNewOrderSingleExtra order = builderO.getObject()
						.unpack(PCcsExtra.CcsNewOrderSingleExtra.class);
				logger.debug(builderO);
				logger.debug(order);
			}
		} catch (InvalidProtocolBufferException e) {
			// A failed unpack is only logged; submission continues with the already packed object.
			logger.error(e, e);
		}

		// build() fixes the message content, so property changes after this point do not affect
		// the order in flight.
		PMessage.NewOrderSingle order = builderO.build();
		// Any failure of the order service surfaces to the caller from here.
		apiOrder.submit(order);
	}

	public StringProperty returnCodeProperty() {
		return this.returnCode;
	}

	public String getReturnCode() {
		return this.returnCodeProperty().get();
	}

	public void setReturnCode(final String returnCode) {
		this.returnCodeProperty().set(returnCode);
	}

	public final StringProperty accProperty() {
		return this.acc;
	}

	public final String getAcc() {
		return this.accProperty().get();
	}

	public final void setAcc(final String acc) {
		this.accProperty().set(acc);
	}

	public final StringProperty secAccProperty() {
		return this.secAcc;
	}

	public final String getSecAcc() {
		return this.secAccProperty().get();
	}

	public final void setSecAcc(final String secAcc) {
		this.secAccProperty().set(secAcc);
	}

	public final StringProperty marketProperty() {
		return this.market;
	}

	public final String getMarket() {
		return this.marketProperty().get();
	}

	public final void setMarket(final String market) {
		this.marketProperty().set(market);
	}

	public final StringProperty secProperty() {
		return this.sec;
	}

	public final String getSec() {
		return this.secProperty().get();
	}

	public final void setSec(final String sec) {
		this.secProperty().set(sec);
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

	public final StringProperty contractNoProperty() {
		return this.contractNo;
	}

	public final String getContractNo() {
		return this.contractNoProperty().get();
	}

	public final void setContractNo(final String contractNo) {
		this.contractNoProperty().set(contractNo);
	}

	public final StringProperty secTypeProperty() {
		return this.secType;
	}

	public final String getSecType() {
		return this.secTypeProperty().get();
	}

	public final void setSecType(final String secType) {
		this.secTypeProperty().set(secType);
	}

	public final IntegerProperty sideProperty() {
		return this.side;
	}

	public final int getSide() {
		return this.sideProperty().get();
	}

	public final void setSide(final int side) {
		this.sideProperty().set(side);
	}

	public final LongProperty quantityProperty() {
		return this.quantity;
	}

	/**
	 * Returns a boxed Long, unlike the other numeric getters, which return primitives.
	 */
	public final Long getQuantity() {
		return this.quantityProperty().get();
	}

	public final void setQuantity(final long quantity) {
		this.quantityProperty().set(quantity);
	}

	public final IntegerProperty orderTypeProperty() {
		return this.orderType;
	}

	/**
	 * Returns the raw stored type; the 0 to 50 mapping happens only inside submit().
	 */
	public final int getOrderType() {
		return this.orderTypeProperty().get();
	}

	public final void setOrderType(final int orderType) {
		this.orderTypeProperty().set(orderType);
	}

	public final IntegerProperty tifProperty() {
		return this.tif;
	}

	public final int getTif() {
		return this.tifProperty().get();
	}

	public final void setTif(final int tif) {
		this.tifProperty().set(tif);
	}

	public final StringProperty brokerIdProperty() {
		return this.brokerId;
	}

	public final String getBrokerId() {
		return this.brokerIdProperty().get();
	}

	public final void setBrokerId(final String brokerId) {
		this.brokerIdProperty().set(brokerId);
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

	/**
	 * Bound to the instrument's ApplId during submit().
	 */
	public final StringProperty appIDProperty() {
		return this.appID;
	}

	public final String getAppID() {
		return this.appIDProperty().get();
	}

	public final void setAppID(final String appID) {
		this.appIDProperty().set(appID);
	}

	public final StringProperty underlyingIdProperty() {
		return this.underlyingId;
	}

	public final String getUnderlyingId() {
		return this.underlyingIdProperty().get();
	}

	public final void setUnderlyingId(final String underlyingId) {
		this.underlyingIdProperty().set(underlyingId);
	}

	public final StringProperty underlyingMktProperty() {
		return this.underlyingMkt;
	}

	public final String getUnderlyingMkt() {
		return this.underlyingMktProperty().get();
	}

	public final void setUnderlyingMkt(final String underlyingMkt) {
		this.underlyingMktProperty().set(underlyingMkt);
	}

	public final StringProperty underlyingNameProperty() {
		return this.underlyingName;
	}

	public final String getUnderlyingName() {
		return this.underlyingNameProperty().get();
	}

	public final void setUnderlyingName(final String underlyingName) {
		this.underlyingNameProperty().set(underlyingName);
	}

	public StringProperty portfolioIdProperty() {
		return portfolioId;
	}

	public String getPortfolioId() {
		return portfolioIdProperty().get();
	}

	public void setPortfolioId(final String portfolioId) {
		this.portfolioIdProperty().set(portfolioId);
	}

	public StringProperty subAccntIdProperty() {
		return subAccntId;
	}

	public String getSubAccntId() {
		return subAccntIdProperty().get();
	}

	public void setSubAccntId(final String subAccntId) {
		this.subAccntIdProperty().set(subAccntId);
	}

	public StringProperty subSecAccntIdProperty() {
		return subSecAccntId;
	}

	public String getSubSecAccntId() {
		return subSecAccntIdProperty().get();
	}

	public void setSubSecAccntId(final String subSecAccntId) {
		this.subSecAccntIdProperty().set(subSecAccntId);
	}

	public StringProperty secNameProperty() {
		return secName;
	}

	public String getSecName() {
		return secNameProperty().get();
	}

	public void setSecName(final String secName) {
		this.secNameProperty().set(secName);
	}

	/**
	 * Not read by submit(); it is state for the form to show or act on.
	 */
	public BooleanProperty insufficientProperty() {
		return insufficient;
	}

	public boolean isInsufficient() {
		return insufficientProperty().get();
	}

	public void setInsufficient(final boolean insufficient) {
		this.insufficientProperty().set(insufficient);
	}

	/**
	 * Not read by submit().
	 */
	public StringProperty tipProperty() {
		return tip;
	}

	public String getTip() {
		return tipProperty().get();
	}

	public void setTip(final String tip) {
		this.tipProperty().set(tip);
	}

	public StringProperty investorSecIdProperty() {
		return investorSecId;
	}

	public String getInvestorSecId() {
		return investorSecIdProperty().get();
	}

	public void setInvestorSecId(final String investorSecId) {
		this.investorSecIdProperty().set(investorSecId);
	}

	public ObjectProperty<FundAccount> fundAccountProperty() {
		return fundAccount;
	}

	public FundAccount getFundAccount() {
		return fundAccountProperty().get();
	}

	public void setFundAccount(final FundAccount fundAccount) {
		this.fundAccountProperty().set(fundAccount);
	}

	public ObjectProperty<SecAccount> secAccountProperty() {
		return secAccount;
	}

	public SecAccount getSecAccount() {
		return secAccountProperty().get();
	}

	public void setSecAccount(final SecAccount secAccount) {
		this.secAccountProperty().set(secAccount);
	}

	public StringProperty portfolioNameProperty() {
		return portfolioName;
	}

	public String getPortfolioName() {
		return portfolioNameProperty().get();
	}

	public void setPortfolioName(final String portfolioName) {
		this.portfolioNameProperty().set(portfolioName);
	}

	public LongProperty canSellProperty() {
		return this.canSell;
	}

	public long getCanSell() {
		return this.canSellProperty().get();
	}

	public void setCanSell(final long canSell) {
		this.canSellProperty().set(canSell);
	}

	/**
	 * Buy and sell limits are held for display; submit() does not compare quantity against them.
	 */
	public final LongProperty canBuyProperty() {
		return this.canBuy;
	}

	public final long getCanBuy() {
		return this.canBuyProperty().get();
	}

	public final void setCanBuy(final long canBuy) {
		this.canBuyProperty().set(canBuy);
	}

	/**
	 * 申报编号
	 *
	 * @return the instructionId
	 */
	public StringProperty instructionIdProperty() {
		return instructionId;
	}

	/**
	 * @return the instructionId
	 */
	public String getInstructionId() {
		return this.instructionIdProperty().get();
	}

	/**
	 * @param instructionId the instructionId to set
	 */
	public void setInstructionId(final String instructionId) {
		this.instructionIdProperty().set(instructionId);
	}

	public StringProperty resourceIdProperty() {
		return resourceId;
	}

	public String getResourceId() {
		return this.resourceIdProperty().get();
	}

	public void setResourceId(final String resourceId) {
		this.resourceIdProperty().set(resourceId);
	}

	/**
	 * @return the ordQuantityCapacity
	 */
	public LongProperty ordQuantityCapacityProperty() {
		return ordQuantityCapacity;
	}

	/**
	 * @return the ordQuantityCapacity
	 */
	public long getOrdQuantityCapacity() {
		return this.ordQuantityCapacityProperty().get();
	}

	/**
	 * @param ordQuantityCapacity the ordQuantityCapacity to set
	 */
	public void setOrdQuantityCapacity(final long ordQuantityCapacity) {
		this.ordQuantityCapacityProperty().set(ordQuantityCapacity);
	}

	/**
	 * Plain accessors; a change made here is seen by the next submit() but raises no change event.
	 */
	public String getMarketGrp() {
		return marketGrp;
	}

	public void setMarketGrp(final String marketGrp) {
		this.marketGrp = marketGrp;
	}

	/**
	 * 对冲标识
	 */
	public int getHedgeFlag() {
		return hedgeFlag;
	}

	/**
	 * 设置对冲标识，下单时作为 purpose 报送
	 */
	public void setHedgeFlag(int hedgeFlag) {
		this.hedgeFlag = hedgeFlag;
	}

	/**
	 * Holding an MxNode lets a selection control bind the chosen entry directly; only its raw
	 * value reaches the order.
	 */
	public final ObjectProperty<MxNode> offsetFlagProperty() {
		return this.offsetFlag;
	}

	public final MxNode getOffsetFlag() {
		return this.offsetFlagProperty().get();
	}

	public final void setOffsetFlag(final MxNode offsetFlag) {
		this.offsetFlagProperty().set(offsetFlag);
	}

	/**
	 * Stored for callers only; submit() does not send the expiry date.
	 */
	public String getInsExpiredDate() {
		return insExpiredDate;
	}

	public void setInsExpiredDate(String insExpiredDate) {
		this.insExpiredDate = insExpiredDate;
	}

	public final DoubleProperty amtProperty() {
		return this.amt;
	}

	public final double getAmt() {
		return this.amtProperty().get();
	}

	public final void setAmt(final double amt) {
		this.amtProperty().set(amt);
	}

	public final StringProperty subSecTypeProperty() {
		return this.subSecType;
	}

	public final String getSubSecType() {
		return this.subSecTypeProperty().get();
	}

	public final void setSubSecType(final String subSecType) {
		this.subSecTypeProperty().set(subSecType);
	}

	/**
	 * Unlike most string fields here it defaults to null, and submit() does not send it.
	 */
	public String getExtCashAccntId() {
		return extCashAccntId;
	}

	public void setExtCashAccntId(String extCashAccntId) {
		this.extCashAccntId = extCashAccntId;
	}


}
