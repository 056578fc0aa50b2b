/*
 * Runs the tab that moves money from a securities fund account out to a bank. Picking an account
 * fills the bank list through the model, and picking a bank shows or hides the bank-password
 * field. The transfer button validates the form, asks for confirmation and sends a negated amount
 * with a random sequence number to the model. The model's reply reaches the screen through
 * transRecord's change property, and a ten-second timeline covers the case where no reply arrives.
 * The shared status and transferOutResult properties drive the progress dialog.
 */
package cms.tmx.trade.views;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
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
import cms.tmx.javafx.utils.MxBindings;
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
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.util.Duration;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 银证转账-证券转账-基础信息
 */
public class BankStockTransferOutBasic extends MxTabContent {

	private final static Logger logger = LogManager.getLogger(BankStockTransferOutBasic.class);

	// 账号
	@FXML
	private ComboBox<FundAccount> cmbFund;

	// 银行编号
	@FXML
	private ComboBox<Bank> cmbBank;

	// 余额
	@FXML
	private Label lbBalance;

	// 余额查询按钮
	@FXML
	private Button btnQuery;

	// 转账金额
	@FXML
	private TextField txtMoney;

	// 金额大写
	@FXML
	private Label lbChinese;

	// 支付密码
	@FXML
	private PasswordField pfPwd;

	// 银行密码
	@FXML
	private PasswordField bankPwd;

	// 转账按钮
	@FXML
	private Button btnTransfer;

	// 银行代码校验
	@FXML
	private Label lbBankErr;

	// 转账金额校验
	@FXML
	private Label lbMoneyErr;

	// 支付密码校验
	@FXML
	private Label lbPwdErr;

	// 银行密码校验
	@FXML
	private Label lbBankPwdErr;

	// 银行密码标签
	@FXML
	private Label lbBankPwd;

	// model层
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

	// 转账结果更改信息
	private BankTransferRecord transRecord = new BankTransferRecord();

	// 银行列表
	private ObservableList<Bank> listBank = FxUtils.newList();

	// 信息id
	private int seqBank = 0;

	// 需要密码的银行
	private final static String BALANCE_PWD_FLAG = "0123";

	/**
	 * A bank's password flag counts as requiring the bank password when it occurs anywhere inside
	 * this string, since it is tested with String.contains rather than equality.
	 */
	private final static String TRANSFER_OUT_PWD_FLAG = "2367";

	// 银行密码标识
	private String bankPwdFlag = "";

	// 转账标识
	public boolean transferMark = false;

	// 查询标识
	public boolean fundMark = false;

	// 定时器属性
	private BooleanProperty status = new SimpleBooleanProperty(false);

	// 转账结果
	private SimpleStringProperty transferOutResult = new SimpleStringProperty("");

	// 倒计时
	private Timeline timeline = new Timeline(new KeyFrame(Duration.millis(10000), event -> {
		// Fires once, ten seconds after a transfer is sent, unless lstTransfer stops it first;
		// clearing status lets the progress dialog finish with the no-reply message.
		transferOutResult.set("请求暂无应答，请在转账查询中确认结果");
		status.set(false);
	}));

	/**
	 * Held in a field because initialize registers it only through a WeakInvalidationListener;
	 * without this strong reference the listener could be collected and bank-list updates would
	 * stop selecting a bank.
	 */
	private InvalidationListener lstBank = ob -> {
		Platform.runLater(() -> {
			cmbBank.getSelectionModel().select(0);
		});
	};

	/**
	 * Runs when the model marks transRecord as changed: a status of 1 shows success, and any other
	 * value shows the record's error text. It also stops the timeout so the no-reply message does
	 * not overwrite the result.
	 */
	private InvalidationListener lstTransfer = ob -> {
		Platform.runLater(() -> {
			transferOutResult.set(transRecord.getStatus() == 1 ? "转账成功！" : transRecord.getErrorInfo());
			timeline.stop();
			status.set(false);
		});
	};

	/**
	 * 初始化
	 */
	@FXML
	public void initialize() {
		// Listeners are registered before initValue because initValue's account selection already
		// triggers a bank query whose results lstBank must catch.
		transRecord.changedProperty().addListener(new WeakInvalidationListener(lstTransfer));
		model.changedBankProperty().addListener(new WeakInvalidationListener(lstBank));
		initValue();
		addCheck();
	}

