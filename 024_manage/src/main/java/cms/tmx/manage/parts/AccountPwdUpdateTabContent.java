/*
 * Runs the password-change form for one account: it validates three password fields, sends the
 * change request, and reports the outcome on an inline label. Checks and the push subscription are
 * set up in initialize. A caller must set the account before savePwd runs. savePwd validates
 * locally and then calls the account service. The result arrives later as a server push that
 * onPush shows on lbPwdRepeatErr through showErrorInfo.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxTabContent;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.utils.TextFieldUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.Account;
import cms.tmx.entity.notice.ModifyPasswdReport;
import cms.tmx.manage.models.AccountMngServiceImpl;
import cms.tmx.utils.MarketUtils;
import cms.tmx.utils.StringUtils;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.util.Duration;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 修改密码界面
 *
 */
public class AccountPwdUpdateTabContent extends MxTabContent {

    @FXML
    private Label info;

    @FXML
    private PasswordField pwdOldPwd;  //原密码
    @FXML
    private Label lbOldPwdErr;

    @FXML
    private PasswordField pwdPwd;  //新密码
    @FXML
    private Label lbPwdErr;

    @FXML
    private PasswordField pwdPwdConfirm;  //确认密码
    @FXML
    private Label lbPwdConfirmErr;

    @FXML
    private Label lbPwdRepeatErr;

    @FXML
    public Button btnSavePwd;  //修改密码 确定按钮

    /**
     * Exposed through saveProperty, isSave and setSave; this class itself never changes the value.
     */
    private BooleanProperty save = new SimpleBooleanProperty(false);  //保存标识

    @Inject
    private MxAlert mAlert;

    //原密码错误码
    private static final int ERROR_ACCT_PWD_OLD = 1045;

    /**
     * An MException with this code makes savePwd show an inline message instead of an error alert.
     */
    private static final int ERROR_ACCT_PWD_LOGINOUT = 1047;

    private static final Logger logger = LogManager.getLogger(SetNewPwdDialog.class);

    private String newPwd; //新密码

    private String oldPwd;  //原密码

    private Account  account;   //账户对象

    @Inject
    private AccountMngServiceImpl accountMng;  //账户管理 service

    public AccountPwdUpdateTabContent() {
    }

    /**
     * Holds the response message of the last handled push, kept even when the status was a
     * success.
     */
    private String reason = ""; //密码错误原因

    @FXML
    public void initialize() {
        addCheck();
        // Password results come back here asynchronously instead of as the return value of
        // savePwd.
        es.subscribe(MxTopic.TOPIC_SERVER_SUB, event->onPush(event));

    }

    /**
     * 管理窗口的密码修改文本框校验
     */
    private void addCheck(){

        // All three fields get the same pattern and 32, so the old, new and confirm passwords
        // share one allowed character set.
        pwdOldPwd.setTextFormatter(new MxFormatter("^[A-Za-z0-9~!@#$%^&*:<>?,.=_]+$", 32));
        pwdPwd.setTextFormatter(new MxFormatter("^[A-Za-z0-9~!@#$%^&*:<>?,.=_]+$", 32));
        pwdPwdConfirm.setTextFormatter(new MxFormatter("^[A-Za-z0-9~!@#$%^&*:<>?,.=_]+$", 32));

        // This binding yields true whatever the focus; it only recomputes when the focus of
        // pwdOldPwd changes.
        registerCheck(lbOldPwdErr, Bindings.createBooleanBinding(()->{
            return true;
        }, pwdOldPwd.focusedProperty()));

        //新密码
        registerCheck(lbPwdErr, Bindings.createBooleanBinding(()->{
            // True while the field has focus or the text passes TextFieldUtils.isAccntPwd, so the
            // check is judged only after the user leaves the field.
            if(pwdPwd.focusedProperty().get() || TextFieldUtils.isAccntPwd(pwdPwd).get()){
                return true;
            }
            return false;
        }, pwdPwd.focusedProperty(), TextFieldUtils.isAccntPwd(pwdPwd)));

        //新密码和确认密码
        registerCheck(lbPwdConfirmErr, Bindings.createBooleanBinding(()->{
            // The only dependency is the focus of the confirm field, so a mismatch is re-evaluated
            // when that field gains or loses focus, not on each keystroke.
            if(pwdPwdConfirm.focusedProperty().get() || pwdPwdConfirm.getText().equals(pwdPwd.getText())){
                return true;
            }
            return false;
        }, pwdPwdConfirm.focusedProperty()));
    }

