/*
 * Holds one algorithmic order row as JavaFX observable properties, so table cells and bindings can
 * track it, plus several plain fields that raise no change events. A single public update(Object)
 * merges data from three sources: another AlgoBaseOrder (a near-full copy), an AlgoDetail
 * (algorithm parameters, status, margin data and buy/sale statistics) and a BasketInfo (security,
 * side, quantities and trade figures). Each source writes only its own subset, so a row filled
 * from a basket entry and later refreshed from detail keeps both sets of values. Identity for
 * equals and hashCode is the pair algoOrderId and sideStr. A lock travels with each instance for
 * callers to coordinate access; this class never acquires it.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxSelObj;
import cms.tmx.javafx.utils.MxNodeFactory;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Selection support comes from MxSelObj; isSelected and setSelected are overridden to read and
 * write the local selected property.
 */
public class AlgoBaseOrder extends MxSelObj {

	// 算法名称
	private StringProperty algoName = new SimpleStringProperty("");
	// 算法订单号
	private StringProperty algoOrderId = new SimpleStringProperty("");
	/**
	 * Plain, non-observable copy of the status. update(AlgoDetail) fills it with the same raw
	 * value as algoStatus, while update(AlgoBaseOrder) copies it separately, so the two can differ
	 * if a caller sets only one.
	 */
	private String algoStatusStr;
	// 算法订单状态
	private StringProperty algoStatus = new SimpleStringProperty("");
	// 算法委托日期
	private StringProperty entrustDate = new SimpleStringProperty("");
	// 算法委托时间
	private StringProperty entrustTime = new SimpleStringProperty("");
	// remark（算法订单流程说明）
	private StringProperty remark = new SimpleStringProperty("");
	// userData（算法订单细节）
	private StringProperty userData = new SimpleStringProperty("");
	// 最大参与率
	private DoubleProperty mktRatio = new SimpleDoubleProperty(0);
	// 最大交易成本
	private DoubleProperty maxCost = new SimpleDoubleProperty(0);
	// 最大滑点
	private DoubleProperty slippage = new SimpleDoubleProperty(0);
	// 委托间隔
	private IntegerProperty rollInterval = new SimpleIntegerProperty(0);
	/**
	 * Start time is set by the detail and order updates; executed percent, executed quantity and
	 * average price are written here only by the order copy, which rounds the percent to two
	 * decimals.
	 */
	private StringProperty startTime = new SimpleStringProperty("");
	private DoubleProperty executedPercent = new SimpleDoubleProperty(0);
	private IntegerProperty executedQty = new SimpleIntegerProperty(0);
	private DoubleProperty avgPrice = new SimpleDoubleProperty(0);
	/**
	 * Buy and sale execution figures are plain fields, so no listener is told when they change;
	 * they come from the detail's algoStat or are copied from another order.
	 */
	private double buyExecutedPercent;
	private double saleExecutedPercent;
	private int buyExecutedQty;
	private int saleExecutedQty;
	private double buyAvgPrice;
	private double saleAvgPrice;

	// 保证金算法单独字段
	// bizAcct
	private StringProperty bizAcct = new SimpleStringProperty("");
	// targetVol
	private IntegerProperty targetVol = new SimpleIntegerProperty(0);
	// gatewayId
	private StringProperty gatewayId = new SimpleStringProperty("");
	// userId
	private StringProperty userId = new SimpleStringProperty("");
	// 市场
	private StringProperty market = new SimpleStringProperty("");
	// 委托数量
	private IntegerProperty qty = new SimpleIntegerProperty(0);
	// 证券代码
	private StringProperty security = new SimpleStringProperty("");
	// 证券名称
	private StringProperty secName = new SimpleStringProperty("");
	// 证券账户号
	private StringProperty secAccntId = new SimpleStringProperty("");
	// 买卖方向
	private StringProperty side = new SimpleStringProperty("");
	/**
	 * Plain side value that, with algoOrderId, decides equals and hashCode; the basket update
	 * fills it from the same raw side as the side property.
	 */
	private String sideStr;
	/**
	 * Starts with the node built in the constructor; the basket update edits that node in place
	 * instead of replacing it.
	 */
	private ObjectProperty<MxNode> tradeType = new SimpleObjectProperty<>();
	/**
	 * In this class it is written only by the order-to-order copy.
	 */
	private String otherType;
	// reserved1
	private StringProperty reserved1 = new SimpleStringProperty("");
	// reserved2
	private StringProperty reserved2 = new SimpleStringProperty("");
	/**
	 * Trade quantity, execution tag, amount and average price come from a basket entry or another
	 * order, never from an AlgoDetail.
	 */
	private DoubleProperty tradeQty = new SimpleDoubleProperty(0);
	private DoubleProperty exeTag = new SimpleDoubleProperty(0);
	private DoubleProperty tradeAmt = new SimpleDoubleProperty(0);
	private DoubleProperty tradeAvgPx = new SimpleDoubleProperty(0);
	// outQty
	private DoubleProperty outQty = new SimpleDoubleProperty(0);
	/**
	 * Plain security type, filled by the basket update and the order copy.
	 */
	private String secType;

