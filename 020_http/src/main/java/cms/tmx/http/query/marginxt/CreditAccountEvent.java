/*
 * Pairs a market group string with a list of XtSofp entries; the list starts empty, so readers see
 * no entries rather than null until a setter replaces it.
 */
package cms.tmx.http.query.marginxt;

import java.util.ArrayList;
import java.util.List;

public class CreditAccountEvent {
    List<XtSofp> creditAccounts = new ArrayList<XtSofp>();
    String marketGrp;

    public List<XtSofp> getCreditAccounts() {
        return creditAccounts;
    }

    public void setCreditAccounts(List<XtSofp> creditAccounts) {
        this.creditAccounts = creditAccounts;
    }

    public String getMarketGrp()
    {
        return marketGrp;
    }

    public void setMarketGrp(String marketGrp)
    {
        this.marketGrp = marketGrp;
    }
}
