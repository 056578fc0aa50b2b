/*
 * Makes a stage undecorated and moves its scene's content into an AnchorPane root, anchored on all
 * four sides so the content fills it. The constructor must run before the stage is shown, since
 * the style can only be set then. setMoveControl gives a node the drag and double-click handling.
 * The nested Controller keeps the maximised flag and the bounds to go back to, and the wrapper's
 * maximise and the double click both go through it.
 */
package cms.tmx.app.models;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Turns a window's stage into a borderless one: the scene's content goes into an anchor pane root
 * (where the skin's style classes are put), a node chosen by setMoveControl drags the stage, and
 * the controller maximises to the screen's visible area and back.
 */
public class MSceneWrapper {

	/** The window's maximised state and the switch between it and the normal bounds. */
	public class Controller {
		public final BooleanProperty max = new SimpleBooleanProperty(false);
		/**
		 * The bounds saved when the window is maximised; only maximise sets them, so they are null
		 * until the first maximise.
		 */
		private Rectangle2D normal;

		public void maximise() {
			// If max was set true some other way, there are no saved bounds; then only the flag is
			// cleared and the stage keeps its size.
			if (max.get()) {
				if (normal != null) {
					setBounds(normal);
				}
				max.set(false);
			} else {
				normal = new Rectangle2D(stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight());
				// Picks the screen that holds the window's current rectangle, or the primary
				// screen if none does.
				Screen screen = Screen.getScreensForRectangle(normal).stream().findFirst().orElse(Screen.getPrimary());
				// The visual bounds leave out areas such as task bars, so the maximised window
				// does not cover them.
				setBounds(screen.getVisualBounds());
				max.set(true);
			}
		}

		private void setBounds(Rectangle2D r) {
			stage.setX(r.getMinX());
			stage.setY(r.getMinY());
			stage.setWidth(r.getWidth());
			stage.setHeight(r.getHeight());
		}
	}

	public final Controller controller = new Controller();

	private final Stage stage;
	private final AnchorPane root = new AnchorPane();
	private double dragX;
	private double dragY;

	public MSceneWrapper(Stage stage) {
		this.stage = stage;
		// JavaFX accepts a stage style only before the stage is first shown; after that, this call
		// throws.
		stage.initStyle(StageStyle.UNDECORATED);
		Scene scene = stage.getScene();
		Parent content = scene.getRoot();
		// Zero anchors on all sides make the old root stretch to the whole new root.
		AnchorPane.setTopAnchor(content, 0d);
		AnchorPane.setBottomAnchor(content, 0d);
		AnchorPane.setLeftAnchor(content, 0d);
		AnchorPane.setRightAnchor(content, 0d);
		// The old root is released from the scene first, since JavaFX does not allow a node that
		// is a scene's root to be added as a child.
		scene.setRoot(root);
		root.getChildren().add(content);
		// Putting the "root" class on the new root lets the stylesheets' .root rules reach it.
		root.getStyleClass().add("root");
	}

	public Stage getStage() {
		return stage;
	}

	public AnchorPane getRoot() {
		return root;
	}

	/** Dragging the node moves the stage; a double click maximises it or restores it. */
	public void setMoveControl(Node node) {
		node.setOnMousePressed(e -> {
			// Keeps the offset from the pointer to the stage corner, so dragging moves the stage
			// without jumping it to the pointer.
			dragX = stage.getX() - e.getScreenX();
			dragY = stage.getY() - e.getScreenY();
		});
		node.setOnMouseDragged(e -> {
			// While maximised, drags are ignored, so the window stays at the screen's bounds.
			if (!controller.max.get()) {
				stage.setX(e.getScreenX() + dragX);
				stage.setY(e.getScreenY() + dragY);
			}
		});
		node.setOnMouseClicked(e -> {
			if (e.getClickCount() == 2) {
				controller.maximise();
			}
		});
	}

	public void maximise() {
		controller.maximise();
	}

	public void minimise() {
		stage.setIconified(true);
	}
}
