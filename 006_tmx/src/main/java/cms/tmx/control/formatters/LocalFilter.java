/*
 * TextFormatter filter that keeps only the part of the inserted text before its first space. It
 * then accepts the edit if the whole text matches regExp and fits within length. It also rejects
 * an edit whose only effect is to add one space to existing text.
 */
package cms.tmx.control.formatters;

import cms.tmx.utils.StringUtils;

import java.util.function.UnaryOperator;

import javafx.scene.control.TextFormatter.Change;

public class LocalFilter implements UnaryOperator<Change> {
	private static final int TWO_LEN = 2;
	private String regExp;
	private int length;

	public LocalFilter(String regExp, int length) {
		super();
		this.length = length;
		this.regExp = regExp;
	}

	public void setLength(int length) {
		this.length = length;
	}

	@Override
	public Change apply(Change change) {
		String now = change.getControlNewText().replaceAll(",", "");
		String old = change.getControlText();
		// Removing the old text from the comma-free new text leaves exactly " " when a single
		// space is added, e.g. old "600000" and new "600000 ". Such edits are rejected.
		if (!change.getControlText().isEmpty() && now.replace(old, "").equals(" ")) {
			return null;
		}
		if (now.isEmpty()) {
			return change;
		} else {
			int index = now.indexOf(" ");
			// 不等于-1即包含截取数据
			if (index != -1) {
				// Keeps only the part of the inserted text before its first space, e.g. pasting
				// "600000 ABC" inserts "600000"; the length check then uses the resulting text.
				String text = change.getText();
				if (text.indexOf(" ") != -1) {
					change.setText(text.substring(0, text.indexOf(" ")));
					// Puts the caret right after the kept text, because the inserted text is now
					// shorter than what was typed or pasted.
					change.selectRange(change.getRangeStart() + change.getText().length(),
							change.getRangeStart() + change.getText().length());
				}
			}
			// The text is re-read so that the final check sees the shortened insert.
			now = change.getControlNewText();
		}

		if (StringUtils.patternCheck(regExp, now) && now.length() <= length) {
			return change;
		}
		return null;
	}
}
