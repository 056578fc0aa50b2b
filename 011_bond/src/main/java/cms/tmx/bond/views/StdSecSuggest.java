/*
 * Supplies reference-item suggestions for an auto-completion control, sorting items by code and
 * matching them against the typed text.
 */
package cms.tmx.bond.views;

import cms.tmx.control.search.BaseAutoCompletion;
import cms.tmx.control.search.BaseSuggestion;
import cms.tmx.entity.data.RefItem;

import java.util.Comparator;

class StdSecSuggest extends BaseSuggestion<RefItem> {

	private Comparator<RefItem> cp = new Comparator<RefItem>() {
		@Override
		public int compare(RefItem o1, RefItem o2) {
			return o1.getCode().compareTo(o2.getCode());
		}
	};

	protected Comparator<RefItem> getComparator() {
		return cp;
	}
	@Override
	protected boolean isMatch(RefItem item, BaseAutoCompletion.ISuggestionRequest req) {
		// When isLetters() is true the spell code is matched instead of the code, and both sides
		// are upper-cased, so the match ignores case and may fall anywhere inside the code.
		String code = isLetters() ? item.getSpellCode() : item.getCode();
		return code.toUpperCase().contains(req.getUserText().toUpperCase());
	}

}
