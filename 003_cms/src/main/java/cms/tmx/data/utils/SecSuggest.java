/*
 * Supplies auto-completion for securities. containLetter and isLetters() decide whether the code
 * or the spell code is matched, and the comparator sorts matches by weightLet or weightNum,
 * heaviest first. When containLetter is set, both matching and letter weighting use the code;
 * otherwise letter input is matched and weighted against the spell code. StrSuggest serves plain
 * strings with case-insensitive matching and alphabetical order.
 */
package cms.tmx.data.utils;

import cms.tmx.control.search.BaseAutoCompletion;
import cms.tmx.control.search.BaseSuggestion;
import cms.tmx.entity.data.RefItem;

import java.util.Comparator;

public class SecSuggest extends BaseSuggestion<RefItem> {
    
    /**
     * @Description: 是否带有多种字母 
     */
    private boolean containLetter = false;
    
    public SecSuggest() {}
    
    public SecSuggest(boolean containLetter) {
        setContainLetter(containLetter);
    }
    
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
            if (isLetters()) {
                return weightLet(o2) - weightLet(o1);
            }
            else {
                return weightNum(o2) - weightNum(o1);
            }
        }
    };
    

    /**
     *  假设 代码长度为 长度 30
     */
    private final static int CODE_LENGTH = 30;
    private final static int ACRONYM_LENGTH = 30;

    /**
     * 计算权重
     */
    public int weightNum(RefItem item) {
        String input = getRequest();
        String code = item.getCode();
        // 计算base 权重基值
        int index = code.indexOf(input);
        // The position of the input in the code sets the base; input that is not found gives -1
        // and base 31.
        int base = CODE_LENGTH - index;
        int weight = 1000000 * base;
        // 计算辅助因子
        return weight - Integer.parseInt(code.replaceAll("[A-Za-z\\/]*", ""));
    }

    /**
     * 计算权重
     */
    public int weightLet(RefItem item) {
        String input = getRequest().toUpperCase();
        String code = "";
        if(this.containLetter) {
            code = item.getCode().toUpperCase();
        }else {
            // The spell code must be non-null when containLetter is false.
            code = item.getSpellCode().toUpperCase();
        }
        // 计算base 权重基值
        int index = code.indexOf(input);
        int base = ACRONYM_LENGTH - index;
        int weight = 1000000 * base;
        // 计算辅助因子
        char[] chars = code.toCharArray();
        int letWeight = 0;
        for (int i = 0; i < chars.length; i++) {
            // The sum of upper-case character codes breaks ties, with the smaller sum ranking
            // first; "PA" gives 80 + 65 = 145.
            letWeight += chars[i];
        }
        return weight - letWeight;
    }

    protected Comparator<RefItem> getComparator() {
        return cp;
    }
    
    

    @Override
    protected boolean isMatch(RefItem item, BaseAutoCompletion.ISuggestionRequest req) {
        String code = "";
        //是否默认查询所有包括 数字和字母
        if(this.containLetter) {
            code = item.getCode();
        }else {
            // In digit mode the code is searched; in letter mode the spell code is searched.
            code = isLetters() ? item.getSpellCode() : item.getCode();
        }
        
        return code.toUpperCase().contains(req.getUserText().toUpperCase());
    }
    
    public static StrSuggest getStrSuggest() {
        return new StrSuggest();
    }

    public boolean isContainLetter() {
        return containLetter;
    }

    public void setContainLetter(boolean containLetter) {
        this.containLetter = containLetter;
    }

}
