/*
 * Accepts every edit. When the new text holds a space, the inserted text is cut at its first space
 * and the caret is placed after what remains, e.g. pasting "600000 ABC" inserts "600000". No
 * pattern or length check is applied.
 */
package cms.tmx.control.formatters;

import java.util.function.UnaryOperator;

import javafx.scene.control.TextFormatter.Change;

public class SecFilterArbitrage implements UnaryOperator<Change> {
	@Override
	public Change apply(Change change) {
		String now = change.getControlNewText().replaceAll(",", "");
		if (now.isEmpty()) {
			return change;
		}
		// A space anywhere in the field triggers this step, but only the inserted text is
		// shortened.
		int index = now.indexOf(" ");
		if (index == -1) {
			return change;
		}
		String text = change.getText();
		if (text.indexOf(" ") != -1) {
			change.setText(text.substring(0, text.indexOf(" ")));
			change.selectRange(change.getRangeStart() + change.getText().length(),
					change.getRangeStart() + change.getText().length());
		}
		return change;
	}
}