	/**
	 * Transient, so Java serialization skips it; no update copies it, so selection stays with this
	 * instance.
	 */
	private transient BooleanProperty selected = new SimpleBooleanProperty(false);
	/**
	 * Each instance starts with its own ReentrantLock; setLock can swap in a shared one so several
	 * rows synchronize on one lock.
	 */
	private Lock lock = new ReentrantLock();

	/**
	 * Builds the default trade type node so that update(BasketInfo) has a node to call setRaw on,
	 * unless setTradeType or an order copy later puts null there.
	 */
	public AlgoBaseOrder() {
		// 默认买入
		MxNode node = MxNodeFactory.create("margin_type", "PLEGDE_BUY");
		setTradeType(node);
	}

	/**
	 * Dispatches on runtime type; the casts give each call a static type, so the compiler binds it
	 * to the matching private overload. Null or any other type falls through all checks and is
	 * ignored without error. The order of the checks decides which overload runs if an object
	 * matched more than one type.
	 */
	public void update(Object obj) {
		if (obj instanceof AlgoBaseOrder)
			update(AlgoBaseOrder.class.cast(obj));
		else if (obj instanceof AlgoDetail)
			update(AlgoDetail.class.cast(obj));
		else if (obj instanceof BasketInfo)
			update(BasketInfo.class.cast(obj));
	}

	/**
	 * Copies the basket's trade-level fields; side feeds both the side property and sideStr, so
	 * this row's hash then follows the raw side. Algorithm name, status, parameters and statistics
	 * are left untouched.
	 */
	private void update(BasketInfo o) {
		this.setExeTag(o.getExeTag());
		this.setSide(o.getSide());
		this.setSideStr(o.getSide());
		this.setMarket(o.getMarket());
		this.setOutQty(o.getOutQty());
		this.setQty(o.getQty());
		this.setReserved1(o.getReserved1());
		this.setReserved2(o.getReserved2());
		this.setSecAccntId(o.getSecAccntId());
		this.setSecurity(o.getSecurity());
		this.setTradeAmt(o.getTradeAmt());
		this.setTradeAvgPx(o.getTradeAvgPx());
		this.setTradeQty(o.getTradeQty());
		// Mutates the existing node rather than replacing it, so any other order that shares this
		// node through an earlier order copy sees the change too; a null tradeType here throws.
		this.getTradeType().setRaw(o.getTradeType());
		this.setSecType(o.getSecType());
	}

