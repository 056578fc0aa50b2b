/*
 * Holds one block trade as observable JavaFX properties and turns it into one of two outbound
 * messages. getAdvice builds a TradeCaptureReportAdvice for an instruction, with a single
 * AccntSecInfo account row. getTradeCaptureReportBuilder builds a protobuf TradeCaptureReport for
 * direct placement and returns the builder without building it. Both read the properties at the
 * moment of the call, so every field must be set first; later changes do not reach a message
 * already built. getActionId maps the panel type to the action code sent with a new instruction.
 */
package cms.tmx.entity;

import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.message.PPostTrade;
import cms.tmx.entity.trade.Instrument;
import cms.tmx.entity.trade.instruction.AccntSecInfo;
import cms.tmx.entity.trade.instruction.TradeCaptureReportAdvice;
import cms.tmx.javafx.obj.MxObject;
import cms.tmx.utils.StringUtils;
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
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 大宗交易参数: the block trade entered on the panel, placed directly or as an instruction advice.
 */
@Creatable
public class BlockTradeParam extends MxObject {
	/**
	 * String properties start as the empty string rather than null, so the builders send "" for
	 * anything never set. Numeric properties start at 0.
	 */
	private StringProperty resourceId = new SimpleStringProperty("");
	private StringProperty action = new SimpleStringProperty("");
	private IntegerProperty applType = new SimpleIntegerProperty();
	private StringProperty extAccntId = new SimpleStringProperty("");
	private StringProperty extSecAccntId = new SimpleStringProperty("");
	/**
	 * Object properties start null; the builders check instrument for null before reading it.
	 */
	private ObjectProperty<FundAccount> fundAccount = new SimpleObjectProperty<>();
	private ObjectProperty<Instrument> instrument = new SimpleObjectProperty<>();
	private StringProperty investorId = new SimpleStringProperty("");
	private LongProperty orderQty = new SimpleLongProperty();
	private DoubleProperty price = new SimpleDoubleProperty();
	private ObjectProperty<SecAccount> secAccount = new SimpleObjectProperty<>();
	private BooleanProperty agreeProtocol = new SimpleBooleanProperty();
	private LongProperty cashOrderQty = new SimpleLongProperty();
	private StringProperty confirmId = new SimpleStringProperty("");
	private StringProperty flowAttriId = new SimpleStringProperty("");
	/**
	 * instructionPanelType selects the result of getActionId and is also copied into the advice.
	 */
	private StringProperty instructionPanelType = new SimpleStringProperty("");
	/**
	 * marketGrp reaches only the direct report's instrument; the advice does not carry it.
	 */
	private StringProperty marketGrp = new SimpleStringProperty("");
	private StringProperty otherTrader = new SimpleStringProperty("");
	private StringProperty partyId = new SimpleStringProperty("");
	private StringProperty referenceId = new SimpleStringProperty("");
	private BooleanProperty rtgs = new SimpleBooleanProperty();
	private IntegerProperty shareHolderType = new SimpleIntegerProperty();
	/**
	 * side is an integer code passed unchanged to the advice and to the report's side enum value.
	 */
	private IntegerProperty side = new SimpleIntegerProperty();
	private StringProperty stepAttrId = new SimpleStringProperty("");
	/**
	 * tradeReportType goes into the report as a raw enum number. trdSubType becomes the advice's
	 * report subtype and the report's trdType text.
	 */
	private IntegerProperty tradeReportType = new SimpleIntegerProperty();
	private IntegerProperty trdSubType = new SimpleIntegerProperty();

	/** Instruction type of a trade capture report advice. */
	public static final int TRADE_CAPTURE_REPORT_ADVICE = 32;

	/**
	 * Action id sent with a new instruction, by panel: "2" (instruction) gives 20, "1" (advice)
	 * gives 21, any other panel 0.
	 */
	public int getActionId() {
		// The literal is compared first, so a null panel type falls through to 0 instead of
		// throwing.
		if ("2".equals(getInstructionPanelType())) {
			return 20;
		} else if ("1".equals(getInstructionPanelType())) {
			return 21;
		}
		// Example: a panel type of "3" or "" returns 0.
		return 0;
	}

