/*
 * Tree-table counterpart of the editable Number cell: a NumberCvt formats and parses, the private
 * text field of TextFieldTreeTableCell is read by reflection on the first startEdit, and losing
 * focus commits the parsed text. Caller-supplied text listeners and an input guard chosen by num
 * are attached at that point. commitEdit fires the column's edit-commit event itself when the cell
 * has stopped editing.
 */
package cms.tmx.control.table;

import cms.tmx.control.cvts.NumberCvt;
import cms.tmx.utils.StringUtils;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;

import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.Event;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTablePosition;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.TextFieldTreeTableCell;
import javafx.util.StringConverter;

/**
 * 表格内容编辑
 * @param <S> --设定类型
 */
public class EditTreeTableCell<S> extends TextFieldTreeTableCell<S, Number> {
    public TextField              textField;
    private StringConverter<Number> cvt;
    private List<ChangeListener<String>> listLstns = new LinkedList<>();

    /**
     * -1 leaves a cell built from a format string without any input guard; only the int-based
     * constructors set num.
     */
    private int num = -1;

    public EditTreeTableCell() {
        this("%1$,.2f");
        num = 2;
    }

    /**
     * @param digits 保留位数
     */
    public EditTreeTableCell(int digits) {
        this("%1$,." + digits + "f");
        num = digits;
    }

    /**
     * @param format --格式
     */
    public EditTreeTableCell(String format) {
        NumberCvt cvtNum = new NumberCvt(format);
        cvtNum.setFormat(format);
        cvt = cvtNum;
        setConverter(cvt);
    }

    public List<ChangeListener<String>> getListeners() {
        return listLstns;
    }

    /**
     * Commits on focus loss by parsing the editor text; this passes through commitEdit below,
     * which handles the case where editing has already ended.
     */
    private ChangeListener<Boolean> lstnFocus = (ob, old, now) -> {
        // 失去焦点时处理
        if (!now && textField != null)
            commitEdit(cvt.fromString(textField.getText()));
    };

    @SuppressWarnings("unchecked")
    @Override
    public void startEdit() {
        super.startEdit();
        try {
            if (textField == null) {
                // Fetched once and cached, so the focus and text listeners are added only on the
                // first edit; listeners added to getListeners later are not attached.
                Field field = EditTreeTableCell.class.getSuperclass().getDeclaredField("textField");
                field.setAccessible(true);
                textField = (TextField) field.get(this);
                if (textField != null) {
                    textField.focusedProperty().addListener(lstnFocus);
                    for (ChangeListener<String> lstn : listLstns)
                        textField.textProperty().addListener(lstn);

                    // num 0 accepts only integer text; num above 0 accepts text passing isDouble,
                    // with no special case for a lone "-". Empty text is always accepted; anything
                    // else rejected is reverted to the previous value.
                    if (num == 0) {
                        textField.textProperty().addListener((ChangeListener<String>) (ob, old, now) -> {
                            if (!"".equals(now) &&
                                !StringUtils.isInt(now))
                                ((StringProperty) ob).setValue(old);
                        });
                    } else if (num > 0) {
                        textField.textProperty().addListener((ChangeListener<String>) (ob, old, now) -> {
                            if (!"".equals(now) &&
                                !StringUtils.isDouble(now))
                                ((StringProperty) ob).setValue(old);
                        });
                    }
                }
            }
        } catch (Exception e) {
            // A reflection failure is printed and the edit proceeds without the extra listeners.
            e.printStackTrace();
        }
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
    }

    @Override
    public void commitEdit(Number item) {
        // TreeTableCell's own commitEdit returns early when not editing, so the event is fired on
        // the column directly in that case, and only when the value changed; item must be non-null
        // for the equals check.
        if (!isEditing() && !item.equals(getItem())) {
            TreeTableView<S> table = getTreeTableView();
            if (table != null) {
                TreeTableColumn<S, Number> col = getTableColumn();
                TreeTableColumn.CellEditEvent<S, Number> event = new TreeTableColumn.CellEditEvent<S, Number>(table, new TreeTablePosition<S, Number>(table, getIndex(), col), TreeTableColumn
                        .editCommitEvent(), item);
                Event.fireEvent(col, event);
            }
        }
        super.commitEdit(item);
    }

    public TextField getTextField() {
        return textField;
    }

    /**
     * Replaces only the converter; num and its guard stay unchanged.
     */
    public void setFormat(String format) {
        NumberCvt cvtNum = new NumberCvt(format);
        cvtNum.setFormat(format);
        cvt = cvtNum;
        setConverter(cvt);
    }

    public void setCvt(StringConverter<Number> cvt) {
        this.cvt = cvt;
        setConverter(cvt);
    }
}
