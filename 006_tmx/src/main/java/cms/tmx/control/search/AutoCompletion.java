/*
 * Connects a TextField to BaseAutoCompletion. A text listener forwards the field's new text as
 * user input only while the field is focused, and a focus listener hides the popup when focus
 * leaves. When a suggestion is picked, completeUserInput writes it back: it either replaces the
 * whole text through the converter or, with a local symbol, keeps everything up to the last
 * symbol. dispose() removes both listeners and must be called before the completion is dropped.
 */
package cms.tmx.control.search;

import java.util.Collection;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.TextField;
import javafx.util.Callback;
import javafx.util.StringConverter;

/**
 * Auto-completion bound to a TextField: text typed while the field has focus is handed to the
 * suggestion provider, and a chosen suggestion is written back into the field.
 *
 * With a local symbol only the text after the last symbol is completed, as localSuggest matches
 * it: "a]." completed with a Match becomes "a]." plus the suggestion's toString().
 */
public class AutoCompletion<T> extends BaseAutoCompletion<T> {

    private final TextField textField;
    private final StringConverter<T> converter;
    private final String localSymbol;

    /**
     * Text set while the field is not focused is not treated as typing and starts no suggestion
     * round.
     */
    private final ChangeListener<String> textChangeListener = (ob, oldText, newText) -> {
        if (getCompletionTarget().isFocused()) {
            setUserInput(newText);
        }
    };

    private final ChangeListener<Boolean> focusChangedListener = (ob, oldFocus, newFocus) -> {
        if (!newFocus) {
            hidePopup();
        }
    };

    /**
     * The listeners are fields, not inline lambdas, so dispose can remove the very instances added
     * here.
     */
    public AutoCompletion(TextField textField, Callback<ISuggestionRequest, Collection<T>> suggestionProvider,
            StringConverter<T> converter, String localSymbol) {
        super(textField, suggestionProvider, converter);
        this.textField = textField;
        this.converter = converter;
        this.localSymbol = localSymbol;
        textField.textProperty().addListener(textChangeListener);
        textField.focusedProperty().addListener(focusChangedListener);
    }

    public AutoCompletion(TextField textField, Callback<ISuggestionRequest, Collection<T>> suggestionProvider,
            StringConverter<T> converter) {
        this(textField, suggestionProvider, converter, null);
    }

    public AutoCompletion(TextField textField, Callback<ISuggestionRequest, Collection<T>> suggestionProvider) {
        // The default converter shows toString(), or "" for null, and cannot turn text back into a
        // suggestion.
        this(textField, suggestionProvider, defaultConverter());
    }

    private static <T> StringConverter<T> defaultConverter() {
        return new StringConverter<T>() {
            @Override
            public String toString(T t) {
                return t == null ? "" : t.toString();
            }

            @Override
            public T fromString(String string) {
                return null;
            }
        };
    }

    @Override
    protected void completeUserInput(T completion) {
        String newText;
        // Without a symbol the converter alone decides the written text.
        if (localSymbol == null || localSymbol.isEmpty()) {
            newText = converter.toString(completion);
        } else {
            String text = textField.getText() == null ? "" : textField.getText();
            // The search runs on lower-cased text. With symbol "." and text "abc.de", index is 3,
            // head is "abc." and completion "600000" gives "abc.600000". With no symbol in the
            // text, the whole text is kept and the completion appended.
            int index = text.toLowerCase().lastIndexOf(localSymbol);
            String head = index < 0 ? text : text.substring(0, index + localSymbol.length());
            // This branch writes String.valueOf(completion), not the converter's text, so a null
            // completion writes "null".
            newText = head + String.valueOf(completion);
        }
        textField.setText(newText);
        // The caret goes to the end of the new text so typing continues after the completion.
        textField.positionCaret(newText == null ? 0 : newText.length());
    }

    @Override
    public void dispose() {
        textField.textProperty().removeListener(textChangeListener);
        textField.focusedProperty().removeListener(focusChangedListener);
    }
}
