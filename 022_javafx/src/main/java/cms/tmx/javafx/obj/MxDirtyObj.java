/*
 * Gives MxObject a dirty flag in a transient JavaFX boolean property that starts false; the getter
 * and setter both go through dirtyProperty().
 */
package cms.tmx.javafx.obj;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public class MxDirtyObj extends MxObject {
	private transient BooleanProperty dirty = new SimpleBooleanProperty(false);

	public BooleanProperty dirtyProperty() {
		return dirty;
	}

	public boolean isDirty() {
		return dirtyProperty().get();
	}

	public void setDirty(boolean dirty) {
		dirtyProperty().set(dirty);
	}
}
