/*
 * Holds one margin order or contract record from a query, with raw fields plus transient display
 * fields derived from them. Equality and hashing rest on four keys: orderId, tradeDate, investorId
 * and extCashAccntId. update(Object) copies most raw fields from another record of the same class.
 * setExtraFields then rebuilds the display fields: amounts rounded to three decimals, quantities
 * truncated, and security id, name and market taken from the instrument. update refreshes only
 * secId, secName and market among the derived values, so call setExtraFields after it for the rest
 * to match.
 */
package cms.tmx.http.query.marginxt;

import cms.tmx.http.api.Instrument;
import cms.tmx.javafx.obj.MxObject;
import cms.tmx.utils.MarketUtils;

public class XtOrderRecord extends MxObject {
	String investorId;
	Instrument instrument;
	String investorSecId;
	String subAccntId;
	String subSecAccntId;
	String subCashAccntId;
	String extAccntId;
	String extSecAccntId;
	String extCashAccntId;
	String orderId;
	String contractId;
	String closeDate;
	String tradeDate;
	String creditDirect;
	String lifeStatus;
	double orderQty;
	double cumQty;
	double orderAmount;
	double tradeAmount;
	double fee;
	String endDate;
	double annualInterestRate;
	double marginRate;
	double fundRepayAmount;
	double fundRemainAmount;
	double stockRepayQty;
	double stockRemainQty;
	double feeRepayAmount;
	double feeRemainAmount;
	double penaltyFeeRepayAmount;
	double penaltyFeeRemainAmount;
	double price;
	double lastPrice;
	double profitLoss;
	/**
	 * Unlike the raw fields above, this one is private; update copies it, but setExtraFields never
	 * touches it.
	 */
	private String marketGrp;


	/**
	 * The transient fields below are skipped by default Java serialization and are set by
	 * setExtraFields from the raw fields, so a deserialized record has them at their defaults
	 * until that method runs.
	 */
	transient String secId;
	transient String secName;
	transient String market;
	transient long lastQty;
	transient double exFee;
	transient String businessDate;
	transient double repayAmount;
	transient double fundRemain;
	transient int repayQty;
	transient int stkRemain;
	transient double overdueFee;
	transient double feeRepay;
	transient double puniFeeRepay;
	transient String sno;
	/**
	 * Despite the name, this holds the rounded feeRemainAmount, as setExtraFields assigns it; its
	 * accessors are getFeeSum and setFeeSum.
	 */
	transient double FeeSum;
	
		
	
	/**
	 * Built from the same four fields that equals compares, so equal records always hash alike; a
	 * null field contributes 0.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((orderId == null) ? 0 : orderId.hashCode());
		result = prime * result
				+ ((tradeDate == null) ? 0 : tradeDate.hashCode());
		result = prime * result
				+ ((investorId == null) ? 0 : investorId.hashCode());
		result = prime * result
				+ ((extCashAccntId == null) ? 0 : extCashAccntId.hashCode());
		
		
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing exact classes means an instance of a subclass is never equal to a plain
		// XtOrderRecord, even with the same keys.
		if (getClass() != obj.getClass())
			return false;
		XtOrderRecord other = (XtOrderRecord) obj;
		if (investorId == null) {
			if (other.investorId != null)
				return false;
		} else if (!investorId.equals(other.investorId))
			return false;
		
		
		
		// Here and for extCashAccntId the other side is read through its getter, while investorId
		// and tradeDate read the field directly.
		if (orderId == null) {
			if (other.getOrderId() != null)
				return false;
		} else if (!orderId.equals(other.getOrderId()))
			return false;
		

		if (tradeDate == null) {
			if (other.tradeDate != null)
				return false;
		} else if (!tradeDate.equals(other.tradeDate))
			return false;
		
		if (extCashAccntId == null) {
			if (other.getExtCashAccntId() != null)
				return false;
		} else if (!extCashAccntId.equals(other.getExtCashAccntId()))
			return false;
		

		return true;
	}
	
	/**
	 * A null or any non-XtOrderRecord argument fails the instanceof test and leaves this record
	 * unchanged.
	 */
	public void update(Object obj) {
		if (obj instanceof XtOrderRecord) {
			XtOrderRecord s = XtOrderRecord.class.cast(obj);
			update(s);
		}
	}
	
