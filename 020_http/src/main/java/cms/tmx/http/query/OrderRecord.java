/*
 * Holds one order returned by an order query: its identifiers, accounts, quantities, prices,
 * status, fees and a nested Execution for the latest fill. Identity rests on investorId, orderId,
 * businessDate and extCashAccntId, through equals and hashCode. update copies a chosen set of
 * fields from another record in place. setExtraFields derives the transient display fields from
 * instrument, the OrderExtra object and the fee list, rounding money values. Until update or
 * setExtraFields runs, those derived strings stay empty and the derived numbers zero.
 */
package cms.tmx.http.query;

import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.strategy.dto.EntrustAction;
import cms.tmx.http.api.pricingit.ExecMode;
import cms.tmx.http.api.strategy.dto.MatchType;
import cms.tmx.http.api.strategy.dto.OrdStatus;
import cms.tmx.http.api.strategy.dto.OrdType;
import cms.tmx.http.api.strategy.dto.Party;
import cms.tmx.http.api.strategy.dto.SettlType;
import cms.tmx.http.api.strategy.dto.Side;
import cms.tmx.http.api.strategy.dto.TradeMethod;
import cms.tmx.javafx.obj.MxObject;
import cms.tmx.utils.MarketUtils;

import java.util.List;

/**
 * 订单查询返回结果参数
 */
public class OrderRecord extends MxObject
{
	// 委托ID
	private String orderId;
	
	// 客户委托ID
	private String clOrdId;
	
	// 报盘委托ID
	private String extOrdId;
	
	// 报盘响应ID
	private String rptOrdId;

	// 投资组合Id
	private String portfolioId;

	// 指令Id
	private String instructionId;

	// 子账户号
	private String subAccntId;
	
	// 子证券账户号
	private String subSecAccntId;

	// 子资金账户号
	private String subCashAccntId;

	// 市场账户号
	private String extAccntId;

	// 市场证券账户号
	private String extSecAccntId;

	// 资金账户号
	private String extCashAccntId;

	// 证券信息
	private Instrument instrument;

	// 标的证券信息
	private Instrument underlying;
	
	// 委托类型
	private OrdType ordType;

	// 委托方向
	private Side side;
	
	// 委托数量
	private double orderQty;
	
	// 委托价格
	private double price;

	// 用户Id
	private String userId;

	// 业务日期
	private String businessDate;

	// 时间戳
	private int timestamp;

	// 操盘手出单时间
	private String transactTime;

	// 订单有效期
	private String expireTime;

	// 原委托状态
	private OrdStatus preOrdStatus;
	
	// 委托状态
	private OrdStatus ordStatus;
	
	// 当笔成交数量
	private double lastQty;

	// 当笔成交价格
	private double lastPx;

	// 成交数量
	private double cumQty;

	// 未成交数量
	private double leavesQty;

	// 平均成交价格
	private double avgPx;
	
	// 委托总金额
	private double orderAmount;
	
	// 成交总金额
	private double tradeAmount;

	// 合约乘数
	private int volumeMultiple;
	
	// 已撤数量
	private double cxlQty;
	
	// 已撤销的委托金额
	private double cxlAmount;
	
	// 撤单时间
	private String cxlTime;

	// 撤单委托操盘手
	private String cxlUserId;

	// 撤单拒绝代码
	private int cxlRejReason;
	
	// 撤单拒绝原因
	private String cxlRejMsg;

	// 委托拒绝代码
	private int rejReason;
	
	// 委托拒绝原因
	private String rejMsg;
	
	// 印花税
	private double tax;

	// 其它费用
	private List<MiscFee> fee;
	
	// 保证金
	private double margin;

	// 手续费
	private double commission;

	// 委托有效期类型
	private TimeInForce tif;

	// 最大价格显示，0代表不设，需要指定的话，设成正整数即可
	private int maxPriceLevels;

	// 行情方式下的撮合模式
	private ExecMode execMode;

	// 开平标志
	private PositionEffect positionEffect;

	// 采集数据用途，0-投资使用，1-回测使用
	private int purpose;

	// 执行指令
	private EntrustAction entrustAction;
	
	// 额外信息
	private String attachment;

	// 交收方式
	private SettlType settlType;

