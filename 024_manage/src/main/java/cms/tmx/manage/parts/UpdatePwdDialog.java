/*
 * Lets the logged-in user change their own password. initValues shows the active user's name, and
 * addCheck restricts the three password fields to a character pattern and registers their error
 * marks. Leaving the old-password field checks it against the server and, on success, sets the
 * save flag. isOK validates locally with check(), re-verifies the old password and resets the
 * password through the user service. It then publishes the new value on the core event object and
 * reports the result in lbPwdRepeatErr for three seconds, or in an alert for unexpected errors.
 */
package cms.tmx.manage.parts;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.mng.IUserApi;
import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.utils.TextFieldUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.entity.User;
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
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.paint.Color;
import javafx.util.Duration;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 修改密码
 */
public class UpdatePwdDialog extends DialogObj {

    // 用户名
    @FXML
    private TextField txtName;
    // 原密码
    @FXML
    private PasswordField pwdOldPwd;
    // 原密码红星
    @FXML
    private Label lbOldPwdErr;
    // 密码
    @FXML
    private PasswordField pwdPwd;
    // 密码红星
    @FXML
    private Label lbPwdErr;
    // 密码确认
    @FXML
    private PasswordField pwdPwdConfirm;
    // 密码确认红星
    @FXML
    private Label lbPwdConfirmErr;
    /**
     * Shared message label, used both for success in green and for the same-password error in red,
     * and shown briefly by showTips.
     */
    @FXML
    private Label lbPwdRepeatErr;
    // 用户信息
    @Inject
    private UserMngServiceImpl userMng;
    // 弹框
    @Inject
    private MxAlert mAlert;
    // 用户Api
    @Inject
    private IUserApi uapi;
    // 平台基础API
    @Inject
    private IBaseApi bpi;
    // 用户信息
    @Inject
    private UserMngServiceImpl userService;

    @Inject
    @Named(MxDict.CORE_EVENT)
    private MEvent eCore;
    // 当前用户
    private User user;
    // log
    private static final Logger logger = LogManager.getLogger(UpdatePwdDialog.class);

    /**
     * Set to true when the old password passes the server check on focus loss; it is exposed
     * through saveProperty, isSave and setSave.
     */
    private BooleanProperty save = new SimpleBooleanProperty(false);

    // 异常编号
    private static final int ERROR_USER_PWD_SAME = 3117;

    @FXML
    public void initialize() {

        this.initValues();
        this.addCheck();
    }

