/*
 * Hosts the account edit dialog: initialize puts accountUpdate into the shared AccountMngModel,
 * then creates ChangeAccountBasic, which reads the account from there, and shows its content in
 * the basic tab. The OK button's outcome is that tab's save result.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.Account;
import cms.tmx.manage.models.AccountMngModel;

import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import javax.inject.Inject;

/**
 * 修改用户信息界面
 */
public class ChangeAccountDialog extends DialogObj {

	@FXML
	private Tab tabBasic;

	@FXML
	private TabPane tabPane;

	@Inject
	private AccountMngModel accntModel;
	@Inject
	private MObjFactory of;

	private Account accountUpdate;

	private ChangeAccountBasic b;

	@FXML
	public void initialize() {
		// 将待修改的账户信息存入model
		accntModel.setCommonAccount(accountUpdate);
		// 用户基本信息
		b = of.create(ChangeAccountBasic.class);
		tabBasic.setContent(b.content);
	}

	public Account getAccountUpdate() {
		return accountUpdate;
	}

	/**
	 * 点击确定按钮时 保存修改，成功则关闭dialog，失败则弹出提醒框
	 */
	protected boolean isOK(ButtonType bt) {
		// saveBasic shows its own errors in the tab's alert label.
		return b.saveBasic();
	}

	public void setAccountUpdate(Account accountUpdate) {
		this.accountUpdate = accountUpdate;
	}
}
