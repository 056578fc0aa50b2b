/*
 * Holds one security line of a basket instruction as a JavaFX model and converts it to and from
 * the PInstruction.BasketSecurityInst message type. Data comes in through update(Object), which
 * picks one of two private copy methods by the argument's runtime type, and goes out through
 * getBuilder, which fills a new message builder from the current values. Most fields are
 * observable properties that a view can bind to. clOrderId, the two limit prices and orderAmount
 * are plain fields, so changing them notifies no listener.
 */
package cms.tmx.entity.trade.instruction;

import cms.tmx.datatype.message.PInstruction;
import cms.tmx.javafx.obj.MxSelObj;

import java.math.BigDecimal;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Selection state comes from MxSelObj through setSelected and isSelected, and it is copied in both
 * directions along with the fields declared here.
 */
public class BasketSecurityInst extends MxSelObj {
	/**
	 * String properties start as "" rather than null, so the getters return an empty string before
	 * any update; numeric properties start at zero.
	 */
	private StringProperty securityId = new SimpleStringProperty("");
	private StringProperty symbol = new SimpleStringProperty("");
	private StringProperty market = new SimpleStringProperty("");
	private IntegerProperty side = new SimpleIntegerProperty();
	private StringProperty securityType = new SimpleStringProperty("");
	private DoubleProperty orderPrice = new SimpleDoubleProperty();
	private DoubleProperty orderQty = new SimpleDoubleProperty();
	/**
	 * orderAmount is read and written only by its own getter and setter. Neither update method nor
	 * getBuilder copies it, so it is lost when values move between an instance and a message.
	 */
	private double orderAmount;
	private DoubleProperty weight = new SimpleDoubleProperty();
	private StringProperty extAccntId = new SimpleStringProperty("");
	private StringProperty extSecAccntId = new SimpleStringProperty("");
	private StringProperty subAccntId = new SimpleStringProperty("");
	private StringProperty subSecAccntId = new SimpleStringProperty("");
	private StringProperty investorId = new SimpleStringProperty("");
	private StringProperty parentId = new SimpleStringProperty("");
	private StringProperty subParentId = new SimpleStringProperty("");
	private DoubleProperty sampleQty = new SimpleDoubleProperty();
	/**
	 * The float literal 0f widens to 0.0, which is the same as the default used by the other
	 * double properties.
	 */
	private DoubleProperty relativeWeight = new SimpleDoubleProperty(0f);
	private DoubleProperty fixedPrice = new SimpleDoubleProperty();
	/**
	 * The limit prices and clOrderId are plain fields, so code bound to this object's properties
	 * does not see them change.
	 */
	private double limitPriceUp = 0f;
	private double limitPriceLow = 0f;
	private String clOrderId = "";

	/**
	 * Any other argument type, including null (instanceof is false for null), is ignored and
	 * leaves every field unchanged.
	 */
	public void update(Object obj) {
		if (obj instanceof BasketSecurityInst) {
			// The cast gives the argument a static type of BasketSecurityInst, so overload
			// resolution picks the private instance-copy method rather than calling this method
			// again.
			update(BasketSecurityInst.class.cast(obj));
		} else if (obj instanceof PInstruction.BasketSecurityInst) {
			PInstruction.BasketSecurityInst basket = PInstruction.BasketSecurityInst.class
					.cast(obj);
			update(basket);
		}
	}

	/**
	 * The setters run one after another, so each property's listeners fire as that field changes
	 * and may see a mix of old and new values in the other fields.
	 */
	private void update(PInstruction.BasketSecurityInst basket) {
		setSecurityId(basket.getSecurityId());
		setSymbol(basket.getSymbol());
		setMarket(basket.getMarket());
		setSide(basket.getSide());
		setSecurityType(basket.getSecurityType());
		// The price goes through its decimal string form before it is stored, for example 10.5 →
		// "10.5" → BigDecimal 10.5 → 10.5. A NaN or infinite price makes the BigDecimal
		// constructor throw NumberFormatException, and the fields set above it have already
		// changed.
		setOrderPrice(new BigDecimal(Double.toString(basket.getOrderPrice())).doubleValue());
		setOrderQty(basket.getOrderQty());
		setWeight(basket.getWeight());
		setExtAccntId(basket.getExtAccntId());
		setExtSecAccntId(basket.getExtSecAccntId());
		setSubAccntId(basket.getSubAccntId());
		setSubSecAccntId(basket.getSubSecAccntId());
		setInvestorId(basket.getInvestorId());
		// The message exposes the flag as getSelected, while this class reads it as isSelected.
		setSelected(basket.getSelected());
		setParentId(basket.getParentId());
		setSubParentId(basket.getSubParentId());
		setSampleQty(basket.getSampleQty());
		setRelativeWeight(basket.getRelativeWeight());
		// The fixed price takes the same decimal-string route as the order price, with the same
		// exception on NaN or infinity.
		setFixedPrice(new BigDecimal(Double.toString(basket.getFixedPrice())).doubleValue());
		// The message names differ from the local ones: ClOrdId maps to clOrderId, and
		// PriceUpperLimit/PriceLowerLimit map to limitPriceUp/limitPriceLow.
		setClOrderId(basket.getClOrdId());
		setLimitPriceUp(basket.getPriceUpperLimit());
		setLimitPriceLow(basket.getPriceLowerLimit());
	}

