/*
 * Holds a single long unit, zero until set.
 */
package cms.tmx.http.security.dto;

public class QuantityDefs {
	long unit;

	public long getUnit() {
		return unit;
	}

	public void setUnit(long unit) {
		this.unit = unit;
	}
}
