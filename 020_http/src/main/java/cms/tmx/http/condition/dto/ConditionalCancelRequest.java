/*
 * Cancel request naming conditional orders by a list of ids, with the operator identity that the
 * service clients overwrite before sending.
 */
package cms.tmx.http.condition.dto;

import cms.tmx.http.api.OpUser;

import java.util.List;

public class ConditionalCancelRequest {

	private OpUser opUser; // 请求用户信息，认证使用

	private List<String> condOrdId;

	/**
	 * Shares item's id list rather than copying it.
	 */
	public void update(ConditionalCancelRequest item) {

		setOpUser(item.getOpUser());
		setCondOrdId(item.getCondOrdId());
	}

	public OpUser getOpUser() {
		return opUser;
	}

	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}

	public List<String> getCondOrdId() {
		return condOrdId;
	}

	public void setCondOrdId(List<String> condOrdId) {
		this.condOrdId = condOrdId;
	}

}
