/*
 * Holds a serializable, plain-field snapshot of a bond market-making strategy's settings:
 * instrument, order type, price formulas, spreads, limits, account keys and an optional hedge
 * contract. Callers fill it through update(Object), which checks the argument's runtime type; for
 * an XBondStrategy it copies every setting across with the private overload. Equality and hashing
 * both use contextId alone, so snapshots are keyed by the contract they depend on, whatever their
 * other settings. The hedge Instrument is created once per object and written into in place, so a
 * reference obtained from getHedgeContract keeps seeing later updates.
 */
package cms.tmx.entity.trade;

import cms.tmx.datatype.proto.strategy.PStrategy;

import java.io.Serializable;

public class XBondStrategySerialize implements Serializable {
	/**
	 * Fixed at 1 so streams written before a compatible field change still deserialize. Fields
	 * absent from an older stream come back as Java defaults (null, 0, false), not as the
	 * initializers below, because deserialization does not run them.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Most String fields start as empty text rather than null, so getters return "" before any
	 * update; new String("") makes a distinct instance each time, which only matters to ==
	 * comparisons.
	 */
	private String name = new String(""); // 策略名称
	private String contextId = new String(""); // 依赖的合约ID
	private String market = new String(""); // 市场
	private String securityId = new String(""); // 标的代码
	private String securityName = new String(""); // 标的名称
	private String securityType = new String(""); // 标的类型

	private double dealLimit = 0; // 成交限额

	private String type = new String(""); // 下单类型

	/**
	 * These five depth values have no initializer and start at 0.0 until update copies them from
	 * the source strategy.
	 */
	private double ask1MinusBid1;
	private double ask2MinusBid2;
	private double askQty1;
	private double bidQty1;
	private double askQty1PlusAskQty2;
	/**
	 * Base prices are kept as the raw text of the source's price value, not parsed into a number.
	 */
	private String basePrice = ""; // 基准价
	private String basePriceHedge = ""; // 对冲基准价
	private int qty = 0; // 委托数量
	private double spread = 0; // 价差
	private double spreadHedge = 0; // 对冲价差
	private String extFundAccntId = new String(""); // 标的资金Key
	private String extSecAccntId = new String(""); // 标的证券Key
	private String parentExtAccntId = new String(""); // 标的组合Key

	private String customBs = ""; // 自定义方向

	/**
	 * Unlike its neighbouring String fields, cancelType starts as null, so code reading it before
	 * update must handle null.
	 */
	private String cancelType;// 取消委托单条件

	/**
	 * Both flags are false until update copies them.
	 */
	private boolean attackBuy;// 扫买盘
	private boolean attackSell;// 扫卖盘

	private String bidRefPriceFormula = "";// 买入参考价格计算公式
	private String offerRefPriceFormula = "";// 卖出参考价格计算公式
	private double bidSpread;// 买入价差
	private double askSpread;// 卖出差价
	private double bidPriceSlip;// 买入价格滑点
	private double offerPriceSlip;// 卖出价格滑点

	private double maxDeal;// 最大成交额
	private double bidQty;// 买入期望委托数量
	private double askQty;// 卖出期望委托数量
	private String bidUpLimit = "";// 上限
	private String bidFloorLimit = "";// 下限
	private String offerUpLimit = "";// 上限
	private String offerFloorLimit = "";// 下限

	/**
	 * Created eagerly because update writes the hedge fields into this existing object instead of
	 * replacing it.
	 */
	protected cms.tmx.http.api.Instrument hedgeContract = new cms.tmx.http.api.Instrument(); // 对冲合约
	private String bidHedgePriceFormula = ""; // 买入对冲计算公式
	private String offerHedgePriceFormula = ""; // 卖出对冲计算公式
	/**
	 * These counts and the two fill settings are copied only when the source strategy has a hedge
	 * contract.
	 */
	private int marketMakingCount; // 做市次数
	private int hedgeCount; // 对冲成交次数
	private int timeoutFill;// 超时补单
	private double stoplossFill;// 止损挂单

