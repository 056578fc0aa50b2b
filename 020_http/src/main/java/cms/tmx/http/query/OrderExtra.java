/*
 * Holds one credit contract's query record: its raw repayment, unfrozen-outflow, fee and
 * overdue-debt figures, and its type and life status codes. setExtraFee turns a loaded record into
 * display form. It picks stock or cash figures by contract type and zeroes those of the other
 * kind. It then derives repaid and outstanding interest and penalty amounts and replaces both
 * codes with descriptions from CreditDirect and LifeStatus. It overwrites feeSum, stkRemain,
 * fundRemain and the two codes in place, so call it once, after every raw value has been set.
 */
package cms.tmx.http.query;

public class OrderExtra {
	private String orgId;					//机构标识
	private String investorId;				//证券账号
	private String creditDirect;			//合约类型
	private double orderFrzAmt;				//委托冻结金额
	private double clearAmt;				//提前平仓金额
	private String lifeStatus;				//合约状态
	private String endDate;					//合约到期日
	private String oldEndDate;				//原始合约到期日
	private double creditRepay;				//已还资金
	private double creditRepayUnfrz;		//平仓解冻流出资金
	private double repayAmount;				//应还金额合计
	private double fundRemain;				//资金余量
	private int stkRepay;					//已还证券
	private int stkRepayUnfrz;				//平仓解冻流出证券
	private int repayQty;					//应还证券数量
	private int stkRemain;					//证券余量
	private double stkRemainValue;			//证券余值
	private double overdueFee;				//逾期费用
	private double feeRepay;				//已还利息
	private double puniFee;					//罚息
	private double puniFeeRepay;			//已还罚息
	private double rights;					//权益
	private double overdueRights;			//逾期权益
	private int overdueRightsQty;			//逾期权益证券
	private double rightsRepay;				//已还权益
	private double lastPrice;   			//最新价
	private double profitCost;   			//参考收益成本
	private String sysDate;   				//系统时间
	private String sno;   					//用户编号
	private String lastDate;				//上次计息日期
	private String closeDate;				//起始计算日期
	private double puniDebts;				//逾期欠款
	private double puniDebtsRepay;			//已还欠款
	private double puniDebtsUnfrz;			//平仓解冻流出欠款
	private double puniFeeUnfrz;			//平仓解冻流出罚息
	private double puniRights;				//逾期权益金额
	private double puniRightsRepay;			//已还权益金额
	private double puniRightsUnfrz;			//平仓解冻流出权益金额
	private double feeUnfrz;				//平仓解冻流出利息
	private double overdueFeeUnfrz;			//平仓解冻流出逾期费用
	private double feeSum;					//待还利息
	private double feeSettleSum;			//已还待还利息
	private double puniDebtsSum;			//待还逾期欠款
	private double puniDebtsSettleSum;		//已还待还逾期欠款
	private double feeSettRepay;			//已还平仓解冻利息
	private double puniSettRepay;			//已还平仓解冻罚息
	private String creditRepayStatus;		//偿还状态
	private int trdCountdownDay;			//我方到期天数
	private double annualInterestRate;		//年化利率
	private double marginRate;				//担保品比例
	
