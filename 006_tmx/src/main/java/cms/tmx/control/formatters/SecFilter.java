/*
 * TextFormatter filter that checks comma-free text against regExp and length. When the new text
 * runs more than two characters past length, it keeps only the part of the inserted text before
 * its first space. For example, with length 6, pasting "600000 ABC" into an empty field gives 10
 * characters, which is above 8, so the insert is cut to "600000" and then checked.
 */
package cms.tmx.control.formatters;

import cms.tmx.utils.StringUtils;

import java.util.function.UnaryOperator;

import javafx.scene.control.TextFormatter.Change;

public class SecFilter implements UnaryOperator<Change> {
	private static final int TWO_LEN = 2;
	private String regExp;
	private int length;

	public SecFilter(String regExp, int length) {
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
		if (now.isEmpty()) {
			return change;
		} else if (now.length() > length + TWO_LEN) {
			int index = now.indexOf(" ");
			// -1 只是单纯的复制数据
			if (index == -1) {
				// The paste is rejected.
				return null;
			} else {
				// Only the inserted text is cut; if the space is already in the field and not in
				// the insert, the insert stays as it is.
				String text = change.getText();
				if (text.indexOf(" ") != -1) {
					change.setText(text.substring(0, text.indexOf(" ")));
				}
			}
			// The text is re-read so that the final check uses the shortened insert.
			now = change.getControlNewText();
		}
		if (StringUtils.patternCheck(regExp, now) && now.length() <= length) {
			return change;
		}
		return null;
	}
}