	private void initValue() {
		ObservableList<FundAccount> listCcs = FxUtils.newList();
		// Only accounts whose counter id equals the fixed value below are offered, so an account
		// from another counter never reaches the transfer call.
		ObservableList<FundAccount> listAll = fundMng.getCcsFocusAccountList();
		if (!listAll.isEmpty()) {
			listAll.forEach(fund -> {
				if ("99999-01-01".equals(fund.getCounterId())) {
					listCcs.add(fund);
				}
			});
		}

		cmbFund.setItems(listCcs);
		cmbBank.setItems(listBank);

		cmbFund.getSelectionModel().selectedItemProperty().addListener((ChangeListener<FundAccount>) (ob, old, now) -> {
			queryBankList(now);
		});
		// Selecting the first account fires the listener above, which loads that account's banks
		// and binds the balance label. With no accounts, nothing is selected and no bank query
		// runs.
		cmbFund.getSelectionModel().select(0);

		cmbBank.getSelectionModel().selectedItemProperty().addListener((ChangeListener<Bank>) (ob, old, now) -> {
			if (now != null) {
				Bank bank = cmbBank.getSelectionModel().getSelectedItem();
				// The password field is cleared and disabled when the flag does not match, so
				// transfer later skips the bank-password check and never copies stale text into
				// the bank.
				bankPwdFlag = bank.getPasswordFlag().getRaw();

				// 交易密码类型
				if (!TRANSFER_OUT_PWD_FLAG.contains(bankPwdFlag)) {
					bankPwd.clear();
					bankPwd.setDisable(true);
					lbBankPwd.setVisible(false);
					bankPwd.setVisible(false);
				} else {
					bankPwd.setDisable(false);
					lbBankPwd.setVisible(true);
					bankPwd.setVisible(true);
				}
			}
		});
		cmbBank.getSelectionModel().select(0);

		btnQuery.setVisible(false);

		// 资金数额
		txtMoney.setTextFormatter(
				new TextFormatter<>(new DoubleStrConverter(), null, new DoubleFilter(true, 11, 2)));
		// An empty field clears the upper-case amount and returns before parsing. Any other text
		// is parsed to a double, then converted through BigDecimal into the Chinese monetary
		// wording.
		txtMoney.textProperty().addListener((ChangeListener<String>) (ob, old, now) -> {
			String text = now;
			if (text.isEmpty()) {
				lbChinese.setText("");
				return;
			}
			BigDecimal numberOfMoney = new BigDecimal(StringUtils.parseDouble(text));
			String cn = NumToCN.number2CNMontrayUnit(numberOfMoney);
			lbChinese.setText(cn);
		});

		// 证券转银行按钮
		btnTransfer.setOnAction(event -> {
			transfer();
		});

		pfPwd.setTextFormatter(new MxFormatter(10));

	}

	/**
	 * 添加信息检测
	 */
	private void addCheck() {
		// Only bank, amount and payment password get registered checks. The bank password is
		// checked by hand in transfer, because its field is enabled only for some banks.
		registerCheck(lbBankErr, cmbBank.getSelectionModel().selectedItemProperty().isNotNull());
		registerCheck(lbMoneyErr, txtMoney.textProperty().isNotEmpty());
		registerCheck(lbPwdErr, pfPwd.textProperty().isNotEmpty());
	}

	/**
	 * 查询银行列表
	 */
	private void queryBankList(FundAccount now) {
		// The balance label follows the newly chosen account's withdraw quota, shown with two
		// decimal places.
		MxBindings.bindSD(lbBalance.textProperty(), now.withdrawQuotaProperty(), 2);

		try {
			FundAccount fund = cmbFund.getSelectionModel().getSelectedItem();
			// A fresh random sequence in the range 0 to 999999998 tags each bank query. The list
			// is emptied first so banks of the previous account never remain.
			seqBank = new Random().nextInt(999999999);
			listBank.clear();
			model.queryBanks(seqBank, listBank, fund, false);
		} catch (MException e) {
			String faild = "query bank list faild";
			logger.error(faild, e);
			alert.alert(AlertType.ERROR, faild + ":" + e.getMessage());
		}
	}

	/**
	 * 证券转银行
	 */
	private void transfer() {
		if (!valid()) {
			return;
		}
		if (!bankPwd.isDisable()) {
			if (bankPwd.getText().isEmpty()) {
				alert.alert(AlertType.ERROR, "请输入银行密码。");
				return;
			}
		}
		Bank bank = cmbBank.getSelectionModel().getSelectedItem();
		// The flag is read again from the current selection, and the typed bank password is
		// attached to the bank only when this bank needs it.
		bankPwdFlag = bank.getPasswordFlag().getRaw();
		if (TRANSFER_OUT_PWD_FLAG.contains(bankPwdFlag)) {
			bank.setBankPwd(bankPwd.getText());
		}
		String info = bank.toString() + "   进行证券转银行，转出" + txtMoney.getText() + "元";
		if (alert.alert(AlertType.CONFIRMATION, info)) {
			try {
				FundAccount fund = cmbFund.getSelectionModel().getSelectedItem();
				// 保证金转存，数字一律为负
				double amount = -StringUtils.parseDouble(txtMoney.getText());
				String pwd = pfPwd.getText();
				// 商户流水号 随机产生
				int seq = new Random().nextInt(999999999);
				transRecord.setSeq(seq);

				// The request is sent before the timeout starts, and status becomes true after it.
				// An MException or any other failure skips the timer and dialog and shows the
				// error message instead.
				model.transferBankAccountFund(fund, bank, false, amount, pwd, transRecord);

				timeline.setCycleCount(1);
				timeline.setAutoReverse(false);
				timeline.play();

				status.set(true);
				transferOutResult.set("资金正在转出..");
				// The live result property and status are passed rather than a fixed string, so
				// later changes from lstTransfer or the timeout reach the same dialog.
				alert.alert(AlertType.INFORMATION, transferOutResult, "提示", status);
			} catch (MException e) {
				logger.error(e, e);
				alert.alert(AlertType.ERROR, e.getMessage());
			} catch (Exception e) {
				logger.error(e, e);
				alert.alert(AlertType.ERROR, e.getMessage());
			}
		}
	}
}
