/*
 * Wraps a DialogObj model in a JavaFX dialog that returns a ButtonType, and refuses to close while
 * the model reports invalid input or rejects the pressed button. launch sets up keyboard handling:
 * Enter on a focused Cancel, Close or No button, Escape to close, and Tab moving between the first
 * and last nodes set beforehand. It then blocks in showAndWait. When the dialog ends, the model
 * gets onFinished with the result, if one was set, and then onDlgClosed, even after an exception
 * has been logged.
 */
package cms.tmx.control.dialog;

import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MxDialog extends Dialog<ButtonType>{
	private static final Logger logger = LogManager.getLogger(MxDialog.class);
	private DialogObj obj;
	private DlgCtrl ctrl;
	private Node firstNode;
	private Node lastNode;
	
	@Override
	public void finalize(){
	}
	
	public void setFirstNode(Node firstNode) {
		this.firstNode = firstNode;
	}
	
	public void setLastNode(Node lastNode) {
		this.lastNode = lastNode;
	}

	public MxDialog(DialogObj obj) {
		this.obj = obj;
		// A Cancel or Close result always lets the dialog close. Any other result closes it only
		// if both valid and isOK pass on the model; otherwise the event is consumed and the dialog
		// stays open.
		setOnCloseRequest(e->{
			if(isCancel()){
				return;
			}
			if(!obj.valid()||!obj.isOK(getResult())){
				e.consume();
			}
		});
	}
	
	public boolean isCancel() {
		if (getResult() == ButtonType.CANCEL || getResult() == ButtonType.CLOSE) {
			return true;
		}
		return false;
	}

	public DialogObj getModel() {
		return obj;
	}

	public ButtonType launch() {
		getDialogPane().addEventFilter(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				// Enter on a focused Cancel, Close or No button records that button as the result.
				// For Cancel and Close, the close-request handler then skips validation.
				if(event.getCode().equals(KeyCode.ENTER)){
					Button btn = getButton(ButtonType.CANCEL);
					if(btn!=null&&btn.isFocused()){
						setResult(ButtonType.CANCEL);
						return;
					}
					btn = getButton(ButtonType.CLOSE);
					if(btn!=null&&btn.isFocused()){
						setResult(ButtonType.CLOSE);
						return;
					}
					btn = getButton(ButtonType.NO);
					if(btn!=null&&btn.isFocused()){
						setResult(ButtonType.NO);
						return;
					}
				}else if(event.getCode().equals(KeyCode.SPACE)){
					event.consume();
				}else if(event.getCode().equals(KeyCode.ESCAPE)){
					// Escape records Close, which isCancel accepts, so the dialog closes without
					// asking the model.
					setResult(ButtonType.CLOSE);
					close();
				}
			}
		});
		if(lastNode!=null){
			lastNode.setOnKeyPressed(e->{
				if(e.getCode().equals(KeyCode.TAB)){
					getButton(ButtonType.OK).requestFocus();
					e.consume();
				}
			});
		}
		if(getButton(ButtonType.CANCEL)!=null){
			if(firstNode!=null){
				getButton(ButtonType.CANCEL).setOnKeyPressed(e->{
					if(KeyCode.TAB.equals(e.getCode())&&firstNode!=null){
						// This runs later, after the current Tab event has been handled, so its
						// default traversal happens first and focus still ends on the first node.
						Platform.runLater(()->{
							firstNode.requestFocus();
						});
					}else if(KeyCode.ENTER.equals(e.getCode())){
						getButton(ButtonType.CANCEL).fire();
					}
				});
			}
		}
		try {
			showAndWait().ifPresent(obj::onFinished);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		obj.onDlgClosed();
		return getResult();
	}

	public void setCtrl(DlgCtrl ctrl) {
		this.ctrl = ctrl;
	}

	public DlgCtrl getCtrl() {
		return ctrl;
	}
	
	public void setBtnText(ButtonType type,String text){
		Node node = getDialogPane().lookupButton(type);
		if(node instanceof Button){
			Button btn=Button.class.cast(node);
			btn.setText(text);
		}
	}
	
	public void setBtnId(ButtonType type,String text){
		Node node = getDialogPane().lookupButton(type);
		if(node instanceof Button){
			Button btn=Button.class.cast(node);
			// The text is added as a CSS style class, not set as the node id.
			btn.getStyleClass().add(text);
		}
	}
	
	public Button getButton(ButtonType type) {
		Node node = getDialogPane().lookupButton(type);
		if((node instanceof Button)){	
			Button btn=Button.class.cast(node);
			return btn;
		}
		return null;
	}
	
	/**
	 * Enter in any of the given nodes moves focus to OK without pressing it. This replaces any
	 * key-pressed handler those nodes already had.
	 */
	public void focusBtnSure(Node ...nodes){
		List<Node> conts=Arrays.asList(nodes);
		conts.forEach(i->{
			i.setOnKeyPressed(e->{
				if(KeyCode.ENTER.equals(e.getCode())){
					getButton(ButtonType.OK).requestFocus();
				}
			});
		});
	}
	
}
