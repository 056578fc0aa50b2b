/*
 * Shows styled message boxes through DialogFactory. The content is an MxAlertObj, or an
 * MxConfirmAlertObj for confirmations, and its label gets one style class per alert type. Each
 * alert method reads the ButtonType that launch returns and yields true only when OK was chosen
 * and the type counts as a question. Other variants set custom button texts, track a live message
 * with a disable switch, or run a callback from the close button.
 */
package cms.tmx.control.dialog;

import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.swing.JFrame;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class MxAlert {
	private static final String TIP_TEXT = "提示";
	
	/**
	 * Filled by toggleClass. Putting the same four keys again on later calls leaves the contents
	 * unchanged.
	 */
	private Map<AlertType, String> classMap = new HashMap<>();
	
	@Inject
	private DialogFactory df;
	
	private void initClassMap() {
		classMap.put(AlertType.INFORMATION, "information-content");
		classMap.put(AlertType.WARNING, "warning-content");
		classMap.put(AlertType.CONFIRMATION, "confirmation-content");
		classMap.put(AlertType.ERROR, "error-content");
	}
	
	private void toggleClass(Node node, AlertType type) {
		initClassMap();
		// Clearing removes every class, so "label" is added back first, then the class for the
		// type. Changing the type swaps the old class for the new one.
		node.getStyleClass().clear();
		node.getStyleClass().add("label");
		node.getStyleClass().add(classMap.get(type));
	}

	public boolean alert(AlertType type, String info) {
		return alert(type, info, TIP_TEXT);
	}
	
	public boolean alert(AlertType type, String info, String okBtnName, String cancelBtnName) {
		MxAlertObj obj = MxAlertFactory.create(type);
		obj.setText(info);
		
		MxDialog dlg = df.create(obj, TIP_TEXT);

		toggleClass(obj.getLbAlertContent(), type);
		
		// A text is applied only when the pane has a Button for that type. A missing button gives
		// null, which fails the instanceof check.
		setBtnText(dlg, ButtonType.OK, okBtnName);
		setBtnText(dlg, ButtonType.CANCEL, cancelBtnName);

		ButtonType result = dlg.launch();
		// Only CONFIRMATION depends on the button. INFORMATION, WARNING and ERROR return false
		// even after OK.
		if (AlertType.CONFIRMATION == type) {
			if (ButtonType.OK == result) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}
	
	public boolean alert(AlertType type, String info, String title) {
		MxAlertObj obj = MxAlertFactory.create(type);
		obj.setText(info);
		
		MxDialog dlg = df.create(obj, title);

		toggleClass(obj.getLbAlertContent(), type);
		ButtonType result = dlg.launch();
		if (AlertType.CONFIRMATION == type) {
			if (ButtonType.OK == result) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}
	
	/**
	 * The message follows info, with updates applied on the FX thread through runLater. The
	 * disable property toggles both the OK button and the frame's close button.
	 */
	public boolean alert(AlertType type, StringProperty info, String title, BooleanProperty disable) {
		MxAlertObj obj = MxAlertFactory.create(type);
		obj.setText(info.get());
		
		MxDialog dlg = df.create(obj, title);

		toggleClass(obj.getLbAlertContent(), type);
		
		Button button = dlg.getButton(ButtonType.OK);
		// The close button is found by its fx:id btnClose in the frame loaded from MDialog.fxml.
		Node close = dlg.getDialogPane().lookup("#btnClose");
		button.setDisable(disable.get());
		close.setDisable(disable.get());
		disable.addListener((observable, oldValue, newValue) -> {
			button.setDisable(newValue);
			close.setDisable(newValue);
		});
		
		info.addListener((observable, oldValue, newValue) -> {
			Platform.runLater(() -> {
				obj.getLbAlertContent().setText(newValue);
				// New text containing either of the two marker substrings switches the label to
				// ERROR styling. Nothing here switches it back.
				if(newValue.contains("超时") || newValue.contains("失败")) {
					toggleClass(obj.getLbAlertContent(), AlertType.ERROR);
				}
			});
		});
		
		ButtonType result = dlg.launch();
		if (AlertType.CONFIRMATION == type) {
			if (ButtonType.OK == result) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}
	
	public boolean alert(AlertType type, String info, String title, CloseHandler handler) {
		MxAlertObj obj = MxAlertFactory.create(type);
		obj.setText(info);
		
		MxDialog dlg = df.create(obj, title);

		toggleClass(obj.getLbAlertContent(), type);
		
    	Node lookupButton = dlg.getDialogPane().lookup("#btnClose");
		// The callback is set as the mouse-released handler, which is separate from the button's
		// own action.
		lookupButton.setOnMouseReleased(event -> { handler.onCloseButtonHandler(); });
		
		ButtonType result = dlg.launch();
		// Unlike the other variants, WARNING also returns true when OK is chosen.
		if ( (AlertType.CONFIRMATION == type) || (AlertType.WARNING == type) ) {
			if (ButtonType.OK == result) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Returns true without showing anything when bFlag holds. Otherwise the result is the alert's,
	 * which is false unless type is CONFIRMATION and OK is chosen.
	 */
	public boolean check(boolean bFlag, AlertType type, String errorInfo) {
		if(!bFlag) {
			return alert(type, errorInfo, TIP_TEXT);
		}
		return true;
	}
	
	private void setBtnText(MxDialog alert, ButtonType type, String text) {
		Node node = alert.getDialogPane().lookupButton(type);
		if (node instanceof Button) {
			Button btn = Button.class.cast(node);
			btn.setText(text);
		}
	}

	/**
	 * Only CONFIRMATION gets the confirm content class, and every other type shares MxAlertObj.
	 */
	private static class MxAlertFactory {
		public static MxAlertObj create(AlertType type) {
			if (type.equals(Alert.AlertType.CONFIRMATION)) {
				return new MxConfirmAlertObj();
			}
			return new MxAlertObj();
		}
	}
	
	/**
	 * Opens a 500 by 350 Swing frame whose closing exits the JVM. It uses none of the alert code.
	 */
	public static void main(String[] args)
    {
        JFrame jf = new JFrame("这是一个JFrame窗体");
        jf.setVisible(true);
        jf.setSize(500, 350);
        jf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }
}
