/*
 * Decides whether a security account may trade a chosen security. It keeps the result as a plain
 * auth flag plus an observable desc text. checkAuth picks the rule from market and code: XSHG
 * codes starting with 787 need business control K, XSHE growth-board items need E, and everything
 * else is allowed.
 */
package cms.tmx.entity.trade;

import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.RefItem;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class NewStockAuth {

    public static final String YES = "有权限";
    public static final String NO_KEC = "无科创板权限";
    public static final String NO_GEM = "无创业板权限";
    public static final String BUSINESS_CTRL_K = "K";
    public static final String BUSINESS_CTRL_E = "E";

    private boolean auth = true;

    private StringProperty desc = new SimpleStringProperty("");

    /**
     * Copies both the flag and the text from another instance, so a bound instance can be
     * refreshed in place.
     */
    public void update(NewStockAuth auth) {
        setAuth(auth.isAuth());
        setDesc(auth.getDesc());
    }

    public void checkAuth(RefItem refItem, SecAccount secAcc) {
        // With no selection the state resets to allowed with empty text, unlike setCommont, which
        // shows YES.
        if (refItem == null) {
            clear();
            return;
        }
        String code = refItem.getCode();
        String market = refItem.getMarket();
        // The market is checked first, so code is read only for XSHG. On the two restricted
        // branches secAcc and its business control string must be non-null.
        if ("XSHG".equals(market) && code.startsWith("787")) {
            // Permission holds when the control string contains the letter; for example, "KE"
            // grants both boards.
            setKEC(secAcc.getBusinessCtrl().contains(BUSINESS_CTRL_K));
        } else if ("XSHE".equals(refItem.getMarket()) && refItem.isGem()) {
            setGEM(secAcc.getBusinessCtrl().contains(BUSINESS_CTRL_E));
        } else {
            setCommont();
        }
    }

    public void setKEC(boolean auth) {
        setAuth(auth);
        setDesc(auth ? YES : NO_KEC);
    }

    public void setGEM(boolean auth) {
        setAuth(auth);
        setDesc(auth ? YES : NO_GEM);
    }

    public void setCommont() {
        setAuth(true);
        setDesc(YES);
    }

    public void clear() {
        setAuth(true);
        setDesc("");
    }

    /**
     * Returns desc, so a list or combo box shows the verdict text.
     */
    @Override
    public String toString() {
        return getDesc();
    }

    public boolean isAuth() {
        return auth;
    }

    public void setAuth(boolean auth) {
        this.auth = auth;
    }

    public final StringProperty descProperty() {
        return this.desc;
    }

    public final String getDesc() {
        return this.descProperty().get();
    }

    public final void setDesc(final String desc) {
        this.descProperty().set(desc);
    }
}
