/*
 * data is null rather than empty when no list was set, so readers must check before iterating; the
 * class itself never inspects retCode.
 */
package cms.tmx.http.api.strategy.dto;

import java.util.List;

/**
 * Reply envelope of an algo execution query: return code 0 is success, data the executions.
 */
public class ExecutionRspInfo {
	private int retCode;
	private String retMsg;
	private List<ExecutionInfo> data;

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

	public List<ExecutionInfo> getData() {
		return data;
	}

	public void setData(List<ExecutionInfo> data) {
		this.data = data;
	}
}
