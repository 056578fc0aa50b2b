/*
 * Listens for global key releases through the native hook, so events arrive off the JavaFX thread.
 * The handling is therefore moved onto the FX thread before the button is touched. Until
 * setHotKeyField is called, the field is null and F9 does nothing.
 */
package cms.tmx.file.order.utils;

import javafx.application.Platform;
import javafx.scene.control.ButtonBase;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.jnativehook.keyboard.NativeKeyEvent;
import org.jnativehook.keyboard.NativeKeyListener;

/**
 * Global hot key of the scan mode: releasing F9 anywhere presses the scan part's start button,
 * on the FX thread, unless the button is disabled (a scan is running).
 */
@Creatable
public class ScanModeGlobalKeyListener implements NativeKeyListener {
	public static final int HOT_KEY = NativeKeyEvent.VC_F9;

	private ButtonBase hotKeyField;

	public void setHotKeyField(ButtonBase hotKeyField) {
		this.hotKeyField = hotKeyField;
	}

	@Override
	public void nativeKeyReleased(NativeKeyEvent e) {
		if (e.getKeyCode() != HOT_KEY || hotKeyField == null) {
			return;
		}
		// The disabled check runs inside runLater, so it sees the button's state at the moment the
		// FX thread handles the key, not when the key was released.
		Platform.runLater(() -> {
			if (!hotKeyField.isDisabled()) {
				hotKeyField.fire();
			}
		});
	}

	@Override
	public void nativeKeyPressed(NativeKeyEvent e) {
	}

	@Override
	public void nativeKeyTyped(NativeKeyEvent e) {
	}
}
