/*
 * Password dialog for one account. The check tab is filled by setBtnTab, and the update tab is
 * kept only when the account's exchange string contains one of five listed codes. setAccount must
 * come before initialize, and setAccounts before setBtnTab, because both read these fields when
 * they run.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.Account;
import cms.tmx.manage.models.AccountMngModel;

import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import javax.inject.Inject;

public class AccountPwdDialog extends DialogObj {
    
	@FXML
	private TabPane tabPane;

	@FXML
	private Tab tabCheckPwd;

	@FXML
	private Tab tabUpdatePwd;

    @Inject
    private MObjFactory of;

	private Account account;
	private List<Account> accounts;

    @FXML
    public Button btnClose;
    
    @Inject
	private AccountMngModel accntModel;

    public void initialize() {
    	// Publishes the account to the shared AccountMngModel, where AccountPwdCheckTabContent
    	// reads the labels it displays.
    	accntModel.setCommonAccount(account);
    	// The check is a substring match, so an exchange string naming several exchanges qualifies
    	// if any one of them matches.
    	if (account.getSecExc().contains("CCFX")
    		|| account.getSecExc().contains("XSGE")
    		|| account.getSecExc().contains("XDCE")
    		|| account.getSecExc().contains("XZCE")
    		|| account.getSecExc().contains("XINE")) {
			AccountPwdUpdateTabContent au = of.create(AccountPwdUpdateTabContent.class);
			au.setAccount(account);
			tabUpdatePwd.setContent(au.content);
		} else
			tabPane.getTabs().remove(tabUpdatePwd);
    }

    /**
     * Builds the check tab from the current account and accounts values and wires the given button
     * as the tab's close button.
     */
    public void setBtnTab(Button bt){
		AccountPwdCheckTabContent ac = of.create(AccountPwdCheckTabContent.class);
		ac.setAccount(account);
		ac.setAccounts(accounts);
		ac.setBtnClose(bt);
        tabCheckPwd.setContent(ac.content);
    }

	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	public Button getBtnClose() {
		return btnClose;
	}

	public void setBtnClose(Button btnClose) {
		this.btnClose = btnClose;
	}

	public List<Account> getAccounts() {
		return accounts;
	}

	public void setAccounts(List<Account> accounts) {
		this.accounts = accounts;
	}

    
}
