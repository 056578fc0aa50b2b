/*
 * Bundles a market group, a timestamp and a platform id with two lists of XtPosition, one for
 * stock positions and one for cash positions. Both lists start empty, and each setter replaces its
 * whole list reference.
 */
package cms.tmx.http.query.marginxt;

import java.util.ArrayList;
import java.util.List;

public class PositionEvent {
    String marketGroup;
    /**
     * Boxed Integer, so it is null until set, and unboxing it to int before that throws a
     * NullPointerException.
     */
    Integer timestamp;
    String platform_id;

    //stock position
    List<XtPosition> posItem = new ArrayList<XtPosition>();

    //cash position
    List<XtPosition> cashItem = new ArrayList<XtPosition>();

    public String getMarketGroup() {
        return marketGroup;
    }
    public void setMarketGroup(String marketGroup) {
        this.marketGroup = marketGroup;
    }
    public Integer getTimestamp() {
        return timestamp;
    }
    public void setTimestamp(Integer timestamp) {
        this.timestamp = timestamp;
    }
    public String getPlatform_id() {
        return platform_id;
    }
    public void setPlatform_id(String platform_id) {
        this.platform_id = platform_id;
    }
    public List<XtPosition> getPosItem() {
        return posItem;
    }
    /**
     * Keeps the passed list itself rather than a copy, so the caller and this event share one
     * list, and null is stored as given.
     */
    public void setPosItem(List<XtPosition> posItem) {
        this.posItem = posItem;
    }
    public List<XtPosition> getCashItem() {
        return cashItem;
    }
    public void setCashItem(List<XtPosition> cashItem) {
        this.cashItem = cashItem;
    }
}
