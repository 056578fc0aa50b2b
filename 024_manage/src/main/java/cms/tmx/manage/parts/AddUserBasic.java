/*
 * Provides the basic-info tab for creating or editing a user: name, password and its confirmation,
 * credit name and type, phone, ID code, address and email. A User made by the factory is shared
 * through UserMngModel.setCommonUser and bound to the fields. Formatters limit what each field
 * accepts, and registerCheck links each error label to its condition. saveBasic adds the user and
 * assigns it to a party when the id is empty, or updates the user otherwise. On success it sets
 * result to false so that tabs bound to it become usable.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.MxTabContent;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.utils.TextFieldUtils;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.User;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.models.PartyMngServiceImpl;
import cms.tmx.manage.models.UserMngModel;
import cms.tmx.manage.models.UserMngServiceImpl;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.util.Duration;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AddUserBasic extends MxTabContent {
	@FXML private ComboBox<MxNode> cmbType;
	@FXML private Label lbTypeErr;

	@FXML private TextField txtName;
	@FXML private Label lbNameErr;

	@FXML private PasswordField pwdPwd;
	@FXML private Label lbPwdErr;
	@FXML private PasswordField pwdPwdConfirm;
	@FXML private Label lbPwdConfirmErr;

	@FXML private TextField txtCreditName;
	@FXML private Label lbCreditNameErr;
	@FXML private TextField txtPhone;
	@FXML private Label lbPhoneErr;
	@FXML private TextField txtID;

	@FXML private TextField txtCode;
	@FXML private Label lbCodeErr;
	@FXML private Label lbAlert;

	@FXML private TextField txtAddr;
	@FXML private TextField txtEmail;
	@FXML private Label lbEmailErr;
	@FXML private Label labSuccess;
	@FXML public Button btnSaveBasic;

	@Inject private UserMngServiceImpl userMng;
	@Inject private PartyMngServiceImpl partyMng;
	@Inject private UserMngModel userModel;
	@Inject private MObjFactory of;

	private User user;
	private String newUserId = "";// 如果保存是新增记录，用于返回新用户id

	private static final Logger logger = LogManager.getLogger(AddUserBasic.class);
	/**
	 * Stays true until the first successful save; nothing in this class sets it back.
	 */
	BooleanProperty result = new SimpleBooleanProperty(true);// 默认未保存，其他选项卡不可用

	@FXML
	public void initialize() {
		user = of.create(User.class);
		labSuccess.setVisible(false);
		userModel.setCommonUser(user);
		
		// initValues fills the type combo before bind ties the user's credit type to the combo
		// value.
		initValues();// 初始化值
		bind();
		addCheck();// 非空和输入限制
	}

	private void bind() {
		this.txtName.textProperty().bindBidirectional(user.nameProperty());
		// Only the confirmation field is bound to the user's password; check() compares pwdPwd
		// with it before a new user is added.
		this.pwdPwdConfirm.textProperty().bindBidirectional(user.pwdProperty());
		this.txtCreditName.textProperty().bindBidirectional(user.useCreditNameProperty());
		this.txtPhone.textProperty().bindBidirectional(user.phoneProperty());
		// This binding is one-way, so the user's credit type always mirrors the combo value and
		// cannot be set directly on the user while bound.
		this.user.userCreditTypeProperty().bind(cmbType.valueProperty());
		this.txtCode.textProperty().bindBidirectional(user.codeProperty());
		this.txtAddr.textProperty().bindBidirectional(user.addressProperty());
		this.txtEmail.textProperty().bindBidirectional(user.emailProperty());		
	}

	private void addCheck() {
		txtName.setTextFormatter(new MxFormatter("[A-Za-z0-9_\u4e00-\u9fa5\\-]*", 20));// 用户名称
		// Both password fields accept only word characters and the listed punctuation.
		pwdPwd.setTextFormatter(new MxFormatter("^[\\w`~!@#$%^&*()\\-+=\\[\\]{}\\:;'\"|,.<>/?]*$", 20));// 密码
		pwdPwdConfirm.setTextFormatter(new MxFormatter("^[\\w`~!@#$%^&*()\\-+=\\[\\]{}\\:;'\"|,.<>/?]*$", 20));// 密码
		txtCreditName.setTextFormatter(new MxFormatter("[A-Za-z0-9_\u4e00-\u9fa5\\-]*", 20));// 信用证交单名称
		txtPhone.setTextFormatter(new MxFormatter("[0-9]*", 20));// 联系电话
		txtCode.setTextFormatter(new MxFormatter("[A-Za-z0-9\u4e00-\u9fa5]*", 50));// 身份证号，税号，纳税人代码-等
		// The email may contain only letters, digits, underscore, hyphen, dot and at sign, and the
		// pattern's quantifier allows at most 50 of them.
		txtEmail.setTextFormatter(new MxFormatter("[A-Za-z0-9_\\-.@]{0,50}", 1000));// 邮箱
		txtAddr.setTextFormatter(new MxFormatter("[A-Za-z0-9\u4e00-\u9fa5]*", 100));// 地址

		registerCheck(lbNameErr, txtName.textProperty().isNotEmpty());
		registerCheck(lbCreditNameErr, txtCreditName.textProperty().isNotEmpty());
		// This counts as satisfied while the field has focus or TextFieldUtils.isPwd holds, so a
		// weak password is flagged only after the user leaves the field.
		registerCheck(lbPwdErr, Bindings.createBooleanBinding(() -> {
			if (pwdPwd.focusedProperty().get() || TextFieldUtils.isPwd(pwdPwd).get()) {
				return true;
			} else {
				return false;
			}

		}, pwdPwd.focusedProperty(), TextFieldUtils.isPwd(pwdPwd)));

		// This binding depends only on the two focus properties, so the equality of the two texts
		// is checked again when focus changes, not on each keystroke.
		registerCheck(lbPwdConfirmErr, Bindings.createBooleanBinding(() -> {
			if (pwdPwdConfirm.focusedProperty().get()
					|| pwdPwdConfirm.getText().equals(pwdPwd.getText())) {
				return true;
			} else {
				return false;
			}

		}, pwdPwdConfirm.focusedProperty(), pwdPwd.focusedProperty()));

		registerCheck(lbPhoneErr, txtPhone.textProperty().isNotEmpty());
		registerCheck(lbTypeErr, cmbType.getSelectionModel().selectedItemProperty().isNotNull());
		registerCheck(lbCodeErr, txtCode.textProperty().isNotEmpty());
		// Email is optional: an empty field, a focused field, or text accepted by
		// TextFieldUtils.isEmail all count as satisfied, and the check runs again only when focus
		// changes.
		registerCheck(lbEmailErr, Bindings.createBooleanBinding(() -> {
			if (txtEmail.getText().isEmpty() || txtEmail.focusedProperty().get()
					|| TextFieldUtils.isEmail(txtEmail.getText())) {
				return true;
			} else {
				return false;
			}
		}, txtEmail.focusedProperty()));

		lbAlert.focusedProperty().addListener((observable, oldValue, newValue) -> {
			Boolean focused = newValue;
			if (!focused) {
				lbAlert.setText("");
			}
		});

		// Tab in the last field sends focus back to the name field, and the event is consumed so
		// the default focus traversal does not run.
		txtAddr.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			if (KeyCode.TAB == event.getCode()) {
				txtName.requestFocus();
				event.consume();
			}
		});
	}

	private void initValues() {
		MxNode node = MxNodeFactory.create("user_credit_type", "1");
		cmbType.setItems(node.getNodes());

		// The tooltip states the password rule: at least 8 characters, mixing at least three of
		// upper case, lower case, digits and special characters.
		this.pwdPwd.setTooltip(new Tooltip("要求至少8位，大写字母、小写字母、数字、特殊字符至少3种组合搭配"));

		Platform.runLater(() -> txtName.requestFocus());
	}

	@FXML
	public boolean saveBasic() {
		if (!valid()) {
			return false;
		}

		if (user.getId().isEmpty() ) {
			// 新增用户
			try {
				// If the two password fields differ, the add stops before any service call.
				if(!check())
				    return false;
				String id = userMng.addUser(user);
				// newUserId and the user's id are set only after both addUser and the party
				// assignment succeed; if the assignment throws, the user's id stays empty.
				userMng.assignUserToParty(partyMng.getUserParty().getId(), id);

				newUserId = id;
				user.setId(newUserId);
				
			} catch (MException e) {
				logger.error(e, e);
				Platform.runLater(() -> {
					this.lbAlert.setText(e.getMessage());
					this.lbAlert.requestFocus();
				});
				return false;
			}
			// After the user is created, the password can no longer be edited here, and the update
			// branch skips check().
			pwdPwd.setDisable(true);
			pwdPwdConfirm.setDisable(true);
			
		} else {
			// 更新用户信息
			try {
				userMng.updateUser(user);
			} catch (MException e) {
				logger.error(e, e);
				Platform.runLater(() -> {
					this.lbAlert.setText(e.getMessage());
					this.lbAlert.requestFocus();
				});
				return false;
			}
		}

		result.setValue(false);// 保存成功后标志设为false，才能设置其他选项卡可用

		// 显示成功效果
		labSuccess.setVisible(true);
		Timeline animation = new Timeline(
				new KeyFrame(Duration.millis(3000.0), event -> labSuccess.setVisible(false), new KeyValue[0]));
		animation.setCycleCount(1);
		animation.setAutoReverse(false);
		animation.play();

		return true;
	}
	
	private boolean check()
	{
		// Making the label fully opaque shows the mismatch error; only equality is tested here,
		// not password strength.
		if(!pwdPwd.getText().equals(pwdPwdConfirm.getText()))
		{
			lbPwdConfirmErr.setOpacity(1);
			return false;
		}
		return true;		
	}

	/**
	 * Returns an empty string until a save adds a user.
	 */
	public String getNewUserId() {
		return newUserId;
	}

	public void setNewUserId(String newUserId) {
		this.newUserId = newUserId;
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

	public PasswordField getPwdPwd() {
		return pwdPwd;
	}

	public void setPwdPwd(PasswordField pwdPwd) {
		this.pwdPwd = pwdPwd;
	}

	public PasswordField getPwdPwdConfirm() {
		return pwdPwdConfirm;
	}

	public void setPwdPwdConfirm(PasswordField pwdPwdConfirm) {
		this.pwdPwdConfirm = pwdPwdConfirm;
	}

	public TextField getTxtID() {
		return txtID;
	}

	public void setTxtID(TextField txtID) {
		this.txtID = txtID;
	}

}
