/*
 * Response bean for an arbitrage order request: a return code and message, an index string and a
 * list of Data entries.
 */
package cms.tmx.entity.futures.arbitrage;

import java.util.ArrayList;
import java.util.List;

public class FutureArbitrageOrderResp {
	private String algo_order_id_index;
	/**
	 * Starts empty rather than null; getData returns this same list, and setData keeps the
	 * caller's list without copying it.
	 */
	private List<Data> data = new ArrayList<>();
	/**
	 * Defaults to 0 until set.
	 */
	private int ret_code;
	private String ret_msg;

	public String getAlgo_order_id_index() {
		return algo_order_id_index;
	}

	public void setAlgo_order_id_index(String algo_order_id_index) {
		this.algo_order_id_index = algo_order_id_index;
	}

	public List<Data> getData() {
		return data;
	}

	public void setData(List<Data> data) {
		this.data = data;
	}

	public int getRet_code() {
		return ret_code;
	}

	public void setRet_code(int ret_code) {
		this.ret_code = ret_code;
	}

	public String getRet_msg() {
		return ret_msg;
	}

	public void setRet_msg(String ret_msg) {
		this.ret_msg = ret_msg;
	}
}
