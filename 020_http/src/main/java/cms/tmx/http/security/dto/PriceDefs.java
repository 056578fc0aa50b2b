/*
 * Pairs a double unit with a long factor, both zero until set and never combined within this
 * class.
 */
package cms.tmx.http.security.dto;

public class PriceDefs {
	double unit;
	long factor;

	public double getUnit() {
		return unit;
	}

	public void setUnit(double unit) {
		this.unit = unit;
	}

	public long getFactor() {
		return factor;
	}

	public void setFactor(long factor) {
		this.factor = factor;
	}
}
