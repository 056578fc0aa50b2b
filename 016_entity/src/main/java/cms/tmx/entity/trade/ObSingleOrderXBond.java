/*
 * Holds one order as a set of JavaFX observable properties that a view can bind to field by field.
 * Data enters through the update overloads. update(Object) picks one of them by runtime type. The
 * SingleOrder and Order versions copy from those objects and round prices and yields to four
 * decimals. The row version copies from another row. Side, status, match type and settlement type
 * are MxNode objects: the constructor creates them, and the order paths later refresh them in
 * place by setting their raw code.
 */
package cms.tmx.entity.trade;

import cms.tmx.http.api.strategy.dto.SingleOrder;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxSelObj;
import cms.tmx.utils.StringUtils;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ObSingleOrderXBond extends MxSelObj {
	private StringProperty securityId  = new SimpleStringProperty("");	// 标的
	private StringProperty securityName = new SimpleStringProperty(""); // 标的名称
	/**
	 * Each MxNode field starts as a plain new node, so it is never null. The constructor then
	 * replaces all four with nodes returned by load.
	 */
	private ObjectProperty<MxNode> side = new SimpleObjectProperty<>(new MxNode()); // 委托方向
	private DoubleProperty price = new SimpleDoubleProperty();			// 委托价格
	private DoubleProperty leavesQty = new SimpleDoubleProperty();		// 剩余可成交
	private DoubleProperty orderQty = new SimpleDoubleProperty();		// 委托量
	private DoubleProperty cumQty = new SimpleDoubleProperty();			// 成交量
	private ObjectProperty<MxNode> ordStatus = new SimpleObjectProperty<>(new MxNode()); // 委托状态
	private ObjectProperty<MxNode> matchType = new SimpleObjectProperty<>(new MxNode()); // 匹配类型
	private ObjectProperty<MxNode> settlType = new SimpleObjectProperty<>(new MxNode());	// 结算方式
	private StringProperty ordCategory = new SimpleStringProperty(""); 	// 委托类别
	
	private DoubleProperty yield = new SimpleDoubleProperty();			// 委托收益率
	private StringProperty orderId = new SimpleStringProperty("");		// 单号
	private StringProperty extOrderId = new SimpleStringProperty("");	// 外部单号
	private StringProperty traderId = new SimpleStringProperty("");		// 交易员
	private StringProperty errInfo = new SimpleStringProperty(""); 		// 下单失败原因
	private StringProperty wthErrInfo = new SimpleStringProperty(""); 	// 撤单失败原因
	private StringProperty ordDate = new SimpleStringProperty(""); 		// 委托日期
	private StringProperty ordTime = new SimpleStringProperty("");		// 委托时间
	private StringProperty cxlTime = new SimpleStringProperty("");		// 撤单时间
	private StringProperty userId = new SimpleStringProperty("");		// 所属用户
	private StringProperty userName = new SimpleStringProperty("");		// 所属用户名
	private StringProperty source = new SimpleStringProperty("");		// 委托源
	private StringProperty sourceId = new SimpleStringProperty("");		// 委托来源ID
	private DoubleProperty avgPx = new SimpleDoubleProperty();			// 成交均价
	private DoubleProperty avgYield = new SimpleDoubleProperty();		// 成交均价(收益率)
	/**
	 * Copied as a plain string from all three update paths, with no formatting applied here.
	 */
	private StringProperty termToMaturity = new SimpleStringProperty("");	
	
	/**
	 * Each default node is swapped for the one MxNode.load returns for its code key.
	 * ObSingleOrderXRepo runs this constructor first and then replaces side a second time.
	 */
	public ObSingleOrderXBond() {
		this.setSide(new MxNode().load("xbond_side", ""));
		this.setOrdStatus(new MxNode().load("ord_status", ""));
		this.setMatchType(new MxNode().load("match_type", ""));
		this.setSettlType(new MxNode().load("settl_type", ""));
	}
	
	/**
	 * Dispatches on runtime type. Null, or any other type, matches no branch and leaves the row
	 * unchanged. The casts make the compiler choose the typed overload; passing object directly
	 * would call update(Object) again and recurse without end.
	 */
	public void update(Object object) {
		if(object instanceof SingleOrder)
			this.update(SingleOrder.class.cast(object));
		else if(object instanceof cms.tmx.http.api.strategy.dto.Order)
			this.update(cms.tmx.http.api.strategy.dto.Order.class.cast(object));
		else if(object instanceof ObSingleOrderXBond)
			this.update(ObSingleOrderXBond.class.cast(object));
	}
	
	/**
	 * Fills the row from a SingleOrder. cumQty and cxlTime are not touched, so they keep their
	 * earlier values. errInfo receives the merged text built by transferErrInfo rather than the
	 * raw field.
	 */
	public void update(SingleOrder so) {
		this.setSecurityId(so.getInstrument().getSecurityId());
		this.setSecurityName(so.getInstrument().getSymbol());
		// Changes the raw code inside the current side node instead of installing a new node, so
		// sideProperty() keeps holding the same reference.
		this.getSide().setRaw(so.getSide().getValue());
		// Rounds to four decimals. For example, 101.23456 * 10000 = 1012345.6, Math.round gives
		// 1012346, and dividing by 10000d gives 101.2346. The d suffix forces double division; an
		// int divisor would truncate the long result to a whole number.
		this.setPrice(Math.round(so.getPrice()*10000)/10000d); 
		this.setYield(Math.round(so.getYield()*10000)/10000d); 
		this.setAvgPx(Math.round(so.getAvgPx()*10000)/10000d); 
		this.setAvgYield(Math.round(so.getAvgYield()*10000)/10000d); 
		// Quantities are copied as received, without rounding.
		this.setLeavesQty(so.getLeavesQty());
		this.setOrderQty(so.getOrderQty());
		// The raw status has to be stored before the check below, because that check reads it back
		// from the node.
		this.getOrdStatus().setRaw(so.getOrdStatus().getValue());
		// 非活动委托的状态 "48"/"49" 显示为 "73"
		if (so.isInactive() && (this.getOrdStatus().getRaw().equals("48") || this.getOrdStatus().getRaw().equals("49")))
			this.getOrdStatus().setRaw("73");
		// A null match type leaves the previous raw code in place rather than clearing it.
		// Settlement type below is guarded the same way.
		if(so.getMatchType() != null)
			this.getMatchType().setRaw(so.getMatchType().getValue());
		this.setOrderId(so.getOrderId());
		this.setExtOrderId(so.getExtOrderId());
		this.setOrdDate(so.getOrdDate());
		this.setOrdTime(so.getOrdTime());
		this.setUserId(so.getUserId());
		this.setUserName(so.getUserName());	
		// Settlement type is stored as its enum constant's ordinal in text form, so ordinal 2
		// becomes "2". Reordering the enum constants would therefore change the stored codes.
		if(so.getSettlType() != null)
			this.getSettlType().setRaw(String.valueOf(so.getSettlType().ordinal())); 
		this.setTermToMaturity(so.getTermToMaturity());
		this.setTraderId(so.getTraderId());
		// Unlike the Order path, errInfo here merges the placement error, withdrawal error and
		// risk detail. wthErrInfo is still stored separately on the next line.
		this.setErrInfo(transferErrInfo(so)); 
		this.setWthErrInfo(so.getWthErrInfo());
		this.setSource(so.getSource());		// 委托源
		this.setSourceId(so.getSourceId());	// 委托来源
		this.setOrdCategory(so.getOrdCategory());
	}
	
	/**
	 * Fills the row from an Order. It sets cumQty and cxlTime, which the SingleOrder path skips.
	 * It never sets avgYield, so that field keeps its earlier value.
	 */
	public void update(cms.tmx.http.api.strategy.dto.Order order) {
		this.setSecurityId(order.getInstrument().getSecurityId());
		this.setSecurityName(order.getInstrument().getSymbol());			// Symbol 即为证券简称
		this.getSide().setRaw(order.getSide().getValue());
		// Uses the same four-decimal rounding as the SingleOrder path: multiply by 10000, round to
		// a long, then divide by 10000d.
		this.setPrice(Math.round(order.getPrice()*10000)/10000d); 
		this.setYield(Math.round(order.getYield()*10000)/10000d); 
		this.setAvgPx(Math.round(order.getAvgPx()*10000)/10000d); 
		this.setOrderQty(order.getOrderQty());
		// Order 独有
		this.setCumQty(order.getCumQty());
		this.setLeavesQty(order.getLeavesQty());
		// As in the SingleOrder path, the status code goes into the existing node before the
		// inactive check reads it.
		this.getOrdStatus().setRaw(order.getOrdStatus().getValue());
		// 非活动委托的状态 "48"/"49" 显示为 "73"
		if (order.isInactive() && (this.getOrdStatus().getRaw().equals("48") || this.getOrdStatus().getRaw().equals("49")))
			this.getOrdStatus().setRaw("73");
		if(order.getMatchType() != null)
			this.getMatchType().setRaw(order.getMatchType().getValue());
		
		this.setOrderId(order.getOrderId());
		this.setExtOrderId(order.getExtOrderId());
		this.setOrdDate(order.getOrdDate());
		this.setOrdTime(order.getOrdTime());
		// Order 独有
		this.setCxlTime(order.getCxlTime());
		this.setUserId(order.getUserId());
		this.setUserName(order.getUserName());
		if(order.getSettlType() != null)
			this.getSettlType().setRaw(String.valueOf(order.getSettlType().ordinal())); 
		this.setTermToMaturity(order.getTermToMaturity());
		// 交易员取自 Selfparty
		this.setTraderId(order.getSelfparty().getTraderId());
		// Stored exactly as received, without merging in the withdrawal error or any other text.
		this.setErrInfo(order.getErrInfo()); 
		this.setWthErrInfo(order.getWthErrInfo());
		this.setSource(order.getSource());		// 委托源
		this.setSourceId(order.getSourceId());	// 委托来源
		this.setOrdCategory(order.getOrdCategory());
	}
	
	// 拼接下单错误、撤单错误和风控详情
	private String transferErrInfo(SingleOrder so) {
		// Appends each non-empty part in a fixed order with no separator. For example, errInfo
		// "E1", an empty wthErrInfo and riskDetail "R" give "下单错误（E1）风控详情（R）". If all three are
		// empty, the result stays empty.
		String errInfo = "";
		if(!StringUtils.isEmpty(so.getErrInfo())) {
			errInfo += "下单错误（" + so.getErrInfo() + "）"; 
		}
		if(!StringUtils.isEmpty(so.getWthErrInfo())) {
			errInfo += "撤单错误（" + so.getWthErrInfo() + "）";
		}
		if(!StringUtils.isEmpty(so.getRiskDetail())) {
			errInfo += "风控详情（" + so.getRiskDetail() + "）";
		}
		return errInfo;
	}
	
	/**
	 * Shares the MxNode instances of side, ordStatus, matchType and settlType with other rather
	 * than copying them, so a later setRaw on either row changes both. avgPx, avgYield, cumQty and
	 * cxlTime are copied as well. source and sourceId are assigned twice; the second assignment has no
	 * further effect.
	 */
	public void update(ObSingleOrderXBond other) {
		// Values are copied as already stored, so no rounding is applied again. There are no null
		// guards here, so match type and settlement type are always overwritten with the other
		// row's nodes.
		this.setSecurityId(other.getSecurityId());
		this.setSecurityName(other.getSecurityName());
		this.setSide(other.getSide());
		this.setPrice(other.getPrice());
		this.setLeavesQty(other.getLeavesQty());
		this.setOrderQty(other.getOrderQty());
		this.setOrdStatus(other.getOrdStatus()); 
		this.setMatchType(other.getMatchType());
		this.setSource(other.getSource());		// 委托源
		this.setSourceId(other.getSourceId());	// 委托来源
		this.setOrdCategory(other.getOrdCategory());// 委托类别
		
		this.setOrderId(other.getOrderId());
		this.setExtOrderId(other.getExtOrderId());
		this.setOrdDate(other.getOrdDate());
		this.setOrdTime(other.getOrdTime());
		this.setUserId(other.getUserId());
		this.setSettlType(other.getSettlType());
		this.setTermToMaturity(other.getTermToMaturity());
		this.setTraderId(other.getTraderId());
		this.setErrInfo(other.getErrInfo()); 
		this.setWthErrInfo(other.getWthErrInfo());
		this.setUserName(other.getUserName());
		this.setSource(other.getSource());		// 委托源
		this.setSourceId(other.getSourceId());		// 委托来源
		this.setYield(other.getYield());
		this.setAvgPx(other.getAvgPx());
		this.setAvgYield(other.getAvgYield());
		this.setCumQty(other.getCumQty());
		this.setCxlTime(other.getCxlTime());
	}
	
	/**
	 * Each field follows the JavaFX property pattern: xProperty() exposes the property for
	 * binding, and get and set delegate to it. All of them are final, so subclasses cannot
	 * override them.
	 */
	public final StringProperty securityIdProperty() { return this.securityId; }
	public final String getSecurityId() { return this.securityIdProperty().get(); }
	public final void setSecurityId(final String securityId) { this.securityIdProperty().set(securityId); }
	
	public final ObjectProperty<MxNode> sideProperty() { return this.side; }
	/**
	 * Returns the live node. Because the order update paths call setRaw on it, a caller holding
	 * this node sees later code changes.
	 */
	public final MxNode getSide() { return this.sideProperty().get(); }
	public final void setSide(final MxNode side) { this.sideProperty().set(side); }
	
	public final DoubleProperty priceProperty() { return this.price; }
	public final double getPrice() { return this.priceProperty().get(); }
	public final void setPrice(final double price) { this.priceProperty().set(price); }
	
	public final DoubleProperty leavesQtyProperty() { return this.leavesQty; }
	public final double getLeavesQty() { return this.leavesQtyProperty().get(); }
	public final void setLeavesQty(final double leavesQty) { this.leavesQtyProperty().set(leavesQty); }

	public final DoubleProperty orderQtyProperty() { return this.orderQty; }
	public final double getOrderQty() { return this.orderQtyProperty().get(); }
	public final void setOrderQty(final double orderQty) { this.orderQtyProperty().set(orderQty); }
	
	public final StringProperty orderIdProperty() { return this.orderId; }
	public final String getOrderId() { return this.orderIdProperty().get(); }
	public final void setOrderId(final String orderId) { this.orderIdProperty().set(orderId); }
	
	public final ObjectProperty<MxNode> matchTypeProperty() { return this.matchType; }
	public final MxNode getMatchType() { return this.matchTypeProperty().get(); }
	public final void setMatchType(final MxNode matchType) { this.matchTypeProperty().set(matchType); }

	public final StringProperty securityNameProperty() { return this.securityName; }
	public final String getSecurityName() { return this.securityNameProperty().get(); }
	public final void setSecurityName(final String securityName) { this.securityNameProperty().set(securityName); }
	
	public final ObjectProperty<MxNode> settlTypeProperty() { return this.settlType; }
	public final MxNode getSettlType() { return this.settlTypeProperty().get(); }
	public final void setSettlType(final MxNode settlType) { this.settlTypeProperty().set(settlType); }
	
	public final StringProperty termToMaturityProperty() { return this.termToMaturity; }
	public final String getTermToMaturity() { return this.termToMaturityProperty().get(); }
	public final void setTermToMaturity(final String termToMaturity) { this.termToMaturityProperty().set(termToMaturity); }

	public final StringProperty traderIdProperty() { return this.traderId; }
	public final String getTraderId() { return this.traderIdProperty().get(); }
	public final void setTraderId(final String traderId) { this.traderIdProperty().set(traderId); }
	
	public final StringProperty errInfoProperty() { return this.errInfo; }
	public final String getErrInfo() { return this.errInfoProperty().get(); }
	public final void setErrInfo(final String errInfo) { this.errInfoProperty().set(errInfo); }
	
	public final StringProperty ordTimeProperty() { return this.ordTime; }
	public final String getOrdTime() { return this.ordTimeProperty().get(); }
	public final void setOrdTime(final String ordTime) { this.ordTimeProperty().set(ordTime); }
	
	public final StringProperty wthErrInfoProperty() { return this.wthErrInfo; }
	public final String getWthErrInfo() { return this.wthErrInfoProperty().get(); }
	public final void setWthErrInfo(final String wthErrInfo) { this.wthErrInfoProperty().set(wthErrInfo); }
	
	public final StringProperty extOrderIdProperty() { return this.extOrderId; }
	public final String getExtOrderId() { return this.extOrderIdProperty().get(); }
	public final void setExtOrderId(final String extOrderId) { this.extOrderIdProperty().set(extOrderId); }
	
	/**
	 * Replacing the node through setOrdStatus notifies property listeners. The inactive-status
	 * remap in the update methods changes only the node's raw code.
	 */
	public final ObjectProperty<MxNode> ordStatusProperty() { return this.ordStatus; }
	public final MxNode getOrdStatus() { return this.ordStatusProperty().get(); }
	public final void setOrdStatus(final MxNode ordStatus) { this.ordStatusProperty().set(ordStatus); }
	
	public final StringProperty userIdProperty() { return this.userId; }
	public final String getUserId() { return this.userIdProperty().get(); }
	public final void setUserId(final String userId) { this.userIdProperty().set(userId); }
	
	public final StringProperty userNameProperty() { return this.userName; }
	public final String getUserName() { return this.userNameProperty().get(); }
	public final void setUserName(final String userName) { this.userNameProperty().set(userName); }
	
	public final StringProperty sourceProperty() { return this.source; }
	public final String getSource() { return this.sourceProperty().get(); }
	public final void setSource(final String source) { this.sourceProperty().set(source); }
	
	public final DoubleProperty yieldProperty() { return this.yield; }
	public final double getYield() { return this.yieldProperty().get(); }
	public final void setYield(final double yield) { this.yieldProperty().set(yield); }

	/**
	 * Filled only by the SingleOrder and row-copy paths. The Order path leaves it unchanged.
	 */
	public final DoubleProperty avgYieldProperty() { return this.avgYield; }
	public final double getAvgYield() { return this.avgYieldProperty().get(); }
	public final void setAvgYield(final double avgYield) { this.avgYieldProperty().set(avgYield); }

	public final StringProperty sourceIdProperty() { return this.sourceId; }
	public final String getSourceId() { return this.sourceIdProperty().get(); }
	public final void setSourceId(final String sourceId) { this.sourceIdProperty().set(sourceId); }
	
	public final StringProperty ordDateProperty() { return this.ordDate; }
	public final String getOrdDate() { return this.ordDateProperty().get(); }
	public final void setOrdDate(final String ordDate) { this.ordDateProperty().set(ordDate); }
	
	/**
	 * When filled from either order type, this holds the value already rounded to four decimals.
	 * The row copy keeps it as it is.
	 */
	public final DoubleProperty avgPxProperty() { return this.avgPx; }
	public final double getAvgPx() { return this.avgPxProperty().get(); }
	public final void setAvgPx(final double avgPx) { this.avgPxProperty().set(avgPx); }
	
	/**
	 * Filled only by the Order and row-copy paths. The SingleOrder path leaves it unchanged.
	 */
	public final DoubleProperty cumQtyProperty() { return this.cumQty; }
	public final double getCumQty() { return this.cumQtyProperty().get(); }
	public final void setCumQty(final double cumQty) { this.cumQtyProperty().set(cumQty); }
	
	/**
	 * Like cumQty, set only by the Order and row-copy paths.
	 */
	public final StringProperty cxlTimeProperty() { return this.cxlTime; }
	public final String getCxlTime() { return this.cxlTimeProperty().get(); }
	public final void setCxlTime(final String cxlTime) { this.cxlTimeProperty().set(cxlTime); }
	
	/**
	 * A plain string, copied as given by all three update paths.
	 */
	public final StringProperty ordCategoryProperty() { return this.ordCategory; }
	public final String getOrdCategory() { return this.ordCategoryProperty().get(); }
	public final void setOrdCategory(final String ordCategory) { this.ordCategoryProperty().set(ordCategory); }
}