    private void onPush(MEvent event) {
        Object obj = event.getObj();
        String type = event.getStr(MxDict.PUSH_TYPE);
        // Only push type "412" is handled; every other push on the topic is ignored.
        if ("412".equals(type)) {
            // The label update is queued onto the JavaFX application thread, where UI controls may
            // be changed safely.
            Platform.runLater(()->{
                ModifyPasswdReport report = ModifyPasswdReport.class.cast(obj);
                int status = report.getReport().getStatus();  //响应状态
                reason = report.getReport().getRespMessage();  //原因
                // Status 1 and 1033 get fixed texts; any other status shows the server's message
                // and is logged with its code.
                if (status == 1) {
                    lbPwdRepeatErr.setText("密码已修改成功！");
                } else if (status == 1033) {
                    lbPwdRepeatErr.setText("旧密码错误！");
                } else {
                    lbPwdRepeatErr.setText(reason);
                    logger.debug(new StringBuilder("modify password faild->  status:").append(status).append(" reason:").append(reason).toString());
                }
                showErrorInfo(lbPwdRepeatErr);
            });
        }
    }

    /**
     * 账户管理修改密码
     */
    public boolean savePwd() throws Exception{

        try{
            // When validation fails, no request is sent and the caller gets false.
            if (!check()){
                return false;
            }
            oldPwd = pwdOldPwd.getText();
            // Reading the confirm field is equivalent to reading pwdPwd, because check() has
            // already required the two to be equal.
            newPwd = pwdPwdConfirm.getText();
            accountMng.resetAccontPwd(account, MarketUtils.findMarketGrp(account.getSecExc()), oldPwd, newPwd);
            return  true;
        }catch (MException ex){
            // An unlogged-in error is shown inline on the shared result label, without logging or
            // an alert.
            if(ex.getCode()==ERROR_ACCT_PWD_LOGINOUT){
                lbPwdRepeatErr.setText("账号未登录不能修改密码");
                showErrorInfo(lbPwdRepeatErr);
            }else {
                logger.error(ex, ex);
                // The alert text is the code with the message appended directly, e.g. code 500 and
                // message "x" give "500x".
                mAlert.alert(Alert.AlertType.ERROR, new StringBuilder(String.valueOf(ex.getCode())).append(ex.getMessage()).toString());
            }
            return false;
        }

    }

    /**
     *  显示错误信息
     */
    public void showErrorInfo(Label errInfo) {
        errInfo.requestFocus();
        errInfo.setVisible(true);

        // A single-cycle timeline hides the label after 3000 ms; each call starts its own
        // timeline, so an earlier one may hide a label that a later call has just shown.
        Timeline animation = new Timeline(new KeyFrame[] { 
        		new KeyFrame(Duration.millis(3000), (ActionEvent e)->errInfo.setVisible(false)) });
        		animation.setCycleCount(1);
        		animation.setAutoReverse(false);
        		animation.play();
    }
    
    /**
     * 校验
     */
    private boolean check() {

        // Checks stop at the first failure, e.g. an empty old password reveals only lbOldPwdErr
        // and leaves the new fields untested; a bad new password reveals both its own label and
        // the confirm label.
        if (pwdOldPwd.getText().isEmpty()) {
            lbOldPwdErr.setOpacity(1);
            return false;
        }
        if (!StringUtils.isAccntPwd(pwdPwd.getText())) {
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


    /**
     * 是否保存
     */
    public final BooleanProperty saveProperty() {
        return save;
    }

    public final boolean isSave() {
        return saveProperty().get();
    }

    public final void setSave(boolean save) {
        saveProperty().set(save);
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

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }
}
