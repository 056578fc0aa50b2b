/*
 * Holds one execution report for the market labelled 新三板 as JavaFX properties that views can bind
 * to or observe. update(Object) sends an Execution DTO to the overload that maps and rounds its
 * fields, and sends another ObExecutionNeeq to the overload that copies it field by field; any
 * other input is ignored. The side and match-type fields hold MxNode objects that the constructor
 * loads from the "side" and "neeq_match_type" keys. update(Execution) writes raw codes into
 * whichever nodes those fields hold at that moment.
 */
package cms.tmx.entity.trade;

import cms.tmx.http.api.strategy.dto.Execution;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxSelObj;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ObExecutionNeeq extends MxSelObj {
	/**
	 * Field initializers have already put empty MxNode placeholders into side and matchType. These
	 * calls replace them with nodes loaded under their keys, and update(Execution) later fills
	 * those loaded nodes through setRaw.
	 */
	public ObExecutionNeeq() {
		this.setSide(new MxNode().load("side", ""));
		this.setMatchType(new MxNode().load("neeq_match_type", ""));
	}
	
	/**
	 * Dispatches on the runtime type. The casts give the argument a static type, so each call
	 * binds to the matching overload instead of recursing into this one. Null and objects of any
	 * other type fail both instanceof checks and leave the entity unchanged.
	 */
	public void update(Object obj)
	{
		if (obj instanceof Execution)
		{
			Execution exe = (Execution)obj;
			this.update(exe);
		}
		else if (obj instanceof ObExecutionNeeq)
		{
			ObExecutionNeeq exe = (ObExecutionNeeq)obj;
			this.update(exe);
			
		}
	}
	

	
	/**
	 * Maps one Execution DTO onto this entity. d, its instrument and its side are dereferenced
	 * without checks, so they must be non-null; only the match type is guarded.
	 */
	public void update(Execution d)
	{
		this.setSecurityId(d.getInstrument().getSecurityId());
		this.setSecurityName(d.getInstrument().getSymbol());
		this.setSecuritySubType(d.getInstrument().getSecuritySubType());
		this.setSecurityGroup(d.getInstrument().getSecurityGroup());
		// Market and unit are fixed literals rather than values read from d, so every execution
		// mapped through this path carries the same two labels.
		this.setMarket("新三板");
		// Writes the side code into the existing node instead of replacing it. sideProperty still
		// holds the same MxNode; only that node's contents change.
		this.getSide().setRaw(d.getSide().getValue());
		this.setLastQty(d.getLastQty());
		// Price and amount are rounded to four decimals. For example, 12.345678 * 10000 =
		// 123456.78, Math.round gives 123457, and dividing by 10000.0 yields 12.3457. Quantity is
		// stored unrounded.
		this.setLastPx(java.lang.Math.round(d.getLastPx()*10000.0)/10000.0);
		this.setLastAmount(java.lang.Math.round(d.getLastAmount()*10000.0)/10000.0);
		this.setExecTime(d.getExecTime());
		// The order number comes from the DTO's external order id, not from d.getOrderId().
		this.setOrderId(d.getExtOrderId());
		this.setExecId(d.getExecId());
		this.setInvestorId(d.getInvestorId());
		this.setInvestorSecId(d.getInvestorSecId());
		this.setUnit("股");
		// When d has no match type, the node keeps whatever raw value it held before, so a reused
		// entity can still show an earlier match type.
		if (d.getMatchType()!=null)
		{
			this.getMatchType().setRaw(d.getMatchType().getValue());
		}
		this.setDealCount(d.getDealCount());
		// The investor name is taken from the DTO's account name.
		this.setInvestorName(d.getAccountName());
	}
	
	
	/**
	 * Copies every field of o into this entity. Side and match type are copied by reference, so
	 * afterwards both entities share the same MxNode objects, and a later update(Execution) on
	 * either one rewrites the codes seen by both.
	 */
	public void update(ObExecutionNeeq o)
	{
		this.setSecurityId(o.getSecurityId());
		this.setSecurityName(o.getSecurityName());
		this.setSecuritySubType(o.getSecuritySubType());
		this.setMarket(o.getMarket());
		this.setSecurityGroup(o.getSecurityGroup());
		this.setMatchType(o.getMatchType());
		this.setSide(o.getSide());
		this.setLastQty(o.getLastQty());
		this.setLastPx(o.getLastPx());
		this.setUnit(o.getUnit());
		this.setLastAmount(o.getLastAmount());
		this.setExecTime(o.getExecTime());
		this.setExecId(o.getExecId());
		this.setOrderId(o.getOrderId());
		this.setInvestorId(o.getInvestorId());
		this.setInvestorSecId(o.getInvestorSecId());
		this.setDealCount(o.getDealCount());
		this.setInvestorName(o.getInvestorName());
	}	
	
	// 证券代码
	private StringProperty securityId = new SimpleStringProperty("");
	/**
	 * Each field below follows the same pattern: a JavaFX property initialised to an empty string,
	 * zero or a placeholder node; a final accessor that returns the property for binding; and a
	 * getter and setter that both go through that accessor.
	 */
	public final StringProperty securityIdProperty() {
		return this.securityId;
	}
	public final String getSecurityId() {
		return this.securityIdProperty().get();
	}
	public final void setSecurityId(final String securityId) {
		this.securityIdProperty().set(securityId);
	}

	// 证券名称
	private StringProperty securityName = new SimpleStringProperty("");
	public final StringProperty securityNameProperty() {
		return this.securityName;
	}
	public final String getSecurityName() {
		return this.securityNameProperty().get();
	}
	public final void setSecurityName(final String securityName) {
		this.securityNameProperty().set(securityName);
	}
	
	// 市场
	private StringProperty market = new SimpleStringProperty("");
	public final StringProperty marketProperty() {
		return this.market;
	}
	public final String getMarket() {
		return this.marketProperty().get();
	}
	public final void setMarket(final String market) {
		this.marketProperty().set(market);
	}

	// 买卖方向
	private ObjectProperty<MxNode> side = new SimpleObjectProperty(new MxNode());
	public final ObjectProperty<MxNode> sideProperty() {
		return this.side;
	}
	public final MxNode getSide() {
		return this.sideProperty().get();
	}
	public final void setSide(final MxNode side) {
		this.sideProperty().set(side);
	}	
	
	// 成交量
	private DoubleProperty lastQty = new SimpleDoubleProperty();
	public final DoubleProperty lastQtyProperty() {
		return this.lastQty;
	}
	public final double getLastQty() {
		return this.lastQtyProperty().get();
	}
	public final void setLastQty(final double lastQty) {
		this.lastQtyProperty().set(lastQty);
	}	
	
	// 成交价格
	private DoubleProperty lastPx = new SimpleDoubleProperty();
	public final DoubleProperty lastPxProperty() {
		return this.lastPx;
	}
	public final double getLastPx() {
		return this.lastPxProperty().get();
	}
	public final void setLastPx(final double lastPx) {
		this.lastPxProperty().set(lastPx);
	}		
	
	// 单位
	private StringProperty unit = new SimpleStringProperty("");
	public final StringProperty unitProperty() {
		return this.unit;
	}
	public final String getUnit() {
		return this.unitProperty().get();
	}
	public final void setUnit(final String unit) {
		this.unitProperty().set(unit);
	}
	
	
	// 成交金额
	private DoubleProperty lastAmount = new SimpleDoubleProperty();
	public final DoubleProperty lastAmountProperty() {
		return this.lastAmount;
	}
	public final double getLastAmount() {
		return this.lastAmountProperty().get();
	}
	public final void setLastAmount(final double lastAmount) {
		this.lastAmountProperty().set(lastAmount);
	}	
	
	// 成交时间
	private StringProperty execTime = new SimpleStringProperty("");
	public final StringProperty execTimeProperty() {
		return this.execTime;
	}
	public final String getExecTime() {
		return this.execTimeProperty().get();
	}
	public final void setExecTime(final String execTime) {
		this.execTimeProperty().set(execTime);
	}

	
	// 报单号
	private StringProperty orderId = new SimpleStringProperty("");
	public final StringProperty orderIdProperty() {
		return this.orderId;
	}
	public final String getOrderId() {
		return this.orderIdProperty().get();
	}
	public final void setOrderId(final String orderId) {
		this.orderIdProperty().set(orderId);
	}	
	
	// 成交编号
	private StringProperty execId = new SimpleStringProperty("");
	public final StringProperty execIdProperty() {
		return this.execId;
	}
	public final String getExecId() {
		return this.execIdProperty().get();
	}
	public final void setExecId(final String execId) {
		this.execIdProperty().set(execId);
	}	
	
	// 投资者代码
	private StringProperty investorId = new SimpleStringProperty("");
	public final StringProperty investorIdProperty() {
		return this.investorId;
	}
	public final String getInvestorId() {
		return this.investorIdProperty().get();
	}
	public final void setInvestorId(final String investorId) {
		this.investorIdProperty().set(investorId);
	}	
	
	// 成交类型
	private ObjectProperty<MxNode> matchType = new SimpleObjectProperty(new MxNode());
	public final ObjectProperty<MxNode> matchTypeProperty() {
		return this.matchType;
	}
	public final MxNode getMatchType() {
		return this.matchTypeProperty().get();
	}
	public final void setMatchType(final MxNode matchType) {
		this.matchTypeProperty().set(matchType);
	}	
	
	// 证券分组
	private StringProperty securityGroup = new SimpleStringProperty("");
	public final StringProperty securityGroupProperty() {
		return this.securityGroup;
	}
	public final String getSecurityGroup() {
		return this.securityGroupProperty().get();
	}
	public final void setSecurityGroup(final String securityGroup) {
		this.securityGroupProperty().set(securityGroup);
	}

	// 证券子类型
	private StringProperty securitySubType = new SimpleStringProperty("");
	public final StringProperty securitySubTypeProperty() {
		return this.securitySubType;
	}
	public final String getSecuritySubType() {
		return this.securitySubTypeProperty().get();
	}
	public final void setSecuritySubType(final String securitySubType) {
		this.securitySubTypeProperty().set(securitySubType);
	}	
	
	// 成交笔数
	private IntegerProperty dealCount = new SimpleIntegerProperty(0);
	public final IntegerProperty dealCountProperty() {
		return this.dealCount;
	}
	public final int getDealCount() {
		return this.dealCountProperty().get();
	}
	public final void setDealCount(final int dealCount) {
		this.dealCountProperty().set(dealCount);
	}	
	
	// 投资者证券账户
	private StringProperty investorSecId = new SimpleStringProperty("");
	public final StringProperty investorSecIdProperty() {
		return this.investorSecId;
	}
	public final String getInvestorSecId() {
		return this.investorSecIdProperty().get();
	}
	public final void setInvestorSecId(final String investorSecId) {
		this.investorSecIdProperty().set(investorSecId);
	}
	
	// 投资者名称
	private StringProperty investorName = new SimpleStringProperty("");
	public final StringProperty investorNameProperty() {
		return this.investorName;
	}
	public final String getInvestorName() {
		return this.investorNameProperty().get();
	}
	public final void setInvestorName(final String investorName) {
		this.investorNameProperty().set(investorName);
	}		
}
