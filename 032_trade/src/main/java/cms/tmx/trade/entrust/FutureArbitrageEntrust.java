/*
 * Holds the security, security name, market, price, side and quantity of a futures arbitrage
 * entrust as JavaFX properties. Each property has an accessor plus a get/set pair that reads and
 * writes through it, so bound controls and code share one value. Unlike the other entrusts here,
 * it extends no entrust base and has no submit, so it only carries values.
 */
package cms.tmx.trade.entrust;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class FutureArbitrageEntrust {
    protected StringProperty sec;
    protected StringProperty secName;
    protected StringProperty market;
    protected DoubleProperty price;
    /**
     * Side is a plain int code; the close entrusts here set theirs from BsDict constants.
     */
    protected IntegerProperty side;
    protected LongProperty quantity;

    /**
     * String properties start empty rather than null and numeric ones start at zero, so a fresh
     * object's getters never return null.
     */
    public FutureArbitrageEntrust() {
        this.sec = new SimpleStringProperty("");
        this.secName = new SimpleStringProperty("");
        this.market = new SimpleStringProperty("");
        this.price = new SimpleDoubleProperty();
        this.side = new SimpleIntegerProperty();
        this.quantity = new SimpleLongProperty();
    }

    /**
     * The accessors are final, so a subclass cannot route reads and writes away from the backing
     * property.
     */
    public final StringProperty secProperty() {
        return this.sec;
    }

    public final String getSec() {
        return this.secProperty().get();
    }

    public final void setSec(String sec) {
        this.secProperty().set(sec);
    }

    public final StringProperty secNameProperty() {
        return this.secName;
    }

    public final String getSecName() {
        return this.secNameProperty().get();
    }

    public final void setSecName(String secName) {
        this.secNameProperty().set(secName);
    }

    public final StringProperty marketProperty() {
        return this.market;
    }

    public final String getMarket() {
        return this.marketProperty().get();
    }

    public final void setMarket(String market) {
        this.marketProperty().set(market);
    }

    public final DoubleProperty priceProperty() {
        return this.price;
    }

    public final double getPrice() {
        return this.priceProperty().get();
    }

    public final void setPrice(double price) {
        this.priceProperty().set(price);
    }

    public final IntegerProperty sideProperty() {
        return this.side;
    }

    public final int getSide() {
        return this.sideProperty().get();
    }

    public final void setSide(int side) {
        this.sideProperty().set(side);
    }

    public final LongProperty quantityProperty() {
        return this.quantity;
    }

    public final long getQuantity() {
        return this.quantityProperty().get();
    }

    public final void setQuantity(long quantity) {
        this.quantityProperty().set(quantity);
    }
}
