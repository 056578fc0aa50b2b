/*
 * TextFormatter filter that limits a text field to at most len characters, with commas not
 * counted, and to text matching a regex. The package-private constructor accepts any text and
 * enforces only the length.
 */
package cms.tmx.bond;

import cms.tmx.utils.StringUtils;

import java.util.function.UnaryOperator;

import javafx.scene.control.TextFormatter;

public class SecFormatter extends TextFormatter<String> {
	public SecFormatter(String regex, int len) {
		super(new UnaryOperator<Change>() {
            @Override
            public Change apply(Change change) {
                // Commas are removed before measuring, so "1,000" counts as four characters.
                String now = change.getControlNewText().replaceAll(",", "");
                
                // Clearing the field is always allowed, even when the regex would reject empty
                // text.
                if (now.isEmpty()) return change;
                
                // On overflow, a pasted value is cut at its first space; without a space the edit
                // is rejected.
                if (now.length() > len) {
                	int index = change.getText().indexOf(" ");
                	if (index == -1) {
                		return null;
                	} else {
                		change.setText(change.getText().substring(0, index));
                	}
                	// Example: len 5, field "12", paste "345 67" gives "12345 67", which exceeds
                	// 5, so the paste is cut to "345" and "12345" goes on to the regex and length
                	// check.
                	now = change.getControlNewText();
                }
            	
                // 如果不匹配，则返回null
                return StringUtils.patternCheck(regex, now) && now.length() <= len ? change : null;
            }
        });
	}
	
	SecFormatter(int len) {
		this("[\\s\\S]*", len);
	}
}