	/**
	 * The block trade as an instruction advice, on the chosen fund and securities account.
	 */
	public TradeCaptureReportAdvice getAdvice() {
		// A fresh advice is made on every call, so the caller owns it and can change it without
		// touching this object.
		TradeCaptureReportAdvice advice = new TradeCaptureReportAdvice();
		advice.setInstructionType(TRADE_CAPTURE_REPORT_ADVICE);
		advice.setInstructionPanelType(getInstructionPanelType());
		advice.setFlowAttriId(getFlowAttriId());
		advice.setStepAttrId(getStepAttrId());
		// Without an instrument, the security, market and application id fields keep the advice's
		// defaults, and the account row below takes that default market too.
		if (getInstrument() != null) {
			advice.setSecId(getInstrument().getSecId());
			advice.setSecName(getInstrument().getSymbol());
			advice.setSecType(getInstrument().getSecType());
			// The market is sent as its raw value.
			advice.setMarket(getInstrument().getMarket().getRaw());
			advice.setAppID(getInstrument().getApplId());
		}
		advice.setSide(getSide());
		advice.setPrice(getPrice());
		advice.setOrderQty(getOrderQty());
		advice.setApplType(getApplType());
		advice.setTradeReportSubType(getTrdSubType());
		advice.setHolderFlag(getShareHolderType());
		advice.setConfirmId(getConfirmId());
		advice.setPartyId(getPartyId());
		advice.setOtherTrader(getOtherTrader());
		// The boolean becomes a numeric flag: true gives 1, false gives 0.
		advice.setRtgsFlag(isRtgs() ? 1 : 0);
		advice.setExtAccntId(getExtAccntId());
		advice.setExtSecAccntId(getExtSecAccntId());
		// Exactly one account row is added, carrying the full orderQty. The whole quantity is
		// booked to the single pair of external account ids.
		AccntSecInfo info = new AccntSecInfo();
		info.setAccntId(getExtAccntId());
		info.setSecAccntId(getExtSecAccntId());
		info.setInvestorId(getInvestorId());
		// The market is read back from the advice, not from the instrument. The row therefore
		// always matches the advice's market, even when no instrument was set.
		info.setMarket(advice.getMarket());
		info.setOrderQty(getOrderQty());
		advice.getAccSecInfoList().add(info);
		return advice;
	}

	/**
	 * The block trade as a trade capture report to place directly; the caller adds the operator.
	 */
	public PPostTrade.TradeCaptureReport.Builder getTradeCaptureReportBuilder() {
		// A new builder is made on every call. Nothing here sends it or calls build().
		PPostTrade.TradeCaptureReport.Builder builder = PPostTrade.TradeCaptureReport.newBuilder();
		if (getInstrument() != null) {
			PComponent.Instrument.Builder inst = PComponent.Instrument.newBuilder();
			inst.setSecurityId(getInstrument().getSecId());
			inst.setSecurityType(getInstrument().getSecType());
			inst.setMarket(getInstrument().getMarket().getRaw());
			// Only the direct report carries the market group.
			inst.setMarketGroup(getMarketGrp());
			inst.setApplId(getInstrument().getApplId());
			builder.setInstrument(inst);
		}
		builder.setExtAccntId(getExtAccntId());
		builder.setExtSecAccntId(getExtSecAccntId());
		// applType and trdSubType are sent as decimal text, so 5 becomes "5". tradeReportType goes
		// through the enum's numeric setter.
		builder.setApplType(String.valueOf(getApplType()));
		builder.setTrdType(String.valueOf(getTrdSubType()));
		builder.setTradeReportTypeValue(getTradeReportType());
		// Price and orderQty become the report's last price and last quantity.
		builder.setLastPx(getPrice());
		builder.setLastQty(getOrderQty());
		// cashOrderQty and referenceId appear only in the direct report, not in the advice.
		builder.setCashOrderQty(getCashOrderQty());
		builder.setConfirmId(getConfirmId());
		builder.setReference(getReferenceId());
		// The side list gets one entry per call, holding the side code and one party id. That
		// party id entry is added even when partyId is empty.
		var sideBuilder = builder.getSidesBuilder().addSideBuilder();
		sideBuilder.setSideValue(getSide());
		// the side names the counterparty's trading unit (empty for a fixed-income trade, which names its trader):
		// BlockOrder reads the first party id of the first side
		sideBuilder.getPartyIdsBuilder().addPartyIdBuilder().setPartyId(getPartyId());
		// When otherTrader is null or empty, getTraderBuilder is never called, so the report
		// carries no trader at all.
		if (!StringUtils.isEmpty(getOtherTrader())) { // the counterparty's trader (固收交易下单)
			builder.getTraderBuilder().setTraderId(getOtherTrader());
		}
		return builder;
	}

