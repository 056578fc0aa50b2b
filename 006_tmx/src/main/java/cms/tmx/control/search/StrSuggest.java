/*
 * Suggestion provider for plain strings: a suggestion matches when it contains the typed text,
 * ignoring case, and matches are sorted in natural String order.
 */
package cms.tmx.control.search;

import java.util.Comparator;

public class StrSuggest extends BaseSuggestion<String>{
    
    private Comparator<String> cp = new Comparator<String>() {
        @Override
        public int compare(String o1, String o2) {
            return o1.toString().compareTo(o2.toString());
        }
    };

    @Override
    protected Comparator<String> getComparator() {
        return cp ;
    }

    @Override
    protected boolean isMatch(String str, BaseAutoCompletion.ISuggestionRequest req) {
        String userTextLower = req.getUserText().toLowerCase();
        String suggestionStr = str.toLowerCase();
        return suggestionStr.contains(userTextLower);
    }
    
    

    /**
     * Returns a fresh provider holding no items; fill it through addPossibleSuggestions or
     * setAllSuggestions.
     */
    public static StrSuggest getStrSuggest() {
        return new StrSuggest();
    }
    
    

}
