/*
 * Holds one order entry as a set of JavaFX observable properties, so a table or form can bind to
 * each column and refresh when a value changes. A new instance starts with empty strings, zeros,
 * and two MxNode values built by MxNodeFactory for market and status. update(Object) routes to one
 * of two copy methods. From an EntrustInfo it turns the side code into a label and writes raw
 * codes into the existing nodes; from another ObEntrustInfo it copies values and node references
 * as they are. hashCode depends only on the order id and side, and both can change after
 * construction.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxSelObj;
import cms.tmx.javafx.utils.MxNodeFactory;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ObEntrustInfo extends MxSelObj {
	/**
	 * Field initializers have already run when this body starts, so the market and entrustStatus
	 * properties exist and only their null values are replaced here. update(EntrustInfo) depends
	 * on these nodes being present, because it calls setRaw on them instead of replacing them.
	 */
	public ObEntrustInfo() {
		MxNode node = null;
		// The same local variable is reused for the status node only after setMarket has stored
		// this reference, so the two properties end up holding distinct nodes.
		node = MxNodeFactory.create("market", "1");
		setMarket(node);

		node = MxNodeFactory.create("margin_ord_status", "0");
		setEntrustStatus(node);
	}

	/**
	 * Dispatches on the runtime type. The cast gives the argument a static type, so Java picks the
	 * matching overload instead of calling this method again. Null and any other type fail both
	 * checks and leave the object unchanged.
	 */
	public void update(final Object obj) {
		if (obj instanceof EntrustInfo) {
			update(EntrustInfo.class.cast(obj));
		}
		else if (obj instanceof ObEntrustInfo) {
			update(ObEntrustInfo.class.cast(obj));
		}
	}

	/**
	 * Fills every property from a received entry. Plain values are copied directly, but market and
	 * status keep their current MxNode objects and only receive the raw code through setRaw. A
	 * null node, for example after setMarket(null), makes those two calls throw a
	 * NullPointerException.
	 */
	public void update(final EntrustInfo obj) {
		setAlgoOrderId(obj.getAlgoOrderId());
		setEntrustNo(obj.getEntrustNo());
		setFundAccnt(obj.getFundAccnt());
		setContractNo(obj.getContractNo());
		// The code goes into the node already held, so marketProperty keeps the same reference and
		// its own change listeners are not notified by this step.
		getMarket().setRaw(obj.getMarket());
		setSecurity(obj.getSecurity());
		setSecAccntId(obj.getSecAccntId());
		setQty(obj.getQty());
		// side code "02" is shown as sell, anything else as buy
		setSide("02".equals(obj.getSide()) ? "卖" : "买");
		setEntrustFlag(obj.getEntrustFlag());
		setPrice(obj.getPrice());
		setEntrustDate(obj.getEntrustDate());
		setEntrustTime(obj.getEntrustTime());
		getEntrustStatus().setRaw(obj.getEntrustStatus());
		setTradeQty(obj.getTradeQty());
		setTradeAmt(obj.getTradeAmt());
		setOcFlag(obj.getOcFlag());
		setShFlag(obj.getShFlag());
		setRemark(obj.getRemark());
		setSymbol(obj.getSymbol());
		setUpdateDate(obj.getUpdateDate());
		setUpdateTime(obj.getUpdateTime());
		setType(obj.getType());
		setUnit(obj.getUnit());
		// The source exposes this amount as getOrdAmt; it is stored in the property this class
		// names orderAmt.
		setOrderAmt(obj.getOrdAmt());
		setFrozenAmt(obj.getFrozenAmt());
		setPercent(obj.getPercent());
		setAvgPrice(obj.getAvgPrice());
		setUser(obj.getUser());
		setUserName(obj.getUserName());
		setEngineName(obj.getEngineName());
	}

	/**
	 * Copies from another instance. Unlike the EntrustInfo path, market and status take the other
	 * object's MxNode references. Both instances then hold the same nodes, and a later setRaw
	 * through either one shows in both. Side is copied as the label already produced by a previous
	 * conversion, not as a code.
	 */
	public void update(final ObEntrustInfo obj) {
		setAlgoOrderId(obj.getAlgoOrderId());
		setEntrustNo(obj.getEntrustNo());
		setFundAccnt(obj.getFundAccnt());
		setContractNo(obj.getContractNo());
		setMarket(obj.getMarket());
		setSecurity(obj.getSecurity());
		setSecAccntId(obj.getSecAccntId());
		setQty(obj.getQty());
		setSide(obj.getSide());
		setEntrustFlag(obj.getEntrustFlag());
		setPrice(obj.getPrice());
		setEntrustDate(obj.getEntrustDate());
		setEntrustTime(obj.getEntrustTime());
		setEntrustStatus(obj.getEntrustStatus());
		setTradeQty(obj.getTradeQty());
		setTradeAmt(obj.getTradeAmt());
		setOcFlag(obj.getOcFlag());
		setShFlag(obj.getShFlag());
		setRemark(obj.getRemark());
		setSymbol(obj.getSymbol());
		setUpdateDate(obj.getUpdateDate());
		setUpdateTime(obj.getUpdateTime());
		setType(obj.getType());
		setUnit(obj.getUnit());
		setOrderAmt(obj.getOrderAmt());
		setFrozenAmt(obj.getFrozenAmt());
		setPercent(obj.getPercent());
		setAvgPrice(obj.getAvgPrice());
		setUser(obj.getUser());
		setUserName(obj.getUserName());
		setEngineName(obj.getEngineName());
	}

	/**
	 * Combines only algoOrderId and side as 31 * (31 + h(algoOrderId)) + h(side), where a null
	 * value counts as 0; with both null the result is 961. Both inputs are mutable properties, so
	 * the hash changes after update or a setter. An instance kept in a hash-based set or map must
	 * not have them changed while stored.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.algoOrderId.get() == null) ? 0 : this.algoOrderId.get().hashCode());
		result = prime * result + ((this.side.get() == null) ? 0 : this.side.get().hashCode());
		return result;
	}

	/**
	 * Every property here follows one pattern: the xProperty method exposes the observable for
	 * binding, and get and set go through it. A value written by either route reaches the same
	 * listeners.
	 */
	public final StringProperty algoOrderIdProperty() {
		return this.algoOrderId;
	}
	
	public final String getAlgoOrderId() {
		return this.algoOrderIdProperty().get();
	}
	
	public final void setAlgoOrderId(final String algoOrderId) {
		this.algoOrderIdProperty().set(algoOrderId);
	}
	
	/**
	 * Field declarations sit after their accessors but are still initialized before any
	 * constructor body runs. String properties start as empty strings rather than null.
	 */
	private StringProperty algoOrderId = new SimpleStringProperty("");

	public final StringProperty entrustNoProperty() {
		return this.entrustNo;
	}
	
	public final String getEntrustNo() {
		return this.entrustNoProperty().get();
	}
	
	public final void setEntrustNo(final String entrustNo) {
		this.entrustNoProperty().set(entrustNo);
	}
	
	private StringProperty entrustNo = new SimpleStringProperty("");

	public final StringProperty fundAccntProperty() {
		return this.fundAccnt;
	}
	
	public final String getFundAccnt() {
		return this.fundAccntProperty().get();
	}
	
	public final void setFundAccnt(final String fundAccnt) {
		this.fundAccntProperty().set(fundAccnt);
	}
	
	private StringProperty fundAccnt = new SimpleStringProperty("");

	public final StringProperty contractNoProperty() {
		return this.contractNo;
	}
	
	public final String getContractNo() {
		return this.contractNoProperty().get();
	}
	
	public final void setContractNo(final String contractNo) {
		this.contractNoProperty().set(contractNo);
	}
	
	private StringProperty contractNo = new SimpleStringProperty("");

	public final StringProperty securityProperty() {
		return this.security;
	}
	
	public final String getSecurity() {
		return this.securityProperty().get();
	}
	
	public final void setSecurity(final String security) {
		this.securityProperty().set(security);
	}
	
	private StringProperty security = new SimpleStringProperty("");

	public final StringProperty secAccntIdProperty() {
		return this.secAccntId;
	}
	
	public final String getSecAccntId() {
		return this.secAccntIdProperty().get();
	}
	
	public final void setSecAccntId(final String secAccntId) {
		this.secAccntIdProperty().set(secAccntId);
	}
	
	private StringProperty secAccntId = new SimpleStringProperty("");

	/**
	 * Numeric columns use DoubleProperty, which holds a primitive and starts at 0 here, so a value
	 * that was never set reads as 0 rather than null.
	 */
	public final DoubleProperty qtyProperty() {
		return this.qty;
	}
	
	public final double getQty() {
		return this.qtyProperty().get();
	}
	
	public final void setQty(final double qty) {
		this.qtyProperty().set(qty);
	}
	
	private DoubleProperty qty = new SimpleDoubleProperty(0);

	public final StringProperty entrustFlagProperty() {
		return this.entrustFlag;
	}
	
	public final String getEntrustFlag() {
		return this.entrustFlagProperty().get();
	}
	
	public final void setEntrustFlag(final String entrustFlag) {
		this.entrustFlagProperty().set(entrustFlag);
	}
	
	private StringProperty entrustFlag = new SimpleStringProperty("");

	public final DoubleProperty priceProperty() {
		return this.price;
	}
	
	public final double getPrice() {
		return this.priceProperty().get();
	}
	
	public final void setPrice(final double price) {
		this.priceProperty().set(price);
	}
	
	private DoubleProperty price = new SimpleDoubleProperty(0);

	public final StringProperty entrustDateProperty() {
		return this.entrustDate;
	}
	
	public final String getEntrustDate() {
		return this.entrustDateProperty().get();
	}
	
	public final void setEntrustDate(final String entrustDate) {
		this.entrustDateProperty().set(entrustDate);
	}
	
	private StringProperty entrustDate = new SimpleStringProperty("");

	public final StringProperty entrustTimeProperty() {
		return this.entrustTime;
	}
	
	public final String getEntrustTime() {
		return this.entrustTimeProperty().get();
	}
	
	public final void setEntrustTime(final String entrustTime) {
		this.entrustTimeProperty().set(entrustTime);
	}
	
	private StringProperty entrustTime = new SimpleStringProperty("");

	/**
	 * tradeQty and tradeAmt are copied independently of qty and price; no method here derives one
	 * from another or checks them against each other.
	 */
	public final DoubleProperty tradeQtyProperty() {
		return this.tradeQty;
	}
	
	public final double getTradeQty() {
		return this.tradeQtyProperty().get();
	}
	
	public final void setTradeQty(final double tradeQty) {
		this.tradeQtyProperty().set(tradeQty);
	}
	
	private DoubleProperty tradeQty = new SimpleDoubleProperty(0);

	public final DoubleProperty tradeAmtProperty() {
		return this.tradeAmt;
	}
	
	public final double getTradeAmt() {
		return this.tradeAmtProperty().get();
	}
	
	public final void setTradeAmt(final double tradeAmt) {
		this.tradeAmtProperty().set(tradeAmt);
	}
	
	private DoubleProperty tradeAmt = new SimpleDoubleProperty(0);

	public final StringProperty ocFlagProperty() {
		return this.ocFlag;
	}
	
	public final String getOcFlag() {
		return this.ocFlagProperty().get();
	}
	
	public final void setOcFlag(final String ocFlag) {
		this.ocFlagProperty().set(ocFlag);
	}
	
	private StringProperty ocFlag = new SimpleStringProperty("");

	public final StringProperty shFlagProperty() {
		return this.shFlag;
	}
	
	public final String getShFlag() {
		return this.shFlagProperty().get();
	}
	
	public final void setShFlag(final String shFlag) {
		this.shFlagProperty().set(shFlag);
	}
	
	private StringProperty shFlag = new SimpleStringProperty("");

	public final StringProperty remarkProperty() {
		return this.remark;
	}
	
	public final String getRemark() {
		return this.remarkProperty().get();
	}
	
	public final void setRemark(final String remark) {
		this.remarkProperty().set(remark);
	}
	
	private StringProperty remark = new SimpleStringProperty("");

	public final StringProperty symbolProperty() {
		return this.symbol;
	}
	
	public final String getSymbol() {
		return this.symbolProperty().get();
	}
	
	public final void setSymbol(final String symbol) {
		this.symbolProperty().set(symbol);
	}
	
	private StringProperty symbol = new SimpleStringProperty("");

	public final StringProperty updateDateProperty() {
		return this.updateDate;
	}
	
	public final String getUpdateDate() {
		return this.updateDateProperty().get();
	}
	
	public final void setUpdateDate(final String updateDate) {
		this.updateDateProperty().set(updateDate);
	}
	
	private StringProperty updateDate = new SimpleStringProperty("");

	public final StringProperty updateTimeProperty() {
		return this.updateTime;
	}
	
	public final String getUpdateTime() {
		return this.updateTimeProperty().get();
	}
	
	public final void setUpdateTime(final String updateTime) {
		this.updateTimeProperty().set(updateTime);
	}
	
	private StringProperty updateTime = new SimpleStringProperty("");

	public final StringProperty engineNameProperty() {
		return this.engineName;
	}
	
	public final String getEngineName() {
		return this.engineNameProperty().get();
	}
	
	public final void setEngineName(final String engineName) {
		this.engineNameProperty().set(engineName);
	}
	
	private StringProperty engineName = new SimpleStringProperty("");

	public final DoubleProperty orderAmtProperty() {
		return this.orderAmt;
	}
	
	public final double getOrderAmt() {
		return this.orderAmtProperty().get();
	}
	
	public final void setOrderAmt(final double orderAmt) {
		this.orderAmtProperty().set(orderAmt);
	}
	
	private DoubleProperty orderAmt = new SimpleDoubleProperty(0);

	/**
	 * percent and avgPrice are stored as given by the source; nothing in this class computes them
	 * from traded quantity or amount.
	 */
	public final DoubleProperty percentProperty() {
		return this.percent;
	}
	
	public final double getPercent() {
		return this.percentProperty().get();
	}
	
	public final void setPercent(final double percent) {
		this.percentProperty().set(percent);
	}
	
	private DoubleProperty percent = new SimpleDoubleProperty(0);

	public final DoubleProperty avgPriceProperty() {
		return this.avgPrice;
	}
	
	public final double getAvgPrice() {
		return this.avgPriceProperty().get();
	}
	
	public final void setAvgPrice(final double avgPrice) {
		this.avgPriceProperty().set(avgPrice);
	}
	
	private DoubleProperty avgPrice = new SimpleDoubleProperty(0);

	public final StringProperty unitProperty() {
		return this.unit;
	}
	
	public final String getUnit() {
		return this.unitProperty().get();
	}
	
	public final void setUnit(final String unit) {
		this.unitProperty().set(unit);
	}
	
	private StringProperty unit = new SimpleStringProperty("");

	public final StringProperty userProperty() {
		return this.user;
	}
	
	public final String getUser() {
		return this.userProperty().get();
	}
	
	public final void setUser(final String user) {
		this.userProperty().set(user);
	}
	
	private StringProperty user = new SimpleStringProperty("");

	public final StringProperty userNameProperty() {
		return this.userName;
	}
	
	public final String getUserName() {
		return this.userNameProperty().get();
	}
	
	public final void setUserName(final String userName) {
		this.userNameProperty().set(userName);
	}
	
	private StringProperty userName = new SimpleStringProperty("");

	/**
	 * Holds an MxNode rather than a string, so the status code written by update(EntrustInfo)
	 * lives inside the node. Replacing the node with setEntrustStatus, as update(ObEntrustInfo)
	 * does, notifies listeners of this property. setRaw on the node does not pass through this
	 * property.
	 */
	public final ObjectProperty<MxNode> entrustStatusProperty() {
		return this.entrustStatus;
	}
	
	public final MxNode getEntrustStatus() {
		return this.entrustStatusProperty().get();
	}
	
	public final void setEntrustStatus(final MxNode entrustStatus) {
		this.entrustStatusProperty().set(entrustStatus);
	}
	
	/**
	 * Starts null; the constructor replaces it with a node created for the status field before any
	 * update can run.
	 */
	private ObjectProperty<MxNode> entrustStatus = new SimpleObjectProperty<MxNode>();

	public final ObjectProperty<MxNode> marketProperty() {
		return this.market;
	}
	
	public final MxNode getMarket() {
		return this.marketProperty().get();
	}
	
	public final void setMarket(final MxNode market) {
		this.marketProperty().set(market);
	}
	
	/**
	 * Starts null like entrustStatus and receives its node in the constructor; the two update
	 * paths differ in whether this reference is kept or replaced.
	 */
	private ObjectProperty<MxNode> market = new SimpleObjectProperty<MxNode>();

	/**
	 * Holds the display label, not the raw code: update(EntrustInfo) converts the code, and this
	 * value is one of the two inputs to hashCode.
	 */
	public final StringProperty sideProperty() {
		return this.side;
	}
	
	public final String getSide() {
		return this.sideProperty().get();
	}
	
	public final void setSide(final String side) {
		this.sideProperty().set(side);
	}
	
	private StringProperty side = new SimpleStringProperty("");

	public final StringProperty typeProperty() {
		return this.type;
	}
	
	public final String getType() {
		return this.typeProperty().get();
	}
	
	public final void setType(final String type) {
		this.typeProperty().set(type);
	}
	
	private StringProperty type = new SimpleStringProperty("");

	public final DoubleProperty frozenAmtProperty() {
		return this.frozenAmt;
	}
	
	public final double getFrozenAmt() {
		return this.frozenAmtProperty().get();
	}
	
	public final void setFrozenAmt(final double frozenAmt) {
		this.frozenAmtProperty().set(frozenAmt);
	}
	
	/**
	 * Copied by both update methods like the other amounts, and 0 until the first update.
	 */
	private DoubleProperty frozenAmt = new SimpleDoubleProperty(0);
}
