/*
 * Reply holding a list of Execution rows and an int total count, which reads 0 when unset. data
 * stays null until set.
 */
package cms.tmx.http.data;

import cms.tmx.http.api.strategy.dto.Execution;
import java.util.List;

public class GetExecutionsResp {
	private List<Execution> data;
	private int total;

	public List<Execution> getData() {
		return data;
	}

	public void setData(List<Execution> data) {
		this.data = data;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}
}
