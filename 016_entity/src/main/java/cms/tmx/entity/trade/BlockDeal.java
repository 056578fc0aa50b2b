/*
 * Represents one block trade as JavaFX properties on an MxSelObj, filled either from a
 * PPostTrade.TradeCaptureReport or by copying another BlockDeal. The constructor creates MxNode
 * values for side, status and type. The report path writes raw codes into those nodes via setRaw,
 * while the copy path replaces them with the other deal's nodes. Plain String fields hold account
 * ids and copies of security id, name, market and side text, which the report path derives only
 * after the instrument and side are set. Investor fields are filled only by the copy path or
 * setters.
 */
package cms.tmx.entity.trade;

import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.message.PPostTrade;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxSelObj;
import cms.tmx.javafx.utils.MxNodeFactory;

import java.math.BigDecimal;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class BlockDeal extends MxSelObj {

	/**
	 * Plain fields, not properties, so changes do not notify bound views; a report sets extAccntId
	 * and secAccntId, while subAccntId and subSecAccntId change only through their setters.
	 */
	private String					extAccntId		= "";
	private String					subAccntId		= "";
	private String					secAccntId		= "";
	private String					subSecAccntId	= "";

	private StringProperty			investorId		= new SimpleStringProperty("");
	/**
	 * Filled only by update(BlockDeal) or setters, never from a report.
	 */
	private StringProperty			inverstorSecId	= new SimpleStringProperty("");

	// 收到TradeCaptureReport时更新的维度
	private StringProperty			orderId			= new SimpleStringProperty("");
	private StringProperty			dealId			= new SimpleStringProperty("");
	/**
	 * A report replaces this with a new Instrument, while the copy path updates it in place, so a
	 * reference obtained earlier from getInstrument sees copy updates but not report updates.
	 */
	private Instrument				instrument		= new Instrument();
	private ObjectProperty<MxNode>	side			= new SimpleObjectProperty<>();
	private DoubleProperty			price			= new SimpleDoubleProperty(0);
	private StringProperty			unit			= new SimpleStringProperty("");
	private LongProperty			dealQty			= new SimpleLongProperty();
	private DoubleProperty			dealAmount		= new SimpleDoubleProperty(0);
	private ObjectProperty<MxNode> 	status			= new SimpleObjectProperty<>();
	private ObjectProperty<MxNode> 	type			= new SimpleObjectProperty<>();
	private StringProperty 			date			= new SimpleStringProperty("");
	private StringProperty 			time			= new SimpleStringProperty("");
	private StringProperty 			reference		= new SimpleStringProperty("");
	private StringProperty			execDate		= new SimpleStringProperty("");
	private StringProperty			execTime		= new SimpleStringProperty("");
	private StringProperty			investorName	= new SimpleStringProperty("");

	/**
	 * Plain strings with no initial value, so they stay null until one of the update methods or
	 * setters runs.
	 */
	private String					secId;
	private String					secName;
	private String					exSide;
	private String					exMarket;

	/**
	 * update(TradeCaptureReport) calls setRaw on these three nodes, so it throws
	 * NullPointerException if setSide, setStatus or setType has been given null.
	 */
	public BlockDeal() {
		MxNode node = MxNodeFactory.create("side");
		setSide(node);
		node = MxNodeFactory.create("rpt_status", "");
		setStatus(node);
		node = MxNodeFactory.create("block_fixed_ord_type", "");
		setType(node);
	}

	@Override
	public void update(Object obj) {
		// Reports are checked first, then other deals; null or any other type leaves the deal
		// unchanged.
		if (obj instanceof PPostTrade.TradeCaptureReport) {
			this.update(PPostTrade.TradeCaptureReport.class.cast(obj));
		} else if (obj instanceof BlockDeal) {
			this.update(BlockDeal.class.cast(obj));
		}
	}

	public void update(PPostTrade.TradeCaptureReport report) {
		PComponent.Instrument inst = report.getInstrument();
		// A fresh Instrument is filled and swapped in rather than updating the current one.
		Instrument in = new Instrument();
		in.update(inst);
		setInstrument(in);
		setExtAccntId(report.getExtAccntId());
		setSecAccntId(report.getExtSecAccntId());
		
		// Only the first side entry is read; its numeric value is turned into text, e.g. 1 becomes
		// "1", before being given to the side node.
		String side = String.valueOf(report.getSides().getSide(0).getSideValue());
		getSide().setRaw(side);
		String type = String.valueOf(report.getTrdType());
		getType().setRaw(type);
		// setScale(4, 4) uses rounding mode 4, BigDecimal.ROUND_HALF_UP, so 12.34565 becomes
		// 12.3457 and 12.34564 becomes 12.3456; BigDecimal.valueOf rounds the double's shortest
		// decimal text, not its exact binary value.
		setPrice(BigDecimal.valueOf(report.getLastPx()).setScale(4, 4).doubleValue());
		// The cast truncates toward zero: a cumulative quantity of 100.9 gives 100.
		setDealQty((long)report.getCumQty());
		// Same four-place half-up rounding as price; the amount is taken from the report's cash
		// order quantity, not computed from price times quantity.
		setDealAmount(BigDecimal.valueOf(report.getCashOrderQty()).setScale(4, 4).doubleValue());
		// The status enum is reduced to its numeric code as text before setRaw.
		String status = String.valueOf(report.getTradeRptStatus().getNumber());
		getStatus().setRaw(status);
		// orderId takes the report's trade id and dealId its exec id; date and time come from the
		// original trade date and time, kept apart from execDate and execTime.
		setOrderId(report.getTradeId());
		setDealId(report.getExecId());
		setDate(report.getOrigTradeDate());
		setTime(report.getOrigTradeTime());
		setExecDate(report.getExecDate());
		setExecTime(report.getExecTime());
		setReference(report.getReference());
		
		// These copies read the instrument and side set above, so they must stay after
		// setInstrument and getSide().setRaw; exSide holds whatever the side node returns from
		// getValue for the raw code just set.
		setSecId(getInstrument().getSecId());
		setSecName(getInstrument().getSymbol());
		setExMarket(getInstrument().getMarket().getValue());
		setExSide(getSide().getValue());
	}

	/**
	 * Copies display fields from another deal; dealId, reference and the four account-id strings
	 * are not copied and keep their current values.
	 */
	public void update(BlockDeal order) {
		setOrderId(order.getOrderId());
		setInvestorId(order.getInvestorId());
		setInvestorName(order.getInvestorName());
		setInverstorSecId(order.getInverstorSecId());
		// Side, status and type assign the source's node objects themselves, so afterwards a
		// setRaw on either deal's node changes both deals.
		setSide(order.getSide());
		setUnit(order.getUnit());
		setPrice(order.getPrice());
		setDate(order.getDate());
		setStatus(order.getStatus());
		// The instrument is updated in place rather than shared, unlike the three nodes.
		getInstrument().update(order.getInstrument());
		setType(order.getType());
		setDealQty(order.getDealQty());
		setTime(order.getTime());
		setExecDate(order.getExecDate());
		setExecTime(order.getExecTime());
		setDealAmount(order.getDealAmount());
		setSecId(order.getSecId());
		setSecName(order.getSecName());
		setExSide(order.getExSide());
		setExMarket(order.getExMarket());
	}

	public String getExtAccntId() {
		return extAccntId;
	}

	public void setExtAccntId(String extAccntId) {
		this.extAccntId = extAccntId;
	}

	public String getSubAccntId() {
		return subAccntId;
	}

	public void setSubAccntId(String subAccntId) {
		this.subAccntId = subAccntId;
	}

	public String getSecAccntId() {
		return secAccntId;
	}

	public void setSecAccntId(String secAccntId) {
		this.secAccntId = secAccntId;
	}

	public String getSubSecAccntId() {
		return subSecAccntId;
	}

	public void setSubSecAccntId(String subSecAccntId) {
		this.subSecAccntId = subSecAccntId;
	}

	/**
	 * Replaces the property object itself, not its value; listeners and bindings on the previous
	 * property stop seeing changes, unlike setInvestorId(String).
	 */
	public void setInvestorId(StringProperty investorId) {
		this.investorId = investorId;
	}

	/**
	 * Same object replacement as the StringProperty overload of setInvestorId, detaching anything
	 * bound to the old property.
	 */
	public void setInverstorSecId(StringProperty inverstorSecId) {
		this.inverstorSecId = inverstorSecId;
	}

	public Instrument getInstrument() {
		return instrument;
	}

	/**
	 * Plain field, so swapping the instrument notifies no listener.
	 */
	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}
	
	public final StringProperty investorIdProperty() {
		return this.investorId;
	}
	

	public final String getInvestorId() {
		return this.investorIdProperty().get();
	}
	

	public final void setInvestorId(final String investorId) {
		this.investorIdProperty().set(investorId);
	}
	

	public final StringProperty inverstorSecIdProperty() {
		return this.inverstorSecId;
	}
	

	public final String getInverstorSecId() {
		return this.inverstorSecIdProperty().get();
	}
	

	public final void setInverstorSecId(final String inverstorSecId) {
		this.inverstorSecIdProperty().set(inverstorSecId);
	}
	

	public final StringProperty orderIdProperty() {
		return this.orderId;
	}
	

	public final String getOrderId() {
		return this.orderIdProperty().get();
	}
	

	public final void setOrderId(final String orderId) {
		this.orderIdProperty().set(orderId);
	}
	

	public final StringProperty dealIdProperty() {
		return this.dealId;
	}
	

	public final String getDealId() {
		return this.dealIdProperty().get();
	}
	

	public final void setDealId(final String dealId) {
		this.dealIdProperty().set(dealId);
	}

	public final ObjectProperty<MxNode> sideProperty() {
		return this.side;
	}

	public final MxNode getSide() {
		return this.sideProperty().get();
	}

	public final void setSide(final MxNode side) {
		this.sideProperty().set(side);
	}

	public final DoubleProperty priceProperty() {
		return this.price;
	}

	public final double getPrice() {
		return this.priceProperty().get();
	}

	public final void setPrice(final double price) {
		this.priceProperty().set(price);
	}

	public final StringProperty unitProperty() {
		return this.unit;
	}

	public final String getUnit() {
		return this.unitProperty().get();
	}

	public final void setUnit(final String unit) {
		this.unitProperty().set(unit);
	}

	public final LongProperty dealQtyProperty() {
		return this.dealQty;
	}
	

	public final long getDealQty() {
		return this.dealQtyProperty().get();
	}
	

	public final void setDealQty(final long dealQty) {
		this.dealQtyProperty().set(dealQty);
	}

	public final ObjectProperty<MxNode> statusProperty() {
		return this.status;
	}
	

	public final MxNode getStatus() {
		return this.statusProperty().get();
	}
	

	public final void setStatus(final MxNode status) {
		this.statusProperty().set(status);
	}

	public final ObjectProperty<MxNode> typeProperty() {
		return this.type;
	}
	

	public final MxNode getType() {
		return this.typeProperty().get();
	}
	

	public final void setType(final MxNode type) {
		this.typeProperty().set(type);
	}

	public final StringProperty dateProperty() {
		return this.date;
	}
	

	public final String getDate() {
		return this.dateProperty().get();
	}
	

	public final void setDate(final String date) {
		this.dateProperty().set(date);
	}

	public final StringProperty timeProperty() {
		return this.time;
	}
	

	public final String getTime() {
		return this.timeProperty().get();
	}
	

	public final void setTime(final String time) {
		this.timeProperty().set(time);
	}

	public final DoubleProperty dealAmountProperty() {
		return this.dealAmount;
	}
	

	public final double getDealAmount() {
		return this.dealAmountProperty().get();
	}
	

	public final void setDealAmount(final double dealAmount) {
		this.dealAmountProperty().set(dealAmount);
	}

	public final StringProperty referenceProperty() {
		return this.reference;
	}
	

	public final String getReference() {
		return this.referenceProperty().get();
	}
	

	public final void setReference(final String reference) {
		this.referenceProperty().set(reference);
	}

	public final StringProperty execDateProperty() {
		return this.execDate;
	}
	

	public final String getExecDate() {
		return this.execDateProperty().get();
	}
	

	public final void setExecDate(final String execDate) {
		this.execDateProperty().set(execDate);
	}

	public String getSecId() {
		return secId;
	}

	/**
	 * Plain field with no property, so changes here are not observable by bound views.
	 */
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

	/**
	 * Set from the instrument's market node value by the report path, or copied by the copy path.
	 */
	public void setExMarket(String exMarket) {
		this.exMarket = exMarket;
	}

	public final StringProperty execTimeProperty() {
		return this.execTime;
	}
	

	public final String getExecTime() {
		return this.execTimeProperty().get();
	}
	

	public final void setExecTime(final String execTime) {
		this.execTimeProperty().set(execTime);
	}

	public final StringProperty investorNameProperty() {
		return this.investorName;
	}
	

	/**
	 * Set only through the copy path or the setter; a report leaves the name as it was.
	 */
	public final String getInvestorName() {
		return this.investorNameProperty().get();
	}
	

	public final void setInvestorName(final String investorName) {
		this.investorNameProperty().set(investorName);
	}

}
