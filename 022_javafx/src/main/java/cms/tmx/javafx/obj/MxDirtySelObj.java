/*
 * Adds a JavaFX selected property, false at first and transient, to the dirty flag of MxDirtyObj;
 * the accessors just read and write that property.
 */
package cms.tmx.javafx.obj;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * Adds a selected flag that starts false to the dirty flag inherited from MxDirtyObj; it is
 * transient, so serialization skips it.
 */
public class MxDirtySelObj extends MxDirtyObj {
	private transient BooleanProperty selected = new SimpleBooleanProperty(false);

	public BooleanProperty selectedProperty() {
		return selected;
	}

	public boolean isSelected() {
		return selectedProperty().get();
	}

	public void setSelected(boolean selected) {
		selectedProperty().set(selected);
	}
}