	/**
	 * Reads the nested algoInfo.algoParams, algoInfo.algoStat and stockMargin objects; if any is
	 * null a NullPointerException stops the copy partway, leaving earlier fields already written.
	 * Basket fields such as security, side and quantities are not touched, and a new algoOrderId
	 * changes this row's hash.
	 */
	private void update(AlgoDetail o) {
		this.setMktRatio(o.getAlgoInfo().getAlgoParams().getMktRatio());
		this.setMaxCost(o.getAlgoInfo().getAlgoParams().getMaxCost());
		this.setSlippage(o.getAlgoInfo().getAlgoParams().getSlippage());
		this.setRollInterval(o.getAlgoInfo().getAlgoParams().getRollInterval());
		this.setStartTime(o.getAlgoInfo().getAlgoParams().getStartTime());
		this.setAlgoName(o.getAlgoName());
		this.setAlgoOrderId(o.getAlgoOrderId());
		this.setAlgoStatus(o.getAlgoStatus());
		this.setAlgoStatusStr(o.getAlgoStatus());
		this.setBizAcct(o.getStockMargin().getBizAcct());
		this.setEntrustDate(o.getEntrustDate());
		this.setEntrustTime(o.getEntrustTime());
		this.setGatewayId(o.getStockMargin().getGatewayId());
		this.setRemark(o.getRemark());
		this.setTargetVol(o.getStockMargin().getTargetVol());
		this.setUserId(o.getStockMargin().getUserId());
		this.setUserData(o.getUserData());
		this.setBuyExecutedPercent(o.getAlgoInfo().getAlgoStat().getBuyExecutedPercent());
		this.setBuyExecutedQty(o.getAlgoInfo().getAlgoStat().getBuyExecutedQty());
		this.setSaleExecutedPercent(o.getAlgoInfo().getAlgoStat().getSaleExecutedPercent());
		this.setSaleExecutedQty(o.getAlgoInfo().getAlgoStat().getSaleExecutedQty());
		this.setBuyAvgPrice(o.getAlgoInfo().getAlgoStat().getBuyAvgPrice());
		this.setSaleAvgPrice(o.getAlgoInfo().getAlgoStat().getSaleAvgPrice());
	}

	/**
	 * Near-full copy from another row; selected and lock stay with this instance. Each setter
	 * fires its own change event, so a listener that reads several properties can see a mix of old
	 * and new values during the copy.
	 */
	private void update(AlgoBaseOrder o) {
		this.setMktRatio(o.getMktRatio());
		this.setMaxCost(o.getMaxCost());
		this.setSlippage(o.getSlippage());
		this.setRollInterval(o.getRollInterval());
		this.setAlgoName(o.getAlgoName());
		this.setAlgoOrderId(o.getAlgoOrderId());
		this.setAlgoStatus(o.getAlgoStatus());
		this.setAlgoStatusStr(o.getAlgoStatusStr());
		this.setBizAcct(o.getBizAcct());
		this.setBuyExecutedPercent(o.getBuyExecutedPercent());
		this.setBuyExecutedQty(o.getBuyExecutedQty());
		this.setBuyAvgPrice(o.getBuyAvgPrice());
		this.setSaleAvgPrice(o.getSaleAvgPrice());
		this.setEntrustDate(o.getEntrustDate());
		this.setEntrustTime(o.getEntrustTime());
		this.setExeTag(o.getExeTag());
		this.setGatewayId(o.getGatewayId());
		this.setSide(o.getSide());
		this.setSideStr(o.getSideStr());
		this.setMarket(o.getMarket());
		this.setOutQty(o.getOutQty());
		this.setQty(o.getQty());
		this.setRemark(o.getRemark());
		this.setReserved1(o.getReserved1());
		this.setReserved2(o.getReserved2());
		this.setSaleExecutedPercent(o.getSaleExecutedPercent());
		this.setSaleExecutedQty(o.getSaleExecutedQty());
		this.setSecAccntId(o.getSecAccntId());
		this.setSecurity(o.getSecurity());
		this.setStartTime(o.getStartTime());
		this.setTargetVol(o.getTargetVol());
		this.setTradeAmt(o.getTradeAmt());
		this.setTradeAvgPx(o.getTradeAvgPx());
		this.setTradeQty(o.getTradeQty());
		// Copies the node reference, so both orders share one MxNode afterwards.
		this.setTradeType(o.getTradeType());
		this.setUserId(o.getUserId());
		this.setUserData(o.getUserData());
		// Rounds to two decimals: 12.3456 becomes Math.round(1234.56) = 1235, then 12.35. Half
		// values round toward positive infinity, so -0.125 gives Math.round(-12.5) = -12, which is
		// -0.12.
		this.setExecutedPercent(Math.round(o.getExecutedPercent() * 100.0D) / 100.0D);
		this.setExecutedQty(o.getExecutedQty());
		this.setAvgPrice(o.getAvgPrice());
		this.setSecName(o.getSecName());
		this.setOtherType(o.getOtherType());
		this.setSecType(o.getSecType());
	}

