/*
 * Reply that carries only an id string from the Xt service.
 */
package cms.tmx.http.xt;

public class XtResponse {
	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
