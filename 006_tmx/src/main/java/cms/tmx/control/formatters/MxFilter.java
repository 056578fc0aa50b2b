/*
 * General input filter. Empty text is accepted; otherwise the new text with commas removed must
 * pass StringUtils.patternCheck against regExp and be no longer than length, or the edit is
 * rejected by returning null. For example, with length 5, "12,345" counts as 5 characters and
 * passes.
 */
package cms.tmx.control.formatters;

import cms.tmx.utils.StringUtils;

import java.util.function.UnaryOperator;

import javafx.scene.control.TextFormatter.Change;

public class MxFilter implements UnaryOperator<Change> {
	private String regExp;
	private int length;

	public MxFilter(String regExp, int length) {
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
		}
		if (StringUtils.patternCheck(regExp, now) && now.length() <= length) {
			return change;
		}
		return null;
	}
}
