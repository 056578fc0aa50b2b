/*
 * Holds a map from field name to operation and can copy another instance's marks into its own map.
 */
package cms.tmx.http.accnt;

import java.util.HashMap;
import java.util.Map;

/**
 * Operation marks of an account's fields (对象属性的操作标示): field name to operation, telling
 * which fields an update sets.
 */
public class AccntOp {
	private Map<String, String> ops = new HashMap<>();

	/**
	 * Takes over the marks of another AccntOp in place; a null source leaves this one unchanged.
	 */
	public void update(AccntOp other) {
		// Copying from itself must stop here, because clear would empty the very map that is about
		// to be copied.
		if (other == null || other == this) {
			return;
		}
		ops.clear();
		if (other.getOps() != null) {
			ops.putAll(other.getOps());
		}
	}

	public Map<String, String> getOps() {
		return ops;
	}

	public void setOps(Map<String, String> ops) {
		this.ops = ops;
	}
}
