package cms.tmx.entity;

import cms.tmx.javafx.utils.FxUtils;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

/**
 * FundAccount extended with transfer amounts and the list of trade counters for the transfer form.
 */
public class TransferFundAccount extends FundAccount {

	/**
	 * Holds a reference shared with any source this object was copied from, not a copy of it.
	 */
	ObservableList<TradeCounter> listCounter = FxUtils.newList();
	
	private DoubleProperty fundOutAll = new SimpleDoubleProperty();
	
	private DoubleProperty jzAvailable = new SimpleDoubleProperty();

	private DoubleProperty fundOut = new SimpleDoubleProperty();

	private DoubleProperty fundIn = new SimpleDoubleProperty();

	private StringProperty reason = new SimpleStringProperty("");

	/**
	 * push, availId and fundId are plain fields, so no binding observes them.
	 */
	private String push;	
	
	private Integer availId;
	
	private Integer fundId;

	/**
	 * The superclass copies its own fields first. The transfer fields are copied only when the
	 * source is itself a TransferFundAccount.
	 */
	@Override
	public void update(Object obj) {
		super.update(obj);
		if (obj instanceof TransferFundAccount) {
			TransferFundAccount ccsFundAccnt = TransferFundAccount.class.cast(obj);
			update(ccsFundAccnt);
		}
	}

	/**
	 * fundId is not copied. The counter list is taken by reference, so both objects then share and
	 * edit the same list.
	 */
	private void update(final TransferFundAccount f) {
		setFundOutAll(f.getFundOutAll());
		setJzAvailable(f.getJzAvailable());
		setFundIn(f.getFundIn());
		setFundOut(f.getFundOut());
		setListCounter(f.getListCounter());
		setAvailId(f.getAvailId());
		setReason(f.getReason());
		setPush(f.getPush());
	}

	/**
	 * Equality and hashing come from FundAccount alone. The transfer fields never affect them.
	 */
	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		return super.equals(obj);
	}

	/**
	 * Sets the value of the {@link #jzAvailableProperty() jzAvailable} property.
	 *
	 * @param jzAvailable the new value
	 */
	public final void setJzAvailable(final double jzAvailable) {
		jzAvailableProperty().set(jzAvailable);
	}

	/**
	 * Gets the value of the {@link #jzAvailableProperty() jzAvailable} property.
	 *
	 * @return the value
	 */
	public final double getJzAvailable() {
		return jzAvailableProperty().get();
	}

	public final DoubleProperty jzAvailableProperty() {
		return this.jzAvailable;
	}

	/**
	 * Sets the value of the {@link #fundOutProperty() fundOut} property.
	 *
	 * @param fundOut the new value
	 */
	public final void setFundOut(final double fundOut) {
		fundOutProperty().set(fundOut);
	}

	/**
	 * Gets the value of the {@link #fundOutProperty() fundOut} property.
	 *
	 * @return the value
	 */
	public final double getFundOut() {
		return fundOutProperty().get();
	}

	public final DoubleProperty fundOutProperty() {
		return this.fundOut;
	}

	/**
	 * Sets the value of the {@link #fundInProperty() fundIn} property.
	 *
	 * @param fundIn the new value
	 */
	public final void setFundIn(final double fundIn) {
		fundInProperty().set(fundIn);
	}

	/**
	 * Gets the value of the {@link #fundInProperty() fundIn} property.
	 *
	 * @return the value
	 */
	public final double getFundIn() {
		return fundInProperty().get();
	}

	public final DoubleProperty fundInProperty() {
		return this.fundIn;
	}

	public ObservableList<TradeCounter> getListCounter() {
		return listCounter;
	}

	public void setListCounter(ObservableList<TradeCounter> listCounter) {
		this.listCounter = listCounter;
	}

	public Integer getAvailId() {
		return availId;
	}

	public void setAvailId(Integer availId) {
		this.availId = availId;
	}

	public Integer getFundId() {
		return fundId;
	}

	public void setFundId(Integer fundId) {
		this.fundId = fundId;
	}

	/**
	 * Sets the value of the {@link #reasonProperty() reason} property.
	 *
	 * @param reason
	 *            the new value
	 */
	public final void setReason(final String reason) {
		this.reasonProperty().set(reason);
	}

	/**
	 * Gets the value of the {@link #reasonProperty() reason} property.
	 *
	 * @return the value
	 */
	public final String getReason() {
		return this.reasonProperty().get();
	}

	public final StringProperty reasonProperty() {
		return this.reason;
	}

	/**
	 * Sets the value of the {@link #fundOutAllProperty() fundOutAll} property.
	 *
	 * @param fundOutAll the new value
	 */
	public final void setFundOutAll(final double fundOutAll) {
		fundOutAllProperty().set(fundOutAll);
	}

	/**
	 * Gets the value of the {@link #fundOutAllProperty() fundOutAll} property.
	 *
	 * @return the value
	 */
	public final double getFundOutAll() {
		return fundOutAllProperty().get();
	}

	public final DoubleProperty fundOutAllProperty() {
		return this.fundOutAll;
	}

	public String getPush() {
		return push;
	}

	public void setPush(String push) {
		this.push = push;
	}

	
}
