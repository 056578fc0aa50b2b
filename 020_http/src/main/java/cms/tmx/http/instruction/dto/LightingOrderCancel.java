/*
 * Holds the identifiers needed to cancel one lighting order: accountId, origClOrdId and orderId,
 * each null until set.
 */
package cms.tmx.http.instruction.dto;

public class LightingOrderCancel {
	private String accountId;
	private String origClOrdId;
	private String orderId;

	public String getOrigClOrdId() {
		return origClOrdId;
	}

	public void setOrigClOrdId(String origClOrdId) {
		this.origClOrdId = origClOrdId;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}
}
