/*
 * Reply of the OTC transaction record query: the rows of this slice, the total count and the
 * offset at which the slice starts.
 */
package cms.tmx.http.trans.record;

import java.util.List;

public class GetOtcTransRecordsResp {
	private List<OtcTransRecords> data;
	private int total;
	private int offset;

	public List<OtcTransRecords> getData() {
		return data;
	}

	public void setData(List<OtcTransRecords> data) {
		this.data = data;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}
}
