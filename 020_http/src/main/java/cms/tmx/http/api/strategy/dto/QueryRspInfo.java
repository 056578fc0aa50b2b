/*
 * Reply to an algo query holding a list of AlgoDetail rows, a return code and message, and an
 * algoOrderIdIndex string. retCode is a primitive int and reads 0 when unset.
 */
package cms.tmx.http.api.strategy.dto;

import java.util.List;

public class QueryRspInfo {
	/**
	 * data is not pre-created, so it is null rather than empty until setData runs.
	 */
	private List<AlgoDetail> data;
	private String algoOrderIdIndex;
	private int retCode;
	private String retMsg;

	public List<AlgoDetail> getData() {
		return data;
	}

	public void setData(List<AlgoDetail> data) {
		this.data = data;
	}

	public String getAlgoOrderIdIndex() {
		return algoOrderIdIndex;
	}

	public void setAlgoOrderIdIndex(String algoOrderIdIndex) {
		this.algoOrderIdIndex = algoOrderIdIndex;
	}

	public int getRetCode() {
		return retCode;
	}

	public void setRetCode(int retCode) {
		this.retCode = retCode;
	}

	public String getRetMsg() {
		return retMsg;
	}

	public void setRetMsg(String retMsg) {
		this.retMsg = retMsg;
	}
}
