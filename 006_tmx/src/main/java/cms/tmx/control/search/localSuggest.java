/*
 * Suggestion provider for Match items that offers results only once the typed text contains the
 * local symbol, matching the text after its last occurrence against each code. Matches are ordered
 * by weightLet, highest first, using the request text recorded by BaseSuggestion.call.
 */
package cms.tmx.control.search;

import java.util.Comparator;

public class localSuggest extends BaseSuggestion<Match> {

    private String localSymbol = "."; // 本身的标识

    public localSuggest() {
    }

    public localSuggest(String local) {
        localSymbol = local;
    }

    private Comparator<Match> cp = new Comparator<Match>() {

        @Override
        public int compare(Match o1, Match o2) {
            return weightLet(o2) - weightLet(o1);
        }
    };

    private static final int ACRONYM_LENGTH = 30;

    @Override
    protected Comparator<Match> getComparator() {
        return cp;
    }

    @Override
    protected boolean isMatch(Match str, BaseAutoCompletion.ISuggestionRequest req) {
        String txtReq = req.getUserText().toLowerCase();
        String txtMatch = str.getCode().toLowerCase();
        // Example with the symbol ".": "ab." ends with the symbol, so every code matches; "ab.x1"
        // matches codes containing "x1"; "abx" has no symbol and matches nothing.
        int indexComma = txtReq.lastIndexOf(this.localSymbol);

        if (indexComma == -1) {
            return false;
        } else if (txtReq.length() - this.localSymbol.length() == indexComma) {
            return true;
        } else {
            String txtCustom = txtReq.substring(indexComma + this.localSymbol.length());
            return txtMatch.contains(txtCustom);
        }
    }

    /**
     * 权重 越大 优先级越高
     * 
     * ( ACRONYM_LENGTH - index ) * 1000000 - code 各字符之和
     * 
     * index 为 getRequest() 大写后在 code 中的位置
     * 
     * @return 权重
     */
    public int weightLet(Match item) {        
        // Example: request "x1" and code "AX1B" give index 1, so (30-1)*1000000 minus the char sum
        // of AX1B (65+88+49+66=268) is 28999732.
        String input = getRequest().toUpperCase();
        int index = item.getCode().indexOf(input);
        int base = ACRONYM_LENGTH - index;
        int weight = base * 1000000;
        char[] chars = item.getCode().toCharArray();
        int letWeight = 0;
        for(int i = 0; i < chars.length; i ++) {
            letWeight += chars[i];
        }
        return weight - letWeight;
    }

    public String getLocalSymbol() {
        return localSymbol;
    }

}
