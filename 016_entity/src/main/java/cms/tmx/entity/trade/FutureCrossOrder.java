/*
 * Holds one cross (two-leg) order for display, filled either from a POrderService.CrossOrder push
 * message or by copying another FutureCrossOrder through update(Object). The combined ordStatus
 * packs the buy-leg code in the hundreds and the sell-leg code in the last two digits. getLeg and
 * isOver turn that code into an active or finished label and a sortNum of 1 or 2. getOrderText
 * turns it into the statusDetail text through a per-instance dictionary node. Equality and hashing
 * use only id and ordDate, and compareTo orders by sortNum so active orders sort before finished
 * ones.
 */
package cms.tmx.entity.trade;

import cms.tmx.datatype.message.PField;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxChgSelObj;
import cms.tmx.utils.MarketUtils;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 组合委托订单实体类
 */
@Creatable
public class FutureCrossOrder extends MxChgSelObj implements Comparable<Object> {
	private String market; // 市场ID
	private String code; // 证券代码
	private String instName; // 证券名称
	private String type; // 证券类型
	private String id; // 组合订单ID
	private String source; // 执行方式名称
	private String clCrossId; // 客户端组合订单ID
	private Integer crossType; // 组合类型
	private String accntId; // 母账户号
	private String secAccntId; // 股东代码
	private String investorId; // 投资者账户号
	private String investorSecId; // 投资者股东代码
	private Integer ordStatus; // 组合订单状态
	private String legStatus; // 腿状态:完结状态、有效状态
	private String modeType; // 执行方式类型
	private Integer modeAutoId; // 执行方式ID
	private String ordTime; // 委托时间
	private String ordDate; // 委托日期
	private Integer ordType; // 订单类型
	private Integer sortNum; // 排序编号：有效状态1，完结状态2
	private Double price; // 价格
	private String user; // 用户ID
	private String marketName = ""; // 市场名称
	/**
	 * The leg quantities, prices and spread are package-private primitives, so they start at 0 and
	 * 0.0 until an update sets them.
	 */
	int buyQty; // 买腿委托数量
	double buyPrice; // 买腿委托价格
	int buyDealQty; // 买腿成交数量
	int sellQty; // 卖腿委托数量
	double sellPrice; // 卖腿委托价格
	int sellDealQty; // 卖腿成交数量
	double spread; // 组合委托价差
	/**
	 * One node per instance is reused by every getOrderText call, and each call rewrites its raw
	 * value, so each getValue must be read before the next setRaw.
	 */
	private MxNode node; // 组合委托状态字典表节点
	{
		node = new MxNode().load("ord_status", ""); // 装载状态字典表节点
	}

	/**
	 * This is a JavaFX property rather than a plain field, so listeners or bindings on
	 * statusDetailProperty() see each new value that update sets.
	 */
	private StringProperty statusDetail = new SimpleStringProperty(""); // 状态详细描述

	/**
	 * 获得买腿和卖腿的详细状态描述信息
	 * 
	 * @param ordStatus 状态信息
	 * @return 状态描述
	 */
	private String getOrderText(int ordStatus) {
		node.setRaw(Integer.toString(ordStatus / 100)); // 设置买腿委托状态编码
		String groupStatus = new StringBuilder("买单").append(node.getValue()).toString(); // 获得买腿委托状态信息
		node.setRaw(Integer.toString(ordStatus % 100)); // 设置卖腿委托状态编码
		groupStatus = new StringBuilder(groupStatus).append(",卖单").append(node.getValue()).toString(); // 获得卖腿委托状态信息
		return groupStatus;
	}

	/**
	 * 更新组合委托订单数据
	 */
	public void update(Object obj) {
		if (obj instanceof POrderService.CrossOrder) {
			POrderService.CrossOrder cOrder = POrderService.CrossOrder.class.cast(obj);
			update(cOrder); // 更新组合委托订单
			changed();
		} else if (obj instanceof FutureCrossOrder) {
			FutureCrossOrder order = FutureCrossOrder.class.cast(obj);
			update(order); // 更新组合委托订单
		}
	}

