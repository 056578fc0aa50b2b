/*
 * Holds one summarised order row as JavaFX properties for binding into a table. update copies
 * identity, account, date, traded quantity and amounts, and each fee component from a
 * SummarizedOrder in one pass. Market and side are MxNode objects built once in the instance block
 * and afterwards only given new raw codes. Interval, nowPrice, incurredAmt, percent and unit are
 * never written by update and keep their defaults until a caller sets them directly.
 */
package cms.tmx.entity.trade;

import cms.tmx.http.api.core.SecSubType;
import cms.tmx.http.api.strategy.dto.SummarizedOrder;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxObject;
import cms.tmx.javafx.utils.MxNodeFactory;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 成交汇总: one row of the summarised history of orders.
 */
@Creatable
public class ObSummarizedOrder extends MxObject {
	/**
	 * Doubles start at 0.0, so a row that was never updated shows zero for every amount and fee.
	 */
	private DoubleProperty avgPx = new SimpleDoubleProperty();
	private DoubleProperty chgOwnerFee = new SimpleDoubleProperty();
	private DoubleProperty commission = new SimpleDoubleProperty();
	private DoubleProperty cumQty = new SimpleDoubleProperty();
	/**
	 * Not written by update; stays the empty string unless setInterval is called.
	 */
	private StringProperty interval = new SimpleStringProperty("");
	/**
	 * Left null here and filled by the instance block before update can run.
	 */
	private ObjectProperty<MxNode> market = new SimpleObjectProperty<>();
	/**
	 * Not written by update; stays 0.0 unless setNowPrice is called.
	 */
	private DoubleProperty nowPrice = new SimpleDoubleProperty();
	private DoubleProperty realFee = new SimpleDoubleProperty();
	private StringProperty secType = new SimpleStringProperty("");
	private StringProperty securityId = new SimpleStringProperty("");
	private DoubleProperty settlCurrAmt = new SimpleDoubleProperty();
	private ObjectProperty<MxNode> side = new SimpleObjectProperty<>();
	private DoubleProperty handleFee = new SimpleDoubleProperty();
	/**
	 * Not written by update; stays 0.0 unless setIncurredAmt is called.
	 */
	private DoubleProperty incurredAmt = new SimpleDoubleProperty();
	private StringProperty investorId = new SimpleStringProperty("");
	private DoubleProperty otherFee = new SimpleDoubleProperty();
	/**
	 * Not written by update; stays 0.0 unless setPercent is called.
	 */
	private DoubleProperty percent = new SimpleDoubleProperty();
	private StringProperty portGrpName = new SimpleStringProperty("");
	private StringProperty portfolioName = new SimpleStringProperty("");
	private DoubleProperty secAdminFee = new SimpleDoubleProperty();
	/**
	 * Holds whatever SecSubType.get returns for the raw sub-type; no default is set, so it is null
	 * until the first update and bound cells must cope with null.
	 */
	private ObjectProperty<SecSubType> secSubType = new SimpleObjectProperty<>();
	private StringProperty securityName = new SimpleStringProperty("");
	private StringProperty sumDate = new SimpleStringProperty("");
	private DoubleProperty stampTax = new SimpleDoubleProperty();
	private DoubleProperty tradeAmount = new SimpleDoubleProperty();
	/**
	 * Not written by update; stays the empty string unless setUnit is called.
	 */
	private StringProperty unit = new SimpleStringProperty("");

	{
		// Both nodes must exist before update, which calls setRaw on them with no null check on
		// the node.
		setMarket(MxNodeFactory.createNew("market_code", ""));
		setSide(MxNodeFactory.createNew("side", ""));
	}

