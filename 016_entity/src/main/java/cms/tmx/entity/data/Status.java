/*
 * Static lookup with no state: the private constructor blocks instances, and each call builds a
 * fresh MxNode for one dictionary read.
 */
package cms.tmx.entity.data;

import cms.tmx.javafx.MxNode;

/**
 * Display text of a security's trading status code, read from the "trading_status" dictionary;
 * a code the dictionary lacks is shown as the code itself.
 */
public final class Status {
	private Status() {
	}

	public static String getDesc(int code) {
		MxNode node = new MxNode().load("trading_status", String.valueOf(code));
		// The code's decimal text is both the key and the fallback, so code 5 looks up "5" and
		// shows "5" when the node or its value is null.
		return node == null || node.getValue() == null ? String.valueOf(code) : node.getValue();
	}
}
