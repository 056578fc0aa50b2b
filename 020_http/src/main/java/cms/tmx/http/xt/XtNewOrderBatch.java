/*
 * Wraps single orders as the body of a basket trade request; the list starts empty.
 */
package cms.tmx.http.xt;

import java.util.ArrayList;
import java.util.List;

public class XtNewOrderBatch {
	private List<XtNewOrderSingle> orders = new ArrayList<XtNewOrderSingle>();

	public List<XtNewOrderSingle> getOrders() {
		return orders;
	}

	public void setOrders(List<XtNewOrderSingle> orders) {
		this.orders = orders;
	}
}