	/**
	 * Overwrites the row in place rather than merging: every copied value replaces the previous
	 * one, so calling it again with a newer summary refreshes the same row. Source and target
	 * names differ in three places: secId goes to securityId, assetGroupName to portGrpName and
	 * orderDate to sumDate.
	 */
	public void update(SummarizedOrder o) {
		setSecurityId(o.getSecId());
		setSecurityName(o.getSecName());
		setSecType(o.getSecType());
		setSecSubType(SecSubType.get(o.getSecSubType()));
		// The market code is passed through as given, while the side on the next line turns a null
		// enum into an empty code.
		getMarket().setRaw(o.getMarket());
		getSide().setRaw(o.getSide() == null ? "" : o.getSide().getValue());
		setInvestorId(o.getInvestorId());
		setPortfolioName(o.getPortfolioName());
		setPortGrpName(o.getAssetGroupName());
		setSumDate(o.getOrderDate());
		setAvgPx(o.getAvgPx());
		setCumQty(o.getCumQty());
		setTradeAmount(o.getTradeAmount());
		setSettlCurrAmt(o.getSettlCurrAmt());
		// Each fee component is copied as sent; update derives no fee from the others and computes
		// no total.
		setRealFee(o.getRealFee());
		setCommission(o.getCommission());
		setChgOwnerFee(o.getChgOwnerFee());
		setStampTax(o.getStampTax());
		setHandleFee(o.getHandleFee());
		setSecAdminFee(o.getSecAdminFee());
		setOtherFee(o.getOtherFee());
	}

	public DoubleProperty avgPxProperty() {
		return avgPx;
	}

	public double getAvgPx() {
		return avgPxProperty().get();
	}

	public void setAvgPx(double avgPx) {
		avgPxProperty().set(avgPx);
	}

	public DoubleProperty chgOwnerFeeProperty() {
		return chgOwnerFee;
	}

	public double getChgOwnerFee() {
		return chgOwnerFeeProperty().get();
	}

	public void setChgOwnerFee(double chgOwnerFee) {
		chgOwnerFeeProperty().set(chgOwnerFee);
	}

	public DoubleProperty commissionProperty() {
		return commission;
	}

	public double getCommission() {
		return commissionProperty().get();
	}

	public void setCommission(double commission) {
		commissionProperty().set(commission);
	}

	public DoubleProperty cumQtyProperty() {
		return cumQty;
	}

	public double getCumQty() {
		return cumQtyProperty().get();
	}

	public void setCumQty(double cumQty) {
		cumQtyProperty().set(cumQty);
	}

	public StringProperty intervalProperty() {
		return interval;
	}

	public String getInterval() {
		return intervalProperty().get();
	}

	public void setInterval(String interval) {
		intervalProperty().set(interval);
	}

	/**
	 * Because update calls setRaw on the existing node instead of setMarket, this property keeps
	 * the same object and its change listeners do not fire on update; only a call to setMarket
	 * with a different node does.
	 */
	public ObjectProperty<MxNode> marketProperty() {
		return market;
	}

	public MxNode getMarket() {
		return marketProperty().get();
	}

	public void setMarket(MxNode market) {
		marketProperty().set(market);
	}

	public DoubleProperty nowPriceProperty() {
		return nowPrice;
	}

	public double getNowPrice() {
		return nowPriceProperty().get();
	}

	public void setNowPrice(double nowPrice) {
		nowPriceProperty().set(nowPrice);
	}

	public DoubleProperty realFeeProperty() {
		return realFee;
	}

	public double getRealFee() {
		return realFeeProperty().get();
	}

	public void setRealFee(double realFee) {
		realFeeProperty().set(realFee);
	}

	public StringProperty secTypeProperty() {
		return secType;
	}

	public String getSecType() {
		return secTypeProperty().get();
	}

	public void setSecType(String secType) {
		secTypeProperty().set(secType);
	}

	public StringProperty securityIdProperty() {
		return securityId;
	}

	public String getSecurityId() {
		return securityIdProperty().get();
	}

	public void setSecurityId(String securityId) {
		securityIdProperty().set(securityId);
	}

	public DoubleProperty settlCurrAmtProperty() {
		return settlCurrAmt;
	}

	public double getSettlCurrAmt() {
		return settlCurrAmtProperty().get();
	}

