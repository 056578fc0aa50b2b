/*
 * Reply to a basket trade; basketID stays empty when the reply lacks it.
 */
package cms.tmx.http.xt;

public class XtNewOrderBatchResp {
	private String basketID = "";

	public String getBasketID() {
		return basketID;
	}

	public void setBasketID(String basketID) {
		this.basketID = basketID;
	}
}
