/*
 * Holds the fields of one confirm-dialog row as JavaFX properties, so table columns can bind to
 * them and show edits at once. Every field has a live property accessor plus final get and set
 * calls that delegate to it. update overwrites this row in place from another CancelEntrust. It
 * copies each property through its setter and then the two plain fields, isModified and
 * quantityCopy, which no binding observes.
 */
package cms.tmx.query.current.models;

import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxObject;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * One row of a cancel / cancel-and-replace confirm dialog: the order to cancel and the values of
 * the order that replaces it.
 */
public class CancelEntrust extends MxObject {
	/**
	 * String fields start as empty strings, so a fresh row reads "" instead of null; tip below is
	 * the exception.
	 */
	private StringProperty sec = new SimpleStringProperty("");
	private StringProperty secName = new SimpleStringProperty("");
	private StringProperty market = new SimpleStringProperty("");
	private StringProperty secType = new SimpleStringProperty("");
	private StringProperty acc = new SimpleStringProperty("");
	private StringProperty secAcc = new SimpleStringProperty("");
	private StringProperty portfolioName = new SimpleStringProperty("");
	/**
	 * side starts with no value, so getSide returns null until a node is set.
	 */
	private ObjectProperty<MxNode> side = new SimpleObjectProperty<>();
	/**
	 * orderType and orderTypeStr are separate values and nothing in this class keeps the text in
	 * step with the number, so both must be set together, as update does.
	 */
	private IntegerProperty orderType = new SimpleIntegerProperty();
	private StringProperty orderTypeStr = new SimpleStringProperty("");
	private StringProperty orderId = new SimpleStringProperty("");
	/** 指令编号 */
	private StringProperty reference = new SimpleStringProperty("");
	/**
	 * The numbers start at 0. amt is stored, not computed: changing quantity or price here leaves
	 * amt unchanged, e.g. setting quantity 100 at price 2.5 keeps whatever amt was last set.
	 */
	private LongProperty quantity = new SimpleLongProperty();
	private DoubleProperty price = new SimpleDoubleProperty();
	private DoubleProperty amt = new SimpleDoubleProperty();
	/**
	 * Made with no initial value, so getTip returns null until set, unlike the other string
	 * fields.
	 */
	private StringProperty tip = new SimpleStringProperty();
	/** true: the row needs no cancel (or was changed by the user) */
	private boolean isModified;
	/** the quantity the row started with; an edited quantity may not exceed it */
	public long quantityCopy;

	@Override
	public void update(Object obj) {
		// A null or non-CancelEntrust argument fails the instanceof test and leaves the row
		// untouched. Each set call fires that property's listeners, so bound cells refresh field
		// by field; a property that is bound would make its set call throw.
		if (obj instanceof CancelEntrust) {
			CancelEntrust en = (CancelEntrust) obj;
			setSec(en.getSec());
			setSecName(en.getSecName());
			setMarket(en.getMarket());
			setSecType(en.getSecType());
			setAcc(en.getAcc());
			setSecAcc(en.getSecAcc());
			setPortfolioName(en.getPortfolioName());
			setSide(en.getSide());
			setOrderType(en.getOrderType());
			setOrderTypeStr(en.getOrderTypeStr());
			setOrderId(en.getOrderId());
			setReference(en.getReference());
			setQuantity(en.getQuantity());
			setPrice(en.getPrice());
			setAmt(en.getAmt());
			setTip(en.getTip());
			// These last two are plain fields, copied after the properties, and no listener sees
			// them change.
			setIsModified(en.isIsModified());
			// quantityCopy is taken from the source, not reset to the new quantity, so the edit
			// limit follows the source row: a source with quantity 300 and quantityCopy 500 gives
			// this row a limit of 500.
			quantityCopy = en.quantityCopy;
		}
	}

	/**
	 * Each property accessor returns the live property object, so a binding made on it follows
	 * every later set call, including those made by update.
	 */
	public final StringProperty secProperty() {
		return sec;
	}

	public final String getSec() {
		return sec.get();
	}

	public final void setSec(String sec) {
		this.sec.set(sec);
	}

	public final StringProperty secNameProperty() {
		return secName;
	}

	public final String getSecName() {
		return secName.get();
	}

	public final void setSecName(String secName) {
		this.secName.set(secName);
	}

	public final StringProperty marketProperty() {
		return market;
	}

	public final String getMarket() {
		return market.get();
	}

	public final void setMarket(String market) {
		this.market.set(market);
	}

	public final StringProperty secTypeProperty() {
		return secType;
	}

	public final String getSecType() {
		return secType.get();
	}

	public final void setSecType(String secType) {
		this.secType.set(secType);
	}

	public final StringProperty accProperty() {
		return acc;
	}

	public final String getAcc() {
		return acc.get();
	}

	public final void setAcc(String acc) {
		this.acc.set(acc);
	}

	public final StringProperty secAccProperty() {
		return secAcc;
	}

	public final String getSecAcc() {
		return secAcc.get();
	}

	public final void setSecAcc(String secAcc) {
		this.secAcc.set(secAcc);
	}

	public final StringProperty portfolioNameProperty() {
		return portfolioName;
	}

	public final String getPortfolioName() {
		return portfolioName.get();
	}

	public final void setPortfolioName(String portfolioName) {
		this.portfolioName.set(portfolioName);
	}

	public final ObjectProperty<MxNode> sideProperty() {
		return side;
	}

	public final MxNode getSide() {
		return side.get();
	}

	public final void setSide(MxNode side) {
		this.side.set(side);
	}

	public final IntegerProperty orderTypeProperty() {
		return orderType;
	}

	public final int getOrderType() {
		return orderType.get();
	}

	public final void setOrderType(int orderType) {
		this.orderType.set(orderType);
	}

	public final StringProperty orderTypeStrProperty() {
		return orderTypeStr;
	}

	public final String getOrderTypeStr() {
		return orderTypeStr.get();
	}

	public final void setOrderTypeStr(String orderTypeStr) {
		this.orderTypeStr.set(orderTypeStr);
	}

	public final StringProperty orderIdProperty() {
		return orderId;
	}

	public final String getOrderId() {
		return orderId.get();
	}

	public final void setOrderId(String orderId) {
		this.orderId.set(orderId);
	}

	public final StringProperty referenceProperty() {
		return reference;
	}

	public final String getReference() {
		return reference.get();
	}

	public final void setReference(String reference) {
		this.reference.set(reference);
	}

	public final LongProperty quantityProperty() {
		return quantity;
	}

	public final long getQuantity() {
		return quantity.get();
	}

	/**
	 * Any long is stored; no comparison with quantityCopy happens in this setter.
	 */
	public final void setQuantity(long quantity) {
		this.quantity.set(quantity);
	}

	public final DoubleProperty priceProperty() {
		return price;
	}

	public final double getPrice() {
		return price.get();
	}

	public final void setPrice(double price) {
		this.price.set(price);
	}

	public final DoubleProperty amtProperty() {
		return amt;
	}

	public final double getAmt() {
		return amt.get();
	}

	public final void setAmt(double amt) {
		this.amt.set(amt);
	}

	public final StringProperty tipProperty() {
		return tip;
	}

	public final String getTip() {
		return tip.get();
	}

	public final void setTip(String tip) {
		this.tip.set(tip);
	}

	/**
	 * Reads the plain boolean field, and unlike the properties its changes notify nobody.
	 */
	public boolean isIsModified() {
		return isModified;
	}

	public void setIsModified(boolean isModified) {
		this.isModified = isModified;
	}
}