    private void addCheck() {
        pwdOldPwd.setTextFormatter(new MxFormatter("^[\\w`~!@#$%^&*()\\-+=\\[\\]{}\\:;'\"|,.<>/?]*$", 20));
        pwdPwd.setTextFormatter(new MxFormatter("^[\\w`~!@#$%^&*()\\-+=\\[\\]{}\\:;'\"|,.<>/?]*$", 20));
        pwdPwdConfirm.setTextFormatter(new MxFormatter("^[\\w`~!@#$%^&*()\\-+=\\[\\]{}\\:;'\"|,.<>/?]*$", 20));
        // Runs only when focus leaves the field and the server accepts the text; a rejection is
        // marked inside verifyOldPwd, and save is not cleared here.
        pwdOldPwd.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            if(!newValue && verifyOldPwd()){
                lbOldPwdErr.setOpacity(0);
                save.set(true);
            }
        }); // 失去焦点时校验原密码
        // lbOldPwdErr's opacity is set directly by check and verifyOldPwd; this binding depends
        // only on the old field's focus.
        registerCheck(lbOldPwdErr, Bindings.createBooleanBinding(() -> true, pwdOldPwd.focusedProperty()));
        // The new-password condition holds while the field has focus or while TextFieldUtils.isPwd
        // reports a valid value, so the field is not judged while the user is still typing in it.
        registerCheck(lbPwdErr,
                Bindings.createBooleanBinding(() -> pwdPwd.focusedProperty().get() || TextFieldUtils.isPwd(pwdPwd).get(),
                        pwdPwd.focusedProperty(), TextFieldUtils.isPwd(pwdPwd)));
        // Holds while the field is focused or when both texts match; its only dependency is the
        // confirm field's focus, so it is recomputed on focus changes, not on each keystroke.
        registerCheck(lbPwdConfirmErr,
                Bindings.createBooleanBinding(() -> pwdPwdConfirm.focusedProperty().get()
                        || pwdPwdConfirm.getText().equals(pwdPwd.getText()), pwdPwdConfirm.focusedProperty()));
    }

    /**
     * Checks the old password against the server; a wrong password or an exception shows the red
     * mark (the exception is also logged) and returns false.
     */
    private boolean verifyOldPwd() {
        try{
            // The user id comes from the platform base API rather than from the user field loaded
            // in initValues.
            if(uapi.VerifyUserPassword(bpi.getUserId(), pwdOldPwd.getText())){
                return true;
            }
            lbOldPwdErr.setOpacity(1);
        }catch (MException e){
            lbOldPwdErr.setOpacity(1);
            logger.error("密码校验异常",e);
        }
        return false;
    }

    /**
     * 钩子函数
     */
    private void initValues() {
        try {
            // On failure the error is logged, user stays null and the name field stays empty; the
            // tooltip below is still set.
            user = userService.getActiveUser();
            txtName.setText(user.getName());
        } catch (MException ex) {
            logger.error(ex,ex);
        }
        pwdPwd.setTooltip(new Tooltip("要求至少8位，大写字母、小写字母、数字、特殊字符至少3种组合搭配"));
    }

    /**
     * 点击确定按钮之后触发的事件
     *
     * @return 始终为false，结果通过提示文本显示
     * @see #valid()
     */
    public boolean isOK(ButtonType bt) {
        try {
            // Local checks run before any server call, and check() marks the first failing field
            // itself.
            if(!check()){
                return false;
            }
            // A wrong old password is refused with an error status, so a failed check marks the
            // old password as the focus listener does.
            if(!verifyOldPwd()){
                return false;
            }
            // The confirm text is sent; check() has already made sure it equals pwdPwd.
            userMng.resetPwd(user.getId(), pwdPwdConfirm.getText());
            // After a successful reset, the new password is stored under the key "password" on the
            // core event object.
            eCore.put("password",pwdPwdConfirm.getText());
            lbPwdRepeatErr.setText("密码修改成功");
            lbPwdRepeatErr.setTextFill(Color.GREEN);
            showTips(lbPwdRepeatErr);
            return false;
        } catch (MException ex) {
            // ERROR_USER_PWD_SAME is reported inline in red. Any other code is logged and shown in
            // an alert whose text is the code followed directly by the message; for example, code
            // 500 with message "x" gives "500x".
            if(ex.getCode() == ERROR_USER_PWD_SAME){
                lbPwdRepeatErr.setText("新密码与旧密码不能一致");
                lbPwdRepeatErr.setTextFill(Color.RED);
                showTips(lbPwdRepeatErr);
            }else{
                logger.error(ex,ex);
                mAlert.alert(Alert.AlertType.ERROR, new StringBuilder().append(ex.getCode()).append(ex.getMessage()).toString());
            }
        }
        return false;
    }
    /**
     * lb文本设置在3秒后消失
     * @param lb
     */
    private void showTips(Label lb){
        // Focus moves to the label before it is shown, and a one-shot timeline hides it 3000 ms
        // later, whatever outcome set its text.
        lb.requestFocus();
        lb.setVisible(true);
        Timeline animation = new Timeline(new KeyFrame(Duration.millis(3000), event -> {
            lb.setVisible(false);
        }));
        animation.setCycleCount(1);
        animation.setAutoReverse(false);
        animation.play();
    }

    /**
     * 密码校验：原密码不为空，新密码格式正确且两次输入一致
     * @return
     */
    private boolean check(){
        // Checks stop at the first failure. For example, an empty old password marks only
        // lbOldPwdErr and leaves the new fields unexamined, while a new password rejected by
        // StringUtils.isPwd marks both the new and the confirm fields.
        if (pwdOldPwd.getText().isEmpty()){
            lbOldPwdErr.setOpacity(1);
            return false;
        }
        if (!StringUtils.isPwd(pwdPwd.getText())) {
            lbPwdErr.setOpacity(1);
            lbPwdConfirmErr.setOpacity(1);
            return false;
        }
        if (!pwdPwd.getText().equals(pwdPwdConfirm.getText())) {
            lbPwdConfirmErr.setOpacity(1);
            return false;
        }
        return true;
    }

    public final BooleanProperty saveProperty(){
        return this.save;
    }

    public final boolean isSave(){
        return this.saveProperty().get();
    }

    public final void setSave(boolean m){
        this.saveProperty().set(m);
    }

    public PasswordField getPwdPwdConfirm() {
        return pwdPwdConfirm;
    }

    public void setPwdPwdConfirm(PasswordField pwdPwdConfirm) {
        this.pwdPwdConfirm = pwdPwdConfirm;
    }
}
