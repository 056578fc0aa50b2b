/*
 * Makes a string table cell commit its text when its editor loses focus, not only on Enter. The
 * editor TextField is private in TextFieldTableCell and is created by super.startEdit(). So
 * startEdit reads it by reflection afterwards and attaches lstnFocus, and loseFocus commits the
 * editor's current text.
 */
package cms.tmx.control.table;

import java.lang.reflect.Field;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.util.StringConverter;
import javafx.util.converter.DefaultStringConverter;

/**
 * 字符串可修改: the table version of EditTreeTableCellString; losing focus commits the text.
 * @param <S> --类型
 */
public class EditTableCellString<S> extends TextFieldTableCell<S, String> {
    /**
     * Filled by reflection from the superclass editor on first edit.
     */
    protected TextField textField;
    /**
     * A DefaultStringConverter, so text passes through unchanged.
     */
    public StringConverter<String> cvt;

    public EditTableCellString() {
        cvt = new DefaultStringConverter();
        setConverter(cvt);
    }

    private ChangeListener<Boolean> lstnFocus = (ob, old, now) -> {
        // 失去焦点时处理
        if (!now && textField != null)
            loseFocus();
    };

    @Override
    public void startEdit() {
        // This must run first: it creates the editor that the reflection below reads.
        super.startEdit();
        try {
            // The focus listener is attached only once per cell.
            if (textField == null) {
                Field field = TextFieldTableCell.class.getDeclaredField("textField");
                field.setAccessible(true);
                textField = (TextField) field.get(this);
                if (textField != null) {
                    textField.focusedProperty().addListener(lstnFocus);
                }
            }
        } catch (Exception e) {
            // A failed lookup only prints the trace; editing still works, just without the commit
            // on focus loss.
            e.printStackTrace();
        }
    }

    public TextField getTextField() {
        return textField;
    }

    protected void loseFocus() {
        // Reached only with textField set, as lstnFocus checks it first.
        commitEdit(textField.getText());
    }
}