	// 未到期年限
	private String termToMaturity;
	
	// 撮合方式
	private MatchType matchType;
	
	// 本方交易信息
	private Party selfParty;

	// 交易方式
	private TradeMethod tradeMethod;
	
	// 冻结金额
	private double frozenAmount;
	
	// 冻结数量
	private double frozenQty;
	
	// 最新一笔成交回报，该字段可由OrdStatus判断有效性
	private Execution execution;
	
	/**
	 * Source read by setExtraFields for the credit and repayment fields below; when it is null
	 * those fields keep whatever values they already had.
	 */
	private OrderExtra object;
	
	/**
	 * Part of the identity used by both equals and hashCode.
	 */
	private String investorId;
	
	private String inverstorSecId;
	
	/**
	 * Written by setExtraFields from the instrument's security id, so it lags behind a new
	 * instrument until setExtraFields runs again.
	 */
	private String secId;
	
	/**
	 * Holds the market name that setExtraFields looks up through MarketUtils from the instrument's
	 * market id, not the raw id.
	 */
	private String market;
	
	private String marketGrp;
	
	/**
	 * Transient fields in this group are skipped by Java serialization; their values come from
	 * setExtraFields or update.
	 */
	private transient String secName = "";
	
	private transient String creditDirect = "";
	
	private transient String lifeStatus = "";
	
	private transient String endDate = "";
	
	private transient double repayAmount;
	
	private transient double fundRemain;
	
	private transient int repayQty;
	
	/**
	 * Unlike its neighbours, stkRemain is not transient, so Java serialization keeps it.
	 */
	private int stkRemain;
	
	private transient double overdueFee;
	
	private transient double feeRepay;
	
	private transient double puniFeeRepay;
	
	private transient String sno = "";
	
	private transient String closeDate = "";
	
	private transient double feeSum;

	/**
	 * setExtraFields rounds this to four decimals, while marginRate gets two and the money fields
	 * three.
	 */
	private transient double annualInterestRate;
	
	private transient double marginRate;
	
	/**
	 * Amount of a fee entry of type 0, rounded to three decimals by setExtraFields; it keeps its
	 * previous value when no such entry exists.
	 */
	private transient double exFee;

	/**
	 * Mixes orderId, businessDate and investorId with the multiply-by-31 scheme, counting null as
	 * 0; with all three null the result is 31*(31*(31*1+0)+0)+0 = 29791. equals also checks
	 * extCashAccntId, which keeps the pair consistent: records that are equal always share these
	 * three fields and so the same hash.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((orderId == null) ? 0 : orderId.hashCode());
		result = prime * result + ((businessDate == null) ? 0 : businessDate.hashCode());
		result = prime * result + ((investorId == null) ? 0 : investorId.hashCode());
		return result;
	}

	/**
	 * Two records match only with the same runtime class and the same investorId, orderId,
	 * businessDate and extCashAccntId. Two nulls count as a match, while null never matches a
	 * non-null value.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// getClass rather than instanceof, so a subclass instance never equals a plain OrderRecord
		// and the relation stays symmetric.
		if (this.getClass() != obj.getClass())
			return false;
		OrderRecord other = (OrderRecord) obj;
		if (investorId == null)
		{
			if (other.investorId != null)
				return false;
		}
		else if (!investorId.equals(other.investorId))
			return false;
		if (orderId == null) {
			if (other.getOrderId() != null)
				return false;
		} else if (!orderId.equals(other.getOrderId()))
			return false;
		if (businessDate == null) {
			if (other.getBusinessDate() != null)
				return false;
		} else if (!businessDate.equals(other.getBusinessDate()))
			return false;
		if (extCashAccntId == null) {
			if (other.getExtCashAccntId() != null)
				return false;
		} else if (!extCashAccntId.equals(other.getExtCashAccntId()))
			return false;
		return true;
	}
	
	/**
	 * Refreshes this record from another one. Any argument that is not an OrderRecord, null
	 * included, fails the instanceof test and is ignored without error. The call below resolves to
	 * the private overload because s is statically typed OrderRecord.
	 */
	public void update(Object obj)
	{
		if(obj instanceof OrderRecord)
		{
			OrderRecord s = OrderRecord.class.cast(obj);
			update(s);
		}
	}
	