	public void setSettlCurrAmt(double settlCurrAmt) {
		settlCurrAmtProperty().set(settlCurrAmt);
	}

	/**
	 * Same rule as marketProperty: update changes the node's raw code without replacing the node,
	 * so a change listener on this property sees no change.
	 */
	public ObjectProperty<MxNode> sideProperty() {
		return side;
	}

	public MxNode getSide() {
		return sideProperty().get();
	}

	public void setSide(MxNode side) {
		sideProperty().set(side);
	}

	public DoubleProperty handleFeeProperty() {
		return handleFee;
	}

	public double getHandleFee() {
		return handleFeeProperty().get();
	}

	public void setHandleFee(double handleFee) {
		handleFeeProperty().set(handleFee);
	}

	public DoubleProperty incurredAmtProperty() {
		return incurredAmt;
	}

	public double getIncurredAmt() {
		return incurredAmtProperty().get();
	}

	public void setIncurredAmt(double incurredAmt) {
		incurredAmtProperty().set(incurredAmt);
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

	public DoubleProperty otherFeeProperty() {
		return otherFee;
	}

	public double getOtherFee() {
		return otherFeeProperty().get();
	}

	public void setOtherFee(double otherFee) {
		otherFeeProperty().set(otherFee);
	}

	public DoubleProperty percentProperty() {
		return percent;
	}

	public double getPercent() {
		return percentProperty().get();
	}

	public void setPercent(double percent) {
		percentProperty().set(percent);
	}

	public StringProperty portGrpNameProperty() {
		return portGrpName;
	}

	public String getPortGrpName() {
		return portGrpNameProperty().get();
	}

	public void setPortGrpName(String portGrpName) {
		portGrpNameProperty().set(portGrpName);
	}

	public StringProperty portfolioNameProperty() {
		return portfolioName;
	}

	public String getPortfolioName() {
		return portfolioNameProperty().get();
	}

	public void setPortfolioName(String portfolioName) {
		portfolioNameProperty().set(portfolioName);
	}

	public DoubleProperty secAdminFeeProperty() {
		return secAdminFee;
	}

	public double getSecAdminFee() {
		return secAdminFeeProperty().get();
	}

	public void setSecAdminFee(double secAdminFee) {
		secAdminFeeProperty().set(secAdminFee);
	}

	public ObjectProperty<SecSubType> secSubTypeProperty() {
		return secSubType;
	}

	public SecSubType getSecSubType() {
		return secSubTypeProperty().get();
	}

	public void setSecSubType(SecSubType secSubType) {
		secSubTypeProperty().set(secSubType);
	}

	public StringProperty securityNameProperty() {
		return securityName;
	}

	public String getSecurityName() {
		return securityNameProperty().get();
	}

	public void setSecurityName(String securityName) {
		securityNameProperty().set(securityName);
	}

	public StringProperty sumDateProperty() {
		return sumDate;
	}

	public String getSumDate() {
		return sumDateProperty().get();
	}

	public void setSumDate(String sumDate) {
		sumDateProperty().set(sumDate);
	}

	public DoubleProperty stampTaxProperty() {
		return stampTax;
	}

	public double getStampTax() {
		return stampTaxProperty().get();
	}

	public void setStampTax(double stampTax) {
		stampTaxProperty().set(stampTax);
	}

	/**
	 * Filled from its own source field; it is not computed from avgPx and cumQty, and settlCurrAmt
	 * is likewise copied separately.
	 */
	public DoubleProperty tradeAmountProperty() {
		return tradeAmount;
	}

	public double getTradeAmount() {
		return tradeAmountProperty().get();
	}

	public void setTradeAmount(double tradeAmount) {
		tradeAmountProperty().set(tradeAmount);
	}

	public StringProperty unitProperty() {
		return unit;
	}

	public String getUnit() {
		return unitProperty().get();
	}

	public void setUnit(String unit) {
		unitProperty().set(unit);
	}
}
