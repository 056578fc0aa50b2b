/*
 * Wraps the list of order legs that the new-list and cancel-list requests carry.
 */
package cms.tmx.http.api.trade.dto;

import java.util.List;

public class Orders {
	private List<OrdLeg> ordLeg;

	public List<OrdLeg> getOrdLeg() {
		return ordLeg;
	}

	public void setOrdLeg(List<OrdLeg> ordLeg) {
		this.ordLeg = ordLeg;
	}
}
