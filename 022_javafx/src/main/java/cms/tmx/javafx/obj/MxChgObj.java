/*
 * Holds a transient changed flag that starts false; changed() flips it, so every call produces a
 * value change that listeners on changedProperty() see, whatever the current value.
 */
package cms.tmx.javafx.obj;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public class MxChgObj extends MxObject {
	private transient BooleanProperty changed = new SimpleBooleanProperty();

	public void changed() {
		setChanged(!changed.get());
	}

	public BooleanProperty changedProperty() {
		return changed;
	}

	public boolean isChanged() {
		return changedProperty().get();
	}

	public void setChanged(boolean changed) {
		changedProperty().set(changed);
	}
}
