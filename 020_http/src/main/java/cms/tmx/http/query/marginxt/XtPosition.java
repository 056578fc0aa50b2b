/*
 * Holds one position row as a mutable bean built on MxObject: account identifiers, the instrument,
 * and quantity, cost, profit and value figures. Identity rests on five values only: the
 * instrument's security id, market and security type, plus secAccntId and tradingDay. Both equals
 * and hashCode read exactly these five, so two rows with the same key compare equal whatever their
 * figures hold. The public update(Object) refreshes this object in place from another XtPosition
 * by copying fields through getters and setters, so the caller keeps the same object reference.
 */
package cms.tmx.http.query.marginxt;

import cms.tmx.http.api.Instrument;
import cms.tmx.http.base.AccntLevel;
import cms.tmx.http.query.sge.Direction;
import cms.tmx.javafx.obj.MxObject;

//仓位表
public class XtPosition extends MxObject {
	/**
	 * One of the five key values read by equals and hashCode, so changing it changes the object's
	 * identity.
	 */
	private String tradingDay;            // 交易日
	private AccntLevel accntLevel;
	/**
	 * Also a key value; equals compares it null-safely, so two positions that both lack it can
	 * still match.
	 */
	private String secAccntId;            // 证券账户
	private String cashAccntId;           // 资金账户
	private String accntId;               // 交易账户
	private String subAccntId;            // 交易子账户
	private String portfolioId;           // 资金组
	private String portfolioName;         // 资金组名称
	private String investorId;            // 投资人
	private String investorSecurityId;        				//投资人证券账户简称
	private String investorSecId; 	      				  //投资人证券账户
	/**
	 * Supplies three of the five key values. equals and hashCode dereference it without a null
	 * check, so it must be set before either is called.
	 */
	private Instrument instrument;     //证券
	private double available;             // 昨仓
	/**
	 * Kept apart from available; update copies available but not this field.
	 */
	private double avail;                 // 可用
	private double balance;               // 总仓
	private double preFrozenQty;          // 昨冻结
	private double preFrozenAmount;       // 昨冻结金额
	private double frozen;                // 冻结
	private double frozenAmount;          // 冻结金额
	private double transInAmount;         // 调入金额
	private double transOutAmount;        // 调出金额
	private double transInQty;            // 调入数量
	private double transOutQty;           // 调出数量
	private double buyIn;                 // 买入
	private double buyInNodeal;           // 买入未成交
	private double sellOut;               // 卖出
	private double sellOutFrozen;         // 卖出冻结
	private double buyCostAmt;            // 买入成本
	private double holdCostAmt;           // 持仓成本
	private double cost;                  // 成本
	private double buyCost;               // 今买成本
	private double realizedPnl;           // 今盈亏
	private double marketValue;           // 市值
	private double lastPx;                // 最新价
	private double preBalance;            // 昨日余额
	private double posDividend;           // 股票分红
	private double cashDividend;          // 资金分红
	private double preRealizedPnl;        // 昨日盈亏
	private double yield;                 // 收益率
	private double fee;                   // 费用
	private String netValueDate;          // 基金净值日期
	private double fundSize;              // 基金规模
	private double concentration;         // 持股集中度
	private double preClosePx;            // 昨收盘价
	private double preMarketValue;        // 昨市值
	/**
	 * A primitive int, so it reads 0 until set.
	 */
	private int assetGroupType;        // 资产组类型
	private String assetGroupId;          // 资产组ID
	private String assetGroupName;        // 资产组名称
	private String linkSecAccntId;        // 关联证券账户
	private String linkSubAccntId;        // 关联交易子账户
	/**
	 * Neither this field nor direction is copied by update, so both keep whatever this object
	 * already held.
	 */
	private String currencyId;					// 原币种
	private Direction direction; 					//方向
	/**
	 * Copies 48 of the 52 fields from other into this object. The four skipped are investorSecId,
	 * avail, currencyId and direction. The key fields are overwritten too, so when other has a
	 * different key this object's hashCode changes after the call.
	 */
	private void update( XtPosition other){
		setTradingDay(other.getTradingDay());
		setAccntLevel(other.getAccntLevel());
		setSecAccntId(other.getSecAccntId());
		setCashAccntId(other.getCashAccntId());
		setAccntId(other.getAccntId());
		setSubAccntId(other.getSubAccntId());
		setPortfolioId(other.getPortfolioId());
		setPortfolioName(other.getPortfolioName());
		setInvestorId(other.getInvestorId());
		setInvestorSecurityId(other.getInvestorSecurityId());
		// Assigns the same Instrument reference, so afterwards both positions share one Instrument
		// object and a later change to it shows in both.
		setInstrument(other.getInstrument());
		setAvailable(other.getAvailable());
		setBalance(other.getBalance());
		setPreFrozenQty(other.getPreFrozenQty());
		setFrozenAmount(other.getFrozenAmount());
		setPreFrozenAmount(other.getPreFrozenAmount());
		setFrozen(other.getFrozen());
		setBuyIn(other.getBuyIn());
		setBuyInNodeal(other.getBuyInNodeal());
		setSellOut(other.getSellOut());
		setSellOutFrozen(other.getSellOutFrozen());
		setLinkSecAccntId(other.getLinkSecAccntId());
		setLinkSubAccntId(other.getLinkSubAccntId());
		setBuyCostAmt(other.getBuyCostAmt());
		setHoldCostAmt(other.getHoldCostAmt());
		setCost(other.getCost());
		setBuyCost(other.getBuyCost());
		setRealizedPnl(other.getRealizedPnl());
		setPreRealizedPnl(other.getPreRealizedPnl());
		setMarketValue(other.getMarketValue());
		setLastPx(other.getLastPx());
		setPreBalance(other.getPreBalance());
		setPosDividend(other.getPosDividend());
		setCashDividend(other.getCashDividend());
		setYield(other.getYield());
		setFee(other.getFee());
		setNetValueDate(other.getNetValueDate());
		setFundSize(other.getFundSize());
		setConcentration(other.getConcentration());
		setPreClosePx(other.getPreClosePx());
		setPreMarketValue(other.getPreMarketValue());
		setAssetGroupName(other.getAssetGroupName());
		setAssetGroupId(other.getAssetGroupId());
		setAssetGroupType(other.getAssetGroupType());
		setTransInAmount(other.getTransInAmount());
		setTransOutAmount(other.getTransOutAmount());
		setTransInQty(other.getTransInQty());
		setTransOutQty(other.getTransOutQty());
	}
	/**
	 * Folds the five key values into one int, using 31 as the multiplier and 0 for a null part.
	 * For example, when all five are null, result goes 1, 31, 961, 29791, 923521, 28629151, which
	 * is 31 to the fifth power. Larger products wrap around as int overflow, which keeps the
	 * result valid.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The order of the five steps matters: swapping two parts gives a different hash for the
		// same values.
		result = prime
				* result
				+ ((instrument.getSecurityId() == null) ? 0 : instrument
						.getSecurityId().hashCode());
		result = prime * result
				+ ((instrument.getMarket() == null) ? 0 : instrument.getMarket().hashCode());
		result = prime * result
				+ ((instrument.getSecurityType() == null) ? 0 : instrument.getSecurityType().hashCode());
		result = prime * result
				+ ((secAccntId == null) ? 0 : secAccntId.hashCode());
		result = prime * result
				+ ((tradingDay == null) ? 0 : tradingDay.hashCode());
		return result;
	}
	/**
	 * Compares only the five key values that hashCode uses, so equal objects always get equal hash
	 * codes.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Uses an exact class match rather than instanceof, so an instance of a subclass never
		// equals a plain XtPosition, even with the same key.
		if (getClass() != obj.getClass())
			return false;
		XtPosition other = (XtPosition) obj;
		// Each of these blocks treats two nulls as a match and one null as a mismatch. Only the
		// first mismatch is needed to return false.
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
			if (other.getInstrument().getSecurityType()!= null)
				return false;
		} else if (!instrument.getSecurityType().equals(other.getInstrument().getSecurityType()))
			return false;
		// Since the classes match, the other object's private fields are read directly here
		// instead of through getters.
		if (secAccntId == null) {
			if (other.secAccntId != null)
				return false;
		} else if (!secAccntId.equals(other.secAccntId))
			return false;
		if (tradingDay == null) {
			if (other.tradingDay != null)
				return false;
		} else if (!tradingDay.equals(other.tradingDay))
			return false;
		return true;
	}

	/**
	 * Does nothing when obj is null or of another type, because instanceof is false for both; no
	 * exception is raised.
	 */
	public void update(Object obj) {
		if(obj instanceof XtPosition){
			// The cast cannot fail here, since the instanceof check above has already passed.
			XtPosition position = XtPosition.class.cast(obj);
			update(position);
		}
	}

