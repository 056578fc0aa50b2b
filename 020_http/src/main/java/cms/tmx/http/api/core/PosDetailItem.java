/*
 * Holds one position-detail row: account, sub-account and portfolio identifiers, an Instrument,
 * quantities, cost, profit and dividend figures, an extension object and a sub type, each with a
 * plain getter and setter. equals and hashCode work only from eight values: the instrument's
 * security id, market and security type, plus extSecAccntId, tradeDate, key, secSubType and
 * execId. Two rows that differ only in balances, prices or other fields therefore count as the
 * same row. update copies every field from another PosDetailItem, so an existing row object can be
 * refreshed in place.
 */
package cms.tmx.http.api.core;

import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.extra.PositionExtra;
import cms.tmx.javafx.obj.MxObject;

public class PosDetailItem extends MxObject{
	private String key;
	private String extSecAccntId;
	private String subSecAccntId;
	private String extCashAccntId;
	private String subCashAccntId;
	
	private String accntId;
	private String subAccntId;
	private String portfolioId;
	private String tradeDate;
	private String expectedRedemptionDate;
	private String portfolioName;
	
	private Instrument instrument;
	private double available;
	private double balance;

	private double buyCostAmt; //持仓成本
	private double buyCost; //平均成本
	private double floatPnl; //持仓盈亏
	private double realPnl; //实现收益
	private double fee; //交易费用
	private double capitalization; //累计分红
	private double posDividend; //仓位红股
	private double cashDividend; //现金红利
	private double execAmt;
	private double lastPrice;
	private double yield;
	/**
	 * Extension data copied by reference in update, so a refreshed row and its source share one
	 * PositionExtra.
	 */
	private PositionExtra object;
	private SecSubType secSubType;
	private String counterpartyId;

	private String orderDate;
	/**
	 * execId is one of the eight identity values, so two rows that match on the other seven stay
	 * distinct when their execId differs.
	 */
	private String execId;
	
	
	/**
	 * Folds the same eight values that equals checks into the usual 31-multiplier hash, and a null
	 * value adds 0. Keeping this list matched with equals keeps equal rows hashing alike.
	 * instrument is read without a null check, so a row with no Instrument throws
	 * NullPointerException here. Example: with all eight values null, result is 1 multiplied by 31
	 * eight times, which is 31^8; this wraps in int arithmetic to -1807454463.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((instrument.getSecurityId() == null) ? 0 : instrument.getSecurityId().hashCode());
		result = prime * result + ((instrument.getMarket() == null) ? 0 : instrument.getMarket().hashCode());
		result = prime * result + ((instrument.getSecurityType() == null) ? 0 : instrument.getSecurityType().hashCode());
		result = prime * result + ((extSecAccntId == null) ? 0 : extSecAccntId.hashCode());
		result = prime * result + ((tradeDate == null) ? 0 : tradeDate.hashCode());
		result = prime * result + ((key == null) ? 0 : key.hashCode());
		result = prime * result + ((secSubType == null) ? 0 : secSubType.hashCode());
		result = prime * result + ((execId == null) ? 0 : execId.hashCode());
		return result;
	}
	/**
	 * Uses getClass rather than instanceof, so a subclass instance never equals a plain
	 * PosDetailItem. Values are compared in the same order hashCode reads them, and the method
	 * returns false at the first mismatch. A null value matches only null.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PosDetailItem other = (PosDetailItem) obj;
		// Both this row's and the other row's Instrument are dereferenced, so both must be
		// non-null before comparing.
		if (instrument.getSecurityId() == null) {
			if (other.getInstrument().getSecurityId() != null)
				return false;
		} else if (!instrument.getSecurityId().equals(other.getInstrument().getSecurityId()))
			return false;
		if (instrument.getMarket() == null) {
			if (other.getInstrument().getMarket() != null)
				return false;
		} else if (!instrument.getMarket().equals(other.getInstrument().getMarket()))
			return false;
		if (instrument.getSecurityType() == null) {
			if (other.getInstrument().getSecurityType() != null)
				return false;
		} else if (!instrument.getSecurityType().equals(other.getInstrument().getSecurityType()))
			return false;
		if (extSecAccntId == null) {
			if (other.extSecAccntId != null)
				return false;
		} else if (!extSecAccntId.equals(other.extSecAccntId))
			return false;
		if (tradeDate == null) {
			if (other.tradeDate != null)
				return false;
		} else if (!tradeDate.equals(other.tradeDate))
			return false;
		if (key == null) {
			if (other.key != null)
				return false;
		} else if (!key.equals(other.key))
			return false;
		if (secSubType == null) {
			if (other.secSubType != null)
				return false;
		} else if (!secSubType.equals(other.secSubType))
			return false;
		if (execId == null) {
			if (other.execId != null)
				return false;
		} else if (!execId.equals(other.execId))
			return false;
		return true;
	}
	
	
	
	
	/**
	 * Only a PosDetailItem is applied. Any other type, and null (for which instanceof is false),
	 * leaves this row unchanged without error.
	 */
	public void update(Object obj) {
		if (obj instanceof PosDetailItem) {
			PosDetailItem source = PosDetailItem.class.cast(obj);
			update(source);
		}
		
	}
	
