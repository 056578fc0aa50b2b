/*
 * TextFormatter of String whose filter accepts an edit when the new text, with commas removed,
 * fully matches the regex and has at most len characters, or when the field becomes empty. Commas
 * are not counted, so "1,234" counts as 4 characters. The package-private constructor matches any
 * text, which leaves only the length limit.
 */
package cms.tmx.control.formatters;

import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.control.TextFormatter;

public class Formatter extends TextFormatter<String> {

	public Formatter(String regex, int len) {
		super(new UnaryOperator<Change>() {
			@Override
			public Change apply(Change change) {
				String newText = change.getControlNewText().replaceAll(",", "");
				// The pattern is compiled anew on every edit.
				Pattern pattern = Pattern.compile(regex);
				Matcher m = pattern.matcher(newText);
				if ((m.matches() && newText.length() <= len) || change.getControlNewText().isEmpty()) {
					return change;
				} else {
					return null;
				}
			}
		});
	}

	Formatter(int len) {
		this("[\\s\\S]*", len);
	}

}
