/*
 * Maps each time-in-force constant to an integer code and back. getValue(int) scans values() in
 * declaration order and returns null when no constant has the code.
 */
package cms.tmx.http.query;

public enum TimeInForce {
	TIF_UNDEFINED(0),
	TIF_DAY(48),
	TIF_GTC(49),
	TIF_OPG(50),
	TIF_IOC(51),
	TIF_FOK(52),
	TIF_GTX(53),
	TIF_GTD(54),
	TIF_CLOSE(55),
	TIF_GRX(56),
	TIF_CROSS(57),
    TIF_GFS(65),
    TIF_GFD(66),
    TIF_GFA(67);
	
	public static TimeInForce getValue(int code) {
		for (TimeInForce extra : values()) {
			if (extra.value == code) {
				return extra;
			}
		}
		return null;
	}

	private int value;

	TimeInForce(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
	
	public void setValue(int value) {
		this.value = value;
	}
}