	/**
	 * Copies only a subset of fields: instrument, the extra object, extCashAccntId, some
	 * quantities and amounts, the fee list, account and security ids, and the derived display
	 * fields. Order status, price, cumQty, leavesQty, avgPx, orderId and businessDate are left
	 * untouched. instrument, object and fee are assigned by reference, so the fee list is shared
	 * with s afterwards. investorId feeds hashCode, so updating a record held in a hash-based
	 * collection from one with a different investorId changes its hash.
	 */
	private void update(OrderRecord s)
	{
		this.setInstrument(s.getInstrument());
		this.setObject(s.getObject());
		this.setExtCashAccntId(s.getExtCashAccntId());
		this.setOrderQty(s.getOrderQty());
		this.setLastQty(s.getLastQty());
		this.setOrderAmount(s.getOrderAmount());
		this.setTradeAmount(s.getTradeAmount());
		this.setFee(s.getFee());
		this.setExtSecAccntId(s.getExtSecAccntId());
		this.setInvestorId(s.getInvestorId());
		this.setInverstorSecId(s.getInverstorSecId());
		this.setSecId(s.getSecId());
		this.setMarket(s.getMarket());
		this.setSecName(s.getSecName());
		this.setMarketGrp(s.getMarketGrp());
		this.setExFee(s.getExFee());
		this.setCreditDirect(s.getCreditDirect());
		this.setLifeStatus(s.getLifeStatus());
		this.setEndDate(s.getEndDate());
		this.setRepayAmount(s.getRepayAmount());
		this.setFundRemain(s.getFundRemain());
		this.setRepayQty(s.getRepayQty());
		this.setStkRemain(s.getStkRemain());
		this.setOverdueFee(s.getOverdueFee());
		this.setFeeRepay(s.getFeeRepay());
		this.setPuniFeeRepay(s.getPuniFeeRepay());
		this.setSno(s.getSno());
		this.setCloseDate(s.getCloseDate());
		this.setFeeSum(s.getFeeSum());
		this.setAnnualInterestRate(s.getAnnualInterestRate());
		this.setMarginRate(s.getMarginRate());
	}
	
	/**
	 * Fills display fields from three independent sources, each skipped when null: instrument
	 * gives secId, secName and market; object gives the credit and repayment values; fee gives
	 * exFee. A field whose source is null keeps its previous value, so running it again with
	 * unchanged sources yields the same result.
	 */
	public void setExtraFields()
	{
		if(this.getInstrument() != null)
		{
			this.setSecId(this.getInstrument().getSecurityId());
			this.setSecName(this.getInstrument().getSymbol());			
			this.setMarket(MarketUtils.getMarketNameById(this.getInstrument().getMarket()));
		}
		if(object != null)
		{
			this.setCreditDirect(object.getCreditDirect());
			this.setLifeStatus(object.getLifeStatus());
			this.setEndDate(object.getEndDate());
			// Rounds to three decimals. Math.round(x*1000.0) gives a long, and dividing by 1000.0
			// turns it back into a double: 12.34567 becomes 12345.67, rounds to 12346 and ends as
			// 12.346. Halves round up, so -1.2345 gives -1234.5, then -1234, then -1.234; NaN ends
			// as 0.
			this.setRepayAmount(Math.round(object.getRepayAmount()*1000.0)/1000.0);
			this.setFundRemain(Math.round(object.getFundRemain()*1000.0)/1000.0);
			// Quantities are copied as they are, without rounding.
			this.setRepayQty(object.getRepayQty());
			this.setStkRemain(object.getStkRemain());
			this.setOverdueFee(Math.round(object.getOverdueFee()*1000.0)/1000.0);
			this.setFeeRepay(Math.round(object.getFeeRepay()*1000.0)/1000.0);
			this.setPuniFeeRepay(Math.round(object.getPuniFeeRepay()*1000.0)/1000.0);
			this.setSno(object.getSno());
			this.setCloseDate(object.getCloseDate());
			this.setFeeSum(Math.round(object.getFeeSum()*1000.0)/1000.0);
			// The interest rate keeps four decimals, so 0.086549 becomes 865.49, rounds to 865 and
			// ends as 0.0865. The margin rate below keeps two.
			this.setAnnualInterestRate(Math.round(object.getAnnualInterestRate()*10000.0)/10000.0);
			this.setMarginRate(Math.round(object.getMarginRate()*100.0)/100.0);
		}
		if(fee != null)
		{
			// 取第一条类型为0的费用
			for(MiscFee fe : fee)
			{
				// An empty list, or one with no type-0 entry, leaves exFee at its previous value.
				// A null element throws NullPointerException when its type is read here.
				if(fe.getMiscFeeType() == 0)
				{
					this.setExFee(Math.round(fe.getMiscFeeAmt()*1000.0)/1000.0);
					break;
				}
			}
		}
	}
	
	
	/**
	 * Non-static inner class holding the latest fill, so every instance is tied to an enclosing
	 * OrderRecord. Its lastQty is an int, unlike the outer double lastQty.
	 */
	class Execution
	{
		// 成交Id
		private String execId;

