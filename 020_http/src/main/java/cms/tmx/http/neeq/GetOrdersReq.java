/*
 * Request for the orders of the cash account given by cashAccntId.
 */
package cms.tmx.http.neeq;

public class GetOrdersReq {
	private String cashAccntId;

	public String getCashAccntId() {
		return cashAccntId;
	}

	public void setCashAccntId(String cashAccntId) {
		this.cashAccntId = cashAccntId;
	}
}
