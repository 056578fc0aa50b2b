/*
 * Attaches a wrapping tooltip whose text follows the control's text.
 */
package cms.tmx.control.utils;

import javafx.scene.control.Labeled;
import javafx.scene.control.Tooltip;

/**
 * Gives a label or button a tooltip that always shows its whole text, so text cut off by the
 * layout can still be read.
 */
public class TooltipUtil {

	private TooltipUtil() {
	}

	public static void bind(Labeled labeled) {
		Tooltip tooltip = new Tooltip();
		// Caps the width at 400 and wraps, so long text grows downward instead of running off
		// screen.
		tooltip.setMaxWidth(400);
		tooltip.setWrapText(true);
		// Bound rather than copied, so later text changes show in the tooltip too.
		tooltip.textProperty().bind(labeled.textProperty());
		labeled.setTooltip(tooltip);
	}
}
