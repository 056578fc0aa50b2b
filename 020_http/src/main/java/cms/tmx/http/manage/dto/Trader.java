/*
 * Holds the string id that identifies a trader.
 */
package cms.tmx.http.manage.dto;

public class Trader {
	String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

}
