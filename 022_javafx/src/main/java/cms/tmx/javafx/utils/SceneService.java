/*
 * Hides or restores the application's top and bottom trim bars, and can hide the cursor. check()
 * finds the bars by CSS id on the first call and keeps them in fields, which hideTopBottom and
 * showTopBottom then resize. Each of those two methods posts a full_screen event with a matching
 * boolean through MEventService. disableCursor and enableCursor add and remove one shared mouse
 * event filter.
 */
package cms.tmx.javafx.utils;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;

import javafx.event.EventHandler;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 视图服务类
 *
 */
@Singleton
@Creatable
public class SceneService {
	@Inject
	private MEventService es;

	/**
	 * Filled by check() on first use and reused afterwards, even when a later call passes another
	 * stage.
	 */
	private BorderPane root;
	private Node top;
	private Node bottom;
	private HBox topHbox;
	private HBox bottomHbox;

	/** 禁用鼠标事件临时句柄 */
	private EventHandler<MouseEvent> handler = event -> {
		event.consume();
	};

	/**
	 * 禁用光标
	 */
	public void disableCursor(Stage stage) {
		stage.getScene().setCursor(Cursor.NONE);
		// A stage-level filter sees every mouse event before the nodes do, and consuming it stops
		// delivery.
		stage.addEventFilter(MouseEvent.ANY, handler);
	}

	public void enableCursor(Stage stage) {
		stage.getScene().setCursor(null);
		stage.removeEventFilter(MouseEvent.ANY, handler);
	}

	/**
	 * 隐藏Top和Bottom
	 */
	public void hideTopBottom(Stage stage) {
		check(stage);
		// Setting min, pref and max height to 0 makes the layout give the bar no space; opacity
		// and visibility hide its content.
		topHbox.setMaxHeight(0);
		topHbox.setMinHeight(0);
		topHbox.setPrefHeight(0);
		top.setOpacity(0.0);
		top.setVisible(false);
		bottomHbox.setMaxHeight(0);
		bottomHbox.setMinHeight(0);
		bottomHbox.setPrefHeight(0);
		bottom.setOpacity(0.0);
		bottom.setVisible(false);

		MEvent event = new MEvent();
		event.put("full_screen", true);
		es.sendEvent("full_screen", event);

	}

	private void check(Stage stage) {
		if (root == null) {
			// The border pane is taken as the grandparent of the bottom bar; if the id is missing,
			// lookup returns null and this line throws.
			root = BorderPane.class
					.cast(stage.getScene().lookup("#cms-tm-app-trimbar-bottom").getParent().getParent());
		}
		if (top == null) {
			top = stage.getScene().lookup("#cms-tmx-trimbar-top").getParent();
		}
		if (bottom == null) {
			bottom = stage.getScene().lookup("#cms-tm-app-trimbar-bottom").getParent();
		}

		if (topHbox == null) {
			topHbox = HBox.class.cast(stage.getScene().lookup("#cms-tmx-trimbar-top"));
		}
		if (bottomHbox == null) {
			bottomHbox = HBox.class.cast(stage.getScene().lookup("#cms-tm-app-trimbar-bottom"));
		}
	}

	/**
	 * 显示Top和Bottom
	 */
	public void showTopBottom(Stage stage) {
		check(stage);

		topHbox.setMaxHeight(40);
		topHbox.setMinHeight(40);
		topHbox.setPrefHeight(40);
		top.setOpacity(1.0);
		top.setVisible(true);

		bottomHbox.setMaxHeight(36);
		bottomHbox.setMinHeight(36);
		bottomHbox.setPrefHeight(36);
		bottom.setOpacity(1.0);
		bottom.setVisible(true);

		MEvent event = new MEvent();
		event.put("full_screen", false);
		es.sendEvent("full_screen", event);
	}
}