	/**
	 * Uses only contextId and must stay in step with equals. For a null contextId the result is
	 * 31*1+0 = 31; otherwise it is 31 + contextId.hashCode(), with int overflow wrapping silently.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((contextId == null) ? 0 : contextId.hashCode());
		return result;
	}

	/**
	 * Requires an exact class match, so a subclass instance never equals a base instance with the
	 * same contextId. Two snapshots with the same contextId but different settings compare equal,
	 * so a HashSet keeps only the first one added.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		XBondStrategySerialize other = (XBondStrategySerialize) obj;
		if (contextId == null) {
			if (other.contextId != null)
				return false;
		} else if (!contextId.equals(other.contextId))
			return false;
		return true;
	}

	/**
	 * Only the first branch whose instanceof check matches runs. A null argument or any other type
	 * matches none of them and leaves every field unchanged.
	 */
	public void update(Object obj) {
		if (obj instanceof PStrategy.ContextSettings) {
			PStrategy.ContextSettings contextSettings = PStrategy.ContextSettings.class.cast(obj);
			this.update(contextSettings);
		} else if (obj instanceof FutureStrategy) {
			FutureStrategy futureStrategy = FutureStrategy.class.cast(obj);
			this.update(futureStrategy);
		} else if (obj instanceof XBondStrategy) {
			this.update(XBondStrategy.class.cast(obj));
		}
	}

	/**
	 * Copies each source value straight through, without validation or defaulting. getType(),
	 * getBasePrice() and getCancelType() are dereferenced with getRaw(), so the source must return
	 * non-null values from them or this throws NullPointerException partway through, leaving
	 * earlier fields already overwritten.
	 */
	private void update(XBondStrategy strategy) {

		setName(strategy.getName());
		setContextId(strategy.getContextId());
		setSecurityId(strategy.getSecurityId());
		setSecurityName(strategy.getSecurityName());
		setMarket(strategy.getMarket());
		setSecurityType(strategy.getSecurityType());

		setDealLimit(strategy.getDealLimit());

		// Stores the order type as its raw string form, not as the source's typed value.
		setType(strategy.getType().getRaw());

		setBasePrice(strategy.getBasePrice().getRaw());
		setBasePriceHedge(strategy.getBasePrice().getRaw());
		setQty(strategy.getQty());
		setSpread(strategy.getSpread());
		setSpreadHedge(strategy.getSpreadHedge());

		setAsk1MinusBid1(strategy.getAsk1MinusBid1());
		setAsk2MinusBid2(strategy.getAsk2MinusBid2());
		setAskQty1(strategy.getAskQty1());
		setBidQty1(strategy.getBidQty1());
		setAskQty1PlusAskQty2(strategy.getAskQty1PlusAskQty2());

		setParentExtAccntId(strategy.getParentExtAccntId());
		setExtFundAccntId(strategy.getExtFundAccntId());
		setExtSecAccntId(strategy.getExtSecAccntId());

		setCustomBs(strategy.getType().getRaw());

		setCancelType(strategy.getCancelType().getRaw());
		setAttackBuy(strategy.isAttackBuy());
		setAttackSell(strategy.isAttackSell());
		setBidRefPriceFormula(strategy.getBidRefPriceFormula());
		setOfferRefPriceFormula(strategy.getOfferRefPriceFormula());
		setBidSpread(strategy.getBidSpread());
		setAskSpread(strategy.getAskSpread());
		setBidPriceSlip(strategy.getBidPriceSlip());
		setOfferPriceSlip(strategy.getOfferPriceSlip());
		setMaxDeal(strategy.getMaxDeal());
		setBidQty(strategy.getBidQty());
		setAskQty(strategy.getAskQty());
		setBidUpLimit(strategy.getBidUpLimit());
		setBidFloorLimit(strategy.getBidFloorLimit());
		setOfferUpLimit(strategy.getOfferUpLimit());
		setOfferFloorLimit(strategy.getOfferFloorLimit());

		// When the source has no hedge contract, the Instrument and the six hedge-related fields
		// below keep whatever values they already held, from an earlier update or from their
		// defaults.
		if (strategy.getHedgeContract() != null) {
			// Maps the source contract's naming onto Instrument: code becomes securityId, name
			// becomes symbol, type becomes securityType and subSecurityType becomes
			// securitySubType.
			this.getHedgeContract().setSecurityId(strategy.getHedgeContract().getCode());
			this.getHedgeContract().setSymbol(strategy.getHedgeContract().getName());
			this.getHedgeContract().setMarket(strategy.getHedgeContract().getMarket());
			this.getHedgeContract().setSecurityType(strategy.getHedgeContract().getType());
			this.getHedgeContract().setSecuritySubType(strategy.getHedgeContract().getSubSecurityType());

			// Copied inside the hedge check, so these counts stay unchanged for strategies without
			// a hedge contract.
			this.setMarketMakingCount(strategy.getMarketMakingCount());
			this.setHedgeCount(strategy.getHedgeCount());

			this.setBidHedgePriceFormula(strategy.getBidHedgePriceFormula());
			this.setOfferHedgePriceFormula(strategy.getOfferHedgePriceFormula());

			this.setTimeoutFill(strategy.getTimeoutFill());
			this.setStoplossFill(strategy.getStoplossFill());
		}
	}

