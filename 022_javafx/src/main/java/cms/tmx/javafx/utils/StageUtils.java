/*
 * Makes the scene of a stage transparent, for undecorated stages whose parts draw their own
 * background.
 */
package cms.tmx.javafx.utils;

import javafx.scene.paint.Color;
import javafx.stage.Stage;

/**
 * Helpers for stages of transparent parts.
 */
public class StageUtils {

	/**
	 * Holds only static helpers and is never instantiated.
	 */
	private StageUtils() {
	}

	/**
	 * Lets the undecorated stage show through: its scene gets a transparent fill. A stage without
	 * a scene is left as it is.
	 */
	public static void updateStageStyle(final Stage stage) {
		if (stage != null && stage.getScene() != null) {
			stage.getScene().setFill(Color.TRANSPARENT);
		}
	}
}
