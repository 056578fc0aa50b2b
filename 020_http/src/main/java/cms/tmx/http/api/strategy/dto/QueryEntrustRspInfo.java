/*
 * Reply to an entrust query holding a list of EntrustInfo rows, a return code and message, and an
 * entrustIdIndex string. retCode is a primitive int, so a reply that never sets it reads as 0.
 * data stays null, not an empty list, when it is not set.
 */
package cms.tmx.http.api.strategy.dto;

import java.util.List;

public class QueryEntrustRspInfo {
	private String entrustIdIndex;
	private int retCode;
	private String retMsg;
	private List<EntrustInfo> data;

	public String getEntrustIdIndex() {
		return entrustIdIndex;
	}

	public void setEntrustIdIndex(String entrustIdIndex) {
		this.entrustIdIndex = entrustIdIndex;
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

	public List<EntrustInfo> getData() {
		return data;
	}

	public void setData(List<EntrustInfo> data) {
		this.data = data;
	}
}