	public String getTradingDay() {
		return tradingDay;
	}

	/**
	 * Changing the trading day changes the key, so the position's hashCode changes too.
	 */
	public void setTradingDay(String tradingDay) {
		this.tradingDay = tradingDay;
	}

	public AccntLevel getAccntLevel() {
		return accntLevel;
	}

	public void setAccntLevel(AccntLevel accntLevel) {
		this.accntLevel = accntLevel;
	}

	public String getSecAccntId() {
		return secAccntId;
	}

	/**
	 * Changing the securities account also changes the key used by equals and hashCode.
	 */
	public void setSecAccntId(String secAccntId) {
		this.secAccntId = secAccntId;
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

	public String getPortfolioName() {
		return portfolioName;
	}

	public void setPortfolioName(String portfolioName) {
		this.portfolioName = portfolioName;
	}

	public String getInvestorId() {
		return investorId;
	}

	public void setInvestorId(String investorId) {
		this.investorId = investorId;
	}

	public String getInvestorSecurityId() {
		return investorSecurityId;
	}

	public void setInvestorSecurityId(String investorSecurityId) {
		this.investorSecurityId = investorSecurityId;
	}

	public Instrument getInstrument() {
		return instrument;
	}

	/**
	 * Replacing the instrument changes three key values at once: security id, market and security
	 * type.
	 */
	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}