	/**
	 * Hash uses algoOrderId and sideStr, matching equals. Both change through setters and update,
	 * so altering them while the order is in a HashSet or is a HashMap key leaves it filed under
	 * its old hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.algoOrderId.get() == null) ? 0 : this.algoOrderId.get().hashCode());
		result = prime * result + ((this.sideStr == null) ? 0 : this.sideStr.hashCode());
		return result;
	}

	/**
	 * Two orders are equal when their classes are identical and algoOrderId and sideStr both
	 * match, with null matching null; every other field, including the side property, is ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing getClass rather than using instanceof means a subclass instance never equals a
		// base instance, which keeps equality symmetric.
		if (getClass() != obj.getClass())
			return false;
		AlgoBaseOrder other = (AlgoBaseOrder) obj;
		if (this.algoOrderId.get() == null) {
			if (other.algoOrderId.get() != null)
				return false;
		} else if (!this.algoOrderId.get().equals(other.algoOrderId.get())) {
			return false;
		}
		if (this.sideStr == null) {
			if (other.sideStr != null)
				return false;
		} else if (!this.sideStr.equals(other.sideStr)) {
			return false;
		}
		return true;
	}

	/**
	 * Each observable field follows the JavaFX pattern: a final property accessor for binding,
	 * with get and set delegating to it, so every change made through a setter reaches listeners
	 * and bound cells.
	 */
	public final StringProperty algoNameProperty() {
		return this.algoName;
	}

	public final String getAlgoName() {
		return this.algoNameProperty().get();
	}

	public final void setAlgoName(final String algoName) {
		this.algoNameProperty().set(algoName);
	}

	public final StringProperty algoOrderIdProperty() {
		return this.algoOrderId;
	}

	public final String getAlgoOrderId() {
		return this.algoOrderIdProperty().get();
	}

	public final void setAlgoOrderId(final String algoOrderId) {
		this.algoOrderIdProperty().set(algoOrderId);
	}

	public final StringProperty algoStatusProperty() {
		return this.algoStatus;
	}

	public final String getAlgoStatus() {
		return this.algoStatusProperty().get();
	}

	public final void setAlgoStatus(final String algoStatus) {
		this.algoStatusProperty().set(algoStatus);
	}

	public final StringProperty entrustDateProperty() {
		return this.entrustDate;
	}

	public final String getEntrustDate() {
		return this.entrustDateProperty().get();
	}

	public final void setEntrustDate(final String entrustDate) {
		this.entrustDateProperty().set(entrustDate);
	}

	public final StringProperty entrustTimeProperty() {
		return this.entrustTime;
	}

	public final String getEntrustTime() {
		return this.entrustTimeProperty().get();
	}

	public final void setEntrustTime(final String entrustTime) {
		this.entrustTimeProperty().set(entrustTime);
	}

	public final StringProperty remarkProperty() {
		return this.remark;
	}

	public final String getRemark() {
		return this.remarkProperty().get();
	}

	public final void setRemark(final String remark) {
		this.remarkProperty().set(remark);
	}

	public final StringProperty userDataProperty() {
		return this.userData;
	}

	public final String getUserData() {
		return this.userDataProperty().get();
	}

	public final void setUserData(final String userData) {
		this.userDataProperty().set(userData);
	}

	public final StringProperty startTimeProperty() {
		return this.startTime;
	}

	public final String getStartTime() {
		return this.startTimeProperty().get();
	}

	public final void setStartTime(final String startTime) {
		this.startTimeProperty().set(startTime);
	}

	public final StringProperty bizAcctProperty() {
		return this.bizAcct;
	}

	public final String getBizAcct() {
		return this.bizAcctProperty().get();
	}

	public final void setBizAcct(final String bizAcct) {
		this.bizAcctProperty().set(bizAcct);
	}

	public final IntegerProperty targetVolProperty() {
		return this.targetVol;
	}

	public final int getTargetVol() {
		return this.targetVolProperty().get();
	}

	public final void setTargetVol(final int targetVol) {
		this.targetVolProperty().set(targetVol);
	}

	public final StringProperty gatewayIdProperty() {
		return this.gatewayId;
	}

	public final String getGatewayId() {
		return this.gatewayIdProperty().get();
	}

