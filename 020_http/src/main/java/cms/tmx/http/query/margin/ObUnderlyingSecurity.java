/*
 * Observable JavaFX row for a margin-trading underlying security: market, id, name, two credit
 * control codes, and the fund and security margin rates. update copies all seven fields from
 * another row, from an UnderlyingSecurityQuery or from an XtUnderlyingSecurity. setExtraFields
 * then rewrites market and both control fields in place with the display texts that MarketUtils
 * and MarginStatus return. unique keys the row by security id followed by market, so its result
 * changes once setExtraFields has replaced the market. Strings start empty and rates start at 0.
 */
package cms.tmx.http.query.margin;

import cms.tmx.http.query.marginxt.XtUnderlyingSecurity;
import cms.tmx.http.statement.api.MarginStatus;
import cms.tmx.javafx.obj.MxObject;
import cms.tmx.utils.MarketUtils;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ObUnderlyingSecurity extends MxObject {


    private StringProperty market         = new SimpleStringProperty("");
    private StringProperty securityId         = new SimpleStringProperty("");
    private StringProperty securityName         = new SimpleStringProperty("");
    /**
     * Hold raw credit control codes until setExtraFields swaps in their MarginStatus descriptions.
     */
    private StringProperty creditFundCtrl         = new SimpleStringProperty("");
    private StringProperty creditSecCtrl         = new SimpleStringProperty("");
    private DoubleProperty marginRateFund  = new SimpleDoubleProperty(0);
    private DoubleProperty marginRateSec  = new SimpleDoubleProperty(0);

    /**
     * Dispatches on the runtime type; any other argument, null included, leaves the row unchanged.
     * Each call resolves to a private overload through the local variable's static type, so none
     * of them recurse into this method.
     */
    @Override
    public void update(Object t) {
        if (t instanceof ObUnderlyingSecurity) {
            ObUnderlyingSecurity u = ObUnderlyingSecurity.class.cast(t);
            update(u);
        } else if (t instanceof UnderlyingSecurityQuery) {
            UnderlyingSecurityQuery u = UnderlyingSecurityQuery.class.cast(t);
            update(u);
        } else if (t instanceof XtUnderlyingSecurity) {
            XtUnderlyingSecurity u = XtUnderlyingSecurity.class.cast(t);
            update(u);
        }
    }

    /**
     * Joins id and market with no separator; e.g. id 600000 with market SH gives 600000SH.
     * String.valueOf turns a null id into the text null, and StringBuilder appends a null market
     * as null too.
     */
    @Override
    public String unique() {
        return new StringBuilder(String.valueOf(getSecurityId()))
        .append(getMarket())
        .toString();
    }

    /**
     * Converts the stored codes to display text in place, so the raw market and control codes are
     * gone afterwards. A second call feeds the already converted text back into the lookups.
     */
    @Override
    public void setExtraFields() {

        setMarket(MarketUtils.getMarketNameById(getMarket()));


        setCreditFundCtrl(MarginStatus.getDesByCode(getCreditFundCtrl()));
        setCreditSecCtrl(MarginStatus.getDesByCode(getCreditSecCtrl()));

    }

    /**
     * Copies every field as it stands, which includes the already converted market and control
     * texts if the source has run setExtraFields.
     */
    private void update(ObUnderlyingSecurity u) {
        setCreditFundCtrl(u.getCreditFundCtrl());
        setCreditSecCtrl(u.getCreditSecCtrl());
        setMarginRateFund(u.getMarginRateFund());
        setMarginRateSec(u.getMarginRateSec());
        setMarket(u.getMarket());
        setSecurityId(u.getSecurityId());
        setSecurityName(u.getSecurityName());
    }

    /**
     * Makes the same field-by-field copy from the plain query object.
     */
    private void update(UnderlyingSecurityQuery u) {
        setCreditFundCtrl(u.getCreditFundCtrl());
        setCreditSecCtrl(u.getCreditSecCtrl());
        setMarginRateFund(u.getMarginRateFund());
        setMarginRateSec(u.getMarginRateSec());
        setMarket(u.getMarket());
        setSecurityId(u.getSecurityId());
        setSecurityName(u.getSecurityName());
    }

    /**
     * Matches the other copies, except that the name is taken from the source's getSymbol.
     */
    private void update(XtUnderlyingSecurity u) {
        setCreditFundCtrl(u.getCreditFundCtrl());
        setCreditSecCtrl(u.getCreditSecCtrl());
        setMarginRateFund(u.getMarginRateFund());
        setMarginRateSec(u.getMarginRateSec());
        setMarket(u.getMarket());
        setSecurityId(u.getSecurityId());
        setSecurityName(u.getSymbol());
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


    public final StringProperty creditFundCtrlProperty() {
        return this.creditFundCtrl;
    }


    public final java.lang.String getCreditFundCtrl() {
        return this.creditFundCtrlProperty().get();
    }


    public final void setCreditFundCtrl(final java.lang.String creditFundCtrl) {
        this.creditFundCtrlProperty().set(creditFundCtrl);
    }


    public final StringProperty creditSecCtrlProperty() {
        return this.creditSecCtrl;
    }


    public final java.lang.String getCreditSecCtrl() {
        return this.creditSecCtrlProperty().get();
    }


    public final void setCreditSecCtrl(final java.lang.String creditSecCtrl) {
        this.creditSecCtrlProperty().set(creditSecCtrl);
    }


    public final DoubleProperty marginRateFundProperty() {
        return this.marginRateFund;
    }


    public final double getMarginRateFund() {
        return this.marginRateFundProperty().get();
    }


    public final void setMarginRateFund(final double marginRateFund) {
        this.marginRateFundProperty().set(marginRateFund);
    }


    public final DoubleProperty marginRateSecProperty() {
        return this.marginRateSec;
    }


    public final double getMarginRateSec() {
        return this.marginRateSecProperty().get();
    }


    public final void setMarginRateSec(final double marginRateSec) {
        this.marginRateSecProperty().set(marginRateSec);
    }

}