	public double getAvailable() {
		return available;
	}

	/**
	 * The value set here is copied by update, unlike the value set through setAvail.
	 */
	public void setAvailable(double available) {
		this.available = available;
	}

	public double getBalance() {
		return balance;
	}

	public void setBalance(double balance) {
		this.balance = balance;
	}

	public double getPreFrozenQty() {
		return preFrozenQty;
	}

	public void setPreFrozenQty(double preFrozenQty) {
		this.preFrozenQty = preFrozenQty;
	}

	public double getPreFrozenAmount() {
		return preFrozenAmount;
	}

	public void setPreFrozenAmount(double preFrozenAmount) {
		this.preFrozenAmount = preFrozenAmount;
	}

	public double getFrozen() {
		return frozen;
	}

	public void setFrozen(double frozen) {
		this.frozen = frozen;
	}

	public double getFrozenAmount() {
		return frozenAmount;
	}

	/**
	 * Only the amount is set here; the matching quantity is held separately in frozen.
	 */
	public void setFrozenAmount(double frozenAmount) {
		this.frozenAmount = frozenAmount;
	}

	public double getTransInAmount() {
		return transInAmount;
	}

	/**
	 * The amounts and the quantities for transfers in and out are held in four separate fields,
	 * and update copies all four.
	 */
	public void setTransInAmount(double transInAmount) {
		this.transInAmount = transInAmount;
	}

	public double getTransOutAmount() {
		return transOutAmount;
	}

