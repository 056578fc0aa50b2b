/*
 * Provides the bank-to-securities transfer-in tab, where the user picks a fund account, one of its
 * banks and an amount, can query the bank balance, and sends a transfer. Choosing a fund clears
 * listBankIn and queries it again through the model, and choosing a bank decides whether the bank
 * password field is shown. Balance queries and transfers are answered asynchronously through
 * balanceRecord and transRecord, and their change events reach listeners that update the view on
 * the FX thread. A 10-second timeline tracks each transfer, and status with transferResult drive
 * the alert that shows its progress.
 */
package cms.tmx.trade.views;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.dialog.MxTabContent;
import cms.tmx.control.formatters.DoubleFilter;
import cms.tmx.control.formatters.DoubleStrConverter;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.trade.Bank;
import cms.tmx.entity.trade.BankTransferRecord;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.models.FundAccountMngServiceImpl;
import cms.tmx.trade.models.BankStockTransferModel;
import cms.tmx.utils.NumToCN;
import cms.tmx.utils.StringUtils;

import java.math.BigDecimal;
import java.util.Random;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.util.Duration;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BankStockTransferInBasic extends MxTabContent {
	private final static Logger logger = LogManager.getLogger(BankStockTransferInBasic.class);

	@FXML
	private ComboBox<FundAccount> cmbFund;

	@FXML
	private ComboBox<Bank> cmbBank;
	@FXML
	private Label lbBalance;
	@FXML
	private Button btnQuery;
	@FXML
	private TextField txtMoney;
	@FXML
	private Label lbChinese;
	@FXML
	private PasswordField pfPwd;
	@FXML
	private Button btnTransfer;

	@FXML
	private Label lbBankErr;
	@FXML
	private Label lbMoneyErr;
	@FXML
	private Label lbPwdErr;
	@FXML
	private Label lbBankPwd;

	@Inject
	private BankStockTransferModel model;

	@Inject
	private FundAccountMngServiceImpl fundMng;
	
	@Inject
	private MxAlert alert;

	@Inject
	private MObjFactory of;
	
	@Inject
	private DialogFactory df;

	/**
	 * The model fills each record and signals through changedProperty; a new random seq is set
	 * before every request.
	 */
	private BankTransferRecord transRecord = new BankTransferRecord();
	private BankTransferRecord balanceRecord = new BankTransferRecord();
	private ObservableList<Bank> listBankIn = FxUtils.newList();

	/**
	 * Random sequence sent with the latest bank-list query.
	 */
	private int seqBank = 0;
	
	/**
	 * Raw password flags are matched as substrings. With flag "2", the balance query skips the
	 * password dialog and the transfer password field is hidden; with "5", the dialog is shown and
	 * the field stays.
	 */
	private static final String BALANCE_PWD_FLAG = "0123";
	private static final String TRANSFER_IN_PWD_FLAG = "1357";
	private String bankPwdFlag = "";

	public boolean transferMark = false;
	public boolean fundMark = false;

	/**
	 * True while a transfer awaits its answer. It is passed with transferResult to the information
	 * alert, and lstTransfer or the timeout clears it.
	 */
	private BooleanProperty status = new SimpleBooleanProperty(false);
	private SimpleStringProperty transferResult = new SimpleStringProperty();

	// Stops waiting for the transfer answer after 10 seconds
	private Timeline timeline = new Timeline(new KeyFrame(Duration.millis(10000), e -> {
		// lstTransfer stays registered, so an answer that arrives after the timeout still replaces
		// this text.
		transferResult.set("请求暂无应答，请在转账查询中确认结果");
		status.set(false);
	}));

	/**
	 * listBankIn is cleared before each bank query, so the first bank is selected again once the
	 * model reports a bank change.
	 */
	private InvalidationListener lstBank = ob -> Platform.runLater(() -> cmbBank.getSelectionModel().select(0));

	private InvalidationListener lstTransfer = ob -> Platform.runLater(() -> {
		// Status 1 counts as success, and any other status shows the record's error text. The
		// timer is stopped so the timeout message cannot replace this text.
		transferResult.set(transRecord.getStatus() == 1 ? "转账成功！" : transRecord.getErrorInfo());
		timeline.stop();
		status.set(false);
	});

	/**
	 * Held in a field because it is registered weakly; shows the balance of a query sent without a
	 * password for status 1, otherwise the error.
	 */
	private InvalidationListener lstBalance = ob -> Platform.runLater(() -> {
		if (balanceRecord.getStatus() == 1) {
			lbBalance.setText(StringUtils.toThousands(balanceRecord.getAmount(), 2));
		} else {
			alert.alert(AlertType.ERROR, balanceRecord.getErrorInfo());
		}
	});

	@FXML
	public void initialize() {
		// With weak registration, the records and the model do not keep this view reachable; the
		// listener fields keep the listeners alive as long as the view is.
		transRecord.changedProperty().addListener(new WeakInvalidationListener(lstTransfer));
		balanceRecord.changedProperty().addListener(new WeakInvalidationListener(lstBalance));
		model.changedBankProperty().addListener(new WeakInvalidationListener(lstBank));
		initValue();
		addCheck();
	}

	private void initValue() {
		ObservableList<FundAccount> listCcs = FxUtils.newList();
		ObservableList<FundAccount> listAll = fundMng.getCcsFocusAccountList();
		if (!listAll.isEmpty()) {
			listAll.forEach(fund -> {
				// Only accounts whose counter id equals this literal are offered.
				if ("99999-01-01".equals(fund.getCounterId())) {
					listCcs.add(fund);
				}
			});
		}
		cmbFund.setItems(listCcs);
		
		cmbBank.setItems(listBankIn);

		// This listener is added before select(0) below, so the first selection already starts a
		// bank query for that fund.
		cmbFund.getSelectionModel().selectedItemProperty()
				.addListener((InvalidationListener) ob -> queryBankList(listBankIn));

		cmbFund.getSelectionModel().select(0);
		cmbBank.getSelectionModel().select(0);

		btnQuery.setOnAction(e -> queryBankBalance());

		txtMoney.setTextFormatter(
				new TextFormatter<>(new DoubleStrConverter(), null, new DoubleFilter(true, 11, 2)));
		txtMoney.textProperty().addListener((obs, oldText, newText) -> {
			if (newText.isEmpty()) {
				lbChinese.setText("");
				return;
			}
			// Example: "1234.5" is parsed to 1234.5 and passed as a BigDecimal to NumToCN for the
			// amount-in-words label.
			BigDecimal numberOfMoney = new BigDecimal(StringUtils.parseDouble(newText));
			String cn = NumToCN.number2CNMontrayUnit(numberOfMoney);
			lbChinese.setText(cn);
		});

		btnTransfer.setOnAction(e -> transfer());
		pfPwd.setTextFormatter(new MxFormatter(10));
		
		cmbBank.getSelectionModel().selectedItemProperty().addListener((obs, oldBank, newBank) -> {
					if (newBank != null) {
						Bank bank = cmbBank.getSelectionModel().getSelectedItem();
						bankPwdFlag = bank.getPasswordFlag().getRaw();
						// A bank whose flag is not in "1357" takes no transfer password. The field
						// is cleared so a typed password is not sent, disabled so transfer() skips
						// its empty check, and hidden with its label.
						if (!TRANSFER_IN_PWD_FLAG.contains(bankPwdFlag)) {
							pfPwd.clear();
							pfPwd.setDisable(true);
							lbBankPwd.setVisible(false);
							pfPwd.setVisible(false);
						} else {
							pfPwd.setDisable(false);
							lbBankPwd.setVisible(true);
							pfPwd.setVisible(true);
						}
					}
				});
		cmbBank.getSelectionModel().select(0);
	}

	private void addCheck() {
		// The password is not registered here; transfer() checks it only when its field is
		// enabled.
		registerCheck(lbBankErr, cmbBank.getSelectionModel().selectedItemProperty().isNotNull());
		registerCheck(lbMoneyErr, txtMoney.textProperty().isNotEmpty());
	}

	private void queryBankList(ObservableList<Bank> listBank) {
		try {
			FundAccount fund = cmbFund.getSelectionModel().getSelectedItem();
			

			// The value is in 0..999999998. The list is cleared first so that banks of the
			// previous fund do not remain.
			seqBank = new Random().nextInt(999999999);
			listBank.clear();
			model.queryBanks(seqBank, listBank, fund, false);

		} catch (MException e) {
			String faild = "query bank list faild";
			logger.error(faild, e);
			alert.alert(Alert.AlertType.ERROR, new StringBuilder(faild).append(":").append(e.getMessage()).toString());
		} 
	}

	private void queryBankBalance() {
		BankPwdDialog pwd = of.create(BankPwdDialog.class);
		FundAccount fund = cmbFund.getSelectionModel().getSelectedItem();
		Bank bank = cmbBank.getSelectionModel().getSelectedItem();
		if(alert.check((bank != null), AlertType.WARNING, "请选择银行！")) {
			bankPwdFlag = bank.getPasswordFlag().getRaw();
			pwd.setValue(fund, bank);
			// For flags in "0123" no dialog is shown: the query is sent without a password and
			// lstBalance shows its answer.
			if (BALANCE_PWD_FLAG.contains(bankPwdFlag)) {
				try {
					balanceRecord.setSeq(new Random().nextInt(999999999));
					model.queryBankBalance(fund, bank, "", balanceRecord);
				} catch (MException e) {
					logger.error(e, e);
					alert.alert(AlertType.ERROR, e.getMessage());
				} catch (Exception e) {
					logger.error(e, e);
					alert.alert(AlertType.ERROR, e.getMessage());
				}
			} else {
				MxDialog dialog = df.create(pwd, "请输入银行卡密码");
				Button btnOk = dialog.getButton(ButtonType.OK);
				pwd.setbtnOK(btnOk);

				// BankPwdDialog.isOK returns true only after its balance answer has status 1, so
				// OK here means its record holds the queried amount.
				if (dialog.launch() == ButtonType.OK) {
					double amount = pwd.getBalanceRecord().getAmount();
					lbBalance.setText(StringUtils.toThousands(amount, 2)); 
				}
			}
		}
	}

	private void transfer() {
		if (!valid())
			return;
		// A disabled field means the selected bank takes no transfer password, so an empty one is
		// allowed.
		if (!pfPwd.isDisable() && pfPwd.getText().isEmpty()) {
			alert.alert(AlertType.ERROR, "请输入银行密码。");
			return;
		}
		Bank bank = cmbBank.getSelectionModel().getSelectedItem();
		String info = new StringBuilder(bank.toString()).append("   进行银行转证券，转入").append(txtMoney.getText())
				.append("元").toString();
		// The transfer is sent only when this confirmation alert returns true.
		if (alert.alert(AlertType.CONFIRMATION, info))
			try {
				FundAccount fund = cmbFund.getSelectionModel().getSelectedItem();
				double amount = StringUtils.parseDouble(txtMoney.getText());

				String pwd = pfPwd.getText();
				int seq = new Random().nextInt(999999999);
				transRecord.setSeq(seq);
				model.transferBankAccountFund(fund, bank, true, amount, pwd, transRecord);
				// The timer starts after the request is sent. If the model throws, no timer runs
				// and the progress alert is not shown.
				timeline.setCycleCount(1);
				timeline.setAutoReverse(false);
				timeline.play();

				status.set(true);
				transferResult.set("资金正在转入..");
				// The alert receives the properties rather than their values, so lstTransfer or
				// the timeout can change its text and status while it is open.
				alert.alert(AlertType.INFORMATION, transferResult, "提示", status);
			} catch (MException e) {
				logger.error(e, e);
				alert.alert(AlertType.ERROR, e.getMessage());
			} catch (Exception e) {
				logger.error(e, e);
				alert.alert(AlertType.ERROR, e.getMessage());
			}
	}
}
