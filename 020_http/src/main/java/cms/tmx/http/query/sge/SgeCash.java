/*
 * Plain cash-account record with no JavaFX properties, identified in equals and hashCode by
 * cashAccntId alone. update copies a subset of fields from another SgeCash and shares that
 * record's Trader object rather than copying it.
 */
package cms.tmx.http.query.sge;

import cms.tmx.javafx.obj.MxObject;

public class SgeCash extends MxObject{

	/**
	 * Fields have no access modifier, so other classes in this package can read and write them
	 * directly, bypassing the setters.
	 */
	String tradeDate;
	String cashAccntId;
	String accntId;
	String investorId;
	String currencyId;
	String memberId;	//交易成员
	String clientId;	//交易客户
	double preBalance;
	double balance;
	double available;	//可用
	double frozenAmount;
	double transInAmount;
	double transOutAmount;
	
	/** 保证金 **/
	double margin;
	Trader trader;
	
	/**
	 * Only cashAccntId is hashed, matching equals; a null id hashes to 31 * 1 + 0 = 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((cashAccntId == null) ? 0 : cashAccntId.hashCode());
		return result;
	}

	/**
	 * Two records with the same cashAccntId are equal whatever their balances, and two records
	 * with a null id are also equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (null == obj)
			return false;
		if (this.getClass() != obj.getClass())
			return false;
		SgeCash other = (SgeCash) obj;
		
		if (cashAccntId == null) {
			if (other.getCashAccntId() != null)
				return false;
		} else if (!cashAccntId.equals(other.getCashAccntId()))
			return false;
		
		return true;
	}
	
	/**
	 * Copies only when given an SgeCash; any other type, or null, leaves this record unchanged.
	 */
	public void update(Object obj){
		if (obj instanceof SgeCash) {
			SgeCash s = SgeCash.class.cast(obj);
			update(s);
		}
	}
	
	/**
	 * memberId, clientId, preBalance, frozenAmount, transInAmount and transOutAmount are not
	 * copied and keep their current values.
	 */
	private void update(SgeCash s){
		this.setTradeDate(s.getTradeDate());
		this.setCashAccntId(s.getCashAccntId());
		this.setAccntId(s.getAccntId());
		this.setInvestorId(s.getInvestorId());
		this.setCurrencyId(s.getCurrencyId());
		this.setBalance(s.getBalance());
		this.setAvailable(s.getAvailable());
		this.setMargin(s.getMargin());
		// Assigns the same Trader object, so both records then share it, and a change made through
		// one shows in the other.
		this.setTrader(s.getTrader());
	}

	public String getTradeDate() {
		return tradeDate;
	}

	public void setTradeDate(String tradeDate) {
		this.tradeDate = tradeDate;
	}

	public String getCashAccntId() {
		return cashAccntId;
	}

	public void setCashAccntId(String cashAccntId) {
		this.cashAccntId = cashAccntId;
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

	public String getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(String currencyId) {
		this.currencyId = currencyId;
	}

	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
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

	public double getFrozenAmount() {
		return frozenAmount;
	}

	public void setFrozenAmount(double frozenAmount) {
		this.frozenAmount = frozenAmount;
	}

	public double getTransInAmount() {
		return transInAmount;
	}

	public void setTransInAmount(double transInAmount) {
		this.transInAmount = transInAmount;
	}

	public double getTransOutAmount() {
		return transOutAmount;
	}

	public void setTransOutAmount(double transOutAmount) {
		this.transOutAmount = transOutAmount;
	}

	public double getMargin() {
		return margin;
	}

	public void setMargin(double margin) {
		this.margin = margin;
	}

	public Trader getTrader() {
		return trader;
	}

	public void setTrader(Trader trader) {
		this.trader = trader;
	}
	
	/**
	 * Inner (non-static) class, so each Trader is tied to an enclosing SgeCash instance; its
	 * margin is separate from the outer margin field.
	 */
	class Trader{
		/** 保证金 **/
		double margin;
		double frozen;
		/** 自平仓盈亏 **/
		double realizedPnl;
		
		public double getMargin() {
			return margin;
		}
		public void setMargin(double margin) {
			this.margin = margin;
		}
		public double getFrozen() {
			return frozen;
		}
		public void setFrozen(double frozen) {
			this.frozen = frozen;
		}
		public double getRealizedPnl() {
			return realizedPnl;
		}
		public void setRealizedPnl(double realizedPnl) {
			this.realizedPnl = realizedPnl;
		}
	}
	
}