	public String getExtFundAccntId() {
		return extFundAccntId;
	}

	public void setExtFundAccntId(String extFundAccntId) {
		this.extFundAccntId = extFundAccntId;
	}

	public String getExtSecAccntId() {
		return extSecAccntId;
	}

	public void setExtSecAccntId(String extSecAccntId) {
		this.extSecAccntId = extSecAccntId;
	}

	public String getParentExtAccntId() {
		return parentExtAccntId;
	}

	public void setParentExtAccntId(String parentExtAccntId) {
		this.parentExtAccntId = parentExtAccntId;
	}

	public double getAsk1MinusBid1() {
		return ask1MinusBid1;
	}

	public void setAsk1MinusBid1(double ask1MinusBid1) {
		this.ask1MinusBid1 = ask1MinusBid1;
	}

	public double getAsk2MinusBid2() {
		return ask2MinusBid2;
	}

	public void setAsk2MinusBid2(double ask2MinusBid2) {
		this.ask2MinusBid2 = ask2MinusBid2;
	}

	public double getAskQty1() {
		return askQty1;
	}

	public void setAskQty1(double askQty1) {
		this.askQty1 = askQty1;
	}

	public double getAskQty1PlusAskQty2() {
		return askQty1PlusAskQty2;
	}

	public void setAskQty1PlusAskQty2(double askQty1PlusAskQty2) {
		this.askQty1PlusAskQty2 = askQty1PlusAskQty2;
	}

	public String getBasePrice() {
		return basePrice;
	}

	public void setBasePrice(String basePrice) {
		this.basePrice = basePrice;
	}

	public String getBasePriceHedge() {
		return basePriceHedge;
	}

	public void setBasePriceHedge(String basePriceHedge) {
		this.basePriceHedge = basePriceHedge;
	}

	public int getQty() {
		return qty;
	}

	public void setQty(int qty) {
		this.qty = qty;
	}

	public double getSpread() {
		return spread;
	}

	public void setSpread(double spread) {
		this.spread = spread;
	}

	public double getSpreadHedge() {
		return spreadHedge;
	}

