/*
 * Edits a role's id, name, description and party in a tab and saves them through the role service.
 * initialize takes the role shared through RoleMngModel and binds the four controls both ways to
 * its properties. It then sets up formatters, the name check and focus handling. saveBasic can
 * therefore pass the bound object straight to updateRole once the inherited valid() passes. A
 * service error shows in lbAlert until the label loses focus, and a successful save shows a label
 * for three seconds.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.MxTabContent;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.core.MException;
import cms.tmx.entity.Role;
import cms.tmx.manage.models.RoleMngModel;
import cms.tmx.manage.models.RoleMngServiceImpl;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.util.Duration;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 修改角色
 * @see RoleMngServiceImpl
 *
 */
public class UpdateRoleBasic extends MxTabContent {
	// 角色party
	@FXML
	private   ComboBox<String> cmbPartyId;
	// 角色id
	@FXML
	private   TextField txtId;
	// 角色名称
	@FXML
	private   TextField txtName;
	// 角色描述
	@FXML
	private   TextArea txtMark;
	// 角色名称红星
	@FXML
	private   Label lbNameErr;
	// 错误信息提示
	@FXML
	private   Label lbAlert;
	// 修改成功提示
	@FXML
	private   Label labSuccess;
	// 保存按钮
	@FXML
	public    Button btnSaveBasic;

	@Inject
	private   RoleMngServiceImpl roleMng;
	@Inject
	private   RoleMngModel roleModel;
	// 修改角色
	private   Role roleUpdate;
	// 日志
	private static final Logger logger = LogManager.getLogger(UpdateRoleBasic.class);

	@FXML
	public void initialize() {
		labSuccess.setVisible(false);
		// Fetched before bind(), which dereferences it; it is the same object that is held in
		// RoleMngModel.
		roleUpdate = roleModel.getCommonRole();
		initValues();
		bind();
		addCheck();

	}

	/**
	 * roleUpdate对象属性和当前页面控件双向绑定
	 */
	private void bind() {
		// Each binding first copies the role's current value into the control, then carries every
		// later edit back into roleUpdate.
		txtId.textProperty().bindBidirectional(roleUpdate.idProperty());
		txtName.textProperty().bindBidirectional(roleUpdate.nameProperty());
		txtMark.textProperty().bindBidirectional(roleUpdate.desProperty());
		// The combo box's selected value is bound to partyNameProperty, so choosing an entry
		// writes that string into the role and the initial selection comes from it.
		cmbPartyId.valueProperty().bindBidirectional(roleUpdate.partyNameProperty());
	}

	/**
	 * 默认数值的加载等：格式校验，监听器设置
	 */
	private void addCheck() {
		// The name pattern admits ASCII letters, digits, underscore, hyphen and CJK ideographs
		// U+4E00 to U+9FA5, together with 20; the description formatter receives only the number
		// 100.
		txtName.setTextFormatter(new MxFormatter("[A-Za-z0-9_\u4e00-\u9fa5\\-]*", 20));
		txtMark.setTextFormatter(new MxFormatter(100));
		registerCheck(lbNameErr, txtName.textProperty().isNotEmpty());

		// Clears an error message once the label loses focus; saveBasic focuses the label when it
		// shows an error, so the text stays until focus moves on.
		lbAlert.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
			if (!newValue) {
				lbAlert.setText("");
			}
		});

		// 在描述框中按Tab键时焦点回到角色名称
		txtMark.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			// Consuming the event stops the TextArea from inserting a tab character, and focus
			// returns to the name field.
			if (KeyCode.TAB == event.getCode()) {
				txtName.requestFocus();
				event.consume();
			}
		});
	}

	/**
	 * 钩子函数
	 */
	private void initValues() {
		// Deferred with runLater so the focus request runs after initialize has returned.
		Platform.runLater(() -> txtName.requestFocus());
	}

	/**
	 * 修改角色
	 * @return false 保存失败, true 保存成功
	 */
	@FXML
	public boolean saveBasic() {
		if (!valid()) {
			return false;
		}
		try {
			// Sends the bound role exactly as edited; nothing else is set on it before the call.
			roleMng.updateRole(roleUpdate);
		} catch (MException e1) {
			logger.error(e1,e1);
			// The error text is set and focused on a later FX pulse; the focus listener in
			// addCheck clears it afterwards.
			Platform.runLater(() -> {
				lbAlert.setText(e1.getMessage());
				lbAlert.requestFocus();
			});
			return false;
		}
		labSuccess.setVisible(true);
		// A one-shot timeline hides the success label 3000 ms after a successful save.
		Timeline animation = new Timeline(new KeyFrame(Duration.millis(3000), event -> {
			labSuccess.setVisible(false);
		}));
		animation.setCycleCount(1);
		animation.setAutoReverse(false);
		animation.play();
		return true;
	}

	public Role getRoleUpdate() {
		return roleUpdate;
	}

	public void setRoleUpdate(Role roleUpdate) {
		this.roleUpdate = roleUpdate;
	}

	public ComboBox<String> getCmbParty() {
		return cmbPartyId;
	}

	public void setCmbParty(ComboBox<String> cmbPartyId) {
		this.cmbPartyId = cmbPartyId;
	}

	public TextField getTxtName() {
		return txtName;
	}

	public void setTxtName(TextField txtName) {
		this.txtName = txtName;
	}

	public TextArea getTxtMark() {
		return txtMark;
	}

	public void setTxtMark(TextArea txtMark) {
		this.txtMark = txtMark;
	}

}