	public final void setGatewayId(final String gatewayId) {
		this.gatewayIdProperty().set(gatewayId);
	}

	public final StringProperty userIdProperty() {
		return this.userId;
	}

	public final String getUserId() {
		return this.userIdProperty().get();
	}

	public final void setUserId(final String userId) {
		this.userIdProperty().set(userId);
	}

	public final StringProperty marketProperty() {
		return this.market;
	}

	public final String getMarket() {
		return this.marketProperty().get();
	}

	public final void setMarket(final String market) {
		this.marketProperty().set(market);
	}

	public final IntegerProperty qtyProperty() {
		return this.qty;
	}

	public final int getQty() {
		return this.qtyProperty().get();
	}

	public final void setQty(final int qty) {
		this.qtyProperty().set(qty);
	}

	public final StringProperty securityProperty() {
		return this.security;
	}

	public final String getSecurity() {
		return this.securityProperty().get();
	}

	public final void setSecurity(final String security) {
		this.securityProperty().set(security);
	}

	public final StringProperty secAccntIdProperty() {
		return this.secAccntId;
	}

	public final String getSecAccntId() {
		return this.secAccntIdProperty().get();
	}

	public final void setSecAccntId(final String secAccntId) {
		this.secAccntIdProperty().set(secAccntId);
	}

	public final StringProperty sideProperty() {
		return this.side;
	}

	public final String getSide() {
		return this.sideProperty().get();
	}

	public final void setSide(final String side) {
		this.sideProperty().set(side);
	}

	public final StringProperty reserved1Property() {
		return this.reserved1;
	}

	public final String getReserved1() {
		return this.reserved1Property().get();
	}

	public final void setReserved1(final String reserved1) {
		this.reserved1Property().set(reserved1);
	}

	public final StringProperty reserved2Property() {
		return this.reserved2;
	}

	public final String getReserved2() {
		return this.reserved2Property().get();
	}

	public final void setReserved2(final String reserved2) {
		this.reserved2Property().set(reserved2);
	}

	public final DoubleProperty tradeQtyProperty() {
		return this.tradeQty;
	}

	public final double getTradeQty() {
		return this.tradeQtyProperty().get();
	}

	public final void setTradeQty(final double tradeQty) {
		this.tradeQtyProperty().set(tradeQty);
	}

	public final DoubleProperty exeTagProperty() {
		return this.exeTag;
	}

	public final double getExeTag() {
		return this.exeTagProperty().get();
	}

	public final void setExeTag(final double exeTag) {
		this.exeTagProperty().set(exeTag);
	}

	public final DoubleProperty tradeAmtProperty() {
		return this.tradeAmt;
	}

	public final double getTradeAmt() {
		return this.tradeAmtProperty().get();
	}

	public final void setTradeAmt(final double tradeAmt) {
		this.tradeAmtProperty().set(tradeAmt);
	}

	public final DoubleProperty tradeAvgPxProperty() {
		return this.tradeAvgPx;
	}

	public final double getTradeAvgPx() {
		return this.tradeAvgPxProperty().get();
	}

	public final void setTradeAvgPx(final double tradeAvgPx) {
		this.tradeAvgPxProperty().set(tradeAvgPx);
	}

	public final DoubleProperty outQtyProperty() {
		return this.outQty;
	}

	public final double getOutQty() {
		return this.outQtyProperty().get();
	}

	public final void setOutQty(final double outQty) {
		this.outQtyProperty().set(outQty);
	}

	public final DoubleProperty mktRatioProperty() {
		return this.mktRatio;
	}

	public final double getMktRatio() {
		return this.mktRatioProperty().get();
	}

	public final void setMktRatio(final double mktRatio) {
		this.mktRatioProperty().set(mktRatio);
	}

	public final DoubleProperty maxCostProperty() {
		return this.maxCost;
	}

	public final double getMaxCost() {
		return this.maxCostProperty().get();
	}

	public final void setMaxCost(final double maxCost) {
		this.maxCostProperty().set(maxCost);
	}

	public final DoubleProperty slippageProperty() {
		return this.slippage;
	}

	public final double getSlippage() {
		return this.slippageProperty().get();
	}

	public final void setSlippage(final double slippage) {
		this.slippageProperty().set(slippage);
	}

