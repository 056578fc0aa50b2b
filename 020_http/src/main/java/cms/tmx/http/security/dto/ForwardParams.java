/*
 * Read-only holder of ForwardDeliver entries; the package-private field has no setter.
 */
package cms.tmx.http.security.dto;

import java.util.List;

public class ForwardParams {
	List<ForwardDeliver> deliver;

	public List<ForwardDeliver> getDeliver() {
		return deliver;
	}
}
