/*
 * Resets the password of one user. setUser must be called before initialize, because initValues
 * reads user.getName(). The input fields get character and length formatters, and their error
 * labels are bound to live checks. isOK validates with check(), then calls userMng.resetPwd with
 * the confirmed text and shows the result in a label that hides itself after a delay. isOK returns
 * false on every path.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.utils.TextFieldUtils;
import cms.tmx.core.MException;
import cms.tmx.entity.User;
import cms.tmx.manage.models.UserMngServiceImpl;
import cms.tmx.utils.StringUtils;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.paint.Color;
import javafx.util.Duration;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResetPwdDialog extends DialogObj{

	@FXML
	private TextField txtName;
	
	@FXML
	private PasswordField pwdPwd;
	
	@FXML
	private Label lbPwdErr;
	
	@FXML
	private PasswordField pwdPwdConfirm;
	
	@FXML
	private Label lbPwdConfirmErr;
	
	@FXML
	private Label lbPwdRepeatErr;
	
	@Inject
	private UserMngServiceImpl userMng;
	
	@Inject 
	private MxAlert mAlert;
	
	private User user;
	
	private static final Logger logger = LogManager.getLogger(ResetPwdDialog.class);
	
	/**
	 * 新密码与旧密码不能一致
	 */
	private static final int ERROR_USER_PWD_SAME = 3117;
	
	@FXML
	public void initialize() {
		initValues();
		addCheck();
	}
	
	private void addCheck() {
		
		// The name accepts letters, digits, underscore, hyphen and CJK ideographs in the range
		// u4e00 to u9fa5. Both password fields use the same pattern of word characters and listed
		// symbols, and all three get the limit 20.
		txtName.setTextFormatter( new MxFormatter("[A-Za-z0-9_\u4e00-\u9fa5\\-]*", 20));
		pwdPwd.setTextFormatter(new MxFormatter("^[\\w`~!@#$%^&*()\\-+=\\[\\]{}\\:;'\"|,.<>/?]*$", 20));
		pwdPwdConfirm.setTextFormatter(new MxFormatter("^[\\w`~!@#$%^&*()\\-+=\\[\\]{}\\:;'\"|,.<>/?]*$", 20));
		
		registerCheck(lbPwdErr, Bindings.createBooleanBinding(() -> {
			// While the field has focus, the check counts as met, so the error only appears after
			// the user leaves a field that fails TextFieldUtils.isPwd.
			if (pwdPwd.focusedProperty().get() || TextFieldUtils.isPwd(pwdPwd).get()) 
				return true;
			return false;
		}, pwdPwd.focusedProperty(), TextFieldUtils.isPwd(pwdPwd)));
		
		registerCheck(lbPwdConfirmErr, Bindings.createBooleanBinding(() -> {
			if (pwdPwdConfirm.focusedProperty().get() || pwdPwdConfirm.getText().equals(pwdPwd.getText())) 
				return true;
			return false;
		}, pwdPwdConfirm.focusedProperty()));
		
	}
	
	private void initValues() {
		txtName.setText(user.getName());
		pwdPwd.setTooltip(new Tooltip("要求至少8位，大写字母、小写字母、数字、特殊字符至少3种组合搭配"));
	}
	
	public boolean isOK(ButtonType bt) {
		try {
			if (!check()) {
				return false;
			}
			// The confirm text is sent, and check() has already made it equal to pwdPwd.
			userMng.resetPwd(user.getId(), pwdPwdConfirm.getText());
			lbPwdRepeatErr.setText("密码修改成功");
			lbPwdRepeatErr.setTextFill(Color.WHITE);
			showTips(lbPwdRepeatErr);
			return false;
		} catch (MException ex) {
			// Only this server code is shown inline in the label. Any other code goes to an error
			// alert with the code prepended to the message.
			if (ex.getCode() == ERROR_USER_PWD_SAME) {
				lbPwdRepeatErr.setText("新密码与旧密码不能一致");
				lbPwdRepeatErr.setTextFill(Color.RED);
				showTips(lbPwdRepeatErr);	
			} else {
				logger.error(ex, ex);
				mAlert.alert(Alert.AlertType.ERROR, ex.getCode() + ex.getMessage());
			}
	        return false;
		}
	}
	
	private void showTips(Label lb) {
		lb.requestFocus();
		lb.setVisible(true);
		// A single one-shot keyframe hides the label 3000 ms after it is shown.
		Timeline animation = new Timeline(new KeyFrame(
				Duration.millis(3000),
				e -> lb.setVisible(false)
				));
		animation.setCycleCount(1);
		animation.setAutoReverse(false);
		animation.play();
	}

	private boolean check() {
		
		// When the password fails StringUtils.isPwd, both error labels are made fully opaque. A
		// mismatch alone shows only the confirm label.
		if (!StringUtils.isPwd(pwdPwd.getText())) {
			lbPwdErr.setOpacity(1.0);
			lbPwdConfirmErr.setOpacity(1.0);
			return false;
		}
		if (!pwdPwd.getText().equals(pwdPwdConfirm.getText())) {
			lbPwdConfirmErr.setOpacity(1.0);
			return false;
		}
		return true;
		
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

}
