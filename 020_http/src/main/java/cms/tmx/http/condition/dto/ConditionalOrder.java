/*
 * Describes one conditional order: a condition of time or price kind, the instrument, side,
 * quantity, order type and price settings to use, its dates, status and trigger legs. It travels
 * inside NewOrderConditional when submitting and inside CondOrderWithAccnt when query results come
 * back, so its field names act as JSON keys under gson's default naming.
 */
package cms.tmx.http.condition.dto;

import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.strategy.dto.OrdType;
import cms.tmx.http.api.strategy.dto.Side;

import java.util.List;

public class ConditionalOrder {
	/**
	 * 条件单id
	 */
	private String condOrdId;
	/**
	 * 条件类型
	 */
	private ConditionType condType; 
	
	/**
	 * priceCond and timeCond are independent fields; nothing here ties either to condType, so
	 * both, one or neither may be set.
	 */
	private PriceCondition priceCond;    // 价格条件
	private TimeCondition timeCond;      // 时间条件
	private Instrument instrument;       // 标的
	private Side side;                   // 买卖方向
	/**
	 * Numeric fields are primitives, so an unset value is sent as 0 and a missing key decodes as
	 * 0, not null; a zero cannot be told apart from absence.
	 */
	private double orderQty;             // 委托量
	private OrdType ordType;             // 订单类型
	private int maxPriceLevel;           // 最大价格档
	private double price;                // 委托价格
	private int priceLevel;              // 档位
	private double priceUnit;              // 价格单位
	private double floatRatio;
	/**
	 * Dates and times are kept as unparsed strings, in whatever format the service sends or
	 * accepts.
	 */
	private String expireDate;           // 有效日期
	private String commitDate;           // 委托日期
	private String commitTime;           // 委托时间
	/**
	 * ConditionalOrderEvent uses the same status type, paired with a single TriggerLeg instead of
	 * this list.
	 */
	private CondtionalOrdStatus status;
	/**
	 * leg stays null when a reply omits it, since no default list is created.
	 */
	private List<TriggerLeg> leg;                // 触发腿

	/**
	 * Copies all eighteen fields from item, including priceUnit; objects and the leg list are
	 * shared by reference, so the two orders then alias the same conditions, instrument and legs.
	 * item must be non-null.
	 */
	public void update(ConditionalOrder item) {
		setCondOrdId(item.getCondOrdId());
		setCondType(item.getCondType());
		setPriceCond(item.getPriceCond());
		setTimeCond(item.getTimeCond());
		setInstrument(item.getInstrument());
		setSide(item.getSide());
		setOrderQty(item.getOrderQty());
		setOrdType(item.getOrdType());
		setMaxPriceLevel(item.getMaxPriceLevel());
		setPrice(item.getPrice());
		setPriceLevel(item.getPriceLevel());
		setPriceUnit(item.getPriceUnit());
		setFloatRatio(item.getFloatRatio());
		setExpireDate(item.getExpireDate());
		setCommitDate(item.getCommitDate());
		setCommitTime(item.getCommitTime());
		setStatus(item.getStatus());
		setLeg(item.getLeg());
	}

	public String getCondOrdId() {
		return condOrdId;
	}

	public void setCondOrdId(String condOrdId) {
		this.condOrdId = condOrdId;
	}

	public ConditionType getCondType() {
		return condType;
	}

	public void setCondType(ConditionType condType) {
		this.condType = condType;
	}

	public PriceCondition getPriceCond() {
		return priceCond;
	}

	public void setPriceCond(PriceCondition priceCond) {
		this.priceCond = priceCond;
	}

	public TimeCondition getTimeCond() {
		return timeCond;
	}

	public void setTimeCond(TimeCondition timeCond) {
		this.timeCond = timeCond;
	}

	public Instrument getInstrument() {
		return instrument;
	}

	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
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

	public OrdType getOrdType() {
		return ordType;
	}

	public void setOrdType(OrdType ordType) {
		this.ordType = ordType;
	}

	public int getMaxPriceLevel() {
		return maxPriceLevel;
	}

	public void setMaxPriceLevel(int maxPriceLevel) {
		this.maxPriceLevel = maxPriceLevel;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public int getPriceLevel() {
		return priceLevel;
	}

	public void setPriceLevel(int priceLevel) {
		this.priceLevel = priceLevel;
	}

	public double getFloatRatio() {
		return floatRatio;
	}

	public void setFloatRatio(double floatRatio) {
		this.floatRatio = floatRatio;
	}

	public String getExpireDate() {
		return expireDate;
	}

	public void setExpireDate(String expireDate) {
		this.expireDate = expireDate;
	}

	public String getCommitDate() {
		return commitDate;
	}

	public void setCommitDate(String commitDate) {
		this.commitDate = commitDate;
	}

	public String getCommitTime() {
		return commitTime;
	}

	public void setCommitTime(String commitTime) {
		this.commitTime = commitTime;
	}

	public CondtionalOrdStatus getStatus() {
		return status;
	}

	public void setStatus(CondtionalOrdStatus status) {
		this.status = status;
	}

	public List<TriggerLeg> getLeg() {
		return leg;
	}

	public void setLeg(List<TriggerLeg> leg) {
		this.leg = leg;
	}

	public double getPriceUnit() {
		return priceUnit;
	}

	public void setPriceUnit(double priceUnit) {
		this.priceUnit = priceUnit;
	}

}
