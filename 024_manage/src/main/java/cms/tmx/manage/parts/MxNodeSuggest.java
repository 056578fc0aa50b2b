/*
 * Supplies autocomplete suggestions for MxNode values. A node matches when its text contains the
 * user's text, ignoring case, so "ab" matches "xABy". Suggestions are ordered by their toString
 * text.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.search.BaseAutoCompletion;
import cms.tmx.control.search.BaseSuggestion;
import cms.tmx.javafx.MxNode;

import java.util.Comparator;

public class MxNodeSuggest extends BaseSuggestion<MxNode> {

	private Comparator<MxNode> cp =new Comparator<MxNode>() {

		@Override
		public int compare(MxNode o1, MxNode o2) {
			return o1.toString().compareTo(o2.toString());
		}
	};

	protected Comparator<MxNode> getComparator() {
		return cp;
	}

	@Override
	protected boolean isMatch(MxNode node, BaseAutoCompletion.ISuggestionRequest req) {
		String userTextLower = req.getUserText().toLowerCase();
		String suggestionStr = node.toString().toLowerCase();
		return suggestionStr.contains(userTextLower);
	}

	public  static MxNodeSuggest getMxNodeSuggest(){
		return new MxNodeSuggest();
	}
}
