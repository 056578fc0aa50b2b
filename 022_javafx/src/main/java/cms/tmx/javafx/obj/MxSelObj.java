/*
 * Adds a JavaFX selected property, false at first and transient, to MxObject; isSelected and
 * setSelected just read and write that property.
 */
package cms.tmx.javafx.obj;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * Adds a selected flag that starts false, e.g. for a check box column; it is transient, so
 * serialization skips it.
 */
public class MxSelObj extends MxObject {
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