	public void setSpreadHedge(double spreadHedge) {
		this.spreadHedge = spreadHedge;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContextId() {
		return contextId;
	}

	public void setContextId(String contextId) {
		this.contextId = contextId;
	}

	public String getMarket() {
		return market;
	}

	public void setMarket(String market) {
		this.market = market;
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

	public String getSecurityType() {
		return securityType;
	}

	public void setSecurityType(String securityType) {
		this.securityType = securityType;
	}

	public double getDealLimit() {
		return dealLimit;
	}

	public void setDealLimit(double dealLimit) {
		this.dealLimit = dealLimit;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public double getBidQty1() {
		return bidQty1;
	}

	public void setBidQty1(double bidQty1) {
		this.bidQty1 = bidQty1;
	}

	public String getCustomBs() {
		return customBs;
	}

	public void setCustomBs(String customBs) {
		this.customBs = customBs;
	}

	public String getBidRefPriceFormula() {
		return bidRefPriceFormula;
	}

	public void setBidRefPriceFormula(String bidRefPriceFormula) {
		this.bidRefPriceFormula = bidRefPriceFormula;
	}

	public String getOfferRefPriceFormula() {
		return offerRefPriceFormula;
	}

	public void setOfferRefPriceFormula(String offerRefPriceFormula) {
		this.offerRefPriceFormula = offerRefPriceFormula;
	}

	public double getBidSpread() {
		return bidSpread;
	}

	public void setBidSpread(double bidSpread) {
		this.bidSpread = bidSpread;
	}

	public double getAskSpread() {
		return askSpread;
	}

	public void setAskSpread(double askSpread) {
		this.askSpread = askSpread;
	}

	public double getBidPriceSlip() {
		return bidPriceSlip;
	}

	public void setBidPriceSlip(double bidPriceSlip) {
		this.bidPriceSlip = bidPriceSlip;
	}

	public double getOfferPriceSlip() {
		return offerPriceSlip;
	}

	public void setOfferPriceSlip(double offerPriceSlip) {
		this.offerPriceSlip = offerPriceSlip;
	}

	public double getMaxDeal() {
		return maxDeal;
	}

	public void setMaxDeal(double maxDeal) {
		this.maxDeal = maxDeal;
	}

	/**
	 * Returns the live object, not a copy, so changes made through it alter this snapshot.
	 */
	public cms.tmx.http.api.Instrument getHedgeContract() {
		return hedgeContract;
	}

	public double getBidQty() {
		return bidQty;
	}

	public void setBidQty(double bidQty) {
		this.bidQty = bidQty;
	}

	public double getAskQty() {
		return askQty;
	}

	public void setAskQty(double askQty) {
		this.askQty = askQty;
	}

	/**
	 * Replaces the held Instrument; later calls to update write their hedge fields into whichever
	 * object was set here.
	 */
	public void setHedgeContract(cms.tmx.http.api.Instrument hedgeContract) {
		this.hedgeContract = hedgeContract;
	}

	public String getBidHedgePriceFormula() {
		return bidHedgePriceFormula;
	}

	public void setBidHedgePriceFormula(String bidHedgePriceFormula) {
		this.bidHedgePriceFormula = bidHedgePriceFormula;
	}

	public String getOfferHedgePriceFormula() {
		return offerHedgePriceFormula;
	}

	public void setOfferHedgePriceFormula(String offerHedgePriceFormula) {
		this.offerHedgePriceFormula = offerHedgePriceFormula;
	}

	public int getMarketMakingCount() {
		return marketMakingCount;
	}

	public void setMarketMakingCount(int marketMakingCount) {
		this.marketMakingCount = marketMakingCount;
	}

	public int getHedgeCount() {
		return hedgeCount;
	}

	public void setHedgeCount(int hedgeCount) {
		this.hedgeCount = hedgeCount;
	}

	public int getTimeoutFill() {
		return timeoutFill;
	}

	public void setTimeoutFill(int timeoutFill) {
		this.timeoutFill = timeoutFill;
	}

	public double getStoplossFill() {
		return stoplossFill;
	}

	public void setStoplossFill(double stoplossFill) {
		this.stoplossFill = stoplossFill;
	}

	public boolean isAttackBuy() {
		return attackBuy;
	}

	public void setAttackBuy(boolean attackBuy) {
		this.attackBuy = attackBuy;
	}

	public boolean isAttackSell() {
		return attackSell;
	}

	public void setAttackSell(boolean attackSell) {
		this.attackSell = attackSell;
	}

	public String getCancelType() {
		return cancelType;
	}

	public void setCancelType(String cancelType) {
		this.cancelType = cancelType;
	}

	public String getBidUpLimit() {
		return bidUpLimit;
	}

	public void setBidUpLimit(String bidUpLimit) {
		this.bidUpLimit = bidUpLimit;
	}

	public String getBidFloorLimit() {
		return bidFloorLimit;
	}

	public void setBidFloorLimit(String bidFloorLimit) {
		this.bidFloorLimit = bidFloorLimit;
	}

	public String getOfferUpLimit() {
		return offerUpLimit;
	}

	public void setOfferUpLimit(String offerUpLimit) {
		this.offerUpLimit = offerUpLimit;
	}

	public String getOfferFloorLimit() {
		return offerFloorLimit;
	}

	public void setOfferFloorLimit(String offerFloorLimit) {
		this.offerFloorLimit = offerFloorLimit;
	}

}
