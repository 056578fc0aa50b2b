/*
 * Asks for a bank card password and uses it to query the bank balance before the dialog may close.
 * Pressing OK calls isOK, which sends the query through the model into balanceRecord, starts a
 * 10-second timeline and returns false, so the dialog stays open. When the record changes,
 * lstBalance either enables and fires OK, so isOK now returns true, or shows the error in lbResp.
 * setValue and setbtnOK must be called before OK is pressed.
 */
package cms.tmx.trade.views;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.core.MException;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.trade.Bank;
import cms.tmx.entity.trade.BankTransferRecord;
import cms.tmx.trade.models.BankStockTransferModel;

import java.util.Random;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.util.Duration;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BankPwdDialog extends DialogObj {
	private final static Logger logger = LogManager.getLogger(BankPwdDialog.class);

	@FXML
	private PasswordField pfPwd;

	@FXML
	private Label lbPrompt;

	@FXML
	private Label lbPwdErr;
	@FXML
	private Label lbResp;

	@Inject
	private BankStockTransferModel model;

	private String prompt = "";
	private FundAccount fund;
	private Bank bank;

	private Button btnOk;
	private boolean isCanClose = false;
	
	private BankTransferRecord balanceRecord = new BankTransferRecord();

	@Override
	public ButtonType[] getTypes() {
		return new ButtonType[] { ButtonType.OK };
	}
	
	// Reports a timeout if no balance answer arrives within 10 seconds
	private Timeline timeline = new Timeline(new KeyFrame(Duration.millis(10000), e -> faild("超时"))); 
	
	/**
	 * Runs on the FX thread. On status 1 it sets isCanClose before firing btnOk, so the second
	 * isOK call closes the dialog instead of sending another query.
	 */
	private InvalidationListener lstBalance = ob -> Platform.runLater(() -> {
		if (balanceRecord.getStatus() == 1) {
			btnOk.setDisable(false);
			isCanClose = true;
			btnOk.fire();
		} else {
			faild(balanceRecord.getErrorInfo());
			timeline.stop();
		}
	});

	@FXML
	private void initialize() {
		// With the weak wrapper the record does not keep this dialog reachable; the lstBalance
		// field keeps the listener alive as long as the dialog is.
		balanceRecord.changedProperty().addListener(new WeakInvalidationListener(lstBalance));
		lbPrompt.setText(prompt);
		pfPwd.setTextFormatter(new MxFormatter(10));
		
		// faild focuses lbResp, so its message stays until focus leaves the label.
		lbResp.focusedProperty().addListener((obs, oldVal, newVal) -> {
			if (!newVal) lbResp.setText("");
		});
		addCheck();
	}

	private void addCheck() {
		registerCheck(lbPwdErr, pfPwd.textProperty().isNotEmpty()); 
	}
	public void setPrompt(String cardTail) {
		prompt = new StringBuilder("请输入尾号为（").append(cardTail).append("）的银行卡密码进行查询").toString();
	}

	public void setValue(FundAccount fund, Bank bank) {
		this.fund = fund;
		this.bank = bank;
		setPrompt(bank.getCardTail());
	}
	@Override
	protected boolean isOK(ButtonType bt) {
		if (isCanClose) {
			timeline.stop();
			return true;
		}
		// The answer arrives asynchronously, so isCanClose is still false here, and OK stays
		// disabled until lstBalance or faild enables it again.
		queryBankBalance();
		waitResult();
		btnOk.setDisable(true);
		return isCanClose;
	}
	
	private void waitResult() {
		lbResp.setText("等待结果中...");
		timeline.setCycleCount(1);
		timeline.setAutoReverse(false);
		timeline.play();
	}
	
	private void faild(String info) {
		lbResp.requestFocus();
		lbResp.setText(info);
		btnOk.setDisable(false);
	}

	private void queryBankBalance() {
		try {
			String pwd = pfPwd.getText();
			// A fresh value in 0..999999998 tags each query sent on the shared record.
			int seq = new Random().nextInt(999999999);
			balanceRecord.setSeq(seq);
			model.queryBankBalance(fund, bank, pwd, balanceRecord);
		} catch (MException e) {
			logger.error("get bank list faild", e);
		} catch (Exception e) {
			logger.error("get bank list faild", e);
		}
	}

	public void setbtnOK(Button btnOk) {
		this.btnOk = btnOk;
	}

	public BankTransferRecord getBalanceRecord() {
		return balanceRecord;
	}
}
