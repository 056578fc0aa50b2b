/*
 * A TextFormatter filter for an account count field. It accepts an edit only when the resulting
 * text is empty, or is an integer that DecimalUtils accepts for the sign and length settings and
 * is no larger than the current max.
 */
package cms.tmx.trade.utils;

import cms.tmx.utils.DecimalUtils;

import java.util.function.UnaryOperator;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.scene.control.TextFormatter;

public class TradeAcctCountFilter implements UnaryOperator<TextFormatter.Change> {
	private int length;
	private boolean bPositive = true;
	/**
	 * The max is read on every edit, so a bound property takes effect at once.
	 */
	private IntegerProperty max = new SimpleIntegerProperty();

	public TradeAcctCountFilter(boolean bPositive, int length, IntegerProperty max) {
		this.bPositive = bPositive;
		this.length = length;
		this.max = max;
	}

	@Override
	public TextFormatter.Change apply(TextFormatter.Change change) {
		String now = change.getControlNewText();
		// Empty text is allowed so the field can be cleared.
		if (now.isEmpty()) {
			return change;
		}
		if (DecimalUtils.isInt(now, bPositive, length) && Integer.parseInt(now) <= max.get()) {
			return change;
		}

		// Returning null rejects the edit and leaves the text as it was.
		return null;
	}
}
