/*
 * Reply with a list of orders and a separate total; data is null when unset and total is 0.
 */
package cms.tmx.http.api.strategy.dto;

import java.util.List;

public class GetOrdersResp {
	private List<Order> data;
	private int total;

	public List<Order> getData() {
		return data;
	}

	public void setData(List<Order> data) {
		this.data = data;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}
}
