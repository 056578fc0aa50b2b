/*
 * Groups Bond entries under an id; the list starts empty, and its reference is returned and
 * replaced directly, without copying.
 */
package cms.tmx.entity.web.resp;

import java.util.ArrayList;
import java.util.List;

public class BondClassify {
	private List<Bond> bondList = new ArrayList<>();
	private String id;

	public List<Bond> getBondList() {
		return bondList;
	}

	public void setBondList(List<Bond> bondList) {
		this.bondList = bondList;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
