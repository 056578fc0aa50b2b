/*
 * Reply with a list of summarized orders and a total; total is its own field, not derived from the
 * size of data.
 */
package cms.tmx.http.api.strategy.dto;

import java.util.List;

public class GetOrderSummariesResp {
	private List<SummarizedOrder> data;
	private int total;

	public List<SummarizedOrder> getData() {
		return data;
	}

	public void setData(List<SummarizedOrder> data) {
		this.data = data;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}
}
