/*
 * Supplies auto-completion for issues. An issue matches when its security id contains the user's
 * text, ignoring case, and matches are sorted by weightNum, heaviest first. StrSuggest offers
 * case-insensitive substring matching and alphabetical order for plain strings.
 */
package cms.tmx.data.utils;

import cms.tmx.control.search.BaseAutoCompletion;
import cms.tmx.control.search.BaseSuggestion;
import cms.tmx.http.data.IssueInfo;

import java.util.Comparator;

public class IssueSuggest extends BaseSuggestion<IssueInfo> {
    
    // 假设 代码长度为 长度 30
    private final static int CODE_LENGTH = 30;
    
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
    private Comparator<IssueInfo> cp = new Comparator<IssueInfo>() {
        @Override
        public int compare(IssueInfo o1, IssueInfo o2) {
            // Subtracting o1's weight from o2's puts the heavier issue first.
            return weightNum(o2) - weightNum(o1);
        }
    };

    /**
     * 计算本地权重
     */
    public int weightNum(IssueInfo item) {
        String input = getRequest();
        String code = item.getSecurity().getInstrument().getSecurityId();
        // 计算base 权重基值
        int index = code.indexOf(input);
        // The position search is case-sensitive, and input that is not found gives index -1 and
        // base 31; for example, "00" in "600000" gives index 1, base 29 and weight 29,000,000.
        int base = CODE_LENGTH - index;
        int weight = 1000000 * base;
        // 计算辅助因子
        String digits = code.replaceAll("[A-Za-z]*", "");
        return weight - (digits.isEmpty() ? 0 : Integer.parseInt(digits));
    }

    protected Comparator<IssueInfo> getComparator() {
        return cp;
    }

    @Override
    protected boolean isMatch(IssueInfo item, BaseAutoCompletion.ISuggestionRequest req) {
        String code = item.getSecurity().getInstrument().getSecurityId();
        return code.toUpperCase().contains(req.getUserText().toUpperCase());
    }
    
    public static StrSuggest getStrSuggest() {
        return new StrSuggest();
    }

}
