/*
 * An empty dialog body whose only behaviour is a single OK button.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.dialog.DialogObj;

import javafx.scene.control.ButtonType;

public class AdjTypeDescDialog extends DialogObj {

	@Override
	public ButtonType[] getTypes() {
		return new ButtonType[] { ButtonType.OK };
	}

}
