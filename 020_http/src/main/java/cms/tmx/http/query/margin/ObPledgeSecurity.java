/*
 * Observable JavaFX row for a pledge security, holding market, id, name and pledge rate in
 * properties so that bound views follow changes. update fills it by copying all four fields from
 * another ObPledgeSecurity or from an XtPledgeSecurity. Identity rests on market plus security id
 * alone, so two rows for the same security with different names or rates are equal and hash alike.
 * The strings start as empty strings and the rate starts at 0 until a copy runs.
 */
package cms.tmx.http.query.margin;

import cms.tmx.http.query.marginxt.XtPledgeSecurity;
import cms.tmx.javafx.obj.MxObject;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ObPledgeSecurity extends MxObject {


    private StringProperty market         = new SimpleStringProperty("");
    private StringProperty securityId         = new SimpleStringProperty("");
    private StringProperty securityName         = new SimpleStringProperty("");
    private DoubleProperty pledgeRate  = new SimpleDoubleProperty(0);

    /**
     * Folds the two key fields with the usual 31-multiplier scheme and takes 0 for a null value;
     * e.g. both null gives 31*(31*1+0)+0 = 961. It must use the same fields as equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (market.get() == null ? 0 : market.get().hashCode());
        result = prime * result + (securityId.get() == null ? 0 : securityId.get().hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        // Only market and securityId are compared, and each comparison tolerates null, so two
        // nulls match; name and pledge rate are not compared.
        ObPledgeSecurity other = (ObPledgeSecurity) obj;
        if (market.get() == null) {
            if (other.market.get() != null) {
                return false;
            }
        } else if (!market.get().equals(other.market.get())) {
            return false;
        }
        if (securityId.get() == null) {
            if (other.securityId.get() != null) {
                return false;
            }
        } else if (!securityId.get().equals(other.securityId.get())) {
            return false;
        }
        return true;
    }

    /**
     * Inputs of any other type, including null, are ignored without error. Each call below picks
     * the private overload from p's static type, so the first branch copies fields instead of
     * recursing.
     */
    @Override
    public void update(Object obj) {
        if (obj instanceof ObPledgeSecurity) {
            ObPledgeSecurity p = ObPledgeSecurity.class.cast(obj);
            update(p);
        } else if (obj instanceof XtPledgeSecurity) {
            XtPledgeSecurity p = XtPledgeSecurity.class.cast(obj);
            update(p);
        }
    }

    /**
     * Each setter notifies its own property's listeners, so an observer can see a half-copied row
     * between these calls.
     */
    private void update(XtPledgeSecurity p) {
        setMarket(p.getMarket());
        setPledgeRate(p.getPledgeRate());
        setSecurityId(p.getSecurityId());
        setSecurityName(p.getSecurityName());
    }

    private void update(ObPledgeSecurity p) {
        setMarket(p.getMarket());
        setPledgeRate(p.getPledgeRate());
        setSecurityId(p.getSecurityId());
        setSecurityName(p.getSecurityName());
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


    public final DoubleProperty pledgeRateProperty() {
        return this.pledgeRate;
    }


    public final double getPledgeRate() {
        return this.pledgeRateProperty().get();
    }


    public final void setPledgeRate(final double pledgeRate) {
        this.pledgeRateProperty().set(pledgeRate);
    }

}