	/**
	 * 根据下单推送信息更新内部数据
	 */
	private void update(POrderService.CrossOrder order) {
		setMarket(order.getInstrument().getMarket());
		setMarketName(MarketUtils.getMarketNameById(getMarket()));
		setCode(order.getInstrument().getSecurityId());
		setInstName(order.getInstrument().getSymbol());
		setType(order.getInstrument().getSecurityType());
		setId(order.getCrossId());
		setSource(order.getExecMode().getEmName()); // 设置执行方式名称
		// Only the manual and market-making modes set modeType; any other execution mode type
		// leaves the previous modeType in place.
		if (order.getExecMode().getEmType() == PField.ExecModeType.EXEC_MODE_TYPE_MANUAL) {
			setModeType("EXEC_MODE_TYPE_MANUAL");
		} else if (order.getExecMode().getEmType() == PField.ExecModeType.EXEC_MODE_TYPE_MARKETMAKING) {
			setModeType("EXEC_MODE_TYPE_MARKETMAKING");
		}
		// getLeg returns only these two labels, so one of the two branches always sets sortNum.
		if (getLeg(order.getOrdStatus()).equals("有效状态")) { // 当前订单为有效状态
			setSortNum(1); // 排序编号设置为1，使其排序时放在列表顶部显示
		} else if (getLeg(order.getOrdStatus()).equals("完结状态")) { // 当前订单为完结状态
			setSortNum(2); // 排序编号设置为2，使其排序时放在列表尾部显示
		}
		setLegStatus(getLeg(order.getOrdStatus())); // 设置腿状态:完结状态、有效状态
		setClCrossId(order.getClCrossId());
		setCrossType(order.getCrossType());
		setOrdTime(order.getOrdTime());
		setOrdDate(order.getOrdDate());
		setAccntId(order.getExtAccntId());
		setSecAccntId(order.getExtSecAccntId());
		setOrdStatus(order.getOrdStatus());
		setOrdType(order.getOrdType());
		setPrice(order.getPrice());
		setUser(order.getUserId());
		setModeAutoId(order.getExecMode().getEmId());
		setBuyQty(order.getBuyQty()); // 买腿委托数量
		setBuyPrice(order.getBuyPrice()); // 买腿委托价格
		setBuyDealQty(order.getBuyCumQty()); // 买腿成交数量
		setSellQty(order.getSellQty()); // 卖腿委托数量
		setSellPrice(order.getSellPrice());// 卖腿委托价格
		setSellDealQty(order.getSellCumQty()); // 卖腿成交数量
		// The spread is computed as sell price minus buy price; for example, sell 3520.0 and buy
		// 3500.0 give 20.0.
		setSpread(order.getSellPrice() - order.getBuyPrice()); // 委托价差
		setStatusDetail(getOrderText(getOrdStatus())); // 获得买腿和卖腿的详细状态描述信息
	}

	/**
	 * 根据另一组合委托订单更新内部数据
	 */
	private void update(FutureCrossOrder order) {
		setMarket(order.getMarket());
		setMarketName(order.getMarketName());
		setCode(order.getCode());
		setInstName(order.getInstName());
		setType(order.getType());
		setId(order.getId());
		setSource(order.getSource());
		setModeType(order.getModeType());
		setSortNum(order.getSortNum());
		// ordStatus is an Integer and would have to be unboxed for getLeg, so when the source has
		// none, legStatus keeps its previous value.
		if (order.getOrdStatus() != null)
			setLegStatus(getLeg(order.getOrdStatus()));
		setClCrossId(order.getClCrossId());
		setCrossType(order.getCrossType());
		setOrdTime(order.getOrdTime());
		setOrdDate(order.getOrdDate());
		setAccntId(order.getAccntId());
		setSecAccntId(order.getSecAccntId());
		setInvestorId(order.getInvestorId());
		setInvestorSecId(order.getInvestorSecId());
		setOrdStatus(order.getOrdStatus());
		setOrdType(order.getOrdType());
		setPrice(order.getPrice());
		setUser(order.getUser());
		setModeAutoId(order.getModeAutoId());
		setBuyQty(order.getBuyQty()); // 买腿委托数量
		setBuyPrice(order.getBuyPrice()); // 买腿委托价格
		setBuyDealQty(order.getBuyDealQty()); // 买腿成交数量
		setSellQty(order.getSellQty()); // 卖腿委托数量
		setSellPrice(order.getSellPrice());// 卖腿委托价格
		setSellDealQty(order.getSellDealQty()); // 卖腿成交数量
		setSpread(order.getSellPrice() - order.getBuyPrice()); // 委托价差
		setStatusDetail(order.getStatusDetail());
	}

	/**
	 * 判断组合委托订单状态：完结状态、有效状态
	 * 
	 * @param crossOrderStatus 组合委托订单状态
	 * @return String
	 */
	private String getLeg(int crossOrderStatus) {
		int firstLegStatus = crossOrderStatus / 100; // 第一腿状态
		int secondLegStatus = crossOrderStatus % 100; // 第二腿状态
		boolean flag = isOver(firstLegStatus) && isOver(secondLegStatus); // 判断是否两腿都是完结状态
		if (flag) {
			return "完结状态";
		} else {
			return "有效状态";
		}
	}

