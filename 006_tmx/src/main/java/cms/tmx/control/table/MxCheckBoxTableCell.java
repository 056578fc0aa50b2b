/*
 * CheckBox cell that mirrors its box's selected state onto the enclosing row as the "mselected"
 * CSS pseudo-class and shows fixed text next to the box. The box is read from the base class by
 * reflection on every non-empty update, and a listener keeps the row state in step with later
 * toggles.
 */
package cms.tmx.control.table;

import java.lang.reflect.Field;

import javafx.beans.value.ChangeListener;
import javafx.css.PseudoClass;
import javafx.scene.control.CheckBox;
import javafx.scene.control.cell.CheckBoxTableCell;

/**
 * @param <S> --类型
 * @param <T> --类型
 */
public class MxCheckBoxTableCell<S, T> extends CheckBoxTableCell<S, T> {

    private final static PseudoClass MXSELECTED = PseudoClass.getPseudoClass("mselected");
    private String                   text       = "";
    private CheckBox                 checkbox;

    /**
     * Updates the row on each toggle, after the initial state set in updateItem.
     */
    private final ChangeListener<? super Boolean> changeListener = (ob, oldV, newV) -> {
        getTableRow().pseudoClassStateChanged(MXSELECTED, newV);
    };

    /**
     * @param text 单元格文字
     */
    public MxCheckBoxTableCell(String text) {
        this.text = text;
    }

    public MxCheckBoxTableCell() {
    }

    public CheckBox getCheckBox() {
        return checkbox;
    }

    @Override
    public void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);
        if (empty) {
            setText(null);
            setGraphic(null);
        } else {
            try {
                // CheckBoxTableCell keeps its box in a private field, so it is read by reflection
                // on each non-empty update.
                Field field = this.getClass().getSuperclass().getDeclaredField("checkBox");
                field.setAccessible(true);
                checkbox = (CheckBox) field.get(this);
                // Removing before adding keeps a single registration, since updateItem runs many
                // times on a reused cell.
                checkbox.selectedProperty().removeListener(changeListener);
                checkbox.selectedProperty().addListener(changeListener);
                // The listener fires only on change, so the current state is applied to the row
                // here.
                getTableRow().pseudoClassStateChanged(MXSELECTED, checkbox.isSelected());
            } catch (Exception e) {
                e.printStackTrace();
            }
            setText(text);
        }
    }
}
