/*
 * Holds one execution: order and extOrderId, side, instrument, execId, last quantity, price and
 * amount, execTime, investor ids and instructionId. The five transient fields are skipped by Java
 * serialization and by Gson's default settings, so a freshly loaded object has them null. They are
 * filled only from the instrument. setExtraFieldsMargin sets everything setExecEvent sets, plus
 * market and marketIndicator. Calling setExecEvent after it refreshes the id and name but leaves
 * the market fields as they were.
 */
package cms.tmx.http.query.marginxt;

import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.strategy.dto.MarketIndicator;
import cms.tmx.http.api.strategy.dto.Side;
import cms.tmx.javafx.obj.MxObject;
import cms.tmx.utils.MarketUtils;

/**
 * Execution of a credit (margin) account from the Xt trade service. The transient fields are
 * display values that setExecEvent and setExtraFieldsMargin fill in.
 */
public class XtExecution extends MxObject {
	private String orderId;
	private String extOrderId;
	private Side side;
	private Instrument instrument;
	private String execId;
	/**
	 * lastAmount is stored as given; nothing here checks it against lastQty times lastPx.
	 */
	private double lastAmount;
	private double lastPx;
	private String execTime;
	private double lastQty;
	private String investorId;
	/**
	 * Spelled investorSecId here but inverstorSecId in Creation, so code that copies between the
	 * two must use each name as it stands.
	 */
	private String investorSecId;
	private String instructionId;
	private transient String unit;
	private transient String securityId;
	private transient String securityName;
	private transient String market;
	private transient String marketIndicator;

	/**
	 * A pushed execution carries only its instrument: takes the security id and name from it,
	 * before setExtraFieldsMargin adds the display fields.
	 */
	public void setExecEvent() {
		// A null instrument leaves the display fields unchanged, so values from an earlier fill
		// remain.
		if (getInstrument() != null) {
			this.setSecurityId(getInstrument().getSecurityId());
			this.setSecurityName(getInstrument().getSymbol());
		}
	}

	/**
	 * Fills the display fields from the instrument: security, market name and market indicator
	 * text.
	 */
	public void setExtraFieldsMargin() {
		if (getInstrument() != null) {
			this.setSecurityId(getInstrument().getSecurityId());
			this.setSecurityName(getInstrument().getSymbol());
			this.setMarket(MarketUtils.getMarketNameById(getInstrument().getMarket()));
			// Of the two fill methods, only this one sets market and marketIndicator, turning the
			// instrument's codes into text through MarketUtils and MarketIndicator.getDesc.
			this.setMarketIndicator(MarketIndicator.getDesc(getInstrument().getMarketIndicator()));
		}
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getExtOrderId() {
		return extOrderId;
	}

	public void setExtOrderId(String extOrderId) {
		this.extOrderId = extOrderId;
	}

	public Side getSide() {
		return side;
	}

	public void setSide(Side side) {
		this.side = side;
	}

	public Instrument getInstrument() {
		return instrument;
	}

	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}

	public String getExecId() {
		return execId;
	}

	public void setExecId(String execId) {
		this.execId = execId;
	}

	public double getLastAmount() {
		return lastAmount;
	}

	public void setLastAmount(double lastAmount) {
		this.lastAmount = lastAmount;
	}

	public double getLastPx() {
		return lastPx;
	}

	public void setLastPx(double lastPx) {
		this.lastPx = lastPx;
	}

	public String getExecTime() {
		return execTime;
	}

	public void setExecTime(String execTime) {
		this.execTime = execTime;
	}

	public double getLastQty() {
		return lastQty;
	}

	public void setLastQty(double lastQty) {
		this.lastQty = lastQty;
	}

	public String getInvestorId() {
		return investorId;
	}

	public void setInvestorId(String investorId) {
		this.investorId = investorId;
	}

	public String getInvestorSecId() {
		return investorSecId;
	}

	public void setInvestorSecId(String investorSecId) {
		this.investorSecId = investorSecId;
	}

	public String getInstructionId() {
		return instructionId;
	}

	public void setInstructionId(String instructionId) {
		this.instructionId = instructionId;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getSecurityId() {
		return securityId;
	}

	public void setSecurityId(String securityId) {
		this.securityId = securityId;
	}

	public String getSecurityName() {
		return securityName;
	}

	public void setSecurityName(String securityName) {
		this.securityName = securityName;
	}

	public String getMarket() {
		return market;
	}

	public void setMarket(String market) {
		this.market = market;
	}

	public String getMarketIndicator() {
		return marketIndicator;
	}

	public void setMarketIndicator(String marketIndicator) {
		this.marketIndicator = marketIndicator;
	}
}
