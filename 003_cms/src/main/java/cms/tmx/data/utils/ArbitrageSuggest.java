/*
 * Supplies auto-completion rules for arbitrage contracts. A contract matches when its id contains
 * the user's text, and matches are ordered by weightNum or weightLet depending on isLetters(). The
 * nested StrSuggest does the same job for plain strings, matching without regard to case and
 * ordering them alphabetically.
 */
package cms.tmx.data.utils;

import cms.tmx.control.search.BaseAutoCompletion;
import cms.tmx.control.search.BaseSuggestion;
import cms.tmx.http.futures.dto.ArbitrageContract;

import java.util.Comparator;

public class ArbitrageSuggest extends BaseSuggestion<ArbitrageContract> {
    
    public static class StrSuggest extends BaseSuggestion<String> {
        
        private Comparator<String> cp = new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.toString().compareTo(o2.toString());
            }
            
        };
        
        protected Comparator<String> getComparator() {
            return cp;
        }
        
        @Override
        protected boolean isMatch(String str, BaseAutoCompletion.ISuggestionRequest req) {
            // Lower-cases both sides, so "ab" matches "xABy".
            String userTextLower = req.getUserText().toLowerCase();
            String suggestionStr = str.toString().toLowerCase();
            return suggestionStr.contains(userTextLower);
        }
    }

    /**
     * 按权重从高到低排序
     */
    private Comparator<ArbitrageContract> cp = new Comparator<ArbitrageContract>() {
        @Override
        public int compare(ArbitrageContract o1, ArbitrageContract o2) {
            // Subtracting o1's weight from o2's sorts the heavier contract first.
            if (isLetters()) {
                return weightLet(o2) - weightLet(o1);
            }
            else {
                return weightNum(o2) - weightNum(o1);
            }
        }
    };

    // 假设 代码长度为 长度 30
    private final static int CODE_LENGTH = 30;
    private final static int ACRONYM_LENGTH = 30;

    /**
     * 计算权重
     */
    public int weightNum(ArbitrageContract item) {
        String input = getRequest();
        String code = item.getContractId();
        // 计算base 权重基值
        int index = code.indexOf(input);
        // An id that does not contain the input gives index -1, so base becomes 31; for example,
        // input "23" in "IF2306" gives index 2, base 28 and weight 28,000,000.
        int base = CODE_LENGTH - index;
        int weight = 1000000 * base;
        // 计算辅助因子
        String digits = code.replaceAll("\\D", "");
        // Ties in position are broken by the id's digits read as one number, with the lower number
        // ranking first: "IF2306" ends at 28,000,000 − 2306 = 27,997,694. The digits must fit in
        // an int or parseInt throws.
        return weight - (digits.isEmpty() ? 0 : Integer.parseInt(digits));

    }

    /**
     * 计算权重
     */
    public int weightLet(ArbitrageContract item) {
        String input = getRequest().toUpperCase();
        String code = item.getContractId().toUpperCase();
        // 计算base 权重基值
        int index = code.indexOf(input);
        int base = ACRONYM_LENGTH - index;
        int weight = 1000000 * base;
        // 计算辅助因子
        char[] chars = code.toCharArray();
        int letWeight = 0;
        for (int i = 0; i < chars.length; i++) {
            // Sums the upper-case character codes, so among equal positions the id with the
            // smaller sum ranks first; "AU" scores 65 + 85 = 150.
            letWeight += chars[i];
        }
        return weight - letWeight;
    }

    protected Comparator<ArbitrageContract> getComparator() {
        return cp;
    }
    
    
    public static StrSuggest getStrSuggest() {
        return new StrSuggest();
    }

    @Override
    protected boolean isMatch(ArbitrageContract suggestion, BaseAutoCompletion.ISuggestionRequest request) {
        // Case-sensitive, unlike weightLet, which upper-cases both sides.
        return suggestion.getContractId().contains(request.getUserText());
    }

    
}
