/*
 * Static factory methods that attach auto completion to a TextField, each returning a new
 * AutoCompletion built from a suggestion provider, an optional StringConverter and an optional
 * local symbol. The two overloads that take plain items wrap them with BaseSuggestion.create,
 * which matches by case-insensitive substring of toString() and sorts by that string.
 */
package cms.tmx.control.search;

import java.util.Arrays;
import java.util.Collection;

import javafx.scene.control.TextField;
import javafx.util.Callback;
import javafx.util.StringConverter;

public class Search {
    
    /**
     * 
     * 重载方式1 textfiled使用自动提示.
     * 
     * @param textField
     * @param suggestionProvider
     * @param converter
     * 
     */
    public static <T> AutoCompletion<T> bindAutoCompletion(TextField textField,
            Callback<BaseAutoCompletion.ISuggestionRequest, Collection<T>> suggestionProvider,
            StringConverter<T> converter) {
        return new AutoCompletion<T>(textField, suggestionProvider, converter);
    }

    public static <T> AutoCompletion<T> bindAutoCompletion(TextField textField,
            Callback<BaseAutoCompletion.ISuggestionRequest, Collection<T>> suggestionProvider,
            StringConverter<T> converter, String localSymbol) {
        return new AutoCompletion<T>(textField, suggestionProvider, converter, localSymbol);
    }

    /**
     * 
     * 重载方式2.使用此重载无需添加文本转译.
     * 
     * @param textField
     * @param suggestionProvider
     * 
     */
    public static <T> AutoCompletion<T> bindAutoCompletion(TextField textField,
            Callback<BaseAutoCompletion.ISuggestionRequest, Collection<T>> suggestionProvider) {
        return new AutoCompletion<T>(textField, suggestionProvider);
    }

    /**
     * 
     * 重载方式3.使用此重载无需提供网络服务.
     * 
     * 使用了便捷工厂方法BaseSuggestion.create(possibleSuggestions).将建议内容本地存储.使用默认的建议列表过滤.
     * 
     * @param textField
     * @param possibleSuggestions
     * 
     */
    @SuppressWarnings("unchecked")
    public static <T> AutoCompletion<T> bindAutoCompletion(TextField textField, T... possibleSuggestions) {
        // Arrays.asList turns the varargs array into a List, so the Collection overload below is
        // chosen rather than this one again.
        return bindAutoCompletion(textField, Arrays.asList(possibleSuggestions));
    }

    /**
     * 
     * 重载方式4.使用此重载无需提供网络服务.
     * 
     * 使用了便捷工厂方法BaseSuggestion.create(possibleSuggestions).将建议内容本地存储.使用默认的建议列表过滤.
     * 
     * @param textField
     * @param possibleSuggestions
     * 
     */
    public static <T> AutoCompletion<T> bindAutoCompletion(TextField textField, Collection<T> possibleSuggestions) {
        // create copies the items into the provider's own list via addAll, so later changes to the
        // passed collection are not seen by it.
        return new AutoCompletion<T>(textField, BaseSuggestion.create(possibleSuggestions));
    }

}
