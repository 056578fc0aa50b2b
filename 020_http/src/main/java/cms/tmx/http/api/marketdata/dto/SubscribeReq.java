/*
 * Request naming the one id to subscribe to. id starts null.
 */
package cms.tmx.http.api.marketdata.dto;

public class SubscribeReq {
	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
