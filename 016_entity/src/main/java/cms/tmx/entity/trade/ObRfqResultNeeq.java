/*
 * Holds one request-for-quote result as JavaFX observable properties, filled from an RfqResult or
 * by copying another row of this type. The update(Object) entry point checks the runtime type and
 * routes to one of two typed overloads; any other type is ignored. The RfqResult path flattens
 * nested data into strings: it resets the identity fields, reads the instrument and underlying
 * when present, formats a quantity range, and rounds the price to two decimals. Each field then
 * has the usual property, getter and setter trio, so observers see every change made through a
 * setter.
 */
package cms.tmx.entity.trade;

import cms.tmx.http.api.Instrument;
import cms.tmx.http.neeq.RfqResult;
import cms.tmx.javafx.obj.MxObject;
import cms.tmx.utils.StringUtils;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ObRfqResultNeeq extends MxObject {

	/**
	 * Every string property starts as "" and the price as 0, so the getters return those values
	 * until an update runs.
	 */
	private StringProperty							instrumentId			= new SimpleStringProperty("");
	private StringProperty							securityId				= new SimpleStringProperty("");
	private StringProperty							securityName			= new SimpleStringProperty("");
	private StringProperty							securityGroup			= new SimpleStringProperty("");
	private StringProperty							accntId					= new SimpleStringProperty("");
	private StringProperty							cashAccntId				= new SimpleStringProperty("");
	private StringProperty							secAccntId				= new SimpleStringProperty("");
	private Instrument								instrument;
	private Instrument								underlying;
	private StringProperty							status					= new SimpleStringProperty("");

	/**
	 * Stored as already formatted text, "min—max", not as two numbers, so it cannot be compared or
	 * summed numerically.
	 */
	private StringProperty							qtyRange				= new SimpleStringProperty("");
	private StringProperty							execId					= new SimpleStringProperty("");
	private DoubleProperty							price					= new SimpleDoubleProperty(0);
	private StringProperty							tradeDate				= new SimpleStringProperty("");
	private StringProperty							tradeTime				= new SimpleStringProperty("");
	private StringProperty							investorId				= new SimpleStringProperty("");
	private StringProperty							investorSecId			= new SimpleStringProperty("");
	private StringProperty							text					= new SimpleStringProperty("");

	/**
	 * Dispatches on the runtime type; null or any other type falls through both checks and leaves
	 * the row unchanged.
	 */
	public void update(Object obj) {
		if (obj instanceof RfqResult) {
			RfqResult rfq = (RfqResult) obj;
			// The static type here is RfqResult, so Java picks the typed overload and this is not
			// a recursive call to update(Object).
			update(rfq);
		} else if (obj instanceof ObRfqResultNeeq) {
			ObRfqResultNeeq rfq = (ObRfqResultNeeq) obj;
			update(rfq);

		}
	}

	/**
	 * Maps a RfqResult onto this row; optional nested objects are null-checked, while the
	 * remaining getters are called directly.
	 */
	public void update(RfqResult r) {
		// Clears the three identity fields first so values from an earlier update do not survive
		// when this result has no instrument or underlying.
		setInstrumentId("");
		setSecurityName("");
		setSecurityId("");
		if (r.getInstrument() != null) {
			// A null security id becomes "", but the symbol below is copied as is, so securityName
			// can still end up null.
			this.setInstrumentId(r.getInstrument().getSecurityId() == null ? "" : r.getInstrument().getSecurityId());
			setSecurityName(r.getInstrument().getSymbol());
		}
		if (r.getUnderlying() != null) {
			// securityId comes from the underlying, whereas instrumentId above comes from the
			// instrument itself.
			setSecurityId(r.getUnderlying().getSecurityId() == null ? "" : r.getUnderlying().getSecurityId());
		}
		// The group is a fixed label for every result mapped here and is not read from the
		// RfqResult.
		setSecurityGroup("精选层");
		// Stores the status's description text, not its code.
		setStatus(r.getStatus().getDes());
		setAccntId(r.getAccntId());
		setCashAccntId(r.getCashAccntId());
		setExecId(r.getExecId());
		setSecAccntId(r.getSecAccntId());

		// Each bound is turned to text by StringUtils.toStr with 1 as its second argument, then
		// joined with a dash, e.g. texts "100" and "500" give "100—500".
		String min = StringUtils.toStr(r.getMinQty(), 1);
		String max = StringUtils.toStr(r.getMaxQty(), 1);
		setQtyRange(min + "—" + max);

		setTradeDate(r.getTradeDate());
		setTradeTime(r.getTradeTime());
		setInvestorId(r.getInvestorId());
		setInvestorSecId(r.getInvestorSecId());
		setText(r.getText());
		// Rounds half up to two decimals: 12.3456 becomes 1234.56, Math.round gives 1235, and
		// dividing by 100.0 gives 12.35.
		setPrice(Math.round(r.getPrice() * 100) / 100.0);
	}

	/**
	 * Copies every displayed field from another row; the price is taken as is because that row
	 * already rounded it.
	 */
	public void update(ObRfqResultNeeq r) {
		setInstrumentId(r.getInstrumentId());
		setSecurityId(r.getSecurityId());
		setSecurityName(r.getSecurityName());
		setSecurityGroup(r.getSecurityGroup());
		setStatus(r.getStatus());
		setAccntId(r.getAccntId());
		setCashAccntId(r.getCashAccntId());
		setExecId(r.getExecId());
		setSecAccntId(r.getSecAccntId());
		setPrice(r.getPrice());
		setQtyRange(r.getQtyRange());
		setTradeDate(r.getTradeDate());
		setTradeTime(r.getTradeTime());
		setInvestorId(r.getInvestorId());
		setInvestorSecId(r.getInvestorSecId());
		setText(r.getText());
	}

	public final StringProperty accntIdProperty() {
		return this.accntId;
	}

	public final String getAccntId() {
		return this.accntIdProperty().get();
	}

	public final void setAccntId(final String accntId) {
		this.accntIdProperty().set(accntId);
	}

	public final StringProperty cashAccntIdProperty() {
		return this.cashAccntId;
	}

	public final String getCashAccntId() {
		return this.cashAccntIdProperty().get();
	}

	public final void setCashAccntId(final String cashAccntId) {
		this.cashAccntIdProperty().set(cashAccntId);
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

	public final StringProperty execIdProperty() {
		return this.execId;
	}

	public final String getExecId() {
		return this.execIdProperty().get();
	}

	public final void setExecId(final String execId) {
		this.execIdProperty().set(execId);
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

	public final StringProperty tradeDateProperty() {
		return this.tradeDate;
	}

	public final String getTradeDate() {
		return this.tradeDateProperty().get();
	}

	public final void setTradeDate(final String tradeDate) {
		this.tradeDateProperty().set(tradeDate);
	}

	public final StringProperty tradeTimeProperty() {
		return this.tradeTime;
	}

	public final String getTradeTime() {
		return this.tradeTimeProperty().get();
	}

	public final void setTradeTime(final String tradeTime) {
		this.tradeTimeProperty().set(tradeTime);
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

	public final StringProperty investorSecIdProperty() {
		return this.investorSecId;
	}

	public final String getInvestorSecId() {
		return this.investorSecIdProperty().get();
	}

	public final void setInvestorSecId(final String investorSecId) {
		this.investorSecIdProperty().set(investorSecId);
	}

	public final StringProperty textProperty() {
		return this.text;
	}

	public final String getText() {
		return this.textProperty().get();
	}

	public final void setText(final String text) {
		this.textProperty().set(text);
	}

	public final StringProperty instrumentIdProperty() {
		return this.instrumentId;
	}

	public final String getInstrumentId() {
		return this.instrumentIdProperty().get();
	}

	public final void setInstrumentId(final String instrumentId) {
		this.instrumentIdProperty().set(instrumentId);
	}

	public final StringProperty securityIdProperty() {
		return this.securityId;
	}

	/**
	 * The only getter that turns a null value into "", so callers of getSecurityId never get null
	 * even after setSecurityId(null).
	 */
	public final String getSecurityId() {
		return this.securityIdProperty().get() == null ? "" : this.securityIdProperty().get();
	}

	public final void setSecurityId(final String securityId) {
		this.securityIdProperty().set(securityId);
	}

	public final StringProperty securityNameProperty() {
		return this.securityName;
	}

	public final String getSecurityName() {
		return this.securityNameProperty().get();
	}

	public final void setSecurityName(final String securityName) {
		this.securityNameProperty().set(securityName);
	}

	public final StringProperty securityGroupProperty() {
		return this.securityGroup;
	}

	public final String getSecurityGroup() {
		return this.securityGroupProperty().get();
	}

	public final void setSecurityGroup(final String securityGroup) {
		this.securityGroupProperty().set(securityGroup);
	}

	public final StringProperty statusProperty() {
		return this.status;
	}

	public final String getStatus() {
		return this.statusProperty().get();
	}

	public final void setStatus(final String status) {
		this.statusProperty().set(status);
	}

	public final StringProperty qtyRangeProperty() {
		return this.qtyRange;
	}

	public final String getQtyRange() {
		return this.qtyRangeProperty().get();
	}

	public final void setQtyRange(final String qtyRange) {
		this.qtyRangeProperty().set(qtyRange);
	}

}
