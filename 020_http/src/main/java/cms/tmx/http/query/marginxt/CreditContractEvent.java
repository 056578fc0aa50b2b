/*
 * Pairs a market group string with a list of XtOrderRecord entries, both open to get and set; the
 * list starts as an empty ArrayList, so readers get an empty list until one is set.
 */
package cms.tmx.http.query.marginxt;

import java.util.ArrayList;
import java.util.List;

public class CreditContractEvent {
    String marketGroup;
    List<XtOrderRecord> creditContracts = new ArrayList<XtOrderRecord>();

    public String getMarketGroup() {
        return marketGroup;
    }
    public void setMarketGroup(String marketGroup) {
        this.marketGroup = marketGroup;
    }
    public List<XtOrderRecord> getCreditContracts() {
        return creditContracts;
    }
    /**
     * Stores the caller's list reference as given, so later changes to that list show through this
     * event, and passing null makes the getter return null.
     */
    public void setCreditContracts(List<XtOrderRecord> creditContracts) {
        this.creditContracts = creditContracts;
    }
}
