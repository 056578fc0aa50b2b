/*
 * Ties text properties to number properties. The bindSD, bindSI and scale variants bind both ways
 * through a StringConverter that turns empty or unparsable text into 0. The methods taking an
 * ObservableNumberValue instead bind text one way to a formatted StringBinding after clearing any
 * earlier binding. The bindBidirectional helpers move a text property from one source to another.
 */
package cms.tmx.javafx.utils;

import cms.tmx.utils.StringUtils;

import java.math.BigDecimal;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.Property;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableNumberValue;
import javafx.scene.control.Control;
import javafx.util.StringConverter;

public class MxBindings {
	public static void bindVisible(Control ctrl, ObservableBooleanValue value) {
		ctrl.visibleProperty().unbind();
		ctrl.visibleProperty().bind(value);
	}

	public static void bindSD(Property<String> string, Property<Number> number) {
		Bindings.bindBidirectional(string, number, new StringConverter<Number>() {
			@Override
			public String toString(Number object) {
				// String.valueOf gives plain Java text without grouping, such as 12.5, or 1.0E7
				// for ten million.
				return String.valueOf(object);
			}

			@Override
			public Double fromString(String string) {
				// Clearing the field writes 0 to the number rather than leaving the number
				// unchanged; the text must not be null.
				if (string.isEmpty()) { return 0d; }
				if (!StringUtils.isDouble(string)) { return 0d; }
				return StringUtils.parseDouble(string);
			}
		});
	}

	public static void bindSDFormat(Property<String> string, Property<Number> number) {
		Bindings.bindBidirectional(string, number, new StringConverter<Number>() {
			@Override
			public String toString(Number object) {
				// Formats with three decimals in the default locale, so 2.5 is shown as 2.500.
				return String.format("%.3f", object);
			}

			@Override
			public Double fromString(String string) {
				if (string.isEmpty()) { return 0d; }
				if (!StringUtils.isDouble(string)) { return 0d; }
				return StringUtils.parseDouble(string);
			}
		});
	}

	public static void bindSDMinus(Property<String> string, Property<Number> number) {
		Bindings.bindBidirectional(string, number, new StringConverter<Number>() {
			@Override
			public String toString(Number object) {
				return String.valueOf(object);
			}

			@Override
			public Double fromString(String string) {
				// Grouping commas are stripped before parsing, so -1,234.5 is read as -1234.5 when
				// it passes isMinusDouble.
				string = string.replaceAll(",", "");
				if (string.isEmpty()) { return 0d; }
				if (!StringUtils.isMinusDouble(string)) { return 0d; }
				return Double.valueOf(string);
			}
		});
	}

	public static void bindSI(Property<String> string, Property<Number> number) {
		Bindings.bindBidirectional(string, number, new StringConverter<Number>() {
			@Override
			public String toString(Number object) {
				return String.valueOf(object);
			}

			@Override
			public Integer fromString(String string) {
				if (string.isEmpty()) { return 0; }
				if (!StringUtils.isInt(string)) { return 0; }
				return StringUtils.parseInt(string);
			}
		});
	}

	public static void bindSD(Property<String> text, ObservableNumberValue value, int scale) {
		text.unbind();
		StringBinding sb = Bindings.createStringBinding(
				() -> String.format("%1$,." + scale + "f", value.doubleValue()), value);
		text.bind(sb);
	}

	public static void bindSi(Property<String> text, ObservableNumberValue value) {
		text.unbind();
		// longValue drops the fraction, so 3.9 is shown as 3.
		StringBinding sb = Bindings.createStringBinding(() -> String.valueOf(value.longValue()), value);
		text.bind(sb);
	}

	public static void percentBinding(Property<String> text, ObservableNumberValue value, int scale) {
		text.unbind();
		StringBinding sb = Bindings.createStringBinding(
				() -> String.format("%1$,." + scale + "f", value.doubleValue()) + "%", value);
		text.bind(sb);
	}

	public static void bindBidirectional(Property<String> pText, Property<String> old, Property<String> now) {
		// Dropping the old link first leaves pText following only now; old keeps its last value.
		pText.unbindBidirectional(old);
		pText.bindBidirectional(now);
	}

	public static void bindBidirectionalBoolean(Property<Boolean> pText, Property<Boolean> old, Property<Boolean> now) {
		pText.unbindBidirectional(old);
		pText.bindBidirectional(now);
	}

	public static void bindSDTwoScale(Property<String> string, Property<Number> number) {
		Bindings.bindBidirectional(string, number, new StringConverter<Number>() {
			@Override
			public String toString(Number object) {
				// new BigDecimal(double) uses the exact binary value, so 1.005, which is stored
				// slightly below that, rounds to 1.00 rather than 1.01 before
				// StringUtils.toThousands formats it.
				BigDecimal bd2 = new BigDecimal(object.doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP);
				return StringUtils.toThousands(bd2.doubleValue(), 2);
			}

			@Override
			public Double fromString(String string) {
				// Commas are removed first, so grouped text such as 1,234.56 is checked and parsed
				// as 1234.56.
				string = string.replaceAll(",", "");
				if (string.isEmpty()) { return 0d; }
				if (!StringUtils.isDouble(string)) { return 0d; }
				return StringUtils.parseDouble(string);
			}
		});
	}

	public static void bindSDThreeScale(Property<String> string, Property<Number> number) {
		Bindings.bindBidirectional(string, number, new StringConverter<Number>() {
			@Override
			public String toString(Number object) {
				BigDecimal bd2 = new BigDecimal(object.doubleValue()).setScale(3, BigDecimal.ROUND_HALF_UP);
				return StringUtils.toThousands(bd2.doubleValue(), 3);
			}

			@Override
			public Double fromString(String string) {
				string = string.replaceAll(",", "");
				if (string.isEmpty()) { return 0d; }
				if (!StringUtils.isDouble(string)) { return 0d; }
				return StringUtils.parseDouble(string);
			}
		});
	}
}
