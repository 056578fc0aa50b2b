/*
 * Holds one position record as plain fields: the trade date, account and investor ids, an
 * Instrument, and quantity, amount, cost, profit and market-value figures. equals and hashCode
 * agree on a six-part key made of the instrument's securityId, market and securityType, plus
 * secAccntId, tradeDate and direction, so two records with the same key compare equal whatever
 * their figures. update(Object) lets an existing instance take over another SgePosition's key and
 * a subset of its figures, so a held object can be refreshed in place instead of replaced. Every
 * key read goes through instrument, so it must be set before the object is hashed or compared.
 */
package cms.tmx.http.query.sge;

import cms.tmx.http.api.Instrument;
import cms.tmx.javafx.obj.MxObject;

public class SgePosition extends MxObject {
	private String tradeDate;
	private String secAccntId;
	private String accntId;
	private String investorId;
	private String investorSecId;
	/**
	 * Supplies three of the six key parts. equals and hashCode dereference it with no null check,
	 * so a null here makes either of them throw NullPointerException.
	 */
	private Instrument instrument;
	private double preBalance;
	private double balance;
	private double available;
	private double preFrozenQty;
	private double frozenQty;
	private double buyIn;
	private double buyInNodeal;
	private double sellOut;
	private double sellOutNodeal;
	private double buyInAmount;
	private double sellOutAmount;
	private double buyNodealAmount;
	private double sellNodealAmount;
	private double buyCostAmount;
	private double buyCost;
	private double holdCostAmount;
	private double cost;
	private double realizedPnl;
	private double preRealizedPnl;
	private double preMarketValue;
	private double marketValue;
	private double lastPx;
	private double transInQty;
	private double transOutQty;
	/**
	 * Boxed, so it can be null. equals compares it with Integer.equals, so two nulls match and a
	 * null never matches a set value.
	 */
	private Integer direction;
	private double status;
	private double settlType;
	private double margin;
	private double ydBalance;
	private double tdBalance;
	private double ydAvailable;
	private double tdAvailable;

	/**
	 * Folds in the same six key fields that equals compares, each step being result = 31 * result
	 * + h with h = 0 for null, so equal objects always hash alike. Order matters because earlier
	 * values end up multiplied by higher powers of 31. With all six null the steps give 31, 961,
	 * 29791, 923521, 28629151 and 887503681. Larger values wrap around silently in int arithmetic.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((instrument.getSecurityId() == null) ? 0 : instrument.getSecurityId().hashCode());
		result = prime * result + ((instrument.getMarket() == null) ? 0 : instrument.getMarket().hashCode());
		result = prime * result
				+ ((instrument.getSecurityType() == null) ? 0 : instrument.getSecurityType().hashCode());
		result = prime * result + ((secAccntId == null) ? 0 : secAccntId.hashCode());
		result = prime * result + ((tradeDate == null) ? 0 : tradeDate.hashCode());
		result = prime * result + ((direction == null) ? 0 : direction.hashCode());
		return result;
	}

	/**
	 * Checks identity, then null, then the exact runtime class, so a subclass instance never
	 * equals an SgePosition. It then compares the key fields one by one with a null-safe pattern
	 * and returns false at the first mismatch. The other object's instrument is read through
	 * getInstrument() and must also be non-null.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SgePosition other = (SgePosition) obj;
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
		if (secAccntId == null) {
			if (other.secAccntId != null)
				return false;
		} else if (!secAccntId.equals(other.secAccntId))
			return false;
		if (tradeDate == null) {
			if (other.tradeDate != null)
				return false;
		} else if (!tradeDate.equals(other.tradeDate))
			return false;
		if (direction == null) {
			if (other.direction != null)
				return false;
		} else if (!direction.equals(other.direction))
			return false;
		return true;
	}

	/**
	 * Ignores any argument that is not an SgePosition and leaves this object unchanged. This
	 * includes null, since instanceof is false for null.
	 */
	@Override
	public void update(Object obj) {
		if (obj instanceof SgePosition) {
			// This cast cannot fail, because the instanceof test has already passed.
			SgePosition s = SgePosition.class.cast(obj);
			update(s);
		}
	}

	/**
	 * Copies sixteen fields from p: the key fields, the account and investor ids, balance,
	 * available, cost, marketValue, margin, tdAvailable, tdBalance, ydAvailable and ydBalance. The
	 * remaining figures keep their current values, for example preBalance, frozenQty, buyIn,
	 * sellOut, realizedPnl and lastPx. Because the key fields are overwritten as well, this
	 * object's hashCode afterwards follows p's key.
	 */
	private void update(SgePosition p) {
		this.setTradeDate(p.getTradeDate());
		// Takes p's Instrument reference itself, so both objects share the same Instrument
		// afterwards.
		this.setInstrument(p.getInstrument());
		this.setSecAccntId(p.getSecAccntId());
		this.setAccntId(p.getAccntId());
		this.setInvestorId(p.getInvestorId());
		this.setInvestorSecId(p.getInvestorSecId());

		this.setBalance(p.getBalance());
		this.setAvailable(p.getAvailable());
		this.setCost(p.getCost());
		this.setDirection(p.getDirection());
		this.setMarketValue(p.getMarketValue());
		this.setMargin(p.getMargin());
		this.setTdAvailable(p.getTdAvailable());
		this.setTdBalance(p.getTdBalance());
		this.setYdAvailable(p.getYdAvailable());
		this.setYdBalance(p.getYdBalance());
	}

	public String getTradeDate() {
		return tradeDate;
	}