	/**
	 * Values are copied and the property objects are not shared, so the two instances stay
	 * independent afterwards. Prices are copied directly here without the decimal-string step.
	 */
	private void update(BasketSecurityInst basket) {
		setSecurityId(basket.getSecurityId());
		setSymbol(basket.getSymbol());
		setMarket(basket.getMarket());
		setSide(basket.getSide());
		setSecurityType(basket.getSecurityType());
		setOrderPrice(basket.getOrderPrice());
		setOrderQty(basket.getOrderQty());
		setWeight(basket.getWeight());
		setExtAccntId(basket.getExtAccntId());
		setExtSecAccntId(basket.getExtSecAccntId());
		setSubAccntId(basket.getSubAccntId());
		setSubSecAccntId(basket.getSubSecAccntId());
		setInvestorId(basket.getInvestorId());
		setSelected(basket.isSelected());
		setParentId(basket.getParentId());
		setSubParentId(basket.getSubParentId());
		setSampleQty(basket.getSampleQty());
		setRelativeWeight(basket.getRelativeWeight());
		setFixedPrice(basket.getFixedPrice());
		setClOrderId(basket.getClOrderId());
		setLimitPriceUp(basket.getLimitPriceUp());
		setLimitPriceLow(basket.getLimitPriceLow());
	}

	/**
	 * Each call returns a new builder that holds a snapshot of the current values. The caller
	 * builds or changes it, and later edits to this object do not reach it.
	 */
	public PInstruction.BasketSecurityInst.Builder getBuilder() {
		PInstruction.BasketSecurityInst.Builder bsktB = PInstruction.BasketSecurityInst.newBuilder();

		bsktB.setSecurityId(getSecurityId());
		bsktB.setSymbol(getSymbol());
		bsktB.setParentId(getParentId());
		bsktB.setSubParentId(getSubParentId());
		bsktB.setMarket(getMarket());
		bsktB.setSide(getSide());
		bsktB.setSecurityType(getSecurityType());
		bsktB.setOrderPrice(getOrderPrice());
		bsktB.setOrderQty(getOrderQty());
		bsktB.setWeight(getWeight());
		bsktB.setExtAccntId(getExtAccntId());
		bsktB.setExtSecAccntId(getExtSecAccntId());
		bsktB.setSubAccntId(getSubAccntId());
		bsktB.setSubSecAccntId(getSubSecAccntId());
		bsktB.setInvestorId(getInvestorId());
		// The selection flag from MxSelObj is sent with the message, matching setSelected in the
		// message-copy update.
		bsktB.setSelected(isSelected());
		bsktB.setSampleQty(getSampleQty());
		bsktB.setRelativeWeight(getRelativeWeight());
		bsktB.setFixedPrice(getFixedPrice());
		// The reverse of the name mapping in update: clOrderId goes to ClOrdId, and the limit
		// prices go to PriceUpperLimit and PriceLowerLimit.
		bsktB.setClOrdId(getClOrderId());
		bsktB.setPriceUpperLimit(getLimitPriceUp());
		bsktB.setPriceLowerLimit(getLimitPriceLow());
		return bsktB;
	}

	/**
	 * Each xxxProperty method returns the live property object so a view can bind to it. The
	 * matching get and set methods go through that same object, so a value set in code shows up in
	 * bound views.
	 */
	public StringProperty securityIdProperty() {
		return this.securityId;
	}

	public String getSecurityId() {
		return this.securityIdProperty().get();
	}

	public void setSecurityId(final String securityId) {
		this.securityIdProperty().set(securityId);
	}

	public StringProperty symbolProperty() {
		return this.symbol;
	}

	public String getSymbol() {
		return this.symbolProperty().get();
	}

	public void setSymbol(final String symbol) {
		this.symbolProperty().set(symbol);
	}

	public StringProperty marketProperty() {
		return this.market;
	}

	public String getMarket() {
		return this.marketProperty().get();
	}

	public void setMarket(final String market) {
		this.marketProperty().set(market);
	}

	/**
	 * side is stored as a raw int and copied both ways unchanged; nothing here checks its range.
	 */
	public IntegerProperty sideProperty() {
		return this.side;
	}

	public int getSide() {
		return this.sideProperty().get();
	}

	public void setSide(final int side) {
		this.sideProperty().set(side);
	}

	public StringProperty securityTypeProperty() {
		return this.securityType;
	}

	public String getSecurityType() {
		return this.securityTypeProperty().get();
	}

	public void setSecurityType(final String securityType) {
		this.securityTypeProperty().set(securityType);
	}

