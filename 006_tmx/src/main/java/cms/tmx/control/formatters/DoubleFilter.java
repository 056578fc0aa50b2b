/*
 * Filter for a TextFormatter that accepts an edit only when the new text, with thousands commas
 * removed, passes DecimalUtils.isDecimal for the configured sign, length and scale, and lies
 * within the optional max and min bounds. Returning null rejects the edit. Empty text is always
 * accepted so the field can be cleared, and so is a lone minus sign when negatives are allowed, so
 * a negative number can be started.
 */
package cms.tmx.control.formatters;

import cms.tmx.utils.DecimalUtils;
import cms.tmx.utils.StringUtils;

import java.util.function.UnaryOperator;

import javafx.scene.control.TextFormatter.Change;

/** 格式化实心数 */
public class DoubleFilter implements UnaryOperator<Change> {
	// 小数位数
	private int scale;
	// 长度
	private int length;
	// 是否为正数
	private boolean bPositive = true;
	/**
	 * Zero disables the bound; any positive value limits the absolute value.
	 */
	private double max = 0D;
	/**
	 * Zero disables this lower bound.
	 */
	private double min = 0D;
	private static String NEGATIVE = "-";

	/**
	 * 实心数
	 * 
	 * @param bPositive 是否为正数
	 * @param length 长度
	 * @param scale 小数位数
	 */
	public DoubleFilter(boolean bPositive, int length, int scale) {
		super();
		this.bPositive = bPositive;
		this.length = length;
		this.scale = scale;
	}

	/**
	 * @param bPositive 是否为正数
	 * @param length 长度
	 * @param scale 小数位数
	 * @param max 绝对值允许的最大数值
	 */
	public DoubleFilter(boolean bPositive, int length, int scale, double max) {
		this(bPositive, length, scale);
		this.max = max;
	}

	public void setMax(double max) {
		this.max = max;
	}

	public void setMin(double min) {
		this.min = min;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public void setPositive(boolean bPositive) {
		this.bPositive = bPositive;
	}

	@Override
	public Change apply(Change change) {
		String now = "";
		// If reading the new text throws, now stays empty and the edit is accepted.
		try {
			now = change.getControlNewText().replaceAll(",", "");// 自动删除千分位中的逗号
		} catch (Exception e) {
		}
		if (now.isEmpty()) {
			return change;
		} else if (!bPositive && NEGATIVE.equals(now)) {
			return change;
		}
		if (DecimalUtils.isDecimal(now, bPositive, length, scale)) {
			if (max > 0D) {
				double value = StringUtils.parseDouble(now);
				// With max 100, both "150" and "-150" are rejected, while "-99.5" passes.
				if (value > max || value < -max) {
					return null;
				}
			}
			if (min != 0D) {
				double value = StringUtils.parseDouble(now);
				// With min 10, "9.5" is rejected.
				if (value < min) {
					return null;
				}
			}
			return change;
		}
		return null;
	}
}
