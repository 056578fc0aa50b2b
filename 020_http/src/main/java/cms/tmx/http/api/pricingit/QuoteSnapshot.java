/*
 * Snapshot of one quote together with the quotes of its underlyings. underlyings stays null, not
 * empty, until it is set.
 */
package cms.tmx.http.api.pricingit;

import java.util.List;

public class QuoteSnapshot {
	private Quote quote;
	private List<Quote> underlyings;

	public Quote getQuote() {
		return quote;
	}

	public void setQuote(Quote quote) {
		this.quote = quote;
	}

	public List<Quote> getUnderlyings() {
		return underlyings;
	}

	public void setUnderlyings(List<Quote> underlyings) {
		this.underlyings = underlyings;
	}
}