	/**
	 * 判断腿委托订单状态是否为完结状态（订单最终状态）
	 * 
	 * @param legOrderStatus 腿委托订单状态
	 * @return boolean
	 */
	private boolean isOver(int legOrderStatus) {
		// Each Integer.valueOf result is unboxed for the == test against the int, so these are
		// numeric comparisons; these four values are the only codes treated as final.
		if (legOrderStatus == Integer.valueOf("50") ||
			legOrderStatus == Integer.valueOf("56") ||
			legOrderStatus == Integer.valueOf("52") ||
			legOrderStatus == Integer.valueOf("70")) { // 腿委托的最终状态编码
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 重写无参的toString方法
	 */
	@Override
	public String toString() {
		// Returns the order id, which is null until an update sets it.
		return id;
	}

	/**
	 * 重写hashCode方法
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((ordDate == null) ? 0 : ordDate.hashCode());
		return result;
	}

	/**
	 * 重写equals方法
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FutureCrossOrder other = (FutureCrossOrder) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (ordDate == null) {
			if (other.ordDate != null)
				return false;
		} else if (!ordDate.equals(other.ordDate))
			return false;
		return true;
	}

	/**
	 * 重写compareTo方法
	 */
	@Override
	public int compareTo(Object o) {
		if (this == o)
			return 0;
		// An order sorts after another only when its sortNum is larger. Equal sort numbers give 0,
		// and non-FutureCrossOrder arguments give -1.
		if (o != null && o instanceof FutureCrossOrder) { // 判断委托订单进行排序时，放在列表顶部还是尾部
			FutureCrossOrder u = (FutureCrossOrder) o;
			if (u.getSortNum() < getSortNum()) { // 排序编号小者在前大者靠后
				return 1;
			}
			if (u.getSortNum().equals(getSortNum()))
				return 0;
		}
		return -1;
	}

	/***
	 * 定义组合订单实体类的get和set方法
	 */
	public String getMarket() {
		return market;
	}

	public void setMarket(String market) {
		this.market = market;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getInstName() {
		return instName;
	}

	public void setInstName(String instName) {
		this.instName = instName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getClCrossId() {
		return clCrossId;
	}

	public void setClCrossId(String clCrossId) {
		this.clCrossId = clCrossId;
	}

	public Integer getCrossType() {
		return crossType;
	}

	public void setCrossType(Integer crossType) {
		this.crossType = crossType;
	}

	public String getAccntId() {
		return accntId;
	}

	public void setAccntId(String accntId) {
		this.accntId = accntId;
	}

	public String getSecAccntId() {
		return secAccntId;
	}

	public void setSecAccntId(String secAccntId) {
		this.secAccntId = secAccntId;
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

	public Integer getOrdStatus() {
		return ordStatus;
	}

	public void setOrdStatus(Integer ordStatus) {
		this.ordStatus = ordStatus;
	}

	public String getLegStatus() {
		return legStatus;
	}

	public void setLegStatus(String legStatus) {
		this.legStatus = legStatus;
	}

	public String getModeType() {
		return modeType;
	}

	public void setModeType(String modeType) {
		this.modeType = modeType;
	}

	public Integer getModeAutoId() {
		return modeAutoId;
	}

	public void setModeAutoId(Integer modeAutoId) {
		this.modeAutoId = modeAutoId;
	}

	public String getOrdTime() {
		return ordTime;
	}

	public void setOrdTime(String ordTime) {
		this.ordTime = ordTime;
	}

	public String getOrdDate() {
		return ordDate;
	}

	public void setOrdDate(String ordDate) {
		this.ordDate = ordDate;
	}

	public Integer getOrdType() {
		return ordType;
	}

	public void setOrdType(Integer ordType) {
		this.ordType = ordType;
	}

	public Integer getSortNum() {
		return sortNum;
	}

	/**
	 * The message update sets only 1 or 2, while the copy update passes along whatever the source
	 * order holds.
	 */
	public void setSortNum(Integer sortNum) {
		this.sortNum = sortNum;
	}

	public Double getPrice() {
		return price;
	}

	public void setPrice(Double price) {
		this.price = price;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public int getBuyQty() {
		return buyQty;
	}

	public void setBuyQty(int buyQty) {
		this.buyQty = buyQty;
	}

	public double getBuyPrice() {
		return buyPrice;
	}

	public void setBuyPrice(double buyPrice) {
		this.buyPrice = buyPrice;
	}

	public int getBuyDealQty() {
		return buyDealQty;
	}

	public void setBuyDealQty(int buyDealQty) {
		this.buyDealQty = buyDealQty;
	}

	public int getSellQty() {
		return sellQty;
	}

	public void setSellQty(int sellQty) {
		this.sellQty = sellQty;
	}

	public double getSellPrice() {
		return sellPrice;
	}

	public void setSellPrice(double sellPrice) {
		this.sellPrice = sellPrice;
	}

	public int getSellDealQty() {
		return sellDealQty;
	}

	public void setSellDealQty(int sellDealQty) {
		this.sellDealQty = sellDealQty;
	}

	public double getSpread() {
		return spread;
	}

	public void setSpread(double spread) {
		this.spread = spread;
	}

	public String getMarketName() {
		return marketName;
	}

	public void setMarketName(String marketName) {
		this.marketName = marketName;
	}

	/**
	 * statusDetailProperty, getStatusDetail and setStatusDetail all go through the same
	 * StringProperty instance.
	 */
	public final StringProperty statusDetailProperty() {
		return this.statusDetail;
	}

	public final String getStatusDetail() {
		return this.statusDetailProperty().get();
	}

	public final void setStatusDetail(final String statusDetail) {
		this.statusDetailProperty().set(statusDetail);
	}

	/**
	 * Returns an empty string for every order, whatever its state.
	 */
	public String getSelected() {
		return "";
	}
}
