/*
 * Plain-field form of an underlying-security row, as listed in GetUnderlyingSecuritysResp and
 * copied by ObUnderlyingSecurity. It has the same seven fields, the same unique key and the same
 * setExtraFields conversion, but keeps them in ordinary fields with no change notification. Its
 * update accepts only another UnderlyingSecurityQuery. String fields start null and rates start at
 * 0.0.
 */
package cms.tmx.http.query.margin;

import cms.tmx.http.statement.api.MarginStatus;
import cms.tmx.javafx.obj.MxObject;
import cms.tmx.utils.MarketUtils;

public class UnderlyingSecurityQuery extends MxObject {
    private String market;
    private String securityId;
    private String securityName;
    private String creditFundCtrl;
    private String creditSecCtrl;
    private double marginRateFund;
    private double marginRateSec;

    /**
     * Any other argument type, or null, is ignored without error; the call below binds to the
     * private overload and not back to this method.
     */
    @Override
    public void update(Object t) {
        if (t instanceof UnderlyingSecurityQuery) {
            final UnderlyingSecurityQuery u = UnderlyingSecurityQuery.class.cast(t);
            update(u);
        }
    }

    /**
     * The key is the id followed by the market with no separator, e.g. 600000 and SH give
     * 600000SH; a null id appears as the text null.
     */
    @Override
    public String unique() {
        return new StringBuilder(String.valueOf(getSecurityId()))
        .append(getMarket())
        .toString();
    }

    /**
     * Overwrites the market and both control codes with their display texts, so the codes are lost
     * and unique returns a different key afterwards.
     */
    @Override
    public void setExtraFields() {
        setMarket(MarketUtils.getMarketNameById(getMarket()));
        setCreditFundCtrl(MarginStatus.getDesByCode(getCreditFundCtrl()));
        setCreditSecCtrl(MarginStatus.getDesByCode(getCreditSecCtrl()));
    }

    private void update(UnderlyingSecurityQuery u) {
        setCreditFundCtrl(u.getCreditFundCtrl());
        setCreditSecCtrl(u.getCreditSecCtrl());
        setMarginRateFund(u.getMarginRateFund());
        setMarginRateSec(u.getMarginRateSec());
        setMarket(u.getMarket());
        setSecurityId(u.getSecurityId());
        setSecurityName(u.getSecurityName());
    }

    public String getMarket() {
        return market;
    }

    public void setMarket(final String market) {
        this.market = market;
    }

    public String getSecurityId() {
        return securityId;
    }

    public void setSecurityId(final String securityId) {
        this.securityId = securityId;
    }

    public String getSecurityName() {
        return securityName;
    }

    public void setSecurityName(final String securityName) {
        this.securityName = securityName;
    }

    public String getCreditFundCtrl() {
        return creditFundCtrl;
    }

    public void setCreditFundCtrl(final String creditFundCtrl) {
        this.creditFundCtrl = creditFundCtrl;
    }

    public String getCreditSecCtrl() {
        return creditSecCtrl;
    }

    public void setCreditSecCtrl(final String creditSecCtrl) {
        this.creditSecCtrl = creditSecCtrl;
    }

    public double getMarginRateFund() {
        return marginRateFund;
    }

    public void setMarginRateFund(final double marginRateFund) {
        this.marginRateFund = marginRateFund;
    }

    public double getMarginRateSec() {
        return marginRateSec;
    }

    public void setMarginRateSec(final double marginRateSec) {
        this.marginRateSec = marginRateSec;
    }

}