	public void setTradeDate(String tradeDate) {
		this.tradeDate = tradeDate;
	}

	public String getSecAccntId() {
		return secAccntId;
	}

	public void setSecAccntId(String secAccntId) {
		this.secAccntId = secAccntId;
	}

	public String getAccntId() {
		return accntId;
	}

	public void setAccntId(String accntId) {
		this.accntId = accntId;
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

	public Instrument getInstrument() {
		return instrument;
	}

	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}

	public double getPreBalance() {
		return preBalance;
	}

	public void setPreBalance(double preBalance) {
		this.preBalance = preBalance;
	}

	public double getBalance() {
		return balance;
	}

	public void setBalance(double balance) {
		this.balance = balance;
	}

	public double getAvailable() {
		return available;
	}

	public void setAvailable(double available) {
		this.available = available;
	}

	public double getPreFrozenQty() {
		return preFrozenQty;
	}

	public void setPreFrozenQty(double preFrozenQty) {
		this.preFrozenQty = preFrozenQty;
	}

	public double getFrozenQty() {
		return frozenQty;
	}

	public void setFrozenQty(double frozenQty) {
		this.frozenQty = frozenQty;
	}

	public double getBuyIn() {
		return buyIn;
	}

	public void setBuyIn(double buyIn) {
		this.buyIn = buyIn;
	}

	public double getBuyInNodeal() {
		return buyInNodeal;
	}

	public void setBuyInNodeal(double buyInNodeal) {
		this.buyInNodeal = buyInNodeal;
	}

	public double getSellOut() {
		return sellOut;
	}

	public void setSellOut(double sellOut) {
		this.sellOut = sellOut;
	}

	public double getSellOutNodeal() {
		return sellOutNodeal;
	}

	public void setSellOutNodeal(double sellOutNodeal) {
		this.sellOutNodeal = sellOutNodeal;
	}

	public double getBuyInAmount() {
		return buyInAmount;
	}

	public void setBuyInAmount(double buyInAmount) {
		this.buyInAmount = buyInAmount;
	}

	public double getSellOutAmount() {
		return sellOutAmount;
	}

	public void setSellOutAmount(double sellOutAmount) {
		this.sellOutAmount = sellOutAmount;
	}

	public double getBuyNodealAmount() {
		return buyNodealAmount;
	}

	public void setBuyNodealAmount(double buyNodealAmount) {
		this.buyNodealAmount = buyNodealAmount;
	}

	public double getSellNodealAmount() {
		return sellNodealAmount;
	}

	public void setSellNodealAmount(double sellNodealAmount) {
		this.sellNodealAmount = sellNodealAmount;
	}

	public double getBuyCostAmount() {
		return buyCostAmount;
	}

	public void setBuyCostAmount(double buyCostAmount) {
		this.buyCostAmount = buyCostAmount;
	}

	public double getBuyCost() {
		return buyCost;
	}

	public void setBuyCost(double buyCost) {
		this.buyCost = buyCost;
	}

	public double getHoldCostAmount() {
		return holdCostAmount;
	}

	public void setHoldCostAmount(double holdCostAmount) {
		this.holdCostAmount = holdCostAmount;
	}

	public double getCost() {
		return cost;
	}

	public void setCost(double cost) {
		this.cost = cost;
	}

	public double getRealizedPnl() {
		return realizedPnl;
	}

	public void setRealizedPnl(double realizedPnl) {
		this.realizedPnl = realizedPnl;
	}

	public double getPreRealizedPnl() {
		return preRealizedPnl;
	}

	public void setPreRealizedPnl(double preRealizedPnl) {
		this.preRealizedPnl = preRealizedPnl;
	}

	public double getPreMarketValue() {
		return preMarketValue;
	}

	public void setPreMarketValue(double preMarketValue) {
		this.preMarketValue = preMarketValue;
	}

	public double getMarketValue() {
		return marketValue;
	}

	public void setMarketValue(double marketValue) {
		this.marketValue = marketValue;
	}

	public double getLastPx() {
		return lastPx;
	}

	public void setLastPx(double lastPx) {
		this.lastPx = lastPx;
	}

	public double getTransInQty() {
		return transInQty;
	}

	public void setTransInQty(double transInQty) {
		this.transInQty = transInQty;
	}

	public double getTransOutQty() {
		return transOutQty;
	}

	public void setTransOutQty(double transOutQty) {
		this.transOutQty = transOutQty;
	}

	public Integer getDirection() {
		return direction;
	}

	public void setDirection(Integer direction) {
		this.direction = direction;
	}

	public double getStatus() {
		return status;
	}

	public void setStatus(double status) {
		this.status = status;
	}

	public double getSettlType() {
		return settlType;
	}

	public void setSettlType(double settlType) {
		this.settlType = settlType;
	}

	public double getMargin() {
		return margin;
	}

	public void setMargin(double margin) {
		this.margin = margin;
	}

	public double getYdBalance() {
		return ydBalance;
	}

	public void setYdBalance(double ydBalance) {
		this.ydBalance = ydBalance;
	}

	public double getTdBalance() {
		return tdBalance;
	}

	public void setTdBalance(double tdBalance) {
		this.tdBalance = tdBalance;
	}

	public double getYdAvailable() {
		return ydAvailable;
	}

	public void setYdAvailable(double ydAvailable) {
		this.ydAvailable = ydAvailable;
	}

	public double getTdAvailable() {
		return tdAvailable;
	}

	public void setTdAvailable(double tdAvailable) {
		this.tdAvailable = tdAvailable;
	}
}
