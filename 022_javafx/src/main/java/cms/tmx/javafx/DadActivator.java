/*
 * Lets a node drag its window around the screen. The press handler stores where the cursor sits
 * inside the scene. The drag handler then places the stage so that this point stays under the
 * cursor, so a press must come before a drag.
 */
package cms.tmx.javafx;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

public class DadActivator {
	private double mouseDragOffsetX = 0.0;
	private double mouseDragOffsetY = 0.0;
	private Stage stage;

	public DadActivator(Stage stage) {
		this.stage = stage;
	}

	public void activate(Node node) {
		node.setOnMousePressed(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				mouseDragOffsetX = event.getSceneX();
				mouseDragOffsetY = event.getSceneY();
			}
		});
        node.setOnMouseDragged(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
            	stage.setX(event.getScreenX() - mouseDragOffsetX);
            	stage.setY(event.getScreenY() - mouseDragOffsetY);
            }
        });
	}

}