	//按合约类型计算应还数量/金额及费用，并将类型和状态转换为描述
	public void setExtraFee(OrderExtra orderExtra) {
		// Reads and writes only the passed record, never this. The constant's code is compared
		// first, so a null creditDirect matches neither branch and the repay and remain fields
		// keep their loaded values.
		if(CreditDirect.CREDIT_DIRECT_STK.getCode().equals(orderExtra.getCreditDirect())) {
			// Repaid shares are shares returned plus shares released by close-out unfreezing, e.g.
			// 300 + 200 = 500; the fund fields are zeroed because they do not apply to this
			// contract type.
			orderExtra.setRepayQty(orderExtra.getStkRepay() + orderExtra.getStkRepayUnfrz());
			orderExtra.setRepayAmount(0);
			orderExtra.setFundRemain(0);
			// Adds overdue rights shares to the remaining stock, e.g. 1000 + 50 = 1050; a second
			// call would add them again.
			orderExtra.setStkRemain(orderExtra.getStkRemain() + orderExtra.getOverdueRightsQty());
		} else if(CreditDirect.CREDIT_DIRECT_CASH.getCode().equals(orderExtra.getCreditDirect())) {
			// Repaid cash is direct repayment plus close-out unfrozen outflow, e.g. 1200.0 + 300.0
			// = 1500.0.
			orderExtra.setRepayAmount(orderExtra.getCreditRepay() + orderExtra.getCreditRepayUnfrz());
			// Clamps a negative fund remainder to zero, e.g. -25.5 becomes 0 while 80.0 stays
			// 80.0; the stock fields below are zeroed.
			orderExtra.setFundRemain(orderExtra.getFundRemain() < 0 ? 0 : orderExtra.getFundRemain());
			orderExtra.setRepayQty(0);
			orderExtra.setStkRemain(0);
		}
		
		// Computed before overdueFee because that figure subtracts it: settled penalty repayment
		// plus unfrozen overdue-debt outflow, e.g. 40 + 10 = 50.
		double puniFeeRepay = orderExtra.getPuniSettRepay() + orderExtra.getPuniDebtsUnfrz();
		orderExtra.setPuniFeeRepay(puniFeeRepay);
		
		// Outstanding overdue fee is pending plus settled-pending overdue debt minus what was
		// repaid, e.g. 200 + 100 - 50 = 250; nothing clamps it, so it can go below zero.
		double overdueFee = orderExtra.getPuniDebtsSum() + orderExtra.getPuniDebtsSettleSum() - puniFeeRepay;
		orderExtra.setOverdueFee(overdueFee);
		
		// Repaid interest is settled interest repayment plus close-out unfrozen interest, e.g. 30
		// + 20 = 50.
		double feeRepay = orderExtra.getFeeSettRepay() + orderExtra.getFeeUnfrz();
		orderExtra.setFeeRepay(feeRepay);
		
		double feeSum = orderExtra.getFeeSum() + orderExtra.getFeeSettleSum() - feeRepay;
		// Overwrites feeSum, turning pending interest into net outstanding interest, e.g. 120 + 80
		// - 50 = 150; a second call would subtract again from the already-net value.
		orderExtra.setFeeSum(feeSum);
		
		// Done last because both branches above compare creditDirect against codes; once it holds
		// a description, a later call matches neither branch.
		orderExtra.setCreditDirect(CreditDirect.getDesc(orderExtra.getCreditDirect()));
		orderExtra.setLifeStatus(LifeStatus.getDesc(orderExtra.getLifeStatus()));
	}
	public String getOrgId() {
		return orgId;
	}
	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}
	public String getInvestorId() {
		return investorId;
	}
	public void setInvestorId(String investorId) {
		this.investorId = investorId;
	}
	/**
	 * Holds the contract type code until setExtraFee runs, and its description afterwards.
	 */
	public String getCreditDirect() {
		return creditDirect;
	}
	public void setCreditDirect(String creditDirect) {
		this.creditDirect = creditDirect;
	}
	public double getOrderFrzAmt() {
		return orderFrzAmt;
	}
	public void setOrderFrzAmt(double orderFrzAmt) {
		this.orderFrzAmt = orderFrzAmt;
	}
	public double getClearAmt() {
		return clearAmt;
	}
	public void setClearAmt(double clearAmt) {
		this.clearAmt = clearAmt;
	}
	/**
	 * Holds the life status code until setExtraFee runs, and its description afterwards.
	 */
	public String getLifeStatus() {
		return lifeStatus;
	}
	public void setLifeStatus(String lifeStatus) {
		this.lifeStatus = lifeStatus;
	}
	public String getEndDate() {
		return endDate;
	}
	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}
	public String getOldEndDate() {
		return oldEndDate;
	}
	public void setOldEndDate(String oldEndDate) {
		this.oldEndDate = oldEndDate;
	}
	public double getCreditRepay() {
		return creditRepay;
	}
	public void setCreditRepay(double creditRepay) {
		this.creditRepay = creditRepay;
	}
	public double getCreditRepayUnfrz() {
		return creditRepayUnfrz;
	}
	public void setCreditRepayUnfrz(double creditRepayUnfrz) {
		this.creditRepayUnfrz = creditRepayUnfrz;
	}
	/**
	 * After setExtraFee this is zero for stock contracts and never negative for cash contracts.
	 */
	public double getFundRemain() {
		return fundRemain;
	}
	public void setFundRemain(double fundRemain) {
		this.fundRemain = fundRemain;
	}
	public int getStkRepay() {
		return stkRepay;
	}
	public void setStkRepay(int stkRepay) {
		this.stkRepay = stkRepay;
	}
	public int getStkRepayUnfrz() {
		return stkRepayUnfrz;
	}
	public void setStkRepayUnfrz(int stkRepayUnfrz) {
		this.stkRepayUnfrz = stkRepayUnfrz;
	}
	/**
	 * After setExtraFee this includes overdue rights shares for stock contracts and is zero for
	 * cash contracts.
	 */
	public int getStkRemain() {
		return stkRemain;
	}
	public void setStkRemain(int stkRemain) {
		this.stkRemain = stkRemain;
	}
	public double getStkRemainValue() {
		return stkRemainValue;
	}
	public void setStkRemainValue(double stkRemainValue) {
		this.stkRemainValue = stkRemainValue;
	}
	/**
	 * Derived by setExtraFee from puniDebtsSum, puniDebtsSettleSum and puniFeeRepay; it keeps any
	 * loaded value until then.
	 */
	public double getOverdueFee() {
		return overdueFee;
	}
	public void setOverdueFee(double overdueFee) {
		this.overdueFee = overdueFee;
	}
	/**
	 * Derived by setExtraFee as feeSettRepay plus feeUnfrz.
	 */
	public double getFeeRepay() {
		return feeRepay;
	}
	public void setFeeRepay(double feeRepay) {
		this.feeRepay = feeRepay;
	}
	public double getPuniFee() {
		return puniFee;
	}
	public void setPuniFee(double puniFee) {
		this.puniFee = puniFee;
	}
	/**
	 * Derived by setExtraFee as puniSettRepay plus puniDebtsUnfrz, replacing any loaded value.
	 */
	public double getPuniFeeRepay() {
		return puniFeeRepay;
	}
	public void setPuniFeeRepay(double puniFeeRepay) {
		this.puniFeeRepay = puniFeeRepay;
	}
	public double getRights() {
		return rights;
	}
	public void setRights(double rights) {
		this.rights = rights;
	}
	public double getOverdueRights() {
		return overdueRights;
	}
	public void setOverdueRights(double overdueRights) {
		this.overdueRights = overdueRights;
	}
	public int getOverdueRightsQty() {
		return overdueRightsQty;
	}
	public void setOverdueRightsQty(int overdueRightsQty) {
		this.overdueRightsQty = overdueRightsQty;
	}
	public double getRightsRepay() {
		return rightsRepay;
	}
	public void setRightsRepay(double rightsRepay) {
		this.rightsRepay = rightsRepay;
	}
	public double getLastPrice() {
		return lastPrice;
	}
	public void setLastPrice(double lastPrice) {
		this.lastPrice = lastPrice;
	}
	public double getProfitCost() {
		return profitCost;
	}
	public void setProfitCost(double profitCost) {
		this.profitCost = profitCost;
	}
	public String getSysDate() {
		return sysDate;
	}
	public void setSysDate(String sysDate) {
		this.sysDate = sysDate;
	}
	public String getSno() {
		return sno;
	}
	public void setSno(String sno) {
		this.sno = sno;
	}
	public String getLastDate() {
		return lastDate;
	}
	public void setLastDate(String lastDate) {
		this.lastDate = lastDate;
	}
	public String getCloseDate() {
		return closeDate;
	}
	public void setCloseDate(String closeDate) {
		this.closeDate = closeDate;
	}
	public double getPuniDebts() {
		return puniDebts;
	}
	public void setPuniDebts(double puniDebts) {
		this.puniDebts = puniDebts;
	}
	public double getPuniDebtsRepay() {
		return puniDebtsRepay;
	}
	public void setPuniDebtsRepay(double puniDebtsRepay) {
		this.puniDebtsRepay = puniDebtsRepay;
	}
	/**
	 * One of the two inputs to puniFeeRepay in setExtraFee.
	 */
	public double getPuniDebtsUnfrz() {
		return puniDebtsUnfrz;
	}
	public void setPuniDebtsUnfrz(double puniDebtsUnfrz) {
		this.puniDebtsUnfrz = puniDebtsUnfrz;
	}
	public double getPuniFeeUnfrz() {
		return puniFeeUnfrz;
	}
	public void setPuniFeeUnfrz(double puniFeeUnfrz) {
		this.puniFeeUnfrz = puniFeeUnfrz;
	}
	public double getPuniRights() {
		return puniRights;
	}
	public void setPuniRights(double puniRights) {
		this.puniRights = puniRights;
	}
	public double getPuniRightsRepay() {
		return puniRightsRepay;
	}
	public void setPuniRightsRepay(double puniRightsRepay) {
		this.puniRightsRepay = puniRightsRepay;
	}
	public double getPuniRightsUnfrz() {
		return puniRightsUnfrz;
	}
	public void setPuniRightsUnfrz(double puniRightsUnfrz) {
		this.puniRightsUnfrz = puniRightsUnfrz;
	}
	/**
	 * Added to feeSettRepay to give feeRepay.
	 */
	public double getFeeUnfrz() {
		return feeUnfrz;
	}
	public void setFeeUnfrz(double feeUnfrz) {
		this.feeUnfrz = feeUnfrz;
	}
	public double getOverdueFeeUnfrz() {
		return overdueFeeUnfrz;
	}
	public void setOverdueFeeUnfrz(double overdueFeeUnfrz) {
		this.overdueFeeUnfrz = overdueFeeUnfrz;
	}
	/**
	 * Before setExtraFee this is pending interest; afterwards it is net outstanding interest.
	 */
	public double getFeeSum() {
		return feeSum;
	}
	public void setFeeSum(double feeSum) {
		this.feeSum = feeSum;
	}
	public double getFeeSettleSum() {
		return feeSettleSum;
	}
	public void setFeeSettleSum(double feeSettleSum) {
		this.feeSettleSum = feeSettleSum;
	}
	/**
	 * Read by setExtraFee as the pending part of the overdue fee.
	 */
	public double getPuniDebtsSum() {
		return puniDebtsSum;
	}
	public void setPuniDebtsSum(double puniDebtsSum) {
		this.puniDebtsSum = puniDebtsSum;
	}
	public double getPuniDebtsSettleSum() {
		return puniDebtsSettleSum;
	}
	public void setPuniDebtsSettleSum(double puniDebtsSettleSum) {
		this.puniDebtsSettleSum = puniDebtsSettleSum;
	}
	/**
	 * Settled interest repayment, an input to feeRepay.
	 */
	public double getFeeSettRepay() {
		return feeSettRepay;
	}
	public void setFeeSettRepay(double feeSettRepay) {
		this.feeSettRepay = feeSettRepay;
	}
	/**
	 * Settled penalty repayment, an input to puniFeeRepay.
	 */
	public double getPuniSettRepay() {
		return puniSettRepay;
	}
	public void setPuniSettRepay(double puniSettRepay) {
		this.puniSettRepay = puniSettRepay;
	}
	public String getCreditRepayStatus() {
		return creditRepayStatus;
	}
	public void setCreditRepayStatus(String creditRepayStatus) {
		this.creditRepayStatus = creditRepayStatus;
	}
	public int getTrdCountdownDay() {
		return trdCountdownDay;
	}
	public void setTrdCountdownDay(int trdCountdownDay) {
		this.trdCountdownDay = trdCountdownDay;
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
	/**
	 * Derived by setExtraFee: repaid cash for cash contracts, zero for stock contracts.
	 */
	public double getRepayAmount() {
		return repayAmount;
	}
	public void setRepayAmount(double repayAmount) {
		this.repayAmount = repayAmount;
	}
	/**
	 * Derived by setExtraFee: repaid shares for stock contracts, zero for cash contracts.
	 */
	public int getRepayQty() {
		return repayQty;
	}
	public void setRepayQty(int repayQty) {
		this.repayQty = repayQty;
	}
}
