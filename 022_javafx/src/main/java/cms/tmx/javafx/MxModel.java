package cms.tmx.javafx;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * the fxml model type.
 *
 */
public class MxModel extends LoggerInterface {

	// fields
	/** the changed property. */
	public BooleanProperty changed = new SimpleBooleanProperty();

	// getter, setter
	/**
	 * getter of the property of changed.
	 * 
	 * @return the BooleanProperty instance
	 */
	public BooleanProperty changedProperty() {
		return changed;
	}

	// helper
	/** notify the changed. */
	public void changed() {
		// Toggles the flag instead of setting true, so every call changes the value and fires
		// listeners even when nothing reset it.
		changed.set(!changed.get());
	}

}
