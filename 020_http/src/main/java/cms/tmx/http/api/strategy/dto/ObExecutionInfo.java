/*
 * Holds one execution record as JavaFX observable properties for binding to a view. update(Object)
 * sends an ObExecutionInfo or an ExecutionInfo to the matching copy method and ignores anything
 * else. Both copy methods assign values as received, with market and side kept as plain strings.
 * Neither writes tradeAmt or unit, and the ExecutionInfo path also leaves symbol untouched, so
 * those keep their earlier values. There is no constructor or hashCode of its own here; each
 * property starts empty or at 0.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.javafx.obj.MxSelObj;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ObExecutionInfo extends MxSelObj {
	/**
	 * Checks ObExecutionInfo before ExecutionInfo. The cast fixes the static type, so the overload
	 * is chosen rather than this method again. Null or any other type changes nothing.
	 */
	public void update(final Object obj) {
		if (obj instanceof ObExecutionInfo) {
			update(ObExecutionInfo.class.cast(obj));
		}
		else if (obj instanceof ExecutionInfo) {
			update(ExecutionInfo.class.cast(obj));
		}
	}

	/**
	 * Copies from another instance of this class. The values are immutable strings and primitive
	 * doubles, so a later change to one instance's properties does not show in the other.
	 */
	public void update(final ObExecutionInfo obj) {
		setAlgoOrderId(obj.getAlgoOrderId());
		setRealDoneInfoIdIndex(obj.getRealDoneInfoIdIndex());
		setFundAccnt(obj.getFundAccnt());
		setContractNo(obj.getContractNo());
		setRealDoneInfoIdIndex(obj.getRealDoneInfoIdIndex());
		setTradeNo(obj.getTradeNo());
		setMarket(obj.getMarket());
		setSecAccntId(obj.getSecAccntId());
		setSecurity(obj.getSecurity());
		setSide(obj.getSide());
		setTradeQty(obj.getTradeQty());
		setTradePx(obj.getTradePx());
		setTradeDate(obj.getTradeDate());
		setTradeTime(obj.getTradeTime());
		setOcFlag(obj.getOcFlag());
		setShFlag(obj.getShFlag());
		setSymbol(obj.getSymbol());
		setEngineName(obj.getEngineName());
	}

	/**
	 * Copies from a received record with no conversion: side keeps its raw code as delivered.
	 * symbol is not assigned on this path, so it keeps its previous value, which is empty on a
	 * fresh instance.
	 */
	public void update(final ExecutionInfo obj) {
		setAlgoOrderId(obj.getAlgoOrderId());
		setRealDoneInfoIdIndex(obj.getRealDoneInfoIdIndex());
		setFundAccnt(obj.getFundAccnt());
		setContractNo(obj.getContractNo());
		setRealDoneInfoIdIndex(obj.getRealDoneInfoIdIndex());
		setTradeNo(obj.getTradeNo());
		setMarket(obj.getMarket());
		setSecAccntId(obj.getSecAccntId());
		setSecurity(obj.getSecurity());
		setSide(obj.getSide());
		setTradeQty(obj.getTradeQty());
		setTradePx(obj.getTradePx());
		setTradeDate(obj.getTradeDate());
		setTradeTime(obj.getTradeTime());
		setOcFlag(obj.getOcFlag());
		setShFlag(obj.getShFlag());
		setEngineName(obj.getEngineName());
	}
	
	/**
	 * As in the other property groups, the xProperty method exposes the observable for binding,
	 * and get and set go through it, so listeners see changes made by either route.
	 */
	public final StringProperty algoOrderIdProperty() {
		return this.algoOrderId;
	}
	
	public final String getAlgoOrderId() {
		return this.algoOrderIdProperty().get();
	}
	
	public final void setAlgoOrderId(final String algoOrderId) {
		this.algoOrderIdProperty().set(algoOrderId);
	}
	
	/**
	 * Initialized before any update runs; string properties start as empty strings, not null.
	 */
	private StringProperty algoOrderId = new SimpleStringProperty("");

	public final StringProperty realDoneInfoIdIndexProperty() {
		return this.realDoneInfoIdIndex;
	}
	
	public final String getRealDoneInfoIdIndex() {
		return this.realDoneInfoIdIndexProperty().get();
	}
	
	public final void setRealDoneInfoIdIndex(final String realDoneInfoIdIndex) {
		this.realDoneInfoIdIndexProperty().set(realDoneInfoIdIndex);
	}
	
	private StringProperty realDoneInfoIdIndex = new SimpleStringProperty("");

	public final StringProperty fundAccntProperty() {
		return this.fundAccnt;
	}
	
	public final String getFundAccnt() {
		return this.fundAccntProperty().get();
	}
	
	public final void setFundAccnt(final String fundAccnt) {
		this.fundAccntProperty().set(fundAccnt);
	}
	
	private StringProperty fundAccnt = new SimpleStringProperty("");

	public final StringProperty contractNoProperty() {
		return this.contractNo;
	}
	
	public final String getContractNo() {
		return this.contractNoProperty().get();
	}
	
	public final void setContractNo(final String contractNo) {
		this.contractNoProperty().set(contractNo);
	}
	
	private StringProperty contractNo = new SimpleStringProperty("");

	public final StringProperty tradeNoProperty() {
		return this.tradeNo;
	}
	
	public final String getTradeNo() {
		return this.tradeNoProperty().get();
	}
	
	public final void setTradeNo(final String tradeNo) {
		this.tradeNoProperty().set(tradeNo);
	}
	
	private StringProperty tradeNo = new SimpleStringProperty("");

	/**
	 * A plain string here, so the market code is stored and shown exactly as received, with no
	 * node wrapping it.
	 */
	public final StringProperty marketProperty() {
		return this.market;
	}
	
	public final String getMarket() {
		return this.marketProperty().get();
	}
	
	public final void setMarket(final String market) {
		this.marketProperty().set(market);
	}
	
	private StringProperty market = new SimpleStringProperty("");

	public final StringProperty secAccntIdProperty() {
		return this.secAccntId;
	}
	
	public final String getSecAccntId() {
		return this.secAccntIdProperty().get();
	}
	
	public final void setSecAccntId(final String secAccntId) {
		this.secAccntIdProperty().set(secAccntId);
	}
	
	private StringProperty secAccntId = new SimpleStringProperty("");

	public final StringProperty securityProperty() {
		return this.security;
	}
	
	public final String getSecurity() {
		return this.securityProperty().get();
	}
	
	public final void setSecurity(final String security) {
		this.securityProperty().set(security);
	}
	
	private StringProperty security = new SimpleStringProperty("");

	/**
	 * Holds the side exactly as the source gives it; neither update method maps it to a label.
	 */
	public final StringProperty sideProperty() {
		return this.side;
	}
	
	public final String getSide() {
		return this.sideProperty().get();
	}
	
	public final void setSide(final String side) {
		this.sideProperty().set(side);
	}
	
	private StringProperty side = new SimpleStringProperty("");

	public final DoubleProperty tradeQtyProperty() {
		return this.tradeQty;
	}
	
	public final double getTradeQty() {
		return this.tradeQtyProperty().get();
	}
	
	public final void setTradeQty(final double tradeQty) {
		this.tradeQtyProperty().set(tradeQty);
	}
	
	/**
	 * Starts at 0 and, being a primitive double, cannot hold null; a source value of 0 and no
	 * value look the same.
	 */
	private DoubleProperty tradeQty = new SimpleDoubleProperty(0);

	public final DoubleProperty tradePxProperty() {
		return this.tradePx;
	}
	
	public final double getTradePx() {
		return this.tradePxProperty().get();
	}
	
	public final void setTradePx(final double tradePx) {
		this.tradePxProperty().set(tradePx);
	}
	
	/**
	 * Copied independently of tradeQty; nothing in this class derives tradeAmt from quantity and
	 * price.
	 */
	private DoubleProperty tradePx = new SimpleDoubleProperty(0);

	public final StringProperty tradeDateProperty() {
		return this.tradeDate;
	}
	
	public final String getTradeDate() {
		return this.tradeDateProperty().get();
	}
	
	public final void setTradeDate(final String tradeDate) {
		this.tradeDateProperty().set(tradeDate);
	}
	
	private StringProperty tradeDate = new SimpleStringProperty("");

	public final StringProperty tradeTimeProperty() {
		return this.tradeTime;
	}
	
	public final String getTradeTime() {
		return this.tradeTimeProperty().get();
	}
	
	public final void setTradeTime(final String tradeTime) {
		this.tradeTimeProperty().set(tradeTime);
	}
	
	private StringProperty tradeTime = new SimpleStringProperty("");

	public final StringProperty ocFlagProperty() {
		return this.ocFlag;
	}
	
	public final String getOcFlag() {
		return this.ocFlagProperty().get();
	}
	
	public final void setOcFlag(final String ocFlag) {
		this.ocFlagProperty().set(ocFlag);
	}
	
	private StringProperty ocFlag = new SimpleStringProperty("");

	public final StringProperty shFlagProperty() {
		return this.shFlag;
	}
	
	public final String getShFlag() {
		return this.shFlagProperty().get();
	}
	
	public final void setShFlag(final String shFlag) {
		this.shFlagProperty().set(shFlag);
	}
	
	private StringProperty shFlag = new SimpleStringProperty("");

	/**
	 * Written only when the source is another ObExecutionInfo; the ExecutionInfo path skips it.
	 */
	public final StringProperty symbolProperty() {
		return this.symbol;
	}
	
	public final String getSymbol() {
		return this.symbolProperty().get();
	}
	
	public final void setSymbol(final String symbol) {
		this.symbolProperty().set(symbol);
	}
	
	private StringProperty symbol = new SimpleStringProperty("");

	public final StringProperty engineNameProperty() {
		return this.engineName;
	}
	
	public final String getEngineName() {
		return this.engineNameProperty().get();
	}
	
	public final void setEngineName(final String engineName) {
		this.engineNameProperty().set(engineName);
	}
	
	private StringProperty engineName = new SimpleStringProperty("");

	/**
	 * Neither update method sets this. It changes only through setTradeAmt or the property itself,
	 * and otherwise stays at 0.
	 */
	public final DoubleProperty tradeAmtProperty() {
		return this.tradeAmt;
	}
	
	public final double getTradeAmt() {
		return this.tradeAmtProperty().get();
	}
	
	public final void setTradeAmt(final double tradeAmt) {
		this.tradeAmtProperty().set(tradeAmt);
	}
	
	private DoubleProperty tradeAmt = new SimpleDoubleProperty(0);

	/**
	 * Also left out of both update methods, so it stays empty unless set directly through the
	 * setter or the property.
	 */
	public final StringProperty unitProperty() {
		return this.unit;
	}
	
	public final String getUnit() {
		return this.unitProperty().get();
	}
	
	public final void setUnit(final String unit) {
		this.unitProperty().set(unit);
	}
	
	private StringProperty unit = new SimpleStringProperty("");
}
