/*
 * Table cell for the Boolean column of a basket algo item that gets hold of the superclass's
 * private check box by reflection so it can react to it. Ticking the box highlights the whole row
 * through the mselected pseudo-class and notifies the model. The box is disabled whenever the row
 * item's disable property is true.
 */
package cms.tmx.instructions.models.adjust;

import cms.tmx.entity.trade.basket.BasketAlgoItem;

import java.lang.reflect.Field;

import javafx.css.PseudoClass;
import javafx.scene.control.CheckBox;
import javafx.scene.control.cell.CheckBoxTableCell;

/**
 * @function 手工接管checkbox的选择状态
 *
 */
public class AdjCheckBoxCell extends CheckBoxTableCell<BasketAlgoItem, Boolean> {
	private final PseudoClass MXSELECTED = PseudoClass.getPseudoClass("mselected");
	private CheckBox checkbox;
	private AdjPosAlgoModel model;

	public AdjCheckBoxCell(AdjPosAlgoModel adjPosAlgoModel) {
		this.model = adjPosAlgoModel;

	}
	
	@Override  
    public void updateItem(Boolean item, boolean empty) {  
        super.updateItem(item, empty);  
  
        if (!empty) {  
            try {  
                // updateItem runs many times per cell, but the superclass's check box is final, so
                // it is fetched and given its listener and action only once.
                if (this.checkbox == null) {
                	Field field = this.getClass().getSuperclass().getDeclaredField("checkBox");  
                	field.setAccessible(true);  
                	this.checkbox = (CheckBox) field.get(this);  
                	// Keeps the row's mselected pseudo-class in step with the box each time its
                	// selection changes.
                	this.checkbox.selectedProperty().addListener((obs, old, now) -> {
                		this.getTableRow().pseudoClassStateChanged(MXSELECTED, now);
                	});
                	this.checkbox.setOnAction(event->mouseClicked());
                }
                if(this.getTableRow() != null && this.getTableRow().getItem() != null) {
                	BasketAlgoItem adj = BasketAlgoItem.class.cast(this.getTableRow().getItem());
	                // Cells are reused across rows, so the bind is redone on each update to follow
	                // the item now in the row. The pseudo-class is set again here because the
	                // listener fires only on a change.
	                checkbox.disableProperty().bind(adj.disableProperty());
	                this.getTableRow().pseudoClassStateChanged(MXSELECTED, this.checkbox.isSelected());
                }
            } catch (Exception e) {  
                e.printStackTrace();  
            } 
        } else {  
        	setText(null);
            setGraphic(null);
        }  
    }  

	protected void mouseClicked() {
		if(model != null) {
			model.changedMkt();
		}
	}  
}
