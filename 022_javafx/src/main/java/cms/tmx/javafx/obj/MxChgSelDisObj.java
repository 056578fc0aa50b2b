/*
 * Adds to MxChgSelObj a disable flag kept in a transient JavaFX boolean property that starts false
 * and is read and written through disableProperty().
 */
package cms.tmx.javafx.obj;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public class MxChgSelDisObj extends MxChgSelObj {
	private transient BooleanProperty disable = new SimpleBooleanProperty(false);

	public BooleanProperty disableProperty() {
		return disable;
	}

	public boolean isDisable() {
		return disableProperty().get();
	}

	public void setDisable(boolean disable) {
		disableProperty().set(disable);
	}
}
