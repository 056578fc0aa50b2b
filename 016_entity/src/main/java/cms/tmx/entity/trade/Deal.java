/*
 * Represents one trade execution, or a collected summary of executions, as plain fields for
 * display. It is filled through update from an order-service execution message, an asset-service
 * execution summary, or another Deal. The Object overload dispatches on runtime type. The two
 * message overloads write into the existing nested instrument and side objects, and the execution
 * overload also writes into market, then derive display strings such as security id, name, market
 * and side from them; the Deal overload copies field values and object references. equals and
 * hashCode treat execution date, execution id and system order id together as the identity, and
 * transferType maps the execution mode type to an order-type label.
 */
package cms.tmx.entity.trade;

import cms.tmx.datatype.message.PAssetService;
import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxChgObj;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class Deal extends MxChgObj {

	/** 证券. */
	private Instrument instrument;

	/** 买卖. */
	private MxNode side;

	/** 标的数量 成交数量. */
	private double lastQty = 0.0;

	/** 单位.*/
	private String unit = "";


	/** 成交价格. */
	private double lastPx = 0.0;

	/** 成交金额. */
	private double lastAmount = 0.0;

	/** 成交总金额. */
	private double lastAmountSum = 0.0;

	/** 系统-订单Id. */
	private String sysOrderId = "";

	/** 订单Id. */
	private String orderId = "";

	/** 成交编号. */
	private String execId = "";

	/** 成交日期. */
	private String execDate = "";

	/** 成交时间. */
	private String execTime = "";

	/** 成交日期时间. */
	private String execDateTime = "";

	/** 委托日期时间. */
	private String ordDateTime = "";

	/** 成交费用. */
	private double execFee = 0.0;

	/** 现价.*/
	private double nowPrice = 0.0;

	/** 资产账户Id. */
	private String extAccntId = "";

	/** 投资组合Id. */
	private String extSecAccntId = "";

	/** 投资者分账户Id. */
	private String investorId = "";

	/** 投资者分账户名称. */
	private String investorName = "";

	/** 分账户号. */
	private String inverstorSecId = "";

	/** 市场. */
	private MxNode market;

	/** 笔数. */
	private long dealCount = 1;

	/** 交易额. */
	private double tradeAmt = 0.0;

	/** 发生额. */
	private double incurredAmt = 0.0;

	/** 市场分组. */
	private String marketGrp = "";

	/** 使用的保证金. */
	private double useMargin;

	/** 实际费用. */
	private double realFee = 0.0;

	/** 佣金. */
	private double commision = 0.0;

	/** 过户费. */
	private double chgOwnerFee = 0.0;

	/** 印花税. */
	private double stampTax = 0.0;

	/** 经手费. */
	private double handleFee = 0.0;

	/** 证管费. */
	private double secAdminFee = 0.0;

	/** 其它费用. */
	private double otherFee = 0.0;

	/** 策略名称. */
	private String baseId = "";

	/** 执行模式类型标识. */
	private int execModeType;

	/** 参考. */
	private String reference = "";

	/** 证券Id. */
	private String secId;

	/** 证券名称. */
	private String secName;

	/** 买卖. */
	private String exSide;

	/** 市场. */
	private String exMarket;

	/** 母ID.*/
	private String parentId;

	/** 来源.*/
	private String source;

	/**  类型. */
	private String type;

	/** 时间区间.*/
	private String interval;

	/** 操作员Id. */
	private String userId = "";

	/** 操作员名. */
	private String userName;

	/** 统计日期. */
	private String sumDate = "";
	
	/** 账户分组. */
	private String accntGrpName = "";
	
	/** 组合分组. */
	private String portGrpName = "";
	
	/** 汇率. */
	private double rate;

	/** 成交金额. */
	private double doneAmount = 0.0;
	
	/**
	 * Uses the same three keys as equals, so equal deals hash alike. Because the update overloads
	 * reassign these keys, a Deal should not be updated while it is stored in a hash-based set or
	 * used as a map key.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.execDate == null) ? 0 : this.execDate.hashCode());
		result = prime * result + ((this.execId == null) ? 0 : this.execId.hashCode());
		result = prime * result + ((this.sysOrderId == null) ? 0 : this.sysOrderId.hashCode());
		return result;
	}

	/**
	 * Returns the parent class's hashCode rather than the three-key hash defined above.
	 */
	public int hashCodeObj() {
		return super.hashCode();
	}

	/**
	 * Two deals match only when execution date, execution id and system order id all match, with
	 * null matching null; price, quantity and every other field are ignored. Comparing getClass
	 * means an instance of a subclass never equals a plain Deal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) { return true; }
		if (obj == null) { return false; }
		if (getClass() != obj.getClass()) { return false; }
		Deal other = (Deal)obj;
		if (this.execDate == null) {
			if (other.execDate != null) { return false; }
		} else if (!this.execDate.equals(other.execDate)) { return false; }
		if (this.execId == null) {
			if (other.execId != null) { return false; }
		} else if (!this.execId.equals(other.execId)) { return false; }
		if (this.sysOrderId == null) {
			if (other.sysOrderId != null) { return false; }
		} else if (!this.sysOrderId.equals(other.sysOrderId)) { return false; }
		return true;
	}

	@Override
	public void update(final Object obj) {
		// Null and unrecognized types fall through all three branches and change nothing.
		if (obj instanceof POrderService.Execution) {
			POrderService.Execution execution = POrderService.Execution.class.cast(obj);
			this.update(execution);
		} else if (obj instanceof PAssetService.ExecutionsCollect) {
			PAssetService.ExecutionsCollect collect = PAssetService.ExecutionsCollect.class.cast(obj);
			this.update(collect);
		} else if (obj instanceof Deal) {
			this.update(Deal.class.cast(obj));
		}
	}

	/**
	 * Precondition: instrument, side and market must already be set, because this overload updates
	 * them in place and dereferencing a null one would throw a NullPointerException.
	 */
	private void update(POrderService.Execution deal) {

		PComponent.Instrument instr = deal.getInstrument();
		this.getInstrument().update(instr);

		this.getSide().setRaw(Integer.toString(deal.getSideValue()));

		this.setLastQty(deal.getLastQty());
		this.setLastAmount(deal.getLastAmount());

		// Rounds the price to four decimals. For example, 12.345678 times 10000 is 123456.78,
		// which rounds to 123457 and divides back to 12.3457.
		this.setLastPx(Math.round(deal.getLastPx() * 10000.0) / 10000.0);
		// The fee keeps three decimals the same way: 1.23456 becomes 1234.56, rounds to 1235, and
		// gives 1.235.
		this.setExecFee(Math.round(deal.getExecFee() * 1000.0) / 1000.0);

		this.setExecTime(deal.getExecTime());
		this.setExecDate(deal.getExecDate());

		this.setOrdDateTime(deal.getOrdDatetime());

		// When the exec time has a fractional part, everything from its first dot onward is
		// appended to the message's date-time string, so an exec time of "093001.250" adds ".250".
		// Without a dot, the date-time is kept as sent.
		String exeDateTime = deal.getExecDatetime();
		if (deal.getExecTime().contains(".")) {
			exeDateTime += deal.getExecTime().substring(deal.getExecTime().indexOf("."));
		}
		this.setExecDateTime(exeDateTime);

		this.getMarket().setRaw(deal.getInstrument().getMarket());

		this.setOrderId(deal.getOrderId());
		this.setExecId(deal.getExecId());

		this.setExtAccntId(deal.getExtAccntId());
		this.setExtSecAccntId(deal.getExtSecAccntId());

		// The base id is the exec-mode name up to its first underscore, so "abc_x_y" gives "abc";
		// a name with no underscore is used whole.
		if (deal.getExecMode().getEmName().contains("_")) {
			String emName = deal.getExecMode().getEmName();
			this.setBaseId(emName.substring(0, emName.indexOf("_")));
		} else {
			this.setBaseId(deal.getExecMode().getEmName());
		}

		// 执行模式类型标识
		this.setExecModeType(deal.getExecMode().getEmTypeValue());

		this.setReference(deal.getInstructionId());

		// These display strings are read back from the instrument updated at the top of this
		// method, so that update must run first.
		this.setSecId(this.getInstrument().getSecId());
		this.setSecName(this.getInstrument().getSymbol());

		// The market and side strings come from the nested nodes whose raw values were set earlier
		// in this method; moving these lines above those setRaw calls would read stale values.
		this.setExMarket(this.getInstrument().getMarket().getValue());
		this.setExSide(this.getSide().getValue());

		// 母Id
		this.setParentId(deal.getParentId());

		// 来源
		this.setSource(deal.getExecMode().getEmName());
		// 类型
		this.transferType(deal);

		// 系统-订单Id
		this.setSysOrderId(deal.getSysOrderId());

		// 操作员Id
		this.setUserId(deal.getUserId());

		// The exchange rate is also rounded to four decimals: 7.123456 becomes 71234.56, rounds to
		// 71235, and gives 7.1235.
		this.setRate(Math.round(deal.getExchangeRate() * 10000.0) / 10000.0);
	}

	/**
	 * The summary overload has the same precondition that instrument and side are already set;
	 * market is not touched. Quantity and price come from the match fields, extSecAccntId from the
	 * portfolio id, both interval and sumDate from the order date, and both group names from the
	 * asset group id. Execution id, execution date and system order id are not set, so the
	 * equality keys keep their previous values.
	 */
	private void update(PAssetService.ExecutionsCollect deal) {

		PComponent.Instrument instr = deal.getInstrument();
		this.getInstrument().update(instr);

		this.getSide().setRaw(Integer.toString(deal.getSideValue()));

		this.setLastQty(deal.getMatchQty());

		this.setLastPx(Math.round(deal.getMatchPx() * 10000.0) / 10000.0);

		this.setExtAccntId(deal.getExtAccntId());
		this.setExtSecAccntId(deal.getPortfolioId());

		// The trade amount and the fee breakdown are copied unrounded, unlike the price and fee in
		// the execution overload.
		this.setTradeAmt(deal.getTradeAmount());
		this.setRealFee(deal.getMatchFee());
		this.setCommision(deal.getCommision());
		this.setChgOwnerFee(deal.getChgOwnerFee());
		this.setStampTax(deal.getStampTax());
		this.setHandleFee(deal.getHandleFee());
		this.setSecAdminFee(deal.getSecAdminFee());
		this.setOtherFee(deal.getOtherFee());

		this.setInterval(deal.getOrdDate());
		this.setSumDate(deal.getOrdDate());
		this.setAccntGrpName(deal.getAssetGroupId());
		this.setPortGrpName(deal.getAssetGroupId());
		this.setDoneAmount(deal.getDoneAmount());

		this.setSecId(this.getInstrument().getSecId());
		this.setSecName(this.getInstrument().getSymbol());

		this.setExMarket(this.getInstrument().getMarket().getValue());
		this.setExSide(this.getSide().getValue());
	}

	/**
	 * Copies from another Deal. Instrument, side and market are assigned as shared references, so
	 * a later message update on either deal changes the nested objects of both. execDateTime,
	 * ordDateTime, parentId, source, doneAmount, nowPrice and lastAmountSum are not copied.
	 */
	private void update(Deal deal) {

		this.setInstrument(deal.getInstrument());
		this.setSide(deal.getSide());

		this.setLastQty(deal.getLastQty());
		this.setLastAmount(deal.getLastAmount());

		this.setLastPx(deal.getLastPx());
		this.setExecFee(deal.getExecFee());

		this.setExecTime(deal.getExecTime());
		this.setExecDate(deal.getExecDate());

		this.setMarket(deal.getMarket());

		this.setOrderId(deal.getOrderId());
		this.setExecId(deal.getExecId());

		this.setExtAccntId(deal.getExtAccntId());
		this.setExtSecAccntId(deal.getExtSecAccntId());

		this.setInvestorId(deal.getInvestorId());
		this.setInvestorName(deal.getInvestorName());
		this.setInverstorSecId(deal.getInverstorSecId());

		this.setDealCount(deal.getDealCount());
		this.setBaseId(deal.getBaseId());

		this.setExecModeType(deal.getExecModeType());
		// 单位
		this.setUnit(deal.getUnit());

		this.setTradeAmt(deal.getTradeAmt());
		this.setReference(deal.getReference());

		this.setType(deal.getType());

		this.setSecId(deal.getSecId());
		this.setSecName(deal.getSecName());

		this.setExSide(deal.getExSide());
		this.setExMarket(deal.getExMarket());

		// 费用
		// 实际费用
		this.setRealFee(deal.getRealFee());
		// 佣金
		this.setCommision(deal.getCommision());
		// 过户费
		this.setChgOwnerFee(deal.getChgOwnerFee());
		// 印花税
		this.setStampTax(deal.getStampTax());
		// 经手费
		this.setHandleFee(deal.getHandleFee());
		// 证管费
		this.setSecAdminFee(deal.getSecAdminFee());
		// 其它费用
		this.setOtherFee(deal.getOtherFee());

		// 系统订单Id
		this.setSysOrderId(deal.getSysOrderId());

		this.setInterval(deal.getInterval());
		// sumDate takes the source's interval rather than its sumDate; for a deal built from a
		// summary, both hold the order date anyway.
		this.setSumDate(deal.getInterval());

		this.setIncurredAmt(deal.getIncurredAmt());

		this.setUserId(deal.getUserId());
		this.setUserName(deal.getUserName());
		this.setAccntGrpName(deal.getAccntGrpName());
		this.setPortGrpName(deal.getPortGrpName());

		// 汇率
		this.setRate(deal.getRate());
	}

	/**
	 * Must run after setExecModeType, because it reads the stored mode type. For mode 6, the
	 * market-making label is set only when the client order id contains the parent id; otherwise
	 * the type keeps its previous value. Modes 1 and 6 share a label, and any mode not listed,
	 * including 0, gets the ordinary-order label.
	 */
	private void transferType(POrderService.Execution deal) {

		if (this.getExecModeType() == 6) {
			// contains is a substring test, so the parent id may appear anywhere in the client
			// order id, not only as a prefix.
			if (deal.getClOrdId().contains(deal.getParentId())) {
				this.setType("做市单");
			}
		} else if (this.getExecModeType() == 7) {
			this.setType("对冲单");
		} else if (this.getExecModeType() == 1) {
			this.setType("做市单");
		} else if (this.getExecModeType() == 8) {
			this.setType("标债远期套利策略");
		} else if (this.getExecModeType() == 9) {
			this.setType("套利单");
		} else if (this.getExecModeType() == 10) {
			this.setType("手工对冲单");
		} else if (this.getExecModeType() == 21) {
			this.setType("算法单");
		} else if (this.getExecModeType() == 22) {
			this.setType("算法对冲单");
		}else if (this.getExecModeType() == 3) {
			this.setType("组合套利");
		} else {
			this.setType("普通单");
		}

	}


	// getter和setter
	public Instrument getInstrument() {
		return this.instrument;
	}
	/**
	 * Stores the reference exactly as given; the execution and summary updates then change this
	 * same object in place.
	 */
	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}
	public MxNode getSide() {
		return side;
	}
	public void setSide(MxNode side) {
		this.side = side;
	}
	public double getLastQty() {
		return lastQty;
	}
	public void setLastQty(double lastQty) {
		this.lastQty = lastQty;
	}
	public String getUnit() {
		return unit;
	}
	public void setUnit(String unit) {
		this.unit = unit;
	}
	public double getLastPx() {
		return lastPx;
	}
	public void setLastPx(double lastPx) {
		this.lastPx = lastPx;
	}
	public double getLastAmount() {
		return lastAmount;
	}
	public void setLastAmount(double lastAmount) {
		this.lastAmount = lastAmount;
	}
	public String getSysOrderId() {
		return sysOrderId;
	}
	public void setSysOrderId(String sysOrderId) {
		this.sysOrderId = sysOrderId;
	}
	public String getOrderId() {
		return orderId;
	}
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	public String getExecId() {
		return execId;
	}
	public void setExecId(String execId) {
		this.execId = execId;
	}
	public String getExecDate() {
		return execDate;
	}
	public void setExecDate(String execDate) {
		this.execDate = execDate;
	}
	public String getExecTime() {
		return execTime;
	}
	public void setExecTime(String execTime) {
		this.execTime = execTime;
	}
	public double getExecFee() {
		return execFee;
	}
	public void setExecFee(double execFee) {
		this.execFee = execFee;
	}
	public double getNowPrice() {
		return nowPrice;
	}
	public void setNowPrice(double nowPrice) {
		this.nowPrice = nowPrice;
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
	public String getInvestorId() {
		return investorId;
	}
	public void setInvestorId(String investorId) {
		this.investorId = investorId;
	}

	public String getInverstorSecId() {
		return inverstorSecId;
	}

	public void setInverstorSecId(String inverstorSecId) {
		this.inverstorSecId = inverstorSecId;
	}

	public MxNode getMarket() {
		return market;
	}

	public void setMarket(MxNode market) {
		this.market = market;
	}
	/**
	 * Only update(Deal) and this setter change the count.
	 */
	public long getDealCount() {
		return dealCount;
	}
	public void setDealCount(long dealCount) {
		this.dealCount = dealCount;
	}
	public double getTradeAmt() {
		return tradeAmt;
	}
	public void setTradeAmt(double tradeAmt) {
		this.tradeAmt = tradeAmt;
	}

	public String getMarketGrp() {
		return marketGrp;
	}
	public void setMarketGrp(String marketGrp) {
		this.marketGrp = marketGrp;
	}
	public double getUseMargin() {
		return useMargin;
	}
	public void setUseMargin(double useMargin) {
		this.useMargin = useMargin;
	}

	public double getRealFee() {
		return realFee;
	}
	public void setRealFee(double realFee) {
		this.realFee = realFee;
	}
	public double getCommision() {
		return commision;
	}
	public void setCommision(double commision) {
		this.commision = commision;
	}
	public double getChgOwnerFee() {
		return chgOwnerFee;
	}
	public void setChgOwnerFee(double chgOwnerFee) {
		this.chgOwnerFee = chgOwnerFee;
	}
	public double getStampTax() {
		return stampTax;
	}
	public void setStampTax(double stampTax) {
		this.stampTax = stampTax;
	}
	public double getHandleFee() {
		return handleFee;
	}
	public void setHandleFee(double handleFee) {
		this.handleFee = handleFee;
	}
	public double getSecAdminFee() {
		return secAdminFee;
	}
	public void setSecAdminFee(double secAdminFee) {
		this.secAdminFee = secAdminFee;
	}
	public double getOtherFee() {
		return otherFee;
	}
	public void setOtherFee(double otherFee) {
		this.otherFee = otherFee;
	}
	public String getBaseId() {
		return baseId;
	}
	public void setBaseId(String baseId) {
		this.baseId = baseId;
	}
	public int getExecModeType() {
		return execModeType;
	}
	public void setExecModeType(int execModeType) {
		this.execModeType = execModeType;
	}
	public String getReference() {
		return reference;
	}
	public void setReference(String reference) {
		this.reference = reference;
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
	public String getExSide() {
		return exSide;
	}
	public void setExSide(String exSide) {
		this.exSide = exSide;
	}
	public String getExMarket() {
		return exMarket;
	}
	public void setExMarket(String exMarket) {
		this.exMarket = exMarket;
	}
	public String getParentId() {
		return parentId;
	}
	public void setParentId(String parentId) {
		this.parentId = parentId;
	}
	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getInterval() {
		return interval;
	}
	public void setInterval(String interval) {
		this.interval = interval;
	}
	public double getIncurredAmt() {
		return incurredAmt;
	}
	public void setIncurredAmt(double incurredAmt) {
		this.incurredAmt = incurredAmt;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getInvestorName() {
		return investorName;
	}
	public void setInvestorName(String investorName) {
		this.investorName = investorName;
	}
	public String getAccntGrpName() {
		return accntGrpName;
	}
	public void setAccntGrpName(String accntGrpName) {
		this.accntGrpName = accntGrpName;
	}
	/**
	 * No update overload sets this sum; it changes only through its setter.
	 */
	public double getLastAmountSum() {
		return lastAmountSum;
	}
	public void setLastAmountSum(double lastAmountSum) {
		this.lastAmountSum = lastAmountSum;
	}
	public double getRate() {
		return rate;
	}
	public void setRate(double rate) {
		this.rate = rate;
	}
	public double getDoneAmount() {
		return doneAmount;
	}
	public void setDoneAmount(double doneAmount) {
		this.doneAmount = doneAmount;
	}
	public String getSumDate() {
		return sumDate;
	}
	public void setSumDate(String sumDate) {
		this.sumDate = sumDate;
	}
	public String getPortGrpName() {
		return portGrpName;
	}
	public void setPortGrpName(String portGrpName) {
		this.portGrpName = portGrpName;
	}
	public String getExecDateTime() {
		return execDateTime;
	}
	public void setExecDateTime(String execDateTime) {
		this.execDateTime = execDateTime;
	}
	public String getOrdDateTime() {
		return ordDateTime;
	}
	public void setOrdDateTime(String ordDateTime) {
		this.ordDateTime = ordDateTime;
	}

}