	/**
	 * Copies all four equality keys, so afterwards this record equals s and its hash code may have
	 * changed; do not call it on a record held in a hash-based set or map unless the keys already
	 * match. investorSecId, the sub and ext account ids other than ext security and cash, price,
	 * lastPrice and profitLoss are not copied.
	 */
	private void update(XtOrderRecord s) {
		setInstrument(s.getInstrument());
		setExtCashAccntId(s.getExtCashAccntId());
		setOrderQty(s.getOrderQty());
		setCumQty(s.getCumQty());
		setOrderAmount(s.getOrderAmount());
		setTradeAmount(s.getTradeAmount());
		setFee(s.getFee());
		setExtSecAccntId(s.getExtSecAccntId());
		setInvestorId(s.getInvestorId());
		setSecId(s.getSecId());
		setMarket(s.getMarket());
		setSecName(s.getSecName());
		setMarketGrp(s.getMarketGrp());
		setFee(s.getFee());
		setCreditDirect(s.getCreditDirect());
		setLifeStatus(s.getLifeStatus());
		setEndDate(s.getEndDate());
		setCloseDate(s.getCloseDate());
		setAnnualInterestRate(s.getAnnualInterestRate());
		setMarginRate(s.getMarginRate());
		setTradeDate(s.getTradeDate());
		setOrderId(s.getOrderId());
		setFundRepayAmount(s.getFundRepayAmount());
		setFundRemainAmount(s.getFundRemainAmount());
		setStockRepayQty(s.getStockRepayQty());
		setStockRemainQty(s.getStockRemainQty());
		setFeeRemainAmount(s.getFeeRemainAmount());
		setFeeRepayAmount(s.getFeeRepayAmount());
		setPenaltyFeeRepayAmount(s.getPenaltyFeeRepayAmount());
		setPenaltyFeeRemainAmount(s.getPenaltyFeeRemainAmount());
		setContractId(s.getContractId());
	}

	/**
	 * Must run after the raw fields are set or updated; every derived value is overwritten on each
	 * call, so values set directly through their setters do not survive it.
	 */
	public void setExtraFields(){
		
		// Without an instrument, secId, secName and market keep their previous values, for example
		// those copied in by update.
		if (getInstrument() != null) {
			setSecId(getInstrument().getSecurityId());	
			setSecName(getInstrument().getSymbol());
			// The instrument's market code is turned into a display name through MarketUtils.
			setMarket(MarketUtils.getMarketNameById(getInstrument().getMarket()));
		}
		
		// Casting drops the fractional part toward zero: a cumQty of 12.7 gives 12.
		setLastQty((long) getCumQty());
		// Scaling by 1000, rounding to a long and dividing back keeps three decimals: 3.14159
		// becomes 3141.59, rounds to 3142, and yields 3.142.
		setExFee(Math.round(getFee() * 1000.0) / 1000.0);
		setBusinessDate(getTradeDate());
		setRepayAmount(Math.round(getFundRepayAmount() * 1000.0) / 1000.0);
		setFundRemain(Math.round(getFundRemainAmount() * 1000.0) / 1000.0);
		// A double cast to int truncates toward zero, clamps values beyond the int range to
		// Integer.MIN_VALUE or Integer.MAX_VALUE, and turns NaN into 0.
		setRepayQty((int) getStockRepayQty());
		setStkRemain((int) getStockRemainQty());
		setPuniFeeRepay(Math.round(getPenaltyFeeRepayAmount() * 1000.0) / 1000.0);
		// The rounded penaltyFeeRemainAmount goes into overdueFee, and the rounded
		// penaltyFeeRepayAmount above goes into puniFeeRepay.
		setOverdueFee(Math.round(getPenaltyFeeRemainAmount() * 1000.0) / 1000.0);
		setFeeRepay(Math.round(getFeeRepayAmount() * 1000.0) / 1000.0);
		setFeeSum(Math.round(getFeeRemainAmount() * 1000.0) / 1000.0);
		// sno is the same reference as contractId, so it is null whenever contractId is.
		setSno(getContractId());
	}
	
	public String getInvestorId() {
		return investorId;
	}
	
	public void setInvestorId(String investorId) {
		this.investorId = investorId;
	}
	