		// 成交日期
		private String execDate;
		
		// 成交时间
		private String execTime;
		
		// 成交数量
		private int lastQty;
		
		// 成交价格
		private double lastPx;
		
		// 成交金额
		private double lastAmount;
		
		// 成交费用
		private double execFee;
		
		// 成交保证金
		private double margin;
		
		// 摘要
		private String summary;

		// 成交操盘手
		private String trader;
		
		// 对手方交易信息
		private Party counterParty;

		public String getExecId()
		{
			return execId;
		}

		public void setExecId(String execId)
		{
			this.execId = execId;
		}

		public String getExecDate()
		{
			return execDate;
		}

		public void setExecDate(String execDate)
		{
			this.execDate = execDate;
		}

		public String getExecTime()
		{
			return execTime;
		}

		public void setExecTime(String execTime)
		{
			this.execTime = execTime;
		}

		public int getLastQty()
		{
			return lastQty;
		}

		public void setLastQty(int lastQty)
		{
			this.lastQty = lastQty;
		}

		public double getLastPx()
		{
			return lastPx;
		}

		public void setLastPx(double lastPx)
		{
			this.lastPx = lastPx;
		}

		public double getLastAmount()
		{
			return lastAmount;
		}

		public void setLastAmount(double lastAmount)
		{
			this.lastAmount = lastAmount;
		}

		public double getExecFee()
		{
			return execFee;
		}

		public void setExecFee(double execFee)
		{
			this.execFee = execFee;
		}

		public double getMargin()
		{
			return margin;
		}

		public void setMargin(double margin)
		{
			this.margin = margin;
		}

		public String getSummary()
		{
			return summary;
		}

		public void setSummary(String summary)
		{
			this.summary = summary;
		}

		public String getTrader()
		{
			return trader;
		}

		public void setTrader(String trader)
		{
			this.trader = trader;
		}

		public Party getCounterParty()
		{
			return counterParty;
		}

		public void setCounterParty(Party counterParty)
		{
			this.counterParty = counterParty;
		}
	}

	public String getOrderId() {
		return orderId;
	}

	/**
	 * orderId feeds hashCode, so change it only while the record is not a key in a hash-based
	 * collection.
	 */
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getClOrdId() {
		return clOrdId;
	}

	public void setClOrdId(String clOrdId) {
		this.clOrdId = clOrdId;
	}

	public String getExtOrdId() {
		return extOrdId;
	}

	public void setExtOrdId(String extOrdId) {
		this.extOrdId = extOrdId;
	}

	public String getRptOrdId() {
		return rptOrdId;
	}

	public void setRptOrdId(String rptOrdId) {
		this.rptOrdId = rptOrdId;
	}

	public String getPortfolioId() {
		return portfolioId;
	}

	public void setPortfolioId(String portfolioId) {
		this.portfolioId = portfolioId;
	}

	public String getInstructionId() {
		return instructionId;
	}

	public void setInstructionId(String instructionId) {
		this.instructionId = instructionId;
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

	/**
	 * Used by equals but not by hashCode, so changing it alters equality without changing the
	 * hash.
	 */
	public void setExtCashAccntId(String extCashAccntId) {
		this.extCashAccntId = extCashAccntId;
	}

	public Instrument getInstrument() {
		return instrument;
	}

	/**
	 * secId, secName and market are not refreshed here; they follow only after setExtraFields.
	 */
	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}

