/*
 * Holds the details of one hedge task in two variants: an xbond rates variant and an SBF two-bond
 * variant, told apart by the string serialized as "@type". The "@type" key and the type URLs
 * follow the protobuf JSON form of an Any message, so this object can stand in for one. The common
 * fields cover quantity, price, side, exchange flag and the fill triggers. The rates-only field
 * execPrice and the SBF-only bond legs are left unset for the other variant. Nothing here checks
 * that the fields in use match the chosen type.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.Instrument;
import cms.tmx.http.query.PositionEffect;

import com.google.gson.annotations.SerializedName;

public class HedgeTaskInfoDetails {
	@SerializedName("@type")
	private String type = "type.googleapis.com/proto.strategy.xbond.XbondHedgeTaskInfoDetails";
	/**
	 * Static, so Gson never writes or reads it. Pass it to the one-argument constructor to build
	 * an SBF task.
	 */
	public final static transient String SBF = "type.googleapis.com/proto.strategy.sbf.SbfHedgeTaskInfoDetails";// sbf 类型
	// 利率版
	private int hedgeQty;
	private int leavesQty;
	private int execQty;// 成交个数
	private double hedgePrice;
	private double origPrice;
	private Side hedgeOrdSide;
	private PositionEffect positionEffect;
	private SHFlag shFlag;
	private int timeoutFill;
	private double stoplossFill;
	private String hedgePriceCustom;
	/**
	 * Two fields share this line: parentId and hostCrossId.
	 */
	private String parentId;	private String hostCrossId;
	private SettlType settlType;
	private String cfetsTraderId;
	// 利率版特有属性
	private Double execPrice;

	// SBF 版特有属性
	private Instrument bond1;
	/**
	 * The SBF legs: each bond has its own side and its own boxed price, and all of them stay null
	 * on an xbond task unless they are set.
	 */
	private Instrument bond2;
	private Side bond1HedgeOrdSide;
	private Side bond2HedgeOrdSide;
	/**
	 * Boxed and package-private, so an absent price stays null. Callers must check for null before
	 * unboxing the getter's result.
	 */
	Double bond1HedgePrice;
	Double bond2HedgePrice;

	public HedgeTaskInfoDetails() { // xbond 版
	}

	/**
	 * Stores the given type string as is, for example SBF. No check ties it to which fields are
	 * filled.
	 */
	public HedgeTaskInfoDetails(String type) {
		this.type = type;
	}

	public int getHedgeQty() {
		return hedgeQty;
	}

	public void setHedgeQty(int hedgeQty) {
		this.hedgeQty = hedgeQty;
	}

	public int getLeavesQty() {
		return leavesQty;
	}

	public void setLeavesQty(int leavesQty) {
		this.leavesQty = leavesQty;
	}

	public int getExecQty() {
		return execQty;
	}

	public void setExecQty(int execQty) {
		this.execQty = execQty;
	}

	/**
	 * 指定对冲价格
	 */
	public double getHedgePrice() {
		return hedgePrice;
	}

	/**
	 * 指定对冲价格
	 */
	public void setHedgePrice(double hedgePrice) {
		this.hedgePrice = hedgePrice;
	}

	public double getOrigPrice() {
		return origPrice;
	}

	public void setOrigPrice(double origPrice) {
		this.origPrice = origPrice;
	}

	/**
	 * 指定报单买卖方向: 买 或 卖
	 */
	public Side getHedgeOrdSide() {
		return hedgeOrdSide;
	}

	/**
	 * 指定报单买卖方向: 买 或 卖
	 */
	public void setHedgeOrdSide(Side hedgeOrdSide) {
		this.hedgeOrdSide = hedgeOrdSide;
	}

	/**
	 * 指定合约的平仓或开仓: 开 或 平
	 */
	public PositionEffect getPositionEffect() {
		return positionEffect;
	}

	/**
	 * 指定合约的平仓或开仓: 开 或 平
	 */
	public void setPositionEffect(PositionEffect positionEffect) {
		this.positionEffect = positionEffect;
	}

	/**
	 * 指定报单对应的上海、深圳交易所属性: 上海 或 深圳
	 */
	public SHFlag getShFlag() {
		return shFlag;
	}

	/**
	 * 指定报单对应的上海、深圳交易所属性: 上海 或 深圳
	 */
	public void setShFlag(SHFlag shFlag) {
		this.shFlag = shFlag;
	}

	/**
	 * 指定当委托在多少秒之后没有被全部成交，将撤销之前的委托，并将委托在当前价格全部成交
	 */
	public int getTimeoutFill() {
		return timeoutFill;
	}

	/**
	 * 指定当委托在多少秒之后没有被全部成交，将撤销之前的委托，并将委托在当前价格全部成交
	 */
	public void setTimeoutFill(int timeoutFill) {
		this.timeoutFill = timeoutFill;
	}

	/**
	 * 指定当委托盈利达到stoplossfill，将撤销之前的委托，并将委托在当前价格全部成交
	 */
	public double getStoplossFill() {
		return stoplossFill;
	}

	/**
	 * 指定当委托盈利达到stoplossfill，将撤销之前的委托，并将委托在当前价格全部成交
	 */
	public void setStoplossFill(double stoplossFill) {
		this.stoplossFill = stoplossFill;
	}

	/**
	 * 当委托前做计算时的对冲价格,包括hedge等
	 */
	public String getHedgePriceCustom() {
		return hedgePriceCustom;
	}

	/**
	 * 当委托前做计算时的对冲价格,包括hedge等
	 */
	public void setHedgePriceCustom(String hedgePriceCustom) {
		this.hedgePriceCustom = hedgePriceCustom;
	}

	/**
	 * 母单ID或聚合母单ID
	 */
	public String getParentId() {
		return parentId;
	}

	/**
	 * 母单ID或聚合母单ID
	 */
	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	/**
	 * 登记ID
	 */
	public String getHostCrossId() {
		return hostCrossId;
	}

	/**
	 * 登记ID
	 */
	public void setHostCrossId(String hostCrossId) {
		this.hostCrossId = hostCrossId;
	}

	/**
	 * 结算方式
	 */
	public SettlType getSettlType() {
		return settlType;
	}

	public void setSettlType(SettlType settlType) {
		this.settlType = settlType;
	}

	public String getCfetsTraderId() {
		return cfetsTraderId;
	}

	public void setCfetsTraderId(String cfetsTraderId) {
		this.cfetsTraderId = cfetsTraderId;
	}

	/**
	 * Reads 0.0 when no execution price was set or received, as for an SBF task.
	 */
	public double getExecPrice() {
		return execPrice == null ? 0 : execPrice;
	}

	/**
	 * Takes a primitive, so once this is called the field cannot go back to null through this
	 * class.
	 */
	public void setExecPrice(double execPrice) {
		this.execPrice = execPrice;
	}

	public Instrument getBond1() {
		return bond1;
	}

	public void setBond1(Instrument bond1) {
		this.bond1 = bond1;
	}

	public Instrument getBond2() {
		return bond2;
	}

	public void setBond2(Instrument bond2) {
		this.bond2 = bond2;
	}

	public Side getBond1HedgeOrdSide() {
		return bond1HedgeOrdSide;
	}

	public void setBond1HedgeOrdSide(Side bond1HedgeOrdSide) {
		this.bond1HedgeOrdSide = bond1HedgeOrdSide;
	}

	public Side getBond2HedgeOrdSide() {
		return bond2HedgeOrdSide;
	}

	public void setBond2HedgeOrdSide(Side bond2HedgeOrdSide) {
		this.bond2HedgeOrdSide = bond2HedgeOrdSide;
	}

	public Double getBond1HedgePrice() {
		return bond1HedgePrice;
	}

	public void setBond1HedgePrice(Double bond1HedgePrice) {
		this.bond1HedgePrice = bond1HedgePrice;
	}

	public Double getBond2HedgePrice() {
		return bond2HedgePrice;
	}

	public void setBond2HedgePrice(Double bond2HedgePrice) {
		this.bond2HedgePrice = bond2HedgePrice;
	}
}
