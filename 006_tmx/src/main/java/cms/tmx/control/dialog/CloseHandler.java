/*
 * Callback that MxAlert runs when the mouse is released on an alert's close button.
 */
package cms.tmx.control.dialog;

public interface CloseHandler {
	
 	void onCloseButtonHandler();
	
}
