/*
 * Reply of the futures query: an OpStatus for the call and the list of FutureInfo entries it
 * returned.
 */
package cms.tmx.http.security.dto;

import cms.tmx.http.api.OpStatus;
import java.util.List;

public class GetFuturesResp {
	private OpStatus status;
	private List<FutureInfo> future;

	public OpStatus getStatus() {
		return status;
	}

	public void setStatus(OpStatus status) {
		this.status = status;
	}

	public List<FutureInfo> getFuture() {
		return future;
	}

	public void setFuture(List<FutureInfo> future) {
		this.future = future;
	}
}
