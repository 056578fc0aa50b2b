/*
 * An immutable pair of strings given to auto-completion as one suggestion; both values are fixed
 * at construction and only the code is used as its text.
 */
package cms.tmx.control.search;

/**
 * One auto-completion entry: a code that is typed into the field and a symbol that describes it.
 * toString() gives the code, the text a completion writes back.
 */
public class Match {
	private final String code;
	private final String symbol;

	public Match(String code, String symbol) {
		this.code = code;
		this.symbol = symbol;
	}

	public String getCode() {
		return code;
	}

	public String getSymbol() {
		return symbol;
	}

	@Override
	public String toString() {
		return code;
	}
}
