/*
 * Edits a public role in a tab. initialize creates a new role, publishes it as the model's common
 * role and binds the name and remark fields to it in both directions. saveBasic validates, then
 * adds the role when its id is empty or updates it otherwise, setting role type raw "1" in both
 * cases. On success, result turns false and a success label shows for three seconds.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.MxTabContent;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.core.MException;
import cms.tmx.entity.factory.RoleFactory;
import cms.tmx.entity.Party;
import cms.tmx.entity.Role;
import cms.tmx.manage.models.RoleMngModel;
import cms.tmx.manage.models.RoleMngServiceImpl;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.util.Duration;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AddPublicRoleBasic extends MxTabContent {
	@FXML
	private TextField txtName;
	@FXML
	private TextArea txtMark;
	@FXML
	private Label lbNameErr;
	@FXML
	private Label lbAlert;
	@FXML
	private Label labSuccess;

	@FXML
	public Button btnSaveBasic;
	@Inject
	private RoleMngServiceImpl roleMng;
	@Inject
	private RoleMngModel roleModel;
	@Inject
	private RoleFactory rf;

	private Party party;
	private Role role;
	/**
	 * Empty until an add succeeds; it then holds the id the service returned.
	 */
	private String newRoleId = "";

	private static final Logger logger = LogManager.getLogger(AddPublicRoleBasic.class);

	/**
	 * Starts true and becomes false only after a successful save, so other views can bind to it.
	 */
	BooleanProperty result = new SimpleBooleanProperty(true);

	@FXML
	public void initialize() {
		role = rf.create();

		labSuccess.setVisible(false);
		// The party is read from the model once, here; its id is used as the role's party id on
		// add.
		party=roleModel.getParentParty();

		// Sharing this role object with the model lets other views see the edits made through the
		// bound fields.
		roleModel.setCommonRole(role);

		initValues();
		bind();
		addCheck();
	}

	private void bind() {
		// Bidirectional binding keeps the role holding the current field text whenever saveBasic
		// sends it.
		txtName.textProperty().bindBidirectional(role.nameProperty());
		txtMark.textProperty().bindBidirectional(role.desProperty());

		// 消除提示信息
		lbAlert.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (!newValue) {
				lbAlert.setText("");
			}
		});

		// tab键监听
		txtMark.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			// A Tab key press in a TextArea would otherwise insert a tab character. Consuming the
			// event moves focus back to the name field instead.
			if (KeyCode.TAB == event.getCode()) {
				txtName.requestFocus();
				event.consume();
			}
		});
	}

	private void addCheck() {
		// 绑定验证文本框校验
		txtName.setTextFormatter(new MxFormatter("[A-Za-z0-9_\u4e00-\u9fa5\\-]*", 20));
		txtMark.setTextFormatter(new MxFormatter(100));

		// Registered as a check, so an empty name is flagged through lbNameErr.
		registerCheck(lbNameErr, txtName.textProperty().isNotEmpty());

	}

	private void initValues() {
		// 名称获取焦点
		Platform.runLater(() -> txtName.requestFocus());
	}

	@FXML
	public boolean saveBasic() {

		// 验证数据合法性
		if (!valid()) {
			return false;
		}

		// 更新或者创建角色
		if (role.getId().isEmpty()) {
			try {
				role.setPartyId(getParty().getId());
				role.getRoleType().setRaw("1");

				newRoleId = roleMng.addRole(role);
				role.setId(newRoleId);

			} catch (MException e) {
				logger.error(e, e);
				Platform.runLater(() -> {
					lbAlert.setText(e.getMessage());
					lbAlert.requestFocus();
				});
				return false;
			}
		} else {
			try {
				role.getRoleType().setRaw("1");
				roleMng.updateRole(role);
			} catch (MException e) {
				logger.error(e, e);
				Platform.runLater(() -> {
					lbAlert.setText(e.getMessage());
					lbAlert.requestFocus();
				});
				return false;
			}
		}

		// The posted runnable also moves focus to lbAlert, while the label itself is shown
		// immediately below as well.
		Platform.runLater(() -> {
			labSuccess.setVisible(true);
			lbAlert.requestFocus();
		});
		// Set only after the add or update call returned without an exception.
		result.setValue(false);

		labSuccess.setVisible(true);
		Timeline animation = new Timeline(new KeyFrame(Duration.millis(3000), event -> labSuccess.setVisible(false)));
		animation.setCycleCount(1);
		animation.setAutoReverse(false);
		animation.play();

		return true;
	}

	public Party getParty() {
		return party;
	}

	public void setParty(Party party) {
		this.party = party;
	}

	public TextArea getTxtMark() {
		return txtMark;
	}

	public void setTxtMark(TextArea txtMark) {
		this.txtMark = txtMark;
	}

	public String getNewRoleId() {
		return newRoleId;
	}

	public void setNewRoleId(String newRoleId) {
		this.newRoleId = newRoleId;
	}

}
