/*
 * Same message dialog as MxAlertObj, but it offers OK and Cancel buttons instead of OK alone.
 */
package cms.tmx.control.dialog;

import javafx.scene.control.ButtonType;

public class MxConfirmAlertObj extends MxAlertObj{

	@Override
	public ButtonType[] getTypes() {
		return new ButtonType[] { ButtonType.OK,ButtonType.CANCEL };
	}
}
