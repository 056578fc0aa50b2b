/*
 * Holds one bond execution, with yield, counterparty, settlement and trade-method details, as
 * JavaFX properties. update(Object) sends an Execution DTO to the overload that maps and rounds
 * its fields, and sends an ObExecutionXBond, including a subclass instance, to the overload that
 * copies every field; other inputs are ignored. Four fields are MxNode objects that the
 * constructor loads under the "xbond_side", "match_type", "settl_type" and "trade_method_xbond"
 * keys. The DTO path writes raw codes into those nodes.
 */
package cms.tmx.entity.trade;

import cms.tmx.http.api.strategy.dto.Execution;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxSelObj;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ObExecutionXBond extends MxSelObj {
	public ObExecutionXBond() {

		// Field initializers create empty placeholder nodes first, and these four calls replace
		// them with loaded nodes. A subclass constructor runs after this one and can swap any of
		// them again.
		this.setSide(new MxNode().load("xbond_side", ""));
		this.setMatchType(new MxNode().load("match_type", ""));
		this.setSettlType(new MxNode().load("settl_type", ""));
		this.setTradeMethod(new MxNode().load("trade_method_xbond", ""));
	}
	
	/**
	 * Because the checks use instanceof, an ObExecutionXBond can update a subclass instance, and a
	 * subclass instance can update an ObExecutionXBond. Null and other types leave the entity
	 * untouched.
	 */
	public void update(Object obj)
	{
		if (obj instanceof Execution)
		{
			Execution exe = (Execution)obj;
			this.update(exe);
		}
		else if (obj instanceof ObExecutionXBond)
		{
			ObExecutionXBond exe = (ObExecutionXBond)obj;
			this.update(exe);
			
		}
	}
	

	
	/**
	 * d, its instrument, side, counterparty, trade method and self party are dereferenced without
	 * null checks. Only match type and settlement type are guarded; when either is null, its node
	 * keeps the earlier raw value.
	 */
	public void update(Execution d)
	{
		this.setSecurityId(d.getInstrument().getSecurityId());
		this.setSecurityName(d.getInstrument().getSymbol());





		this.getSide().setRaw(d.getSide().getValue());




		// Price and yield are rounded to four decimals. For example, a yield of 2.345649 gives
		// 23456.49, Math.round makes 23456, and the result is 2.3456. Quantity is stored unscaled,
		// unlike in the standard bond entity.
		this.setLastPx(java.lang.Math.round(d.getLastPx()*10000.0)/10000.0);
		this.setLastQty(d.getLastQty());

		this.setYtm(java.lang.Math.round(d.getYtm()*10000.0)/10000.0);
		if (d.getMatchType() != null) this.getMatchType().setRaw(d.getMatchType().getValue());
		// The settlement node receives the position number from ordinal() as text, so the second
		// constant gives "1". Reordering the constants of that type changes the stored codes.
		if (d.getSettlType() != null) this.getSettlType().setRaw(String.valueOf(d.getSettlType().ordinal()));
		// The counterparty name and trader come from d.getCounterParty(), and the counter trader
		// field is filled with that trader's name. traderId, set below, holds the self party's
		// trader id instead.
		this.setChName(d.getCounterParty().getChName());
		this.setCounterTraderId(d.getCounterParty().getTraderName());



		this.setTermToMaturity(d.getTermToMaturity());


		this.setExecId(d.getExecId());
		// The trade method is written into the existing node without a null guard, unlike match
		// type and settlement type.
		this.getTradeMethod().setRaw(d.getTradeMethod().getValue());
		this.setExecDate(d.getExecDate());
		this.setExecTime(d.getExecTime());


		this.setOrderId(d.getOrderId());
		this.setSource(d.getSource());
		this.setSourceId(d.getSourceId());
		this.setOrdCategory(d.getOrdCategory());
		// Source, channel id, order category and user fields are copied straight from the DTO
		// without conversion.
		this.setUserId(d.getUserId());
		this.setUserName(d.getUserName());
		this.setTraderId(d.getSelfParty().getTraderId());
		
		
		
		

	}
	
	/**
	 * Copies every field of o. The four MxNode fields are assigned by reference, so both entities
	 * then share those nodes, and a later update(Execution) on either one rewrites codes seen by
	 * the other.
	 */
	public void update(ObExecutionXBond o)
	{
		this.setSecurityId(o.getSecurityId());
		this.setSecurityName(o.getSecurityName());


		this.setSide(o.getSide());
		this.setLastPx(o.getLastPx());
		this.setLastQty(o.getLastQty());

		this.setYtm(o.getYtm());
		this.setMatchType(o.getMatchType());
		this.setSettlType(o.getSettlType());
		this.setSource(o.getSource());
		this.setSourceId(o.getSourceId());
		this.setOrdCategory(o.getOrdCategory());
		this.setChName(o.getChName());
		this.setCounterTraderId(o.getCounterTraderId());

		this.setTermToMaturity(o.getTermToMaturity());

		this.setExecId(o.getExecId());		
		this.setOrderId(o.getOrderId());	
		
		this.setTradeMethod(o.getTradeMethod());
		this.setExecDate(o.getExecDate());	
		this.setExecTime(o.getExecTime());	
		this.setSource(o.getSource());	
		this.setUserId(o.getUserId());
		this.setUserName(o.getUserName());
		this.setTraderId(o.getTraderId());
		
				
		
		
	}	
	
	

	// 证券代码
	private StringProperty securityId = new SimpleStringProperty("");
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
	

	
	// 收益率
	private DoubleProperty ytm = new SimpleDoubleProperty(0.0);
	/**
	 * Yield stays 0.0 until it is set. The DTO path stores it rounded to four decimals.
	 */
	public final DoubleProperty ytmProperty() {
		return this.ytm;
	}
	public final double getYtm() {
		return this.ytmProperty().get();
	}
	public final void setYtm(final double ytm) {
		this.ytmProperty().set(ytm);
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
	
	// 结算类型
	private ObjectProperty<MxNode> settlType = new SimpleObjectProperty(new MxNode());
	public final ObjectProperty<MxNode> settlTypeProperty() {
		return this.settlType;
	}
	public final MxNode getSettlType() {
		return this.settlTypeProperty().get();
	}
	public final void setSettlType(final MxNode settlType) {
		this.settlTypeProperty().set(settlType);
	}	
	
	// 对手方名称
	private StringProperty chName = new SimpleStringProperty("");
	public final StringProperty chNameProperty() {
		return this.chName;
	}
	public final String getChName() {
		return this.chNameProperty().get();
	}
	public final void setChName(final String chName) {
		this.chNameProperty().set(chName);
	}	
	
	// 对手方交易员
	private StringProperty counterTraderId = new SimpleStringProperty("");
	public final StringProperty counterTraderIdProperty() {
		return this.counterTraderId;
	}
	public final String getCounterTraderId() {
		return this.counterTraderIdProperty().get();
	}
	public final void setCounterTraderId(final String counterTraderId) {
		this.counterTraderIdProperty().set(counterTraderId);
	}	
	
	// 期限
	private StringProperty termToMaturity = new SimpleStringProperty("");
	/**
	 * Term to maturity is kept as text exactly as the DTO supplies it, with no parsing.
	 */
	public final StringProperty termToMaturityProperty() {
		return this.termToMaturity;
	}
	public final String getTermToMaturity() {
		return this.termToMaturityProperty().get();
	}
	public final void setTermToMaturity(final String termToMaturity) {
		this.termToMaturityProperty().set(termToMaturity);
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
	
	// 委托编号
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
	
	// 交易方式
	private ObjectProperty<MxNode> tradeMethod = new SimpleObjectProperty(new MxNode());
	public final ObjectProperty<MxNode> tradeMethodProperty() {
		return this.tradeMethod;
	}
	public final MxNode getTradeMethod() {
		return this.tradeMethodProperty().get();
	}
	public final void setTradeMethod(final MxNode tradeMethod) {
		this.tradeMethodProperty().set(tradeMethod);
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
	
	// 来源
	private StringProperty source = new SimpleStringProperty("");
	public final StringProperty sourceProperty() {
		return this.source;
	}
	public final String getSource() {
		return this.sourceProperty().get();
	}
	public final void setSource(final String source) {
		this.sourceProperty().set(source);
	}	
	
	// 本方交易员
	private String userId = "";
	/**
	 * Unlike the neighbouring fields, userId has no property wrapper, so it cannot be bound and
	 * setting it fires no listeners.
	 */
	public String getUserId() {
		return this.userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	private StringProperty userName = new SimpleStringProperty("");
	public final StringProperty userNameProperty() {
		return this.userName;
	}
	public final String getUserName() {
		return this.userNameProperty().get();
	}
	public final void setUserName(final String userName) {
		this.userNameProperty().set(userName);
	}

	private StringProperty traderId = new SimpleStringProperty("");
	public final StringProperty traderIdProperty() {
		return this.traderId;
	}
	public final String getTraderId() {
		return this.traderIdProperty().get();
	}
	public final void setTraderId(final String traderId) {
		this.traderIdProperty().set(traderId);
	}	
	
	


	
	// 渠道ID
	private StringProperty sourceId = new SimpleStringProperty("");
	public final StringProperty sourceIdProperty() {
		return this.sourceId;
	}
	public final String getSourceId() {
		return this.sourceIdProperty().get();
	}
	public final void setSourceId(final String sourceId) {
		this.sourceIdProperty().set(sourceId);
	}	

	// 成交日期
	private StringProperty execDate = new SimpleStringProperty("");
	/**
	 * The execution date and time are stored as two separate strings, and both update paths set
	 * them together.
	 */
	public final StringProperty execDateProperty() {
		return this.execDate;
	}
	public final String getExecDate() {
		return this.execDateProperty().get();
	}
	public final void setExecDate(final String execDate) {
		this.execDateProperty().set(execDate);
	}	
	
	// 交易类别
	private StringProperty ordCategory = new SimpleStringProperty("");
	public final StringProperty ordCategoryProperty() {
		return this.ordCategory;
	}
	public final String getOrdCategory() {
		return this.ordCategoryProperty().get();
	}
	public final void setOrdCategory(final String ordCategory) {
		this.ordCategoryProperty().set(ordCategory);
	}	
		
}