	/**
	 * Overwrites all thirty fields through their setters, identity values included. A row held in
	 * a HashSet or used as a HashMap key can therefore change its hash here if the source has
	 * different identity values, and it is then no longer found under its old bucket.
	 */
	private void update(PosDetailItem source){
		
		// The Instrument is shared rather than cloned, so later changes to the source's Instrument
		// also change this row's hashCode and equals results.
		setInstrument(source.getInstrument());
		setObject(source.getObject());
		setExpectedRedemptionDate(source.getExpectedRedemptionDate());
		
		setKey(source.getKey());
		setExtSecAccntId(source.getExtSecAccntId());
		setSubSecAccntId(source.getSubSecAccntId());
		setExtCashAccntId(source.getExtCashAccntId());
		setSubCashAccntId(source.getSubCashAccntId());
		setAccntId(source.getAccntId());
		setSubAccntId(source.getSubAccntId());
		setPortfolioId(source.getPortfolioId());
		setTradeDate(source.getTradeDate());
		setPortfolioName(source.getPortfolioName());
		setAvailable(source.getAvailable());
		setBalance(source.getBalance());
		setBuyCost(source.getBuyCost());
		setBuyCostAmt(source.getBuyCostAmt());
		setFloatPnl(source.getFloatPnl());
		setRealPnl(source.getRealPnl());
		setFee(source.getFee());
		setCapitalization(source.getCapitalization());
		setPosDividend(source.getPosDividend());
		setCashDividend(source.getCashDividend());
		setExecAmt(source.getExecAmt());
		setLastPrice(source.getLastPrice());
		setYield(source.getYield());
		setSecSubType(source.getSecSubType());
		setExecId(source.getExecId());
		setOrderDate(source.getOrderDate());
		setCounterpartyId(source.getCounterpartyId());
	}
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public String getExtSecAccntId() {
		return extSecAccntId;
	}
	public void setExtSecAccntId(String extSecAccntId) {
		this.extSecAccntId = extSecAccntId;
	}
	public String getSubSecAccntId() {
		return subSecAccntId;
	}
	public void setSubSecAccntId(String subSecAccntId) {
		this.subSecAccntId = subSecAccntId;
	}
	public String getExtCashAccntId() {
		return extCashAccntId;
	}
	public void setExtCashAccntId(String extCashAccntId) {
		this.extCashAccntId = extCashAccntId;
	}
	public String getSubCashAccntId() {
		return subCashAccntId;
	}
	public void setSubCashAccntId(String subCashAccntId) {
		this.subCashAccntId = subCashAccntId;
	}
	public String getAccntId() {
		return accntId;
	}
	public void setAccntId(String accntId) {
		this.accntId = accntId;
	}
	public String getSubAccntId() {
		return subAccntId;
	}
	public void setSubAccntId(String subAccntId) {
		this.subAccntId = subAccntId;
	}
	public String getPortfolioId() {
		return portfolioId;
	}
	public void setPortfolioId(String portfolioId) {
		this.portfolioId = portfolioId;
	}
	public String getTradeDate() {
		return tradeDate;
	}
	public void setTradeDate(String tradeDate) {
		this.tradeDate = tradeDate;
	}

	public String getExpectedRedemptionDate() {
		return expectedRedemptionDate;
	}
	public void setExpectedRedemptionDate(String expectedRedemptionDate) {
		this.expectedRedemptionDate = expectedRedemptionDate;
	}
	public String getPortfolioName() {
		return portfolioName;
	}
	public void setPortfolioName(String portfolioName) {
		this.portfolioName = portfolioName;
	}
	public Instrument getInstrument() {
		return instrument;
	}
	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}
	public double getAvailable() {
		return available;
	}
	public void setAvailable(double available) {
		this.available = available;
	}
	public double getBalance() {
		return balance;
	}
	public void setBalance(double balance) {
		this.balance = balance;
	}
	public double getBuyCostAmt() {
		return buyCostAmt;
	}
	public void setBuyCostAmt(double buyCostAmt) {
		this.buyCostAmt = buyCostAmt;
	}
	public double getBuyCost() {
		return buyCost;
	}
	public void setBuyCost(double buyCost) {
		this.buyCost = buyCost;
	}
	public double getFloatPnl() {
		return floatPnl;
	}
	public void setFloatPnl(double floatPnl) {
		this.floatPnl = floatPnl;
	}
	public double getRealPnl() {
		return realPnl;
	}
	public void setRealPnl(double realPnl) {
		this.realPnl = realPnl;
	}
	public double getFee() {
		return fee;
	}
	public void setFee(double fee) {
		this.fee = fee;
	}
	public double getCapitalization() {
		return capitalization;
	}
	public void setCapitalization(double capitalization) {
		this.capitalization = capitalization;
	}
	public double getPosDividend() {
		return posDividend;
	}
	public void setPosDividend(double posDividend) {
		this.posDividend = posDividend;
	}
	public double getCashDividend() {
		return cashDividend;
	}
	public void setCashDividend(double cashDividend) {
		this.cashDividend = cashDividend;
	}
	public double getExecAmt() {
		return execAmt;
	}
	public void setExecAmt(double execAmt) {
		this.execAmt = execAmt;
	}
	public double getLastPrice() {
		return lastPrice;
	}
	public void setLastPrice(double lastPrice) {
		this.lastPrice = lastPrice;
	}
	public double getYield() {
		return yield;
	}
	public void setYield(double yield) {
		this.yield = yield;
	}
	public PositionExtra getObject() {
		return object;
	}
	public void setObject(PositionExtra object) {
		this.object = object;
	}
	public SecSubType getSecSubType() {
		return secSubType;
	}
	public void setSecSubType(SecSubType secSubType) {
		this.secSubType = secSubType;
	}
	public String getCounterpartyId() {
		return counterpartyId;
	}
	public void setCounterpartyId(String counterpartyId) {
		this.counterpartyId = counterpartyId;
	}
	public String getOrderDate() {
		return orderDate;
	}
	public void setOrderDate(String orderDate) {
		this.orderDate = orderDate;
	}
	public String getExecId() {
		return execId;
	}
	public void setExecId(String execId) {
		this.execId = execId;
	}
	
	
}
