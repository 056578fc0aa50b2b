/*
 * Supplies auto-completion suggestions for benchmarks. A benchmark matches when its code contains
 * the user's text, ignoring case, and results are ordered by code. The nested StrSuggest does the
 * same for plain strings, with ordering done by a separate comparator class.
 */
package cms.tmx.manage.models;

import cms.tmx.control.search.BaseAutoCompletion;
import cms.tmx.control.search.BaseSuggestion;
import cms.tmx.entity.Benchmark;

import java.util.Comparator;

public class BenchSuggest extends BaseSuggestion<Benchmark> {
    public static class StrSuggest extends BaseSuggestion<String> {
    	private Comparator<String> cp = new StrSuggestComparator(this);
		protected Comparator<String> getComparator() {
			return cp;
		}

		@Override
		protected boolean isMatch(String str, BaseAutoCompletion.ISuggestionRequest req) {
			// Both sides are lower-cased and matched as a substring anywhere, so 300 matches
			// csi300.
			String userTextLower = req.getUserText().toLowerCase();
			String suggestionStr = str.toString().toLowerCase();
			return suggestionStr.contains(userTextLower);
		}
    }
    /**
     * Ordering uses only the code, in case-sensitive natural String order.
     */
    private Comparator<Benchmark> cp	= new Comparator<Benchmark>() {
		@Override
		public int compare(Benchmark o1, Benchmark o2) {
			return o1.getCode().compareTo(o2.getCode());
		}
	};
	protected Comparator<Benchmark> getComparator() {
		return cp;
	}

	@Override
	protected boolean isMatch(Benchmark si, BaseAutoCompletion.ISuggestionRequest req) {
		// Both sides are upper-cased, so the input csi matches the code CSI300.
		if(si.getCode().toUpperCase().contains(req.getUserText().toUpperCase())){
			return true;
		}
		return false;
	}
	/**
	 * Each call returns a new StrSuggest with its own comparator.
	 */
	public static StrSuggest getStrSuggest() {
		return new StrSuggest();
	}

}
