/*
 * Adds to MxChgObj a clear flag held in a transient JavaFX boolean property that starts true, so
 * Java serialization skips it.
 */
package cms.tmx.javafx.obj;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public class MxChgClrObj extends MxChgObj {
	private transient BooleanProperty clear = new SimpleBooleanProperty(true);

	public BooleanProperty clearProperty() {
		return clear;
	}

	public boolean isClear() {
		return clearProperty().get();
	}

	public void setClear(boolean clear) {
		clearProperty().set(clear);
	}
}
