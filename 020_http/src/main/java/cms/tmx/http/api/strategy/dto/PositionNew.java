/*
 * Holds one position snapshot: an investor's holding of one instrument in one securities account
 * and portfolio on one trading day, with quantities, costs, P&L, prices and fund figures. Seven
 * values form its identity for equals and hashCode: the instrument's security id, market and
 * security type, plus secAccntId, tradingDay, portfolioId and status. The public update copies
 * most fields from another PositionNew into this object, so an existing instance can be refreshed
 * in place. An object whose instrument is null must not be hashed or compared, because both
 * methods dereference it.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.Instrument;
import cms.tmx.http.base.AccntLevel;
import cms.tmx.javafx.obj.MxObject;

public class PositionNew extends MxObject {
    // 交易员号、投资组号
    private String investorId;
    private String investorSecId;
    // 交易日期
    private String tradingDay;
    // 账户等级
    private AccntLevel accntLevel;

    // 证券账户号
    private String secAccntId;
    // 账户号
    private String accntId;
    // 子账户号
    private String subAccntId;

    // 投资组号
    private String portfolioId;
    // 投资组名称
    private String portfolioName;

    // 投资标的
    private Instrument instrument;
    // 可用数量
    private double avail;
    // 持仓数量
    private double balance;

    // 盘前已冻结数量
    private double preFrozenQty;
    // 日内冻结数量
    private double frozen;

    // 当日买入数量
    private double buyIn;
    // 买入未成交数量
    private double buyInNodeal;

    // 当日卖出数量
    private double sellOut;
    // 卖出冻结数量
    private double sellOutFrozen;

    // 当日累计买入金额
    private double buyCostAmt;
    // 持仓成本金额
    private double holdCostAmt;
    // 成本价格
    private double cost;
    // 买入成本价格
    private double buyCost;

    // 已实现损益
    private double realizedPnl;
    // 昨日已实现损益
    private double preRealizedPnl;
    // 市值
    private double marketValue;

    // 最新价格
    private double lastPx;
    // 前收价格
    private double preClosePx;

    // 状态
    private int status;
    // 结算方式
    private int settlType;

    // 昨日持仓数量
    private double preBalance;
    // 持仓分红数量
    private double posDividend;
    // 分红金额
    private double cashDividend;
    // 当日已实现损益
    private double todayRealizedPl;

    // 收益
    private double yield;
    // 手续费
    private double fee;

    // 最新净值日期
    private String netValueDate;
    // 基金规模
    private double fundSize;
    // 基金收益集中度
    private double concentration;

    // 资产组类型
    private int assetGroupType;
    // 资产组代码
    private String assetGroupId;
    // 资产组名称
    private String assetGroupName;

    // 所属资管计划代码
    private String linkSecAccntId;
    // 所属资管计划子账户代码
    private String linkSubAccntId;

    /**
     * Hashes the same seven values that equals compares, so equal objects always get equal hash
     * codes. Quantity, price and P&L fields are left out, so snapshots of one position with
     * different balances hash alike. A null string adds 0; instrument itself must be non-null or
     * this throws.
     */
    @Override
    public int hashCode() {
        // Worked value: with all six strings null and status 2, result goes 1, 31, 961, up to 31^6
        // = 887503681, then 31 * 887503681 + 2 wraps in int arithmetic to 1742810337.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((instrument.getSecurityId() == null) ? 0 : instrument.getSecurityId().hashCode());
        result = prime * result + ((instrument.getMarket() == null) ? 0 : instrument.getMarket().hashCode());
        result = prime * result + ((instrument.getSecurityType() == null) ? 0 : instrument.getSecurityType().hashCode());
        result = prime * result + ((secAccntId == null) ? 0 : secAccntId.hashCode());
        result = prime * result + ((tradingDay == null) ? 0 : tradingDay.hashCode());
        result = prime * result + ((portfolioId == null) ? 0 : portfolioId.hashCode());
        result = prime * result + status;
        return result;
    }

    /**
     * Two positions are equal when the instrument's security id, market and security type,
     * secAccntId, tradingDay, portfolioId and status all match. A null field matches only null.
     * Every other field is ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing exact classes means an instance of a subclass never equals a plain
        // PositionNew, even with identical key values.
        if (getClass() != obj.getClass())
            return false;
        // Reads other's instrument through its getter, so other must also have a non-null
        // instrument.
        PositionNew other = (PositionNew) obj;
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
        if (tradingDay == null) {
            if (other.tradingDay != null)
                return false;
        } else if (!tradingDay.equals(other.tradingDay))
            return false;
        if (portfolioId == null) {
            if (other.portfolioId != null)
                return false;
        } else if (!portfolioId.equals(other.portfolioId))
            return false;
        // Status is part of the key, so the same holding in two different states counts as two
        // distinct positions.
        if (status != other.status)
            return false;
        return true;
    }

    /**
     * Merges only when obj is a PositionNew. Any other type, or null, since instanceof fails on
     * null, leaves this object unchanged.
     */
    public void update(Object obj) {
        if (obj instanceof PositionNew) {
            PositionNew position = PositionNew.class.cast(obj);
            update(position);
        }
    }

    /**
     * Overwrites this object's fields with source's values, including every equality key field. If
     * this object sits in a hash-based set or map, its hash code can change, so take it out before
     * updating and put it back afterwards. preClosePx, assetGroupType, linkSecAccntId and
     * linkSubAccntId are not copied and keep their current values.
     */
    private void update(PositionNew source) {
        setTradingDay(source.getTradingDay());
        setAccntLevel(source.getAccntLevel());
        setSecAccntId(source.getSecAccntId());
        setAccntId(source.getAccntId());
        setSubAccntId(source.getSubAccntId());
        setPortfolioId(source.getPortfolioId());
        setPortfolioName(source.getPortfolioName());
        // Copies the reference, not the object, so after this call both positions share one
        // Instrument and a change made through either one shows in both.
        setInstrument(source.getInstrument());
        setAvail(source.getAvail());
        setBalance(source.getBalance());

        setPreFrozenQty(source.getPreFrozenQty());
        setFrozen(source.getFrozen());

        setBuyIn(source.getBuyIn());
        setBuyInNodeal(source.getBuyInNodeal());
        setSellOut(source.getSellOut());
        setSellOutFrozen(source.getSellOutFrozen());

        setBuyCostAmt(source.getBuyCostAmt());
        setHoldCostAmt(source.getHoldCostAmt());
        setCost(source.getCost());
        setBuyCost(source.getBuyCost());

        setRealizedPnl(source.getRealizedPnl());
        setPreRealizedPnl(source.getPreRealizedPnl());
        setTodayRealizedPl(source.getTodayRealizedPl());
        setMarketValue(source.getMarketValue());
        setLastPx(source.getLastPx());
        // Copying status can change this object's equality with, and hash relative to, other
        // positions.
        setStatus(source.getStatus());
        setSettlType(source.getSettlType());

        setInvestorId(source.getInvestorId());
        setInvestorSecId(source.getInvestorSecId());
        setPreBalance(source.getPreBalance());
        setPosDividend(source.getPosDividend());
        setCashDividend(source.getCashDividend());
        setYield(source.getYield());
        setFee(source.getFee());
        setNetValueDate(source.getNetValueDate());
        setFundSize(source.getFundSize());
        setConcentration(source.getConcentration());
        setAssetGroupName(source.getAssetGroupName());
        // assetGroupType is not copied next to the asset group id and name.
        setAssetGroupId(source.getAssetGroupId());
    }

    public String getTradingDay() {
        return tradingDay;
    }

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

    public void setSecAccntId(String secAccntId) {
        this.secAccntId = secAccntId;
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

    public Instrument getInstrument() {
        return instrument;
    }

    /**
     * The instrument is a key component. It must be set to a non-null value before equals or
     * hashCode is called.
     */
    public void setInstrument(Instrument instrument) {
        this.instrument = instrument;
    }

    public double getAvail() {
        return avail;
    }

    public void setAvail(double avail) {
        this.avail = avail;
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

    public double getFrozen() {
        return frozen;
    }

    public void setFrozen(double frozen) {
        this.frozen = frozen;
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

    public int getStatus() {
        return status;
    }

    /**
     * Changing status changes the hash code of this object.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public int getSettlType() {
        return settlType;
    }

    public void setSettlType(int settlType) {
        this.settlType = settlType;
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

    public double getTodayRealizedPl() {
        return todayRealizedPl;
    }

    public void setTodayRealizedPl(double todayRealizedPl) {
        this.todayRealizedPl = todayRealizedPl;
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

    public String getAssetGroupName() {
        return assetGroupName;
    }

    public void setAssetGroupName(String assetGroupName) {
        this.assetGroupName = assetGroupName;
    }

    public double getPreClosePx() {
        return preClosePx;
    }

    public void setPreClosePx(double preClosePx) {
        this.preClosePx = preClosePx;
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

    public String getAssetGroupId() {
        return assetGroupId;
    }

    public void setAssetGroupId(String assetGroupId) {
        this.assetGroupId = assetGroupId;
    }

}