	public Instrument getUnderlying() {
		return underlying;
	}

	public void setUnderlying(Instrument underlying) {
		this.underlying = underlying;
	}

	public OrdType getOrdType() {
		return ordType;
	}

	public void setOrdType(OrdType ordType) {
		this.ordType = ordType;
	}

	public Side getSide() {
		return side;
	}

	public void setSide(Side side) {
		this.side = side;
	}

	public double getOrderQty() {
		return orderQty;
	}

	public void setOrderQty(double orderQty) {
		this.orderQty = orderQty;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getBusinessDate() {
		return businessDate;
	}

	/**
	 * businessDate feeds hashCode, like orderId and investorId.
	 */
	public void setBusinessDate(String businessDate) {
		this.businessDate = businessDate;
	}

	public int getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}

	public String getTransactTime() {
		return transactTime;
	}

	public void setTransactTime(String transactTime) {
		this.transactTime = transactTime;
	}

	public String getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(String expireTime) {
		this.expireTime = expireTime;
	}

	public OrdStatus getPreOrdStatus() {
		return preOrdStatus;
	}

	public void setPreOrdStatus(OrdStatus preOrdStatus) {
		this.preOrdStatus = preOrdStatus;
	}

	public OrdStatus getOrdStatus() {
		return ordStatus;
	}

	public void setOrdStatus(OrdStatus ordStatus) {
		this.ordStatus = ordStatus;
	}

	public double getLastQty() {
		return lastQty;
	}

	public void setLastQty(double lastQty) {
		this.lastQty = lastQty;
	}

	public double getLastPx() {
		return lastPx;
	}

	public void setLastPx(double lastPx) {
		this.lastPx = lastPx;
	}

	public double getCumQty() {
		return cumQty;
	}

	public void setCumQty(double cumQty) {
		this.cumQty = cumQty;
	}

	public double getLeavesQty() {
		return leavesQty;
	}

	public void setLeavesQty(double leavesQty) {
		this.leavesQty = leavesQty;
	}

	public double getAvgPx() {
		return avgPx;
	}

