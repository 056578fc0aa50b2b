/*
 * Turns a Match into display text made of its code, a space, a tab and its symbol; converting text
 * back yields null.
 */
package cms.tmx.control.search;

import javafx.util.StringConverter;

public class MatchConverter  extends StringConverter<Match> {

	@Override
	public String toString(Match formula) {
		String code = formula.getCode();
		String symbol = formula.getSymbol();
		String format =  "%s \t%s";
		return String.format(format, code,symbol);
	}

	@Override
	public Match fromString(String string) {
		return null;
	}

}
