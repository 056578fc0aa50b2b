package cms.tmx.control.spinner;

import javafx.beans.value.ObservableNumberValue;
import javafx.scene.control.Spinner;

public class SpinnerUtils {
	/**
	 * Makes the arrow keys in the spinner's editor step the value by the given amounts.
	 * @param controller {@code DoubleValueFactory} controller
	 * @param upDown {@code ObservableNumberValue} amount to increment (up arrow key) and decrement (down)
	 * @param leftRight {@code ObservableNumberValue} amount to increment (right arrow key) and decrement (left)
	 */
	public static void addDoubleArrowKeyHandler(final Spinner<Double> controller, final ObservableNumberValue upDown, final ObservableNumberValue leftRight) {
		// Replaces any key-pressed handler already on the editor; only one handler set by these
		// methods is active at a time.
		controller.getEditor().setOnKeyPressed(event -> {
			double delta = 0.0;
			switch (event.getCode()) {
				// The observable amounts are read on every key press, so changes to them take
				// effect on the next press.
				case UP: delta = upDown.doubleValue(); break;
				case LEFT: delta = -leftRight.doubleValue(); break;
				case RIGHT: delta = leftRight.doubleValue(); break;
				case DOWN: delta = -upDown.doubleValue(); break;
				default: return;
			}
			// Class.cast passes null through and throws ClassCastException for any other factory
			// type, so only a DoubleValueFactory or no factory reaches the next line.
			final DoubleValueFactory vf = DoubleValueFactory.class.cast(controller.getValueFactory());
			if (vf == null) return;
			// Grouping commas are stripped so text such as "1,250.5" parses as 1250.5; any other
			// non-numeric text makes parseDouble throw and the key press goes unhandled.
			final String text = controller.getEditor().getText().replaceAll(",", "");
			vf.setValue(text.isEmpty() ? 0.0 : Double.parseDouble(text));
			// The converter reads the same comma-free text; its result is applied only if the
			// factory still holds null after the direct parse.
			final double now = vf.getConverter().fromString(text);
			if (vf.getValue() == null) vf.setValue(now);
			// Consumed before stepping so the arrow key does not also move the caret or trigger
			// the spinner's own arrow handling.
			event.consume();
			// A zero step, from a zero or negative amount, goes to decrement(0).
			if (delta > 0) { vf.increment(delta); } else { vf.decrement(-delta); }
			// Selecting all lets the user type over the stepped value at once.
			controller.getEditor().selectAll();
		});
	}

	/**
	 * Makes the arrow keys in the spinner's editor step the value by the given amounts.
	 * @param controller {@code DoubleValueFactory} controller
	 * @param upDown double amount to increment (up arrow key) and decrement (down)
	 * @param leftRight double amount to increment (right arrow key) and decrement (left)
	 */
	public static void addDoubleArrowKeyHandler(final Spinner<Double> controller, final double upDown, final double leftRight) {
		controller.getEditor().setOnKeyPressed(event -> {
			double delta = 0.0;
			switch (event.getCode()) {
				case UP: delta = upDown; break;
				case LEFT: delta = -leftRight; break;
				case RIGHT: delta = leftRight; break;
				case DOWN: delta = -upDown; break;
				default: return;
			}
			final DoubleValueFactory vf = DoubleValueFactory.class.cast(controller.getValueFactory());
			if (vf == null) return;
			final String text = controller.getEditor().getText().replaceAll(",", "");
			vf.setValue(text.isEmpty() ? 0.0 : Double.parseDouble(text));
			final double now = vf.getConverter().fromString(text);
			if (vf.getValue() == null) vf.setValue(now);
			event.consume();
			if (delta > 0) { vf.increment(delta); } else { vf.decrement(-delta); }
			controller.getEditor().selectAll();
		});
	}

	/**
	 * Makes the arrow keys in the spinner's editor step the value by the given amounts, in units of the factory.
	 * @param controller {@code IntegerValueFactory} controller
	 * @param upDown {@code ObservableNumberValue} amount to modulate current value linked to single increment (up arrow) and decrement (down)
	 * @param leftRight {@code ObservableNumberValue} amount to modulate current value linked to single increment (right arrow) and decrement (left arrow)
	 */
	public static void addIntArrowKeyHandler(final Spinner<Integer> controller, final ObservableNumberValue upDown, final ObservableNumberValue leftRight) {
		controller.getEditor().setOnKeyPressed(event -> {
			int delta = 0;
			switch (event.getCode()) {
				case UP: delta = upDown.intValue(); break;
				case LEFT: delta = -leftRight.intValue(); break;
				case RIGHT: delta = leftRight.intValue(); break;
				case DOWN: delta = -upDown.intValue(); break;
				default: return;
			}
			// Unlike the double handlers, the event is consumed before the factory check, so arrow
			// keys are swallowed even when no IntegerValueFactory is set.
			event.consume();
			final IntegerValueFactory vf = IntegerValueFactory.class.cast(controller.getValueFactory());
			if (vf == null) return;
			final String text = controller.getEditor().getText().replaceAll(",", "");
			vf.setValue(text.isEmpty() ? 0 : Integer.parseInt(text));
			final int now = vf.getConverter().fromString(text);
			if (vf.getValue() == null) vf.setValue(now);
			// The key amount is divided by the factory's unit with integer division, e.g. delta 25
			// with unit 10 steps 2 units and delta 5 steps 0; a unit of 0 throws
			// ArithmeticException.
			if (delta > 0) { vf.increment(delta / vf.getUnit()); } else { vf.decrement(-delta / vf.getUnit()); }
			controller.getEditor().selectAll();
		});
	}

	/**
	 * Makes the arrow keys in the spinner's editor step the value by the given amounts, in units of the factory.
	 * @param controller {@code IntegerValueFactory} controller
	 * @param upDown int amount to modulate current value linked to single increment (up arrow) and decrement (down)
	 * @param leftRight int amount to modulate current value linked to single increment (right arrow) and decrement (left arrow)
	 */
	public static void addIntArrowKeyHandler(final Spinner<Integer> controller, final int upDown, final int leftRight) {
		controller.getEditor().setOnKeyPressed(event -> {
			int delta = 0;
			switch (event.getCode()) {
				case UP: delta = upDown; break;
				case LEFT: delta = -leftRight; break;
				case RIGHT: delta = leftRight; break;
				case DOWN: delta = -upDown; break;
				default: return;
			}
			event.consume();
			final IntegerValueFactory vf = IntegerValueFactory.class.cast(controller.getValueFactory());
			if (vf == null) return;
			final String text = controller.getEditor().getText().replaceAll(",", "");
			vf.setValue(text.isEmpty() ? 0 : Integer.parseInt(text));
			final int now = vf.getConverter().fromString(text);
			if (vf.getValue() == null) vf.setValue(now);
			if (delta > 0) { vf.increment(delta / vf.getUnit()); } else { vf.decrement(-delta / vf.getUnit()); }
			controller.getEditor().selectAll();
		});
	}

	/**
	 * Places the spinner's arrows horizontally on either side of the editor.
	 * @param controller {@code Spinner} to style
	 */
	public static void arrowsStyle(final Spinner<?> controller) {
			// Adding the class again on a repeat call leaves a duplicate entry in the style class
			// list.
			controller.getStyleClass().add(Spinner.STYLE_CLASS_SPLIT_ARROWS_HORIZONTAL);
	}
}
