/*
 * Makes a Number column cell editable through the text field of TextFieldTableCell, with display
 * and parsing done by a NumberCvt built from a format string. On the first startEdit it reaches
 * that private field by reflection and attaches a focus listener that commits on focus loss, the
 * caller's text listeners and an input guard chosen by num. commitEdit fires the column's
 * edit-commit event itself when the cell is no longer editing.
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
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.util.StringConverter;

/**
 * 金额数字可修改
 * @param <S> --类型
 */
public class EditTableCell<S> extends TextFieldTableCell<S, Number> {

    private TextField textField;

    public StringConverter<Number> cvt;
    private List<ChangeListener<String>> listLstns = new LinkedList<ChangeListener<String>>();
    /** 期初是否可负 */
    public boolean canNegtive = false;

    private int num = 2;

    public EditTableCell() {
        this("%1$,.2f");
    }

    public EditTableCell(int digits) {
        // For digits 3 the format becomes "%1$,.3f": thousands grouping with three decimals; num
        // then selects the input guard in startEdit.
        this("%1$,." + digits + "f");
        num = digits;
    }

    public EditTableCell(String format) {
        NumberCvt cvtNum = new NumberCvt(format);
        cvtNum.setFormat(format);
        cvt = cvtNum;
        setConverter(cvt);
    }

    public List<ChangeListener<String>> getListeners() {
        return listLstns;
    }

    @Override
    public void commitEdit(Number newValue) {
        // TableCell's own commitEdit returns early when the cell is not editing, so a commit
        // arriving after the edit ended, such as from the focus listener, would be lost; here the
        // event is fired on the column directly, and only when the value differs. newValue must be
        // non-null for the equals check.
        if (!isEditing() && !newValue.equals(getItem())) {
            TableView<S> table = getTableView();
            if (table != null) {
                TableColumn<S, Number> col = getTableColumn();
                TableColumn.CellEditEvent<S, Number> event = new TableColumn.CellEditEvent<S, Number>(table, new TablePosition<S, Number>(table, getIndex(), col), TableColumn
                        .editCommitEvent(), newValue);
                Event.fireEvent(col, event);
            }
        }
        super.commitEdit(newValue);
    }

    private ChangeListener<Boolean> lstnFocus = (ob, old, now) -> {
        if (!now && textField != null)
            loseFocus();
    };

    @SuppressWarnings("unchecked")
    @Override
    public void startEdit() {
        super.startEdit();
        try {
            // The field is fetched once and cached; later edits reuse it, so listeners are never
            // added twice, and listeners placed in getListeners after the first edit are not
            // attached.
            if (textField == null) {
                // 取父类中的编辑框以便挂接监听
                Field field = EditTableCell.class.getSuperclass().getDeclaredField("textField");
                field.setAccessible(true);
                textField = (TextField) field.get(this);
                if (textField != null) {
                    textField.focusedProperty().addListener(lstnFocus);
                    for (ChangeListener<String> lstn : listLstns)
                        textField.textProperty().addListener(lstn);

                    // num 0 accepts only integer text; num above 0 accepts text passing
                    // isMinusDouble for num digits, plus a lone "-" when canNegtive. Empty text is
                    // always accepted; rejected text is reverted to the previous value.
                    if (num == 0) {
                        textField.textProperty().addListener((ChangeListener<String>) (ob, old, now) -> {
                            if (!"".equals(now) && !StringUtils.isInt(now))
                                ((StringProperty) ob).setValue(old);
                        });
                    } else if (num > 0) {
                        textField.textProperty().addListener((ChangeListener<String>) (ob, old, now) -> {
                            if (canNegtive && now.equals("-"))
                                return;
                            if (!"".equals(now) && !StringUtils.isMinusDouble(now, num))
                                ((StringProperty) ob).setValue(old);
                        });
                    }
                }
            }
        } catch (Exception e) {
            // If reflection fails the edit still goes on, just without the extra listeners.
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
        commitEdit(cvt.fromString(textField.getText()));
    }

    /**
     * Replaces only the converter; the input guard chosen by num is left as it was.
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

    /**
     * @param num the num to set
     */
    public void setNum(int num) {
        this.num = num;
    }
}
