/*
 * Gives MxObject a clear flag in a transient JavaFX boolean property that starts true; the getter
 * and setter both go through clearProperty().
 */
package cms.tmx.javafx.obj;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public class MxClrObj extends MxObject {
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
