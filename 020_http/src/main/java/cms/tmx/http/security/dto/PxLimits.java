/*
 * Read-only high and low limit prices; the package-private fields have no setters.
 */
package cms.tmx.http.security.dto;

public class PxLimits {
	double highLimitPx;
	double lowLimitPx;

	public double getHighLimitPx() {
		return highLimitPx;
	}

	public double getLowLimitPx() {
		return lowLimitPx;
	}
}