	public Instrument getInstrument() {
		return instrument;
	}
	
	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}
	
	public String getInvestorSecId() {
		return investorSecId;
	}
	
	public void setInvestorSecId(String investorSecId) {
		this.investorSecId = investorSecId;
	}
	
	public String getSubAccntId() {
		return subAccntId;
	}
	
	public void setSubAccntId(String subAccntId) {
		this.subAccntId = subAccntId;
	}
	
	public String getSubSecAccntId() {
		return subSecAccntId;
	}
	
	public void setSubSecAccntId(String subSecAccntId) {
		this.subSecAccntId = subSecAccntId;
	}
	
	public String getSubCashAccntId() {
		return subCashAccntId;
	}
	
	public void setSubCashAccntId(String subCashAccntId) {
		this.subCashAccntId = subCashAccntId;
	}
	
	public String getExtAccntId() {
		return extAccntId;
	}
	
	public void setExtAccntId(String extAccntId) {
		this.extAccntId = extAccntId;
	}
	
	public String getExtSecAccntId() {
		return extSecAccntId;
	}
	
	public void setExtSecAccntId(String extSecAccntId) {
		this.extSecAccntId = extSecAccntId;
	}
	
	public String getExtCashAccntId() {
		return extCashAccntId;
	}
	
	public void setExtCashAccntId(String extCashAccntId) {
		this.extCashAccntId = extCashAccntId;
	}
	
	/**
	 * orderId is one of the four fields used by equals and hashCode; changing it on a record kept
	 * in a hash-based collection leaves it under its old bucket.
	 */
	public String getOrderId() {
		return orderId;
	}
	
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	
	public String getContractId() {
		return contractId;
	}
	
	public void setContractId(String contractId) {
		this.contractId = contractId;
	}
	
	public String getCloseDate() {
		return closeDate;
	}
	
	public void setCloseDate(String closeDate) {
		this.closeDate = closeDate;
	}
	
	/**
	 * tradeDate is also copied into businessDate by setExtraFields, so the two diverge if this
	 * setter runs later.
	 */
	public String getTradeDate() {
		return tradeDate;
	}
	
	public void setTradeDate(String tradeDate) {
		this.tradeDate = tradeDate;
	}
	
	public String getCreditDirect() {
		return creditDirect;
	}
	
	public void setCreditDirect(String creditDirect) {
		this.creditDirect = creditDirect;
	}
	
	public String getLifeStatus() {
		return lifeStatus;
	}
	
	public void setLifeStatus(String lifeStatus) {
		this.lifeStatus = lifeStatus;
	}
	
	public double getOrderQty() {
		return orderQty;
	}
	
	public void setOrderQty(double orderQty) {
		this.orderQty = orderQty;
	}
	
	/**
	 * cumQty is the source of lastQty, truncated to a whole number in setExtraFields.
	 */
	public double getCumQty() {
		return cumQty;
	}
	
	public void setCumQty(double cumQty) {
		this.cumQty = cumQty;
	}
	
	public double getOrderAmount() {
		return orderAmount;
	}
	
	public void setOrderAmount(double orderAmount) {
		this.orderAmount = orderAmount;
	}
	
	public double getTradeAmount() {
		return tradeAmount;
	}
	
	public void setTradeAmount(double tradeAmount) {
		this.tradeAmount = tradeAmount;
	}
	
	public double getFee() {
		return fee;
	}
	
	public void setFee(double fee) {
		this.fee = fee;
	}
	
	public String getEndDate() {
		return endDate;
	}
	
	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}
	
	public double getAnnualInterestRate() {
		return annualInterestRate;
	}
	
	public void setAnnualInterestRate(double annualInterestRate) {
		this.annualInterestRate = annualInterestRate;
	}
	
	public double getMarginRate() {
		return marginRate;
	}
	
	public void setMarginRate(double marginRate) {
		this.marginRate = marginRate;
	}
	
	public double getFundRepayAmount() {
		return fundRepayAmount;
	}
	
	public void setFundRepayAmount(double fundRepayAmount) {
		this.fundRepayAmount = fundRepayAmount;
	}
	
	public double getFundRemainAmount() {
		return fundRemainAmount;
	}
	
	public void setFundRemainAmount(double fundRemainAmount) {
		this.fundRemainAmount = fundRemainAmount;
	}
	
	public double getStockRepayQty() {
		return stockRepayQty;
	}
	
	public void setStockRepayQty(double stockRepayQty) {
		this.stockRepayQty = stockRepayQty;
	}
	
	public double getStockRemainQty() {
		return stockRemainQty;
	}
	
	public void setStockRemainQty(double stockRemainQty) {
		this.stockRemainQty = stockRemainQty;
	}
	
	public double getFeeRepayAmount() {
		return feeRepayAmount;
	}
	
	public void setFeeRepayAmount(double feeRepayAmount) {
		this.feeRepayAmount = feeRepayAmount;
	}
	
	public double getFeeRemainAmount() {
		return feeRemainAmount;
	}
	
	public void setFeeRemainAmount(double feeRemainAmount) {
		this.feeRemainAmount = feeRemainAmount;
	}
	
	public double getPenaltyFeeRepayAmount() {
		return penaltyFeeRepayAmount;
	}
	
	public void setPenaltyFeeRepayAmount(double penaltyFeeRepayAmount) {
		this.penaltyFeeRepayAmount = penaltyFeeRepayAmount;
	}
	
	public double getPenaltyFeeRemainAmount() {
		return penaltyFeeRemainAmount;
	}
	
	public void setPenaltyFeeRemainAmount(double penaltyFeeRemainAmount) {
		this.penaltyFeeRemainAmount = penaltyFeeRemainAmount;
	}

	/**
	 * price, lastPrice and profitLoss are set only through their setters; neither update nor
	 * setExtraFields reads or writes them.
	 */
	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getLastPrice() {
		return lastPrice;
	}

	public void setLastPrice(double lastPrice) {
		this.lastPrice = lastPrice;
	}

	public double getProfitLoss() {
		return profitLoss;
	}

	public void setProfitLoss(double profitLoss) {
		this.profitLoss = profitLoss;
	}

	public String getSecId() {
		return secId;
	}

	public void setSecId(String secId) {
		this.secId = secId;
	}

	public String getSecName() {
		return secName;
	}

	public void setSecName(String secName) {
		this.secName = secName;
	}

	public String getMarket() {
		return market;
	}

	public void setMarket(String market) {
		this.market = market;
	}

	public String getMarketGrp() {
		return marketGrp;
	}

	public void setMarketGrp(String marketGrp) {
		this.marketGrp = marketGrp;
	}

	/**
	 * Derived from cumQty; a value set here is replaced the next time setExtraFields runs.
	 */
	public long getLastQty() {
		return lastQty;
	}

	public void setLastQty(long lastQty) {
		this.lastQty = lastQty;
	}

	public double getExFee() {
		return exFee;
	}

	public void setExFee(double exFee) {
		this.exFee = exFee;
	}

	public String getBusinessDate() {
		return businessDate;
	}

	public void setBusinessDate(String businessDate) {
		this.businessDate = businessDate;
	}

	/**
	 * Holds fundRepayAmount rounded to three decimals by setExtraFields.
	 */
	public double getRepayAmount() {
		return repayAmount;
	}

	public void setRepayAmount(double repayAmount) {
		this.repayAmount = repayAmount;
	}

	public double getFundRemain() {
		return fundRemain;
	}

	public void setFundRemain(double fundRemain) {
		this.fundRemain = fundRemain;
	}

	/**
	 * Holds stockRepayQty truncated to an int, so fractional share quantities are lost here.
	 */
	public int getRepayQty() {
		return repayQty;
	}

	public void setRepayQty(int repayQty) {
		this.repayQty = repayQty;
	}

	public int getStkRemain() {
		return stkRemain;
	}

	public void setStkRemain(int stkRemain) {
		this.stkRemain = stkRemain;
	}

	/**
	 * Holds penaltyFeeRemainAmount rounded to three decimals.
	 */
	public double getOverdueFee() {
		return overdueFee;
	}

	public void setOverdueFee(double overdueFee) {
		this.overdueFee = overdueFee;
	}

	public double getFeeRepay() {
		return feeRepay;
	}

	public void setFeeRepay(double feeRepay) {
		this.feeRepay = feeRepay;
	}

	public double getPuniFeeRepay() {
		return puniFeeRepay;
	}

	public void setPuniFeeRepay(double puniFeeRepay) {
		this.puniFeeRepay = puniFeeRepay;
	}

	/**
	 * Mirrors contractId as of the last setExtraFields call.
	 */
	public String getSno() {
		return sno;
	}

	public void setSno(String sno) {
		this.sno = sno;
	}

	public double getFeeSum() {
		return FeeSum;
	}

	/**
	 * Writes the field FeeSum, whose capital letter differs from the getter and setter naming.
	 */
	public void setFeeSum(double feeSum) {
		FeeSum = feeSum;
	}


	
}
