/*
 * Supplies auto-completion for instruments keyed by code. A code matches when it contains the
 * user's text, ignoring case, and matches sort by weightLet, heaviest first, whatever kind of
 * input is typed. StrSuggest covers plain strings with case-insensitive matching and alphabetical
 * order.
 */
package cms.tmx.data.utils;

import cms.tmx.control.search.BaseAutoCompletion;
import cms.tmx.control.search.BaseSuggestion;
import cms.tmx.entity.data.RefItem;

import java.util.Comparator;

public class SgeSuggest extends BaseSuggestion<RefItem> {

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
            String userTextLower = req.getUserText().toLowerCase();
            String suggestionStr = str.toString().toLowerCase();
            return suggestionStr.contains(userTextLower);
        }
    }

    /**
     * 按权重从高到低排序
     */
    private Comparator<RefItem> cp = new Comparator<RefItem>() {
        @Override
        public int compare(RefItem o1, RefItem o2) {
            // Always uses letter weighting and never checks isLetters().
            return weightLet(o2) - weightLet(o1);

        }
    };

    // 假设代码长度为 长度 30
    private final static int ACRONYM_LENGTH = 30;

    /**
     * 计算权重
     */
    public int weightLet(RefItem item) {
        String input = getRequest().toUpperCase();
        String code = item.getCode().toUpperCase();
        // 计算base 权重基值
        int index = code.indexOf(input);
        // Input and code are both upper-cased, so the position agrees with isMatch; input that is
        // not found gives index -1 and base 31.
        int base = ACRONYM_LENGTH - index;
        int weight = 1000000 * base;
        // 计算辅助因子
        char[] chars = code.toCharArray();
        int letWeight = 0;
        for (int i = 0; i < chars.length; i++) {
            letWeight += chars[i];
        }
        // For example, input "AB" in "AB12" gives index 0 and weight 30,000,000; the character
        // codes sum to 65 + 66 + 49 + 50 = 230, giving 29,999,770.
        return weight - letWeight;
    }

    protected Comparator<RefItem> getComparator() {
        return cp;
    }

    @Override
    protected boolean isMatch(RefItem item, BaseAutoCompletion.ISuggestionRequest req) {
        String code = item.getCode();
        return code.toUpperCase().contains(req.getUserText().toUpperCase());
    }

    public static StrSuggest getStrSuggest() {
        return new StrSuggest();
    }

}
