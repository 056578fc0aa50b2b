/*
 * Static helpers that bind a string property to a number and reformat it whenever that number
 * changes. Each helper first unbinds the target, then binds it to a StringBinding that depends on
 * the source number, and on the unit too for the price helpers.
 */
package cms.tmx.trade.utils;

import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.utils.DecimalUtils;
import cms.tmx.utils.StringUtils;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.Property;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableNumberValue;

public class TradeBindings extends MxBindings {
	/**
	 * 将整数变为带单位的字符表示。
	 * <p>
	 * 如：1234567 -> 1.23M
	 * 
	 * @param pText         目标字符串属性
	 * @param pNumber       原整数
	 */
	public static void bindBigNumToInt(StringProperty pText, ObservableNumberValue pNumber) {
		// The target is unbound first, so calling a helper again replaces the old binding instead
		// of failing on a bound property.
		pText.unbind();
		StringBinding binding = Bindings.createStringBinding(() -> {
			// intValue truncates, so a value such as 1234567.9 is formatted as 1234567.
			return StringUtils.bigNumToString(pNumber.getValue().intValue());
		}, pNumber);

		pText.bind(binding);
	}

	/**
	 * 将整数变为1/整数的表示<br>
	 * 如：20 -> 1/20
	 * 
	 * @param pText   目标字符串属性
	 * @param pNumber 原整数
	 */
	public static void bindPerToInt(StringProperty pText, ObservableNumberValue pNumber) {
		pText.unbind();
		StringBinding binding = Bindings.createStringBinding(() -> {
			return String.format("1/%d", pNumber.getValue().intValue());
		}, pNumber);

		pText.bind(binding);
	}

	/**
	 * 格式化双精度数为scale位表示
	 * 
	 * @param pText       目标字符串属性
	 * @param pNumber     原双精度数
	 * @param scale       小数位数
	 */
	public static void bindToDouble(StringProperty pText, ObservableNumberValue pNumber, int scale) {
		pText.unbind();
		StringBinding binding = Bindings.createStringBinding(() -> {
			// The doubled %% becomes a literal %, so a scale of 2 builds "%1$,.2f" and 1234.5
			// shows as "1,234.50".
			String formatOfDouble = String.format("%%1$,.%df", scale);
			return String.format(formatOfDouble, pNumber.getValue().doubleValue());
		}, pNumber);

		pText.bind(binding);
	}
	
	/**
	 * 格式化金额为保留2位小数
	 * 
	 * @param pText       目标字符串属性
	 * @param pNumber     原双精度数
	 */
	public static void bindToMoney(StringProperty pText, ObservableNumberValue pNumber) {
		bindToDouble(pText, pNumber, 2);
	}

	/**
	 * 将双精度数变为带单位的字符表示。
	 * 
	 * @param pText   目标字符串属性
	 * @param pNumber 原双精度数
	 */
	public static void bindBigNumToDouble(StringProperty pText, ObservableNumberValue pNumber) {
		pText.unbind();
		StringBinding binding = Bindings.createStringBinding(() -> {
			return StringUtils.bigDoubleNumToString(pNumber.getValue().doubleValue());
		}, pNumber);

		pText.bind(binding);
	}

	/**
	 * 根据价格单位格式化价格：<br>
	 * 调用DecimalUtils.getScale由unit计算出小数位数<br>
	 * 
	 * @param text
	 * @param value
	 * @param unit
	 */
	public static void priceBinding(Property<String> text, ObservableNumberValue value, ObservableNumberValue unit) {
		text.unbind();
		StringBinding sb = Bindings.createStringBinding(() -> {
			// The decimal count comes from DecimalUtils.getScale on the current unit.
			String formatOfDouble = "%1$,." + DecimalUtils.getScale(unit.doubleValue()) + "f";
			return String.format(formatOfDouble, value.doubleValue());
		}, value, unit);
		text.bind(sb);
	}

	public static void ctpPriceBinding(Property<String> text, ObservableNumberValue value, ObservableNumberValue unit) {
		text.unbind();
		StringBinding sb = Bindings.createStringBinding(() -> {
			// The unit's value goes into the pattern as the decimal count, so an integer 3 builds
			// "%1$,.3f".
			String fmt = "%1$,." + unit.getValue() + "f";
			return String.format(fmt, value.doubleValue());
		}, value, unit);
		text.bind(sb);
	}

}
