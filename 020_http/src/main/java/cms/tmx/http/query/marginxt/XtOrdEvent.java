/*
 * Holds a list of XtSingleOrder that starts empty and is replaced whole by its setter.
 */
package cms.tmx.http.query.marginxt;

import java.util.ArrayList;
import java.util.List;

public class XtOrdEvent {
    List<XtSingleOrder> order = new ArrayList<XtSingleOrder>();
    public List<XtSingleOrder> getOrder() {
        return order;
    }

    public void setOrder(List<XtSingleOrder> order) {
        this.order = order;
    }
}
