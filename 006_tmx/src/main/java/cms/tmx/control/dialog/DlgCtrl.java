/*
 * Controller for the shared dialog frame. It lets the user drag the undecorated dialog by its
 * title pane, keeps Enter inside the content pane from travelling further, and closes the dialog
 * with CANCEL from the close button. DialogFactory builds it with the dialog and sets it as the
 * loader's controller. The factory calls setTitle and getCustomPane only after loading.
 */
package cms.tmx.control.dialog;

import javafx.beans.property.StringProperty;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;

public class DlgCtrl {

	@FXML
	private Label lbTitle;
	@FXML
	private Button btnClose;
	@FXML
	private Pane paneTitle;
	@FXML
	private GridPane paneMDlg;
	private Dialog<ButtonType> dlg;

	@FXML
	private BorderPane paneCustom;

	/**
	 * Where the press landed, in scene coordinates, which is the grab point inside the dialog
	 * window.
	 */
	private double mouseDragOffsetX;
	private double mouseDragOffsetY;

	public DlgCtrl(Dialog<ButtonType> dlg) {
		this.dlg = dlg;
	}

	@FXML
	public void initialize() {
		// 使标题处可拖动 
		paneTitle.setOnMousePressed(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				mouseDragOffsetX = event.getSceneX();
				mouseDragOffsetY = event.getSceneY();
			}
		});		
		paneTitle.setOnMouseDragged(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				// For example, a press at scene (40,10) followed by a drag to screen (500,300)
				// moves the dialog to (460,290), so the grab point stays under the pointer.
				dlg.setX(event.getScreenX() - mouseDragOffsetX);
				dlg.setY(event.getScreenY() - mouseDragOffsetY);
			}
		});
		
		// 阻止在对话窗口按回车键时关闭对话窗口
		paneCustom.addEventHandler(KeyEvent.KEY_PRESSED, handler);
	}

	/**
	 * Field initializers run in the constructor, before the loader calls initialize, so handler is
	 * already set when it is registered.
	 */
	private EventHandler<KeyEvent> handler = new EventHandler<KeyEvent>() {
		@Override
		public void handle(KeyEvent event) {
			// This is a handler rather than a filter, so controls inside the pane still see Enter
			// first. Consuming it only stops it from bubbling past paneCustom.
			if (event.getCode().equals(KeyCode.ENTER)) {
				// 阻止在对话窗口按回车键时关闭对话窗口
				event.consume();
			}
		}
	};

	public BorderPane getCustomPane() {
		return paneCustom;
	}

	public StringProperty titleProperty() {
		return lbTitle.textProperty();
	}

	public void setTitle(String text) {
		lbTitle.setText(text);
	}

	public EventHandler<KeyEvent> getHandler() {
		return handler;
	}

	@FXML
	private void onClose() {
		dlg.setResult(ButtonType.CANCEL);
		dlg.close();
	}

	public Button getBtnClose() {
		return btnClose;
	}

	
	
}
