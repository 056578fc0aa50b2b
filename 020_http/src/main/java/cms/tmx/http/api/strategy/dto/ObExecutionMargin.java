/*
 * Holds one trade execution as a set of JavaFX observable properties, so UI controls can bind to
 * its fields; the instrument is kept as a plain reference. Values arrive through update(Object),
 * which picks a copy routine by the runtime type of the source: another ObExecutionMargin, an
 * Execution, or an XtExecution. The Execution and XtExecution sources have price and amount
 * rounded to three decimals and quantity cast to long, while a copy from another ObExecutionMargin
 * takes the values as they are. equals and hashCode depend only on the order id, execution id and
 * execDate, so records with the same ids but different prices compare equal.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.Instrument;
import cms.tmx.http.query.marginxt.XtExecution;
import cms.tmx.javafx.obj.MxObject;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ObExecutionMargin extends MxObject {
    /**
     * Not a property, so replacing it fires no change notification; it is package-private, so code
     * in the same package can reach it directly.
     */
    Instrument          instrument;

    /**
     * Starts as null, unlike the string properties, so getSide returns null until a side is set.
     */
    private ObjectProperty<Side>   side          = new SimpleObjectProperty<>();
    private LongProperty           lastQty       = new SimpleLongProperty(0);
    private DoubleProperty         lastPx        = new SimpleDoubleProperty(0);
    private DoubleProperty         lastAmount    = new SimpleDoubleProperty(0);
    /**
     * The string properties start as "" rather than null, but any setter or update can store null,
     * which equals and hashCode handle.
     */
    private StringProperty         execId        = new SimpleStringProperty("");
    private StringProperty         orderId       = new SimpleStringProperty("");
    private StringProperty         extOrderId    = new SimpleStringProperty("");
    private StringProperty         execTime      = new SimpleStringProperty("");
    /**
     * Plain String, not a property; it takes part in equals and hashCode but none of the update
     * routines writes it, so it keeps whatever value it already had.
     */
    private String                 execDate;
    private StringProperty         investorId    = new SimpleStringProperty("");
    private StringProperty         investorSecId = new SimpleStringProperty("");
    private StringProperty         unit          = new SimpleStringProperty("");
    private StringProperty         instructionId = new SimpleStringProperty("");
    private StringProperty         securityId    = new SimpleStringProperty("");
    private StringProperty         securityName  = new SimpleStringProperty("");
    private StringProperty         market        = new SimpleStringProperty("");
    private StringProperty         marketIndicator= new SimpleStringProperty("");

    /**
     * A fresh Instrument is created here, so getInstrument is non-null until setInstrument is
     * called with null.
     */
    public ObExecutionMargin() {
        instrument = new Instrument();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Combines the same three values that equals compares, with null counting as 0, which
        // keeps the hashCode and equals contract.
        final int prime = 31;
        int result = 1;
        // The current property values are read, so changing the order id, execution id or execDate
        // changes the hash; an instance in a hash-based collection must not have these changed
        // while it is stored.
        result = prime * result + ((orderId.get() == null) ? 0 : orderId.get().hashCode());
        result = prime * result + ((execId.get() == null)   ? 0 : execId.get().hashCode());
        result = prime * result + ((execDate == null) ? 0 : execDate.hashCode());
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison, so a subclass instance never equals an ObExecutionMargin even
        // with the same ids.
        if (getClass() != obj.getClass())
            return false;
        ObExecutionMargin other = (ObExecutionMargin) obj;
        // Each field follows the same pattern: both null matches, one null fails, otherwise
        // String.equals decides.
        if (orderId.get() == null) {
            if (other.orderId.get() != null)
                return false;
        } else if (!orderId.get().equals(other.orderId.get()))
            return false;
        if (execId.get() == null) {
            if (other.execId.get() != null)
                return false;
        } else if (!execId.get().equals(other.execId.get()))
            return false;
        if (execDate == null) {
            if (other.execDate != null)
                return false;
        } else if (!execDate.equals(other.execDate))
            return false;

        return true;
    }

    /**
     * A source of any other type, or null, fails every instanceof test and leaves this object
     * unchanged without error.
     */
    public void update(Object obj) {
        // Checked first, so an argument of this class is always copied without rounding.
        if (obj instanceof ObExecutionMargin) {
            ObExecutionMargin s = ObExecutionMargin.class.cast(obj);
            update(s);
        }
        else if (obj instanceof Execution) {
            Execution s = Execution.class.cast(obj);
            update(s);
        }
        else if (obj instanceof XtExecution) {
            XtExecution s = XtExecution.class.cast(obj);
            update(s);
        }
    }

    /**
     * Copies field by field through the setters, so listeners bound to these properties are
     * notified for each value that changes.
     */
    private void update(ObExecutionMargin s) {
        this.setOrderId(s.getOrderId());
        this.setExtOrderId(s.getExtOrderId());
        this.setSide(s.getSide());
        // Assigns the same Instrument reference, so both objects then share one Instrument and a
        // change made through either is seen by both.
        this.setInstrument(s.getInstrument());
        this.setExecId(s.getExecId());
        this.setLastAmount(s.getLastAmount());
        this.setLastPx(s.getLastPx());
        this.setExecTime(s.getExecTime());
        this.setLastQty(s.getLastQty());
        this.setInvestorId(s.getInvestorId());
        this.setInvestorSecId(s.getInvestorSecId());
        this.setUnit(s.getUnit());
        this.setInstructionId(s.getInstructionId());
        this.setSecurityId(s.getSecurityId());
        this.setSecurityName(s.getSecurityName());
        this.setMarket(s.getMarket());
        this.setMarketIndicator(s.getMarketIndicator());
    }

    /**
     * Same mapping as the ObExecutionMargin copy, but prices and amounts are rounded and the
     * quantity is converted.
     */
    private void update(Execution s) {
        this.setOrderId(s.getOrderId());
        this.setExtOrderId(s.getExtOrderId());
        this.setSide(s.getSide());
        this.setInstrument(s.getInstrument());
        this.setExecId(s.getExecId());
        // Rounds to three decimals, half up: 101.23456 becomes 101234.56, Math.round gives 101235,
        // and the division gives 101.235. Math.round saturates at Long.MAX_VALUE, so inputs above
        // about 9.2e15 are clamped.
        this.setLastAmount(((double)Math.round(s.getLastAmount() * 1000d) / 1000d));
        this.setLastPx(((double)Math.round(s.getLastPx() * 1000d) / 1000d));
        this.setExecTime(s.getExecTime());
        // The cast narrows the source quantity to long; if the source value is floating point, any
        // fraction is dropped toward zero, so 12.9 becomes 12.
        this.setLastQty((long) s.getLastQty());
        this.setInvestorId(s.getInvestorId());
        this.setInvestorSecId(s.getInvestorSecId());
        this.setInstructionId(s.getInstructionId());
        this.setUnit(s.getUnit());
        this.setSecurityId(s.getSecurityId());
        this.setSecurityName(s.getSecurityName());
        this.setMarket(s.getMarket());
        this.setMarketIndicator(s.getMarketIndicator());
    }

    /**
     * Field-for-field identical to the Execution routine, including the three-decimal rounding and
     * the long cast.
     */
    private void update(XtExecution s) {
        this.setOrderId(s.getOrderId());
        this.setExtOrderId(s.getExtOrderId());
        this.setSide(s.getSide());
        this.setInstrument(s.getInstrument());
        this.setExecId(s.getExecId());
        // Example: an amount of 2500.0004 becomes 2500000.4 after scaling, rounds to 2500000, and
        // is stored as 2500.0.
        this.setLastAmount(((double)Math.round(s.getLastAmount() * 1000d) / 1000d));
        this.setLastPx(((double)Math.round(s.getLastPx() * 1000d) / 1000d));
        this.setExecTime(s.getExecTime());
        this.setLastQty((long) s.getLastQty());
        this.setInvestorId(s.getInvestorId());
        this.setInvestorSecId(s.getInvestorSecId());
        this.setInstructionId(s.getInstructionId());
        this.setUnit(s.getUnit());
        this.setSecurityId(s.getSecurityId());
        this.setSecurityName(s.getSecurityName());
        this.setMarket(s.getMarket());
        this.setMarketIndicator(s.getMarketIndicator());
    }

    /**
     * The final accessors follow the JavaFX pattern: get and set go through the property object,
     * so bindings and listeners see every change.
     */
    public final ObjectProperty<Side> sideProperty() {
        return this.side;
    }

    public final cms.tmx.http.api.strategy.dto.Side getSide() {
        return this.sideProperty().get();
    }

    public final void setSide(final cms.tmx.http.api.strategy.dto.Side side) {
        this.sideProperty().set(side);
    }

    public final LongProperty lastQtyProperty() {
        return this.lastQty;
    }

    public final long getLastQty() {
        return this.lastQtyProperty().get();
    }

    public final void setLastQty(final long lastQty) {
        this.lastQtyProperty().set(lastQty);
    }

    public final DoubleProperty lastPxProperty() {
        return this.lastPx;
    }

    public final double getLastPx() {
        return this.lastPxProperty().get();
    }

    public final void setLastPx(final double lastPx) {
        this.lastPxProperty().set(lastPx);
    }

    public final DoubleProperty lastAmountProperty() {
        return this.lastAmount;
    }

    public final double getLastAmount() {
        return this.lastAmountProperty().get();
    }

    public final void setLastAmount(final double lastAmount) {
        this.lastAmountProperty().set(lastAmount);
    }

    public final StringProperty execIdProperty() {
        return this.execId;
    }

    public final java.lang.String getExecId() {
        return this.execIdProperty().get();
    }

    public final void setExecId(final java.lang.String execId) {
        this.execIdProperty().set(execId);
    }

    public final StringProperty orderIdProperty() {
        return this.orderId;
    }

    /**
     * Returns the value held by the current orderId property, which is also the first value used
     * by equals and hashCode.
     */
    public final java.lang.String getOrderId() {
        return this.orderIdProperty().get();
    }

    public final void setOrderId(final java.lang.String orderId) {
        this.orderIdProperty().set(orderId);
    }

    public final StringProperty execTimeProperty() {
        return this.execTime;
    }

    public final java.lang.String getExecTime() {
        return this.execTimeProperty().get();
    }

    public final void setExecTime(final java.lang.String execTime) {
        this.execTimeProperty().set(execTime);
    }

    public final StringProperty investorIdProperty() {
        return this.investorId;
    }

    public final java.lang.String getInvestorId() {
        return this.investorIdProperty().get();
    }

    public final void setInvestorId(final java.lang.String investorId) {
        this.investorIdProperty().set(investorId);
    }

    /**
     * Returns the stored reference itself, so changes made to the returned Instrument affect this
     * object.
     */
    public Instrument getInstrument() {
        return instrument;
    }

    public void setInstrument(Instrument instrument) {
        this.instrument = instrument;
    }

    /**
     * Replaces the property object itself rather than its value; listeners or bindings on the old
     * property see no later changes, while getExecId, equals and hashCode read the new one.
     */
    public void setExecId(StringProperty execId) {
        this.execId = execId;
    }

    /**
     * The remaining property triples work the same way as the ones above, with each getter reading
     * and each setter writing the matching property.
     */
    public final StringProperty investorSecIdProperty() {
        return this.investorSecId;
    }

    public final java.lang.String getInvestorSecId() {
        return this.investorSecIdProperty().get();
    }

    public final void setInvestorSecId(final java.lang.String investorSecId) {
        this.investorSecIdProperty().set(investorSecId);
    }

    public final StringProperty unitProperty() {
        return this.unit;
    }

    public final java.lang.String getUnit() {
        return this.unitProperty().get();
    }

    public final void setUnit(final java.lang.String unit) {
        this.unitProperty().set(unit);
    }

    public final StringProperty instructionIdProperty() {
        return this.instructionId;
    }

    public final java.lang.String getInstructionId() {
        return this.instructionIdProperty().get();
    }

    public final void setInstructionId(final java.lang.String instructionId) {
        this.instructionIdProperty().set(instructionId);
    }

    public final StringProperty extOrderIdProperty() {
        return this.extOrderId;
    }

    public final java.lang.String getExtOrderId() {
        return this.extOrderIdProperty().get();
    }

    public final void setExtOrderId(final java.lang.String extOrderId) {
        this.extOrderIdProperty().set(extOrderId);
    }

    public final StringProperty securityIdProperty() {
        return this.securityId;
    }

    public final java.lang.String getSecurityId() {
        return this.securityIdProperty().get();
    }

    public final void setSecurityId(final java.lang.String securityId) {
        this.securityIdProperty().set(securityId);
    }

    public final StringProperty securityNameProperty() {
        return this.securityName;
    }

    public final java.lang.String getSecurityName() {
        return this.securityNameProperty().get();
    }

    public final void setSecurityName(final java.lang.String securityName) {
        this.securityNameProperty().set(securityName);
    }

    public final StringProperty marketProperty() {
        return this.market;
    }

    public final java.lang.String getMarket() {
        return this.marketProperty().get();
    }

    public final void setMarket(final java.lang.String market) {
        this.marketProperty().set(market);
    }

    public final StringProperty marketIndicatorProperty() {
        return this.marketIndicator;
    }

    public final java.lang.String getMarketIndicator() {
        return this.marketIndicatorProperty().get();
    }

    /**
     * Setting the same string again does not notify change listeners, because a JavaFX string
     * property only fires when the value differs.
     */
    public final void setMarketIndicator(final java.lang.String marketIndicator) {
        this.marketIndicatorProperty().set(marketIndicator);
    }
}