	public void setAvgPx(double avgPx) {
		this.avgPx = avgPx;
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

	public int getVolumeMultiple() {
		return volumeMultiple;
	}

	public void setVolumeMultiple(int volumeMultiple) {
		this.volumeMultiple = volumeMultiple;
	}

	public double getCxlQty() {
		return cxlQty;
	}

	public void setCxlQty(double cxlQty) {
		this.cxlQty = cxlQty;
	}

	public double getCxlAmount() {
		return cxlAmount;
	}

	public void setCxlAmount(double cxlAmount) {
		this.cxlAmount = cxlAmount;
	}

	public String getCxlTime() {
		return cxlTime;
	}

	public void setCxlTime(String cxlTime) {
		this.cxlTime = cxlTime;
	}

	public String getCxlUserId() {
		return cxlUserId;
	}

	public void setCxlUserId(String cxlUserId) {
		this.cxlUserId = cxlUserId;
	}

	public int getCxlRejReason() {
		return cxlRejReason;
	}

	public void setCxlRejReason(int cxlRejReason) {
		this.cxlRejReason = cxlRejReason;
	}

	public String getCxlRejMsg() {
		return cxlRejMsg;
	}

	public void setCxlRejMsg(String cxlRejMsg) {
		this.cxlRejMsg = cxlRejMsg;
	}

	public int getRejReason() {
		return rejReason;
	}

	public void setRejReason(int rejReason) {
		this.rejReason = rejReason;
	}

	public String getRejMsg() {
		return rejMsg;
	}

	public void setRejMsg(String rejMsg) {
		this.rejMsg = rejMsg;
	}

	public double getTax() {
		return tax;
	}

	public void setTax(double tax) {
		this.tax = tax;
	}
	/**
	 * Returns the stored list itself, so changes made through it affect this record and the exFee
	 * found by the next setExtraFields.
	 */
	public List<MiscFee> getFee() {
		return fee;
	}

	public void setFee(List<MiscFee> fee) {
		this.fee = fee;
	}

	public double getMargin() {
		return margin;
	}

	public void setMargin(double margin) {
		this.margin = margin;
	}

	public double getCommission() {
		return commission;
	}

	public void setCommission(double commission) {
		this.commission = commission;
	}

	public TimeInForce getTif() {
		return tif;
	}

	public void setTif(TimeInForce tif) {
		this.tif = tif;
	}

	public int getMaxPriceLevels() {
		return maxPriceLevels;
	}

	public void setMaxPriceLevels(int maxPriceLevels) {
		this.maxPriceLevels = maxPriceLevels;
	}

	public ExecMode getExecMode() {
		return execMode;
	}

	public void setExecMode(ExecMode execMode) {
		this.execMode = execMode;
	}

	public PositionEffect getPositionEffect() {
		return positionEffect;
	}

	public void setPositionEffect(PositionEffect positionEffect) {
		this.positionEffect = positionEffect;
	}

	public int getPurpose() {
		return purpose;
	}

	public void setPurpose(int purpose) {
		this.purpose = purpose;
	}

	public EntrustAction getEntrustAction() {
		return entrustAction;
	}

	public void setEntrustAction(EntrustAction entrustAction) {
		this.entrustAction = entrustAction;
	}

	public String getAttachment() {
		return attachment;
	}

	public void setAttachment(String attachment) {
		this.attachment = attachment;
	}

	public SettlType getSettlType() {
		return settlType;
	}

	public void setSettlType(SettlType settlType) {
		this.settlType = settlType;
	}

	public String getTermToMaturity() {
		return termToMaturity;
	}

	public void setTermToMaturity(String termToMaturity) {
		this.termToMaturity = termToMaturity;
	}

	public MatchType getMatchType() {
		return matchType;
	}

	public void setMatchType(MatchType matchType) {
		this.matchType = matchType;
	}

	public Party getSelfParty() {
		return selfParty;
	}

	public void setSelfParty(Party selfParty) {
		this.selfParty = selfParty;
	}

	public TradeMethod getTradeMethod() {
		return tradeMethod;
	}

	public void setTradeMethod(TradeMethod tradeMethod) {
		this.tradeMethod = tradeMethod;
	}

	public double getFrozenAmount() {
		return frozenAmount;
	}

	public void setFrozenAmount(double frozenAmount) {
		this.frozenAmount = frozenAmount;
	}

	public double getFrozenQty() {
		return frozenQty;
	}

	public void setFrozenQty(double frozenQty) {
		this.frozenQty = frozenQty;
	}

	public Execution getExecution() {
		return execution;
	}

	public void setExecution(Execution execution) {
		this.execution = execution;
	}

	public OrderExtra getObject() {
		return object;
	}

	/**
	 * Replacing the object does not refresh the derived credit fields; setExtraFields must run
	 * afterwards.
	 */
	public void setObject(OrderExtra object) {
		this.object = object;
	}

	public String getInvestorId() {
		return investorId;
	}

	/**
	 * investorId is compared first in equals and also feeds hashCode.
	 */
	public void setInvestorId(String investorId) {
		this.investorId = investorId;
	}

	public String getInverstorSecId() {
		return inverstorSecId;
	}

	public void setInverstorSecId(String inverstorSecId) {
		this.inverstorSecId = inverstorSecId;
	}

	public String getSecId() {
		return secId;
	}

	/**
	 * Overwritten by setExtraFields whenever instrument is non-null.
	 */
	public void setSecId(String secId) {
		this.secId = secId;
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

	public String getSecName() {
		return secName;
	}

	public void setSecName(String secName) {
		this.secName = secName;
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

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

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

	public String getSno() {
		return sno;
	}

	public void setSno(String sno) {
		this.sno = sno;
	}

	public String getCloseDate() {
		return closeDate;
	}

	public void setCloseDate(String closeDate) {
		this.closeDate = closeDate;
	}

	public double getFeeSum() {
		return feeSum;
	}

	public void setFeeSum(double feeSum) {
		this.feeSum = feeSum;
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

	public double getExFee() {
		return exFee;
	}

	/**
	 * Overwritten by setExtraFields whenever the fee list holds a type-0 entry.
	 */
	public void setExFee(double exFee) {
		this.exFee = exFee;
	}
}
