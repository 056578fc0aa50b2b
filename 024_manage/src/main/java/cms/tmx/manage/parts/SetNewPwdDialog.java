/*
 * Backs a dialog where a user changes their own password. The old password is checked against
 * IUserApi both when its field loses focus and again on OK. The new password must pass
 * StringUtils.isPwd and match the confirmation field, and then UserMngServiceImpl.resetPwd stores
 * it. Error labels are shown by raising their opacity to 1, or, for the same-password case, by
 * making the label visible for three seconds. userId must be set through setUserId first, because
 * every verify and reset call passes it. After a successful OK, getNewPwd returns the accepted
 * password, and saveProperty turns true once a focus-loss check of the old password succeeds.
 */
package cms.tmx.manage.parts;

import cms.tmx.api.mng.IUserApi;
import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.utils.TextFieldUtils;
import cms.tmx.core.MException;
import cms.tmx.manage.models.UserMngServiceImpl;
import cms.tmx.utils.StringUtils;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Tooltip;
import javafx.util.Duration;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SetNewPwdDialog extends DialogObj {

	/**
	 * 提示信息框
	 */
	@FXML
	private Label info;

	/**
	 * 旧密码框
	 */
	@FXML
	private PasswordField pwdOldPwd;
	
	/**
	 * 旧密码错误
	 */
	@FXML
	private Label lbOldPwdErr;

	/**
	 * 新密码框 
	 */
	@FXML
	private PasswordField pwdPwd;
	
	/**
	 * 新密码错误
	 */
	@FXML
	private Label lbPwdErr;

	/**
	 *  密码再次输入框
	 */
	@FXML
	private PasswordField pwdPwdConfirm;
	
	/**
	 * 二次密码错误
	 */
	@FXML
	private Label lbPwdConfirmErr;
	/**
	 *  用户操作API
	 */
	@Inject
	private UserMngServiceImpl userMng;
	
	/**
	 * 相同密码错误
	 */
	@FXML
	private Label lbPwdRepeatErr;

	/**
	 * 用户信息
	 */
	@Inject
	private IUserApi uapi;
	
	/**
	 * 用户账号
	 */
	private String userId;

	/**
	 * 保存标识
	 */
	private BooleanProperty save = new SimpleBooleanProperty(false);
	@Inject
	private MxAlert mAlert;
	
	private static final Logger logger = LogManager.getLogger(SetNewPwdDialog.class);
			
	/**
	 * Error code carried by the MException from resetPwd when the new password equals the old one;
	 * isOK matches it to show lbPwdRepeatErr instead of a generic alert.
	 */
	private static final int ERROR_USER_PWD_SAME = 3117;
	private String newPwd;
	/**
	 * 初始化方法
	 */
	@FXML
	public void initialize() {
		initValues();
		addCheck();
	}

	/**
	 * 初始化赋值
	 */
	private void initValues() {
		 this.pwdPwd.setTooltip(new Tooltip("要求至少8位，大写字母、小写字母、数字、特殊字符至少3种组合搭配"));
	}

	/**
	 * 添加验证
	 */
	private void addCheck() {
		// The allowed set is word characters plus the listed punctuation, so spaces and any other
		// characters cannot be typed; the same formatter is applied to all three fields.
		this.pwdOldPwd.setTextFormatter(new MxFormatter("^[\\w`~!@#$%^&*()\\-+=\\[\\]{}\\:;'\"|,.<>/?]*$", 20)); // 密码字符限制，最多20位
		pwdPwd.setTextFormatter(new MxFormatter("^[\\w`~!@#$%^&*()\\-+=\\[\\]{}\\:;'\"|,.<>/?]*$", 20)); // 密码字符限制，最多20位
		pwdPwdConfirm.setTextFormatter(new MxFormatter("^[\\w`~!@#$%^&*()\\-+=\\[\\]{}\\:;'\"|,.<>/?]*$", 20)); // 密码字符限制，最多20位

		// Runs only on focus loss (now is false). A failed verification or an MException both show
		// lbOldPwdErr, while success hides it and sets save to true; nothing in this class sets
		// save back to false.
		this.pwdOldPwd.focusedProperty().addListener((ChangeListener<Boolean>) (ob, old, now) -> {
			if (!now) {
				try {
					if (!this.uapi.VerifyUserPassword(userId, pwdOldPwd.getText())) {
						lbOldPwdErr.setOpacity(1.0);
					} else {
						lbOldPwdErr.setOpacity(0.0);
						save.set(true);
					}
				} catch (MException e) {
					lbOldPwdErr.setOpacity(1.0);
					logger.error("密码校验异常", e);
				}
			}
		});

		registerCheck(lbOldPwdErr, Bindings.createBooleanBinding(() -> {
			return true;
		}, pwdOldPwd.focusedProperty()));
		// True while the field has focus or while TextFieldUtils.isPwd reports the text as valid;
		// it is recomputed when either of the listed dependencies changes.
		registerCheck(lbPwdErr, Bindings.createBooleanBinding(() -> {
			if (pwdPwd.focusedProperty().get() || TextFieldUtils.isPwd(pwdPwd).get()) {
				return true;
			}
			return false;
		}, pwdPwd.focusedProperty(), TextFieldUtils.isPwd(pwdPwd)));

		// Only focus is listed as a dependency, so the text comparison is re-evaluated when focus
		// moves, not on each keystroke.
		registerCheck(lbPwdConfirmErr, Bindings.createBooleanBinding(() -> {
			if (pwdPwdConfirm.focusedProperty().get() || pwdPwdConfirm.getText().equals(pwdPwd.getText())) {
				return true;
			}
			return false;
		}, pwdPwdConfirm.focusedProperty()));

	}

	@Override
	public boolean isOK(ButtonType bt) {
		try {
			// check() raises the matching error label itself, so a false result simply ends here.
			if (!check()) {
				return false;
			}
			// After check() the confirmation text equals the new-password text, so either could be
			// sent; newPwd is recorded only after resetPwd returns without throwing.
			userMng.resetPwd(userId, pwdPwdConfirm.getText());
			this.newPwd= pwdPwdConfirm.getText();
			return true;
		} catch (MException ex) {
			// A same-password rejection shows lbPwdRepeatErr and hides it again after 3000 ms with
			// a one-shot Timeline; any other code is logged and shown in an error alert, with the
			// code prefixed to the message.
			if (ex.getCode() == ERROR_USER_PWD_SAME) {
				lbPwdRepeatErr.setText("新密码与旧密码不能一致");
				lbPwdRepeatErr.requestFocus();
				lbPwdRepeatErr.setVisible(true);
				Timeline animation = new Timeline(
						new KeyFrame(Duration.millis(3000), e -> lbPwdRepeatErr.setVisible(false)));
				animation.setCycleCount(1);
				animation.setAutoReverse(false);
				animation.play();
			} else {
				logger.error(ex, ex);
				mAlert.alert(Alert.AlertType.ERROR, ex.getCode() + ex.getMessage());
			}
		}
		return false;
	}

	/**
	 * 密码验证
	 * 
	 * @return 密码验证
	 */
	private boolean check() {
		// Checks run in a fixed order and stop at the first failure: empty old password, remote
		// verification, isPwd on the new password, then equality with the confirmation. Example:
		// the old password verifies, Abcdef12 passes isPwd, the confirmation is Abcdef1; only
		// lbPwdConfirmErr is shown and false is returned.
		if (pwdOldPwd.getText().isEmpty()) {
			lbOldPwdErr.setOpacity(1.0);
			return false;
		}
		try {
			if (!this.uapi.VerifyUserPassword(userId, pwdOldPwd.getText())) {
				lbOldPwdErr.setOpacity(1.0);
				return false;
			}
		} catch (MException e) {
			lbOldPwdErr.setOpacity(1.0);
			logger.error("密码校验异常", e);
			return false;
		}
	
		// A new password rejected by isPwd flags both the new-password and confirmation labels.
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

	/**
	 * 获取用户账号信息
	 * 
	 * @return 用户账号信息
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * 设置用户账号信息
	 * 
	 * @param userId 用户账号信息
	 */
	public void setUserId(String userId) {
		// Must be set before the old-password field loses focus or OK is pressed, since both
		// verification paths and resetPwd use it.
		this.userId = userId;
	}

	/**
	 * 保存标识属性
	 * 
	 * @return 保存标识属性
	 */
	public final BooleanProperty saveProperty() {
		return this.save;
	}

	/**
	 * 获得保存标识
	 * 
	 * @return 保存标识
	 */
	public final boolean isSave() {
		return this.saveProperty().get();
	}

	/**
	 * 设置保存标识
	 * 
	 * @param save 保存标识
	 */
	public final void setSave(final boolean save) {
		this.saveProperty().set(save);
	}

	public Label getInfo() {
		return info;
	}

	public void setInfo(Label info) {
		this.info = info;
	}

	public String getNewPwd() {
		return newPwd;
	}

	public void setNewPwd(String newPwd) {
		this.newPwd = newPwd;
	}

	public PasswordField getPwdOldPwd() {
		return pwdOldPwd;
	}

	public void setPwdOldPwd(PasswordField pwdOldPwd) {
		this.pwdOldPwd = pwdOldPwd;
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

	

}