	public final IntegerProperty rollIntervalProperty() {
		return this.rollInterval;
	}

	public final int getRollInterval() {
		return this.rollIntervalProperty().get();
	}

	public final void setRollInterval(final int rollInterval) {
		this.rollIntervalProperty().set(rollInterval);
	}

	public final DoubleProperty executedPercentProperty() {
		return this.executedPercent;
	}

	public final double getExecutedPercent() {
		return this.executedPercentProperty().get();
	}

	public final void setExecutedPercent(final double executedPercent) {
		this.executedPercentProperty().set(executedPercent);
	}

	public final IntegerProperty executedQtyProperty() {
		return this.executedQty;
	}

	public final int getExecutedQty() {
		return this.executedQtyProperty().get();
	}

	public final void setExecutedQty(final int executedQty) {
		this.executedQtyProperty().set(executedQty);
	}

	public final DoubleProperty avgPriceProperty() {
		return this.avgPrice;
	}

	public final double getAvgPrice() {
		return this.avgPriceProperty().get();
	}

	public final void setAvgPrice(final double avgPrice) {
		this.avgPriceProperty().set(avgPrice);
	}

	public double getBuyExecutedPercent() {
		return buyExecutedPercent;
	}

	public void setBuyExecutedPercent(double buyExecutedPercent) {
		this.buyExecutedPercent = buyExecutedPercent;
	}

	public double getSaleExecutedPercent() {
		return saleExecutedPercent;
	}

	public void setSaleExecutedPercent(double saleExecutedPercent) {
		this.saleExecutedPercent = saleExecutedPercent;
	}

	public int getBuyExecutedQty() {
		return buyExecutedQty;
	}

	public void setBuyExecutedQty(int buyExecutedQty) {
		this.buyExecutedQty = buyExecutedQty;
	}

	public int getSaleExecutedQty() {
		return saleExecutedQty;
	}

	public void setSaleExecutedQty(int saleExecutedQty) {
		this.saleExecutedQty = saleExecutedQty;
	}

	public double getBuyAvgPrice() {
		return buyAvgPrice;
	}

	public void setBuyAvgPrice(double buyAvgPrice) {
		this.buyAvgPrice = buyAvgPrice;
	}

	public double getSaleAvgPrice() {
		return saleAvgPrice;
	}

	public void setSaleAvgPrice(double saleAvgPrice) {
		this.saleAvgPrice = saleAvgPrice;
	}

	public final StringProperty secNameProperty() {
		return this.secName;
	}

	public final String getSecName() {
		return this.secNameProperty().get();
	}

	public final void setSecName(final String secName) {
		this.secNameProperty().set(secName);
	}

	/**
	 * Not final, and isSelected and setSelected go through this accessor, so a subclass that
	 * overrides it changes what both of them use.
	 */
	public BooleanProperty selectedProperty() {
		return selected;
	}

	@Override
	public boolean isSelected() {
		return selectedProperty().get();
	}

	@Override
	public void setSelected(boolean selected) {
		selectedProperty().set(selected);
	}

	public final ObjectProperty<MxNode> tradeTypeProperty() {
		return this.tradeType;
	}

	public final MxNode getTradeType() {
		return this.tradeTypeProperty().get();
	}

	public final void setTradeType(final MxNode tradeType) {
		this.tradeTypeProperty().set(tradeType);
	}

	public String getSideStr() {
		return sideStr;
	}

	public void setSideStr(String sideStr) {
		this.sideStr = sideStr;
	}

	/**
	 * Returns the current lock. After setLock, callers that fetched the old lock keep using that
	 * one, so swap it before the instance is shared.
	 */
	public Lock getLock() {
		return lock;
	}

	public void setLock(Lock lock) {
		this.lock = lock;
	}

	public String getOtherType() {
		return otherType;
	}

	public void setOtherType(String otherType) {
		this.otherType = otherType;
	}

	public String getAlgoStatusStr() {
		return algoStatusStr;
	}

	public void setAlgoStatusStr(String algoStatusStr) {
		this.algoStatusStr = algoStatusStr;
	}

	public String getSecType() {
		return secType;
	}

	public void setSecType(String secType) {
		this.secType = secType;
	}
}
