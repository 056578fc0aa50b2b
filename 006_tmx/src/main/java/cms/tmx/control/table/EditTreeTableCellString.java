/*
 * String tree-table cell that commits the typed text when its editor loses focus. The private text
 * field of TextFieldTreeTableCell is read by reflection on the first startEdit so the focus
 * listener can be attached once, and the inner Converter passes strings through unchanged.
 */
package cms.tmx.control.table;

import java.lang.reflect.Field;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.TextFieldTreeTableCell;
import javafx.util.StringConverter;

/**
 * 字符串可修改
 * @param <S> --类型
 */
public class EditTreeTableCellString<S> extends TextFieldTreeTableCell<S, String> {
    protected TextField     textField;
    public StringConverter<String> cvt;

    public EditTreeTableCellString() {
        cvt = new Converter();
        setConverter(cvt);
    }

    @Override
    public void commitEdit(String newValue) {
        // No edit event is fired here; only super.commitEdit runs, and it returns early unless the
        // cell is still editing.
        if (!isEditing() && !newValue.equals(getItem())) {
            TreeTableView<S> table = getTreeTableView();
            if (table != null) {
                getTableColumn();
            }
        }
        super.commitEdit(newValue);
    }

    private ChangeListener<Boolean> lstnFocus = (ob, old, now) -> {
        // 失去焦点时处理
        if (!now && textField != null)
            loseFocus();
    };

    @Override
    public void startEdit() {
        super.startEdit();
        try {
            // Cached after the first lookup, so the focus listener is registered only once per
            // cell.
            if (textField == null) {
                Field field = EditTreeTableCellString.class.getSuperclass().getDeclaredField("textField");
                field.setAccessible(true);
                textField = (TextField) field.get(this);
                if (textField != null) {
                    textField.focusedProperty().addListener(lstnFocus);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
    }

    public TextField getTextField() {
        return textField;
    }

    protected void loseFocus() {
        commitEdit(textField.getText());
    }

    /**
     * Identity converter: the edited text is the stored value and the value is shown as is.
     */
    class Converter extends StringConverter<String> {

        @Override
        public String toString(String object) {
            return object;
        }

        @Override
        public String fromString(String string) {
            return string;
        }
    }
}
