/*
 * Filters and orders search suggestions: only function items can match, and matches are ranked by
 * the items' own natural order.
 */
package cms.tmx.app.func;

import cms.tmx.control.search.BaseAutoCompletion;
import cms.tmx.control.search.BaseSuggestion;

import java.util.Comparator;

public class SearchSuggestion extends BaseSuggestion<SearchSuggest>{

	@Override
	protected boolean isMatch(SearchSuggest item, BaseAutoCompletion.ISuggestionRequest req) {
		if(item.isFunc()){
			// Name and parent are joined with a colon and searched as one string, so trimmed text
			// "File" matches name "Open" with parent "File"; the check is case-sensitive.
			String name = item.getName() + ":" + item.getParentName();
			return name.contains(req.getUserText().trim());
		}else{
			return false;
		}
	}

	protected Comparator<SearchSuggest> getComparator() {
		return cp;
	}
	private Comparator<SearchSuggest> cp = new Comparator<SearchSuggest>() {

		@Override
		public int compare(SearchSuggest o1, SearchSuggest o2) {
			return o1.compareTo(o2);
		}
		
	};
	
}
