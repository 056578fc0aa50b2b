/*
 * Checks a password typed for an account and, for each account that passes, writes the password
 * into a fund account record per currency and logs that account in again. The shown account number
 * and name come from the common account in AccountMngModel. setAccount, and optionally setAccounts
 * and setBtnClose, must be called before checkPwd. Success fires the close button; failures show
 * the message in lbAlert.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.MxTabContent;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.core.MException;
import cms.tmx.entity.Account;
import cms.tmx.manage.models.AccountMngModel;
import cms.tmx.manage.models.AccountMngServiceImpl;
import cms.tmx.manage.models.FundAccountMngServiceImpl;
import cms.tmx.utils.MarketUtils;

import java.util.LinkedList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AccountPwdCheckTabContent extends MxTabContent {
            
    @FXML
    private Label lbAccount;
    
    @FXML
    private Label lbAcctName;

    @FXML
    private PasswordField pfAcctPwd;

    @FXML
    private PasswordField pfCfmPwd;

    private static final Logger logger = LogManager.getLogger(AccountMngPart.class);
	@Inject
	private AccountMngServiceImpl accountMng;
	@Inject
	private FundAccountMngServiceImpl fundMng;
	/**
	 * The main account is handled first; accounts holds extra accounts that get the same password,
	 * and may be null.
	 */
	private Account account;
    private List<Account> accounts;
    @FXML
    private Label lbPwdErr;
    
    @FXML
    private Label lbAlert;
    
    @FXML
    private Label lbCmfPwdErr;
    
    @FXML
    public Button btnCheckPwd;
    
    @FXML
    public Button btnClose;

	@Inject
	private AccountMngModel accntModel;
    
    @FXML
    public void initialize() {
    	initialValues();
    	bindUIs();
    }
    
    /**
     * Expects the common account to be set in AccountMngModel already; AccountPwdDialog.initialize
     * sets it.
     */
    private void initialValues() {
    	lbAccount.setText(accntModel.getCommonAccount().getInvestorId());
    	lbAcctName.setText(accntModel.getCommonAccount().getName());
	}

	private void bindUIs() {
		// Both fields accept only letters, digits and the listed symbols, passing 32 as the
		// formatter's second argument.
		pfAcctPwd.setTextFormatter(new MxFormatter("^[A-Za-z0-9~!@#$%^&*:<>?,.=_]+$", 32));
		pfCfmPwd.setTextFormatter(new MxFormatter("^[A-Za-z0-9~!@#$%^&*:<>?,.=_]+$", 32));
		registerCheck(lbPwdErr, pfAcctPwd.textProperty().isNotEmpty());
		// The binding is false only when the confirm field is unfocused and differs from the
		// password. It is re-evaluated only on focus changes, so a mismatch shows after leaving
		// the field, not while typing.
		registerCheck(lbCmfPwdErr, Bindings.createBooleanBinding(() -> {
			if (!pfCfmPwd.focusedProperty().get() && !pfCfmPwd.getText().equals(pfAcctPwd.getText()))
				return false;
			return true;
		}, pfCfmPwd.focusedProperty()));
		// Clears the alert text once the label loses focus; checkPwd focuses the label to show an
		// error.
		lbAlert.focusedProperty().addListener((ChangeListener) new WeakChangeListener((observable, oldValue, newValue) -> {
			if (!(boolean) newValue)
				lbAlert.setText("");
		}));
		
	}
	
	/**
	 * Compares only the two fields, so two empty fields pass; a mismatch makes the confirm error
	 * label fully visible.
	 */
	private boolean check() {
		if (!pfCfmPwd.getText().equals(pfAcctPwd.getText())) {
			lbCmfPwdErr.setOpacity(1);
			return false;
		}
		return true;
	}
    
    /**
     * Returns false on a mismatch or an MException, and an exception from one account stops the
     * accounts after it. True is returned only after the main account and every extra account went
     * through updatePwd and btnClose was fired.
     */
    public boolean checkPwd(){
        try {
        	if (!check())
        		return false;
        	updatePwd(account);
        	if(accounts != null){
        		for(Account a : accounts){
        			updatePwd(a);
        		}
        	}
		} catch (MException e) {
			logger.error(e, e);
			Platform.runLater(() -> {
				lbAlert.setText(e.getMessage());
				lbAlert.requestFocus();
			});
			return false;
		}
		btnClose.fire();
		return true;
	}
    
	/**
	 * Acts only when checkAccontPwd returns 1. For each currency code it builds a new Account that
	 * copies the source fields and sets that currency and the typed password, then saves it as a
	 * fund account. With currencies [A, B], two records are saved and listStatus ends with size 2.
	 */
	private void updatePwd(Account acc) throws MException  {
		List<Integer> listStatus = new LinkedList<Integer>();
		int id = accountMng.checkAccontPwd(pfAcctPwd.getText(), acc);
		if(id == 1){
			for (String curCode : acc.getCurrency()) {
				Account newAccnt = new Account();
				newAccnt.setId(acc.getId());
				newAccnt.setCurCode(curCode);
				newAccnt.setPwd(pfAcctPwd.getText());
				newAccnt.setInvestorId(acc.getInvestorId());
				newAccnt.setSecExc(acc.getSecExc());
				newAccnt.setSecExchange(acc.getSecExchange());
				newAccnt.setBrokerId(acc.getBrokerId());
				newAccnt.setCurrency(acc.getCurrency());
				newAccnt.setCurStr(acc.getCurStr());
				newAccnt.setStatus(acc.getStatus());
				newAccnt.setTradePlatformId(acc.getTradePlatformId());
				fundMng.updateFundAccount(newAccnt);
				listStatus.add(0);
			}
			// 所有币种更新完成后，取回新密码并重新登录账户
			if (!(listStatus.size() != acc.getCurrency().size() || pfAcctPwd.getText().isEmpty())) {
				// Loads the stored password back from the service onto acc before logging in with
				// the market group derived from its exchange.
				Account accountNew = accountMng.getAccountById(acc.getId());
				if(accountNew != null){
					acc.setPwd(accountNew.getPwd());
					accountMng.loginAccntReq(acc, MarketUtils.findMarketGrp(acc.getSecExc()));
				}
	        }
		}
	}

	public Account getAccount() {
		return account;
	}
	
	public void setAccount(Account account) {
		this.account = account;
	}
	
	public PasswordField getPfAcctPwd() {
		return pfAcctPwd;
	}

	public void setPfAcctPwd(PasswordField pfAcctPwd) {
		this.pfAcctPwd = pfAcctPwd;
	}
	
	public PasswordField getPfCfmPwd() {
		return pfCfmPwd;
	}

	public void setPfCfmPwd(PasswordField pfCfmPwd) {
		this.pfCfmPwd = pfCfmPwd;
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
