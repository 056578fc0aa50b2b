/*
 * Extends FundAccount with a few observable string fields for account linkage, settlement bank and
 * naming, each exposed through the usual JavaFX property, getter and setter trio; nothing here
 * computes or checks values.
 */
package cms.tmx.entity;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class CfetsFundAccount extends FundAccount {
    /**
     * All five fields start as empty strings, so getters return "" rather than null until a setter
     * runs.
     */
    private StringProperty parentAccntId = new SimpleStringProperty("");
    private StringProperty tradingDay = new SimpleStringProperty("");
    private StringProperty settlementBankName = new SimpleStringProperty("");
    private StringProperty cashAccountName = new SimpleStringProperty("");
    private StringProperty highValuePsc = new SimpleStringProperty("");

    /**
     * The property accessors return the live property objects, so bindings made through them see
     * every later set call.
     */
    public final StringProperty parentAccntIdProperty() {
        return this.parentAccntId;
    }

    public final java.lang.String getParentAccntId() {
        return this.parentAccntIdProperty().get();
    }

    /**
     * A null argument is stored as is, and the getter then returns null instead of the initial
     * empty string.
     */
    public final void setParentAccntId(final java.lang.String parentAccntId) {
        this.parentAccntIdProperty().set(parentAccntId);
    }

    public final StringProperty tradingDayProperty() {
        return this.tradingDay;
    }

    public final java.lang.String getTradingDay() {
        return this.tradingDayProperty().get();
    }

    public final void setTradingDay(final java.lang.String tradingDay) {
        this.tradingDayProperty().set(tradingDay);
    }

    public final StringProperty settlementBankNameProperty() {
        return this.settlementBankName;
    }

    public final java.lang.String getSettlementBankName() {
        return this.settlementBankNameProperty().get();
    }

    public final void setSettlementBankName(final java.lang.String settlementBankName) {
        this.settlementBankNameProperty().set(settlementBankName);
    }

    public final StringProperty cashAccountNameProperty() {
        return this.cashAccountName;
    }

    public final java.lang.String getCashAccountName() {
        return this.cashAccountNameProperty().get();
    }

    public final void setCashAccountName(final java.lang.String cashAccountName) {
        this.cashAccountNameProperty().set(cashAccountName);
    }

    public final StringProperty highValuePscProperty() {
        return this.highValuePsc;
    }

    public final java.lang.String getHighValuePsc() {
        return this.highValuePscProperty().get();
    }

    public final void setHighValuePsc(final java.lang.String highValuePsc) {
        this.highValuePscProperty().set(highValuePsc);
    }
}
