/*
 * Supplies autocomplete suggestions for counterparty accounts. An account matches when its
 * counterparty name contains the user's text, and matches sort by the account's toString.
 */
package cms.tmx.instructions.utils;

import cms.tmx.control.search.BaseAutoCompletion;
import cms.tmx.control.search.BaseSuggestion;
import cms.tmx.http.workflow.dto.CounterPartyAccount;

import java.util.Comparator;

public class CounterPartySuggest extends BaseSuggestion<CounterPartyAccount> {

	private Comparator<CounterPartyAccount> cp = new Comparator<CounterPartyAccount>() {
		@Override
		public int compare(CounterPartyAccount o1, CounterPartyAccount o2) {
			return o1.toString().compareTo(o2.toString());
		}
	};

	protected Comparator<CounterPartyAccount> getComparator() {
		return cp;
	}

	@Override
	protected boolean isMatch(CounterPartyAccount cpAcc, BaseAutoCompletion.ISuggestionRequest req) {
		// Both sides are lowercased, so typing "ab" matches a name such as "Abc Ltd". Each account
		// must have a counterparty with a name for this to work.
		String userTextLower = req.getUserText().toLowerCase();
		String suggestionStr = cpAcc.getCounterParty().getName().toLowerCase();
		return suggestionStr.contains(userTextLower);
	}

	public static CounterPartySuggest getCounterPartySuggest() {
		return new CounterPartySuggest();
	}

}