	public StringProperty resourceIdProperty() {
		return resourceId;
	}

	public String getResourceId() {
		return resourceIdProperty().get();
	}

	public void setResourceId(String resourceId) {
		resourceIdProperty().set(resourceId);
	}

	public StringProperty actionProperty() {
		return action;
	}

	public String getAction() {
		return actionProperty().get();
	}

	public void setAction(String action) {
		actionProperty().set(action);
	}

	public IntegerProperty applTypeProperty() {
		return applType;
	}

	public int getApplType() {
		return applTypeProperty().get();
	}

	public void setApplType(int applType) {
		applTypeProperty().set(applType);
	}

	public StringProperty extAccntIdProperty() {
		return extAccntId;
	}

	public String getExtAccntId() {
		return extAccntIdProperty().get();
	}

	public void setExtAccntId(String extAccntId) {
		extAccntIdProperty().set(extAccntId);
	}

	public StringProperty extSecAccntIdProperty() {
		return extSecAccntId;
	}

	public String getExtSecAccntId() {
		return extSecAccntIdProperty().get();
	}

	public void setExtSecAccntId(String extSecAccntId) {
		extSecAccntIdProperty().set(extSecAccntId);
	}

	public ObjectProperty<FundAccount> fundAccountProperty() {
		return fundAccount;
	}

	public FundAccount getFundAccount() {
		return fundAccountProperty().get();
	}

	public void setFundAccount(FundAccount fundAccount) {
		fundAccountProperty().set(fundAccount);
	}

	public ObjectProperty<Instrument> instrumentProperty() {
		return instrument;
	}

	/**
	 * This may return null; both builders check for that before reading the instrument.
	 */
	public Instrument getInstrument() {
		return instrumentProperty().get();
	}

	public void setInstrument(Instrument instrument) {
		instrumentProperty().set(instrument);
	}

	public StringProperty investorIdProperty() {
		return investorId;
	}

	public String getInvestorId() {
		return investorIdProperty().get();
	}

	public void setInvestorId(String investorId) {
		investorIdProperty().set(investorId);
	}

	public LongProperty orderQtyProperty() {
		return orderQty;
	}

	public long getOrderQty() {
		return orderQtyProperty().get();
	}

	public void setOrderQty(long orderQty) {
		orderQtyProperty().set(orderQty);
	}

	public DoubleProperty priceProperty() {
		return price;
	}

	public double getPrice() {
		return priceProperty().get();
	}

	public void setPrice(double price) {
		priceProperty().set(price);
	}

	public ObjectProperty<SecAccount> secAccountProperty() {
		return secAccount;
	}

	public SecAccount getSecAccount() {
		return secAccountProperty().get();
	}

	public void setSecAccount(SecAccount secAccount) {
		secAccountProperty().set(secAccount);
	}

	public BooleanProperty agreeProtocolProperty() {
		return agreeProtocol;
	}

	public boolean isAgreeProtocol() {
		return agreeProtocolProperty().get();
	}

	public void setAgreeProtocol(boolean agreeProtocol) {
		agreeProtocolProperty().set(agreeProtocol);
	}

	public LongProperty cashOrderQtyProperty() {
		return cashOrderQty;
	}

