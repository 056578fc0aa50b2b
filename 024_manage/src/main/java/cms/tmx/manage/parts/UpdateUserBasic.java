/*
 * Edits the basic fields of the user held in the shared UserMngModel. initialize takes that user,
 * fills the credit-type combo box, binds each field both ways to the user's properties, and then
 * adds input formatters and checks, so typing changes the user object directly. saveBasic
 * validates, sends the user to the user service, and shows either the error text in lbAlert or a
 * success label for three seconds. resetPwd opens a separate reset dialog for the same user.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.dialog.MxTabContent;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.utils.TextFieldUtils;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.User;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.models.UserMngModel;
import cms.tmx.manage.models.UserMngServiceImpl;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.util.Duration;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UpdateUserBasic extends MxTabContent {
	@FXML
	private ComboBox<MxNode> cmbType;
	@FXML
	private Label lbTypeErr;
	@FXML
	private TextField txtName;
	@FXML
	private Label lbNameErr;
	@FXML
	private TextField txtCreditName;
	@FXML
	private Label lbCreditNameErr;
	@FXML
	private TextField txtPhone;
	@FXML
	private Label lbPhoneErr;
	@FXML
	private TextField txtID;
	@FXML
	private TextField txtCode;
	@FXML
	private Label lbCodeErr;
	@FXML
	private TextField txtAddr;
	
	@FXML
	private TextField txtId;
	

	@FXML
	private TextField txtEmail;
	@FXML
	private Label lbEmailErr;
	@FXML
	private Label lbAlert;
	@FXML
	private Label labSuccess;
	@FXML
	public Button btnSaveBasic;
	@FXML
	private Button btnResetPwd;
	@FXML
	private GridPane pane;

	@Inject private UserMngServiceImpl userMng;
	@Inject private UserMngModel userModel;
	
	@Inject private MObjFactory of;
	@Inject private DialogFactory df;
	
	
	private User user;

	private static final Logger logger = LogManager.getLogger(UpdateUserBasic.class);

	@FXML
	public void initialize() {
		labSuccess.setVisible(false);
		// The user must already be in the shared model: bind() calls its property getters, so a
		// null user fails at the first binding.
		user = userModel.getCommonUser();
		initValues();
		bind();
		addCheck();
	}
	
	private void bind() {
		txtName.textProperty().bindBidirectional(user.nameProperty());
		txtCreditName.textProperty().bindBidirectional(user.useCreditNameProperty());
		txtPhone.textProperty().bindBidirectional(user.phoneProperty());
		txtCode.textProperty().bindBidirectional(user.codeProperty());
		txtAddr.textProperty().bindBidirectional(user.addressProperty());
		txtEmail.textProperty().bindBidirectional(user.emailProperty());
		cmbType.valueProperty().bindBidirectional(user.userCreditTypeProperty());
		// txtId, not txtID, is the field bound to the user's id; txtID is reachable only through
		// its accessors.
		txtId.textProperty().bindBidirectional(user.idProperty());
	}
	
	private void addCheck() {
		
		// Name fields allow letters, digits, underscore, hyphen and one Unicode block; phone
		// allows digits only; code and address leave out underscore and hyphen.
		txtName.setTextFormatter(new MxFormatter("[A-Za-z0-9_\u4e00-\u9fa5\\-]*", 20));
		txtCreditName.setTextFormatter(new MxFormatter("[A-Za-z0-9_\u4e00-\u9fa5\\-]*", 20));
		txtPhone.setTextFormatter(new MxFormatter("[0-9]*", 20));
		txtCode.setTextFormatter(new MxFormatter("[A-Za-z0-9\u4e00-\u9fa5]*", 50));
		txtEmail.setTextFormatter(new MxFormatter("[A-Za-z0-9_\\-.@]{0,50}", 1000));
		txtAddr.setTextFormatter(new MxFormatter("[A-Za-z0-9\u4e00-\u9fa5]*", 100));
		
		
		// Required fields are checked for non-empty text, and the type combo for a selected item.
		registerCheck(lbNameErr,	txtName.textProperty().isNotEmpty());
		registerCheck(lbCreditNameErr, txtCreditName.textProperty().isNotEmpty());
		registerCheck(lbPhoneErr,		txtPhone.textProperty().isNotEmpty());
		registerCheck(lbTypeErr, cmbType.getSelectionModel().selectedItemProperty().isNotNull());
		registerCheck(lbCodeErr,  txtCode.textProperty().isNotEmpty());
		// This is false only when the email text is non-empty, the field has lost focus and the
		// text fails isEmail, so a half-typed address passes while the field is focused. Because
		// focusedProperty is its only dependency, it recomputes when focus changes, not on each
		// text edit.
		registerCheck(lbEmailErr,  Bindings.createBooleanBinding(()-> {
			if(!txtEmail.getText().isEmpty() && !txtEmail.focusedProperty().get()
					&& !TextFieldUtils.isEmail(txtEmail.getText())){
				return false;
			}
			return true;
		}, txtEmail.focusedProperty()));
		
		// saveBasic focuses lbAlert to show a message, and the message is cleared once focus
		// leaves the label again.
		lbAlert.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) ->{
				if(!newValue){
					lbAlert.setText("");
				}
		});
		
		// Tab in the address field jumps back to the name field; consuming the event stops the
		// default focus move.
		txtAddr.addEventFilter(KeyEvent.KEY_PRESSED, event->{
			if(KeyCode.TAB==event.getCode()){
				txtName.requestFocus();
				event.consume();
			}
		});
	}
	
	/**
	 * 初始化下拉框
	 */
	private void initValues() {
		MxNode node = MxNodeFactory.create("user_credit_type", "1");
		// Items are the children of the user_credit_type node; the focus request is queued with
		// runLater, so it runs after initialize returns.
		cmbType.setItems(node.getNodes());
		Platform.runLater(()->{
			txtName.requestFocus();
		});
	}

	/**
	 * 重置密码
	 */
	@FXML
	public void resetPwd() {
		
		ResetPwdDialog obj = of.create(ResetPwdDialog.class);
		// With no user, no dialog opens; otherwise the reset dialog is owned by this tab's window.
		if(user == null){
			return;
		}
		obj.setUser(user);
		MxDialog dialog = df.create(obj, "重置密码");
		dialog.initOwner(btnResetPwd.getScene().getWindow());
		dialog.launch();
	}

	@FXML
	public boolean saveBasic() {
		// valid() is inherited; when it fails, nothing is sent.
		if(!valid()){
			return false;
		}
		try {
			userMng.updateUser(user);
		} catch (MException e) {
			// A failed update logs the exception, shows its message in lbAlert and focuses the
			// label so the focus listener clears it later; false is returned.
			logger.error(e, e);
			Platform.runLater(()->{
				lbAlert.setText(e.getMessage());
				lbAlert.requestFocus();		
		    });
			return false;
		}
		// The success label is shown both right away and again on the FX thread, and lbAlert takes
		// focus so a shown message is cleared when focus moves on.
		Platform.runLater(()->{
			labSuccess.setVisible(true);
			lbAlert.requestFocus();
		});
		labSuccess.setVisible(true);
		// A single-cycle Timeline hides the success label after 3000 ms.
		Timeline animation = new Timeline(new KeyFrame(Duration.millis(3000),
	                ae -> labSuccess.setVisible(false)));
		animation.setCycleCount(1);
		animation.setAutoReverse(false);
		animation.play();
		return true;
	}

	public User getUser() {
		return user;
	}
	public void setUser(User user) {
		this.user = user;
	}

	public TextField getTxtName() {
		return txtName;
	}

	public void setTxtName(TextField txtName) {
		this.txtName = txtName;
	}

	public TextField getTxtAddr() {
		return txtAddr;
	}

	public void setTxtAddr(TextField txtAddr) {
		this.txtAddr = txtAddr;
	}

	public TextField getTxtEmail() {
		return txtEmail;
	}

	public void setTxtEmail(TextField txtEmail) {
		this.txtEmail = txtEmail;
	}

	public TextField getTxtID() {
		return txtID;
	}

	public void setTxtID(TextField txtID) {
		this.txtID = txtID;
	}

	public Button getBtnResetPwd() {
		return btnResetPwd;
	}

	public void setBtnResetPwd(Button btnResetPwd) {
		this.btnResetPwd = btnResetPwd;
	}

	public GridPane getPane() {
		return pane;
	}

	public void setPane(GridPane pane) {
		this.pane = pane;
	}
}
