/*
 * Builds the sign-in view from its FXML, fills the user-name combo from LoginConfMng's stored list
 * and passes the typed name and password to LoginModel. init is a @PostConstruct method, so it
 * runs after injection, and initialize (the FXML controller hook) can already read lcm. A refused
 * sign-in shows the exception's description and clears the password. Each drop-down row is drawn
 * by ProfessionalLoginPartUserCell, which edits userList and lcm through this part.
 */
package cms.tmx.manage.login;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.javafx.MxPart;

import java.io.IOException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

/**
 * The sign-in screen: the user name (chosen from the names signed in with before, each with a
 * delete button, or typed), the password and the sign-in button; a refusal shows the program's
 * message under them. The settings button opens the server settings.
 */
public class ProfessionalLoginPart extends MxPart {

	@FXML
	ComboBox<String> combUserID;
	@FXML
	private PasswordField txtPwd;
	@FXML
	private Button btnLogin;
	@FXML
	private Label lbMsg;

	@Inject
	LoginConfMng lcm;
	@Inject
	private LoginModel loginModel;
	@Inject
	private MObjFactory of;
	@Inject
	private DialogFactory df;

	ObservableList<String> userList = FXCollections.observableArrayList();

	@Override
	@PostConstruct
	public void init() {
		try {
			loadFXML();
			if (p != null) {
				p.setCenter(content);
			}
		} catch (IOException e) {
			// A load failure is only logged, and the part is left without its content.
			logger.error("init login part failed", e);
		}
	}

	@FXML
	public void initialize() {
		// Copied into the observable list that the combo watches, keeping the stored order, so the
		// first stored name becomes the preselected value below.
		userList.setAll(lcm.getUserList());
		combUserID.setItems(userList);
		// Each cell gets this part so that its delete button can reach combUserID, userList and
		// lcm.
		combUserID.setCellFactory(lv -> new ProfessionalLoginPartUserCell(this));
		if (!userList.isEmpty()) {
			combUserID.setValue(userList.get(0));
		}
		// As the default button it also fires on Enter, for example from the password field.
		btnLogin.setDefaultButton(true);
	}

	@FXML
	private void onLogin() {
		lbMsg.setText("");
		try {
			// Reads the editor's text, not the combo's value, so a typed name that was never
			// committed is the one sent.
			loginModel.login(combUserID.getEditor().getText(), txtPwd.getText());
		} catch (MException e) {
			logger.error("登录失败: " + e.getDesc());
			lbMsg.setText(e.getDesc());
			// Only the password is cleared; the name stays for another try.
			txtPwd.clear();
		}
	}

	@FXML
	private void onSettings() {
		// A new SetDialog is made by the object factory on every click.
		MxDialog dialog = df.create(of.create(SetDialog.class), "设置");
		dialog.launch();
	}
}
