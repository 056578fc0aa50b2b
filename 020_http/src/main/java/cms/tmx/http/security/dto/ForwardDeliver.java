/*
 * Pairs one leg instrument with an active flag; the accessors drop the field's is prefix, so bean
 * tools name the property activeFlag.
 */
package cms.tmx.http.security.dto;

import cms.tmx.http.api.Instrument;

public class ForwardDeliver {
	Instrument leg;
	boolean isActiveFlag;

	public Instrument getLeg() {
		return leg;
	}

	public void setLeg(Instrument leg) {
		this.leg = leg;
	}

	public boolean isActiveFlag() {
		return isActiveFlag;
	}

	public void setActiveFlag(boolean isActiveFlag) {
		this.isActiveFlag = isActiveFlag;
	}
	
}
