/*
 * TextFormatter filter that accepts an edit when the new text, with thousands commas removed,
 * passes DecimalUtils.isInt for the sign and length settings. If max is positive, the value must
 * also lie between minus max and max. Empty text is always accepted so the field can be cleared.
 */
package cms.tmx.control.formatters;

import cms.tmx.utils.DecimalUtils;
import cms.tmx.utils.StringUtils;

import java.util.function.UnaryOperator;

import javafx.scene.control.TextFormatter.Change;

public class IntegerFilter implements UnaryOperator<Change> {
	// 长度
	private int length;
	// 是否为正数
	private boolean bPositive = true;
	/**
	 * Zero or less means there is no bound.
	 */
	private int max = 0;

	/**
	 * @param bPositive 是否为正数
	 * @param length 长度
	 */
	public IntegerFilter(boolean bPositive, int length) {
		super();
		this.bPositive = bPositive;
		this.length = length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public void setPositive(boolean bPositive) {
		this.bPositive = bPositive;
	}

	@Override
	public Change apply(Change change) {
		String now = change.getControlNewText().replaceAll(",", "");// 自动删除千分位中的逗号
		if (now.isEmpty()) {
			return change;
		}
		if (DecimalUtils.isInt(now, bPositive, length)) {
			if (max > 0) {
				int value = StringUtils.parseInt(now);
				// With max 500, "600" and "-600" are rejected, while "-500" passes.
				if (value > max || value < -max) {
					return null;
				}
			}
			return change;
		}
		return null;
	}

	public void setMax(int max) {
		this.max = max;
	}
}
