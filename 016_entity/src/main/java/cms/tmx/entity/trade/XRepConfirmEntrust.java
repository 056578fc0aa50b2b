/*
 * Backs a repo confirmation order entry with JavaFX observable properties for investor accounts,
 * security, side, price, quantity, order and settlement type, repo method, dates, days, interest
 * and due amount. Each value has a final triplet of property accessor, getter and setter. The
 * getter and setter go through the property accessor, so any listener or binding attached to a
 * property sees every change.
 */
package cms.tmx.entity.trade;

import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxObject;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class XRepConfirmEntrust extends MxObject {

	protected StringProperty investorId = new SimpleStringProperty("");
	protected StringProperty investorSecId = new SimpleStringProperty("");
	protected StringProperty code = new SimpleStringProperty("");
	protected StringProperty name = new SimpleStringProperty("");
	protected StringProperty market = new SimpleStringProperty("");
	/**
	 * Numeric properties start at zero: side at 0, price and count at 0.0.
	 */
	protected IntegerProperty side = new SimpleIntegerProperty();
	protected DoubleProperty price = new SimpleDoubleProperty();
	protected DoubleProperty count = new SimpleDoubleProperty();
	/**
	 * Order and settlement type have no initial value, so getOrdType and getSettlType return null
	 * until they are set.
	 */
	protected ObjectProperty<MxNode> ordType = new SimpleObjectProperty<>();
	protected ObjectProperty<MxNode> settlType = new SimpleObjectProperty<>();
	/**
	 * The only property with non-empty starting text; every new entry defaults to this repo method
	 * until it is set.
	 */
	protected StringProperty repoWay = new SimpleStringProperty("双边回购");
	/**
	 * Dates, day count, interest and due amount are kept as text; nothing here parses or checks
	 * them.
	 */
	protected StringProperty firstDate = new SimpleStringProperty("");
	protected StringProperty duedate = new SimpleStringProperty("");
	protected StringProperty days = new SimpleStringProperty("");
	protected StringProperty repoInterest = new SimpleStringProperty("");
	protected StringProperty dueAmount = new SimpleStringProperty("");

	/**
	 * Returns the property itself so UI controls can bind or listen to it; these accessors are
	 * final, so subclasses reach the protected fields but cannot change this wiring.
	 */
	public final StringProperty investorIdProperty() {
		return this.investorId;
	}

	public final String getInvestorId() {
		return this.investorIdProperty().get();
	}

	public final void setInvestorId(final String investorId) {
		// Setting a property that is currently bound throws a RuntimeException under JavaFX rules,
		// so bound fields must be unbound before calling a setter.
		this.investorIdProperty().set(investorId);
	}

	public final StringProperty investorSecIdProperty() {
		return this.investorSecId;
	}

	public final String getInvestorSecId() {
		return this.investorSecIdProperty().get();
	}

	public final void setInvestorSecId(final String investorSecId) {
		this.investorSecIdProperty().set(investorSecId);
	}

	public final StringProperty codeProperty() {
		return this.code;
	}

	public final String getCode() {
		return this.codeProperty().get();
	}

	public final void setCode(final String code) {
		this.codeProperty().set(code);
	}

	public final StringProperty nameProperty() {
		return this.name;
	}

	public final String getName() {
		return this.nameProperty().get();
	}

	public final void setName(final String name) {
		this.nameProperty().set(name);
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

	public final DoubleProperty priceProperty() {
		return this.price;
	}

	public final double getPrice() {
		return this.priceProperty().get();
	}

	public final void setPrice(final double price) {
		this.priceProperty().set(price);
	}

	public final DoubleProperty countProperty() {
		return this.count;
	}

	public final double getCount() {
		return this.countProperty().get();
	}

	public final void setCount(final double count) {
		this.countProperty().set(count);
	}

	public final StringProperty firstDateProperty() {
		return this.firstDate;
	}

	public final String getFirstDate() {
		return this.firstDateProperty().get();
	}

	public final void setFirstDate(final String firstDate) {
		this.firstDateProperty().set(firstDate);
	}

	public final StringProperty duedateProperty() {
		return this.duedate;
	}

	public final String getDuedate() {
		return this.duedateProperty().get();
	}

	public final void setDuedate(final String duedate) {
		this.duedateProperty().set(duedate);
	}

	public final StringProperty daysProperty() {
		return this.days;
	}

	public final String getDays() {
		return this.daysProperty().get();
	}

	public final void setDays(final String days) {
		this.daysProperty().set(days);
	}

	public final StringProperty repoInterestProperty() {
		return this.repoInterest;
	}

	public final String getRepoInterest() {
		return this.repoInterestProperty().get();
	}

	public final void setRepoInterest(final String repoInterest) {
		this.repoInterestProperty().set(repoInterest);
	}

	public final StringProperty dueAmountProperty() {
		return this.dueAmount;
	}

	public final String getDueAmount() {
		return this.dueAmountProperty().get();
	}

	public final void setDueAmount(final String dueAmount) {
		this.dueAmountProperty().set(dueAmount);
	}

	/**
	 * Side is held as a plain int with no range check, so any value set here is accepted.
	 */
	public final IntegerProperty sideProperty() {
		return this.side;
	}

	public final int getSide() {
		return this.sideProperty().get();
	}

	public final void setSide(final int side) {
		this.sideProperty().set(side);
	}
	
	/**
	 * Holds an MxNode reference rather than a copy, so the same node object is shared with whoever
	 * supplied it.
	 */
	public final ObjectProperty<MxNode> settlTypeProperty() {
		return this.settlType;
	}

	public final MxNode getSettlType() {
		return this.settlTypeProperty().get();
	}

	public final void setSettlType(final MxNode settlType) {
		this.settlTypeProperty().set(settlType);
	}

	public final ObjectProperty<MxNode> ordTypeProperty() {
		return this.ordType;
	}

	public final MxNode getOrdType() {
		return this.ordTypeProperty().get();
	}

	public final void setOrdType(final MxNode ordType) {
		this.ordTypeProperty().set(ordType);
	}

	/**
	 * Exposed for binding like the others; a binding replaces the default text with the bound
	 * source's value.
	 */
	public final StringProperty repoWayProperty() {
		return this.repoWay;
	}

	public final String getRepoWay() {
		return this.repoWayProperty().get();
	}

	public final void setRepoWay(final String repoWay) {
		this.repoWayProperty().set(repoWay);
	}
}