	public DoubleProperty orderPriceProperty() {
		return this.orderPrice;
	}

	public double getOrderPrice() {
		return this.orderPriceProperty().get();
	}

	public void setOrderPrice(final double orderPrice) {
		this.orderPriceProperty().set(orderPrice);
	}

	public DoubleProperty orderQtyProperty() {
		return this.orderQty;
	}

	public double getOrderQty() {
		return this.orderQtyProperty().get();
	}

	public void setOrderQty(final double orderQty) {
		this.orderQtyProperty().set(orderQty);
	}

	public DoubleProperty weightProperty() {
		return this.weight;
	}

	public double getWeight() {
		return this.weightProperty().get();
	}

	public void setWeight(final double weight) {
		this.weightProperty().set(weight);
	}

	public StringProperty extAccntIdProperty() {
		return this.extAccntId;
	}

	public String getExtAccntId() {
		return this.extAccntIdProperty().get();
	}

	public void setExtAccntId(final String extAccntId) {
		this.extAccntIdProperty().set(extAccntId);
	}

	public StringProperty extSecAccntIdProperty() {
		return this.extSecAccntId;
	}

	public String getExtSecAccntId() {
		return this.extSecAccntIdProperty().get();
	}

	public void setExtSecAccntId(final String extSecAccntId) {
		this.extSecAccntIdProperty().set(extSecAccntId);
	}

	public StringProperty subAccntIdProperty() {
		return this.subAccntId;
	}

	public String getSubAccntId() {
		return this.subAccntIdProperty().get();
	}

	public void setSubAccntId(final String subAccntId) {
		this.subAccntIdProperty().set(subAccntId);
	}

	public StringProperty subSecAccntIdProperty() {
		return this.subSecAccntId;
	}

	public String getSubSecAccntId() {
		return this.subSecAccntIdProperty().get();
	}

	public void setSubSecAccntId(final String subSecAccntId) {
		this.subSecAccntIdProperty().set(subSecAccntId);
	}

	public StringProperty investorIdProperty() {
		return this.investorId;
	}

	public String getInvestorId() {
		return this.investorIdProperty().get();
	}

	public void setInvestorId(final String investorId) {
		this.investorIdProperty().set(investorId);
	}

	public StringProperty parentIdProperty() {
		return this.parentId;
	}

	public String getParentId() {
		return this.parentIdProperty().get();
	}

	public void setParentId(final String parentId) {
		this.parentIdProperty().set(parentId);
	}

	/**
	 * sampleQty, relativeWeight and fixedPrice follow the same property-backed pattern as the
	 * fields above.
	 */
	public DoubleProperty sampleQtyProperty() {
		return this.sampleQty;
	}

	public double getSampleQty() {
		return this.sampleQtyProperty().get();
	}

	public void setSampleQty(final double sampleQty) {
		this.sampleQtyProperty().set(sampleQty);
	}

	public DoubleProperty relativeWeightProperty() {
		return this.relativeWeight;
	}

	public double getRelativeWeight() {
		return this.relativeWeightProperty().get();
	}

	public void setRelativeWeight(final double relativeWeight) {
		this.relativeWeightProperty().set(relativeWeight);
	}

	public DoubleProperty fixedPriceProperty() {
		return this.fixedPrice;
	}

	public double getFixedPrice() {
		return this.fixedPriceProperty().get();
	}

	public void setFixedPrice(final double fixedPrice) {
		this.fixedPriceProperty().set(fixedPrice);
	}

	public StringProperty subParentIdProperty() {
		return this.subParentId;
	}

	public String getSubParentId() {
		return this.subParentIdProperty().get();
	}

	public void setSubParentId(final String subParentId) {
		this.subParentIdProperty().set(subParentId);
	}

	/**
	 * This getter reads the plain field directly; unlike the properties, it returns whatever the
	 * last setter stored, including null.
	 */
	public String getClOrderId() {
		return clOrderId;
	}

	public void setClOrderId(String clOrderId) {
		this.clOrderId = clOrderId;
	}

	/**
	 * orderAmount is not computed from price and quantity here; it holds only what setOrderAmount
	 * last stored, 0.0 otherwise.
	 */
	public double getOrderAmount() {
		return orderAmount;
	}

	public void setOrderAmount(double orderAmount) {
		this.orderAmount = orderAmount;
	}

	public double getLimitPriceUp() {
		return limitPriceUp;
	}

	/**
	 * Only this setter and the two update methods write the upper limit; nothing compares it with
	 * the lower limit or the order price.
	 */
	public void setLimitPriceUp(double limitPriceUp) {
		this.limitPriceUp = limitPriceUp;
	}

	public double getLimitPriceLow() {
		return limitPriceLow;
	}

	/**
	 * As with the upper limit, any double is accepted, and the default is 0.0 until an update or
	 * set call.
	 */
	public void setLimitPriceLow(double limitPriceLow) {
		this.limitPriceLow = limitPriceLow;
	}
}