	public void setTransOutAmount(double transOutAmount) {
		this.transOutAmount = transOutAmount;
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

	public double getSellOutFrozen() {
		return sellOutFrozen;
	}

	public void setSellOutFrozen(double sellOutFrozen) {
		this.sellOutFrozen = sellOutFrozen;
	}

	public double getBuyCostAmt() {
		return buyCostAmt;
	}

	public void setBuyCostAmt(double buyCostAmt) {
		this.buyCostAmt = buyCostAmt;
	}

	public double getHoldCostAmt() {
		return holdCostAmt;
	}

	public void setHoldCostAmt(double holdCostAmt) {
		this.holdCostAmt = holdCostAmt;
	}

	public double getCost() {
		return cost;
	}

	public void setCost(double cost) {
		this.cost = cost;
	}

	public double getBuyCost() {
		return buyCost;
	}

	public void setBuyCost(double buyCost) {
		this.buyCost = buyCost;
	}

	public double getRealizedPnl() {
		return realizedPnl;
	}

	/**
	 * The figure for the current day is kept apart from preRealizedPnl, and update copies each one
	 * on its own.
	 */
	public void setRealizedPnl(double realizedPnl) {
		this.realizedPnl = realizedPnl;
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

	public double getPreBalance() {
		return preBalance;
	}

	public void setPreBalance(double preBalance) {
		this.preBalance = preBalance;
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

	public double getPreRealizedPnl() {
		return preRealizedPnl;
	}

	public void setPreRealizedPnl(double preRealizedPnl) {
		this.preRealizedPnl = preRealizedPnl;
	}

	public double getYield() {
		return yield;
	}

	public void setYield(double yield) {
		this.yield = yield;
	}

	public double getFee() {
		return fee;
	}

	public void setFee(double fee) {
		this.fee = fee;
	}

	public String getNetValueDate() {
		return netValueDate;
	}

	public void setNetValueDate(String netValueDate) {
		this.netValueDate = netValueDate;
	}

	public double getFundSize() {
		return fundSize;
	}

	public void setFundSize(double fundSize) {
		this.fundSize = fundSize;
	}

	public double getConcentration() {
		return concentration;
	}

	public void setConcentration(double concentration) {
		this.concentration = concentration;
	}

	public double getPreClosePx() {
		return preClosePx;
	}

	public void setPreClosePx(double preClosePx) {
		this.preClosePx = preClosePx;
	}

	public double getPreMarketValue() {
		return preMarketValue;
	}

	public void setPreMarketValue(double preMarketValue) {
		this.preMarketValue = preMarketValue;
	}

	public int getAssetGroupType() {
		return assetGroupType;
	}

	/**
	 * Takes a raw int, so any value is accepted with no range check.
	 */
	public void setAssetGroupType(int assetGroupType) {
		this.assetGroupType = assetGroupType;
	}

	public String getAssetGroupId() {
		return assetGroupId;
	}

	public void setAssetGroupId(String assetGroupId) {
		this.assetGroupId = assetGroupId;
	}

	public String getAssetGroupName() {
		return assetGroupName;
	}

	public void setAssetGroupName(String assetGroupName) {
		this.assetGroupName = assetGroupName;
	}

	public String getLinkSecAccntId() {
		return linkSecAccntId;
	}

	public void setLinkSecAccntId(String linkSecAccntId) {
		this.linkSecAccntId = linkSecAccntId;
	}

	public String getLinkSubAccntId() {
		return linkSubAccntId;
	}

	public void setLinkSubAccntId(String linkSubAccntId) {
		this.linkSubAccntId = linkSubAccntId;
	}

	/**
	 * update does not copy this field, so it keeps its own value when the rest of the row is
	 * refreshed.
	 */
	public String getInvestorSecId() {
		return investorSecId;
	}

	public void setInvestorSecId(String investorSecId) {
		this.investorSecId = investorSecId;
	}

	public double getAvail() {
		return avail;
	}

	/**
	 * update does not copy this value, so it must be set directly to change.
	 */
	public void setAvail(double avail) {
		this.avail = avail;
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

	public Direction getDirection() {
		return direction;
	}

	/**
	 * update does not copy direction, so only this setter changes it after construction.
	 */
	public void setDirection(Direction direction) {
		this.direction = direction;
	}

	public String getCurrencyId() {
		return currencyId;
	}

	/**
	 * Like direction, this value is left untouched by update.
	 */
	public void setCurrencyId(String currencyId) {
		this.currencyId = currencyId;
	}

}
