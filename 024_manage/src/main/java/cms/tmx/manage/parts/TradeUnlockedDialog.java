/*
 * Password gate: shows the account name, lets the user type a password through a character-pattern
 * formatter, and on OK compares the text with the password given through setPasswd, showing an
 * error label on mismatch. Any edit to the password text hides that label again.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.formatters.MxFormatter;

import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

/**
 * 交易系统解锁
 */
public class TradeUnlockedDialog extends DialogObj {
    private static final int OPACITY_VISIBLE = 1;

    @FXML
    private TextField txtAcctName;

    @FXML
    public TextField txtPassword;

    @FXML
    private Label lbPwdErr;

    private String user;
    private String passwd;

    public void setUserId(String userId) {
        this.user = userId;
    }

    public void setPasswd(String passwd) {
        this.passwd = passwd;
    }

    @Override
    public ButtonType[] getTypes() {
        return new ButtonType[]{ButtonType.OK};
    }


    @FXML
    public void initialize() {
        txtAcctName.setText(user);

        txtPassword.textProperty().addListener((observable, oldValue, newValue) -> {
            // Opacity is a double and is truncated to int, so only a fully visible label (1.0) is
            // hidden here; 0.5 becomes 0 and is left as is.
            if (Double.valueOf(lbPwdErr.getOpacity()).intValue() == OPACITY_VISIBLE)
                lbPwdErr.setOpacity(0);
        });

        //检查是否是合法字符串
        txtPassword.setTextFormatter(new MxFormatter("^[\\w`~!@#$%^&*()\\-+=\\[\\]{}\\:;'\"|,.<>/?]*$", 16));
    }

    public boolean isOK(ButtonType bt) {
        // Exact, case-sensitive match; if setPasswd was never called the stored value is null and
        // no input matches.
        if (txtPassword.getText().equals(this.passwd))
            return true;
        else {
            if (txtPassword.getText().equals(""))
                lbPwdErr.setText("密码不能为空");
            else
                lbPwdErr.setText("密码错误");
            lbPwdErr.setOpacity(1);
            return false;
        }
    }

}
