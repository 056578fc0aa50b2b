/*
 * Adds a JavaFX selected property, false at first and transient, to the change toggle of MxChgObj,
 * plus default id and display name that both come from toString().
 */
package cms.tmx.javafx.obj;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.property.SimpleStringProperty;

/**
 * Adds a selected flag that starts false to the change toggle inherited from MxChgObj; it is
 * transient, so serialization skips it. The check combo box models show items by showName and tell
 * them apart by id; both fall back to toString() unless a subclass overrides them.
 */
public class MxChgSelObj extends MxChgObj {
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

	/**
	 * Subclasses are expected to override this when toString() does not tell items apart.
	 */
	public String getId() {
		return toString();
	}

	/**
	 * A new property is built on each call, so a listener on one returned property sees no later
	 * change of toString().
	 */
	public StringProperty showNameProperty() {
		return new SimpleStringProperty(toString());
	}
}
