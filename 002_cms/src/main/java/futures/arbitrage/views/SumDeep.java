/*
 * A JavaFX bean holding a code string and six integer counters as observable properties, each with
 * a property accessor, a getter and a setter, so that table columns can bind to them. Every getter
 * and setter goes through its property accessor, so a change made by either route fires the
 * property's listeners.
 */
package futures.arbitrage.views;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Package-private, so it can be used only from this views package. The code starts as an empty
 * string and every counter starts at 0.
 */
class SumDeep {
    private StringProperty code = new SimpleStringProperty("");
    private IntegerProperty buy = new SimpleIntegerProperty();
    private IntegerProperty sell = new SimpleIntegerProperty();
    private IntegerProperty sub = new SimpleIntegerProperty();
    private IntegerProperty active = new SimpleIntegerProperty();
    private IntegerProperty passive = new SimpleIntegerProperty();
    private IntegerProperty diff = new SimpleIntegerProperty();

    /**
     * Only the code is set, and the six counters keep their initial value of 0 until their setters
     * are called.
     */
    SumDeep(String code) {
        // 先不设置其他具体的值
        setCode(code);
    }

    /**
     * Sets the code first and then every counter in declaration order. Each call goes through the
     * property setters.
     */
    SumDeep(String code, int buy, int sell, int sub, int active, int passive, int diff) {
        setCode(code);
        setBuy(buy);
        setSell(sell);
        setSub(sub);
        setActive(active);
        setPassive(passive);
        setDiff(diff);
    }

    /**
     * Returns the live property object itself, so a binding made on it follows later calls to
     * setCode.
     */
    public final StringProperty codeProperty() {
        return this.code;
    }

    public final String getCode() {
        return this.codeProperty().get();
    }

    public final void setCode(final String code) {
        this.codeProperty().set(code);
    }

    public final IntegerProperty buyProperty() {
        return this.buy;
    }

    public final int getBuy() {
        return this.buyProperty().get();
    }

    public final void setBuy(final int buy) {
        this.buyProperty().set(buy);
    }

    public final IntegerProperty sellProperty() {
        return this.sell;
    }

    public final int getSell() {
        return this.sellProperty().get();
    }

    public final void setSell(final int sell) {
        this.sellProperty().set(sell);
    }

    public final IntegerProperty subProperty() {
        return this.sub;
    }

    public final int getSub() {
        return this.subProperty().get();
    }

    public final void setSub(final int sub) {
        this.subProperty().set(sub);
    }

    public final IntegerProperty activeProperty() {
        return this.active;
    }

    public final int getActive() {
        return this.activeProperty().get();
    }

    public final void setActive(final int active) {
        this.activeProperty().set(active);
    }

    public final IntegerProperty passiveProperty() {
        return this.passive;
    }

    public final int getPassive() {
        return this.passiveProperty().get();
    }

    public final void setPassive(final int passive) {
        this.passiveProperty().set(passive);
    }

    public final IntegerProperty diffProperty() {
        return this.diff;
    }

    public final int getDiff() {
        return this.diffProperty().get();
    }

    public final void setDiff(final int diff) {
        this.diffProperty().set(diff);
    }
}