	public long getCashOrderQty() {
		return cashOrderQtyProperty().get();
	}

	public void setCashOrderQty(long cashOrderQty) {
		cashOrderQtyProperty().set(cashOrderQty);
	}

	public StringProperty confirmIdProperty() {
		return confirmId;
	}

	public String getConfirmId() {
		return confirmIdProperty().get();
	}

	public void setConfirmId(String confirmId) {
		confirmIdProperty().set(confirmId);
	}

	public StringProperty flowAttriIdProperty() {
		return flowAttriId;
	}

	public String getFlowAttriId() {
		return flowAttriIdProperty().get();
	}

	public void setFlowAttriId(String flowAttriId) {
		flowAttriIdProperty().set(flowAttriId);
	}

	public StringProperty instructionPanelTypeProperty() {
		return instructionPanelType;
	}

	/**
	 * Null is allowed here; getActionId then returns 0.
	 */
	public String getInstructionPanelType() {
		return instructionPanelTypeProperty().get();
	}

	public void setInstructionPanelType(String instructionPanelType) {
		instructionPanelTypeProperty().set(instructionPanelType);
	}

	public StringProperty marketGrpProperty() {
		return marketGrp;
	}

	public String getMarketGrp() {
		return marketGrpProperty().get();
	}

	public void setMarketGrp(String marketGrp) {
		marketGrpProperty().set(marketGrp);
	}

	public StringProperty otherTraderProperty() {
		return otherTrader;
	}

	public String getOtherTrader() {
		return otherTraderProperty().get();
	}

	public void setOtherTrader(String otherTrader) {
		otherTraderProperty().set(otherTrader);
	}

	public StringProperty partyIdProperty() {
		return partyId;
	}

	/**
	 * The party id goes into the advice and into the first party of the report's single side.
	 */
	public String getPartyId() {
		return partyIdProperty().get();
	}

	public void setPartyId(String partyId) {
		partyIdProperty().set(partyId);
	}

	public StringProperty referenceIdProperty() {
		return referenceId;
	}

	public String getReferenceId() {
		return referenceIdProperty().get();
	}

	public void setReferenceId(String referenceId) {
		referenceIdProperty().set(referenceId);
	}

	public BooleanProperty rtgsProperty() {
		return rtgs;
	}

	/**
	 * getAdvice reads this as its 1/0 rtgs flag.
	 */
	public boolean isRtgs() {
		return rtgsProperty().get();
	}

	public void setRtgs(boolean rtgs) {
		rtgsProperty().set(rtgs);
	}

	public IntegerProperty shareHolderTypeProperty() {
		return shareHolderType;
	}

	/**
	 * This is sent only in the advice, as its holder flag; the direct report does not carry it.
	 */
	public int getShareHolderType() {
		return shareHolderTypeProperty().get();
	}

	public void setShareHolderType(int shareHolderType) {
		shareHolderTypeProperty().set(shareHolderType);
	}

	public IntegerProperty sideProperty() {
		return side;
	}

	public int getSide() {
		return sideProperty().get();
	}

	public void setSide(int side) {
		sideProperty().set(side);
	}

	public StringProperty stepAttrIdProperty() {
		return stepAttrId;
	}

	public String getStepAttrId() {
		return stepAttrIdProperty().get();
	}

	public void setStepAttrId(String stepAttrId) {
		stepAttrIdProperty().set(stepAttrId);
	}

	public IntegerProperty tradeReportTypeProperty() {
		return tradeReportType;
	}

	public int getTradeReportType() {
		return tradeReportTypeProperty().get();
	}

	public void setTradeReportType(int tradeReportType) {
		tradeReportTypeProperty().set(tradeReportType);
	}

	public IntegerProperty trdSubTypeProperty() {
		return trdSubType;
	}

	/**
	 * The same value feeds the advice's subtype and the report's trdType text.
	 */
	public int getTrdSubType() {
		return trdSubTypeProperty().get();
	}

	public void setTrdSubType(int trdSubType) {
		trdSubTypeProperty().set(trdSubType);
	}
}
