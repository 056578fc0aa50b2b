/*
 * Lists and edits the securities accounts of the common account taken from AccountMngModel.
 * initialize reads rights, fills the currency, exchange and hedge-flag combos from that account,
 * and builds the table. refresh queries the account's fund accounts and then each fund's
 * securities accounts. addSecAcct checks the form, builds a CtpSecAccount with composed ids and a
 * summed hedge flag, and sends it. Each row may offer a delete label. Both add and delete pass
 * through message, which shows the returned status text, sets the warning flag that restyles
 * lbMessage, and reloads the table.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxTabContent;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.entity.Account;
import cms.tmx.entity.CtpSecAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxNodePwf;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.models.AccountMngModel;
import cms.tmx.manage.models.FundAccountMngServiceImpl;
import cms.tmx.manage.models.HedgeFlagCmbModel;
import cms.tmx.manage.models.SecAccountMngServiceImpl;
import cms.tmx.rights.IUiRightService;

import java.util.LinkedList;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CtpSecAccountTabContent extends MxTabContent {
	@FXML
	private TextField txtAcctId;
	@FXML
	private TextField txtMemberId;
	@FXML
	private TextField txtClientId;
	@FXML
	private ComboBox<MxNode> cmbCurrency;
	@FXML
	private ComboBox<MxNode> cmbExchange;
	@FXML
	private ComboBox<MxNode> cmbAcctType;
	@FXML
	private ComboBox<MxNodePwf> cmbHedgeFlag;
	@FXML
	private Label lbHedge;
	@FXML
	private TableView<SecAccount> tableSecAcct;
	@FXML
	private Label lbMessage;

	@FXML
	private TableColumn<CtpSecAccount, String> colAcctId;
	@FXML
	private TableColumn<CtpSecAccount, MxNode> colCurrency;
	@FXML
	private TableColumn<CtpSecAccount, MxNode> colExchange;
	@FXML
	private TableColumn<CtpSecAccount, String> colHedgeFlag;
	@FXML
	private TableColumn<CtpSecAccount, String> colSecAcct;
	@FXML
	private TableColumn<CtpSecAccount, HBox> colOperate;

	@FXML
	private Button btnAdd;

	@Inject
	private MObjFactory of;
	@Inject
	private SecAccountMngServiceImpl secAccountMng;
	@Inject
	private FundAccountMngServiceImpl fundService;
	@Inject
	private IUiRightService model;
	@Inject
	private AccountMngModel accntModel;
	@Inject
	private MxAlert mAlert;
	private Account account;
	private HedgeFlagCmbModel hedgeModel = new HedgeFlagCmbModel();
	private List<SecAccount> secList = FxUtils.newList();
	private static final Logger logger = LogManager.getLogger(CtpSecAccountTabContent.class);
	/**
	 * Set from the delete right in initialize and read by setOperate for every row, so it has to
	 * be known before the table is built.
	 */
	private boolean deleteFlag = true;
	/**
	 * Only this status value counts as success in message.
	 */
	private static final int CODE_OK = 1;
	private BooleanProperty warning = new SimpleBooleanProperty(false);
	/**
	 * Node of the "error_code" dictionary; message sets its raw value to the status code to get
	 * the display text.
	 */
	private MxNode returnStatus;

	public void setAccount(Account acc) {
		this.account = acc;
	}
	@FXML
	public void initialize() {
		account = accntModel.getCommonAccount();
		// The add button is handed to the rights service, while the delete right comes back as a
		// boolean that is kept in deleteFlag.
		model.registerCheck(btnAdd, "addSecAccountControl");
		deleteFlag = model.registerCheck("delSecAccountControl");

		// initValues, the account id field and the table all read account and deleteFlag, so these
		// steps must follow the two lines above.
		initValues();
		txtAcctId.setText(account.getInvestorId());
		// Member and client ids are limited by the pattern [A-Za-z0-9]+ and the value 16 given to
		// MxFormatter.
		txtMemberId.setTextFormatter(new MxFormatter("[A-Za-z0-9]+", 16));
		txtClientId.setTextFormatter(new MxFormatter("[A-Za-z0-9]+", 16));
		createTableView();

		refresh();
		CssUtils.priceTag(lbMessage);

		// The styling listener is added after the first refresh, so a warning raised by that
		// refresh only changes the label's style once warning changes again.
		warning.addListener((InvalidationListener) obs -> CssUtils.checkSecMessage(lbMessage, warning.getValue()));
	}

	private void initValues() {
		// The account's first currency is the default, so get(0) throws when the account lists no
		// currency.
		MxNode node = MxNodeFactory.create("currency_type", account.getCurrency().get(0));
		cmbCurrency.setValue(node);
		ObservableList<MxNode> curObList = FXCollections.observableArrayList();
		for (String str : account.getCurrency()) {
			// Each item starts from a fixed code and setRaw then switches it to the account's own
			// currency code.
			MxNode node1 = MxNodeFactory.create("currency_type", "CNY");
			node1.setRaw(str);
			curObList.add(node1);
		}

		cmbCurrency.setItems(curObList);

		node = MxNodeFactory.create("market_code", account.getSecExc().get(0));
		cmbExchange.setValue(node);
		// Every exchange change clears the hedge label and rebuilds the hedge-flag cells through
		// marketChange.
		cmbExchange.valueProperty().addListener((ChangeListener<? super MxNode>) (ob, old, now) -> marketChange());

		ObservableList<MxNode> marObList = FXCollections.observableArrayList();
		for (String str : account.getSecExc()) {
			MxNode node1 = MxNodeFactory.create("market_code", "XSHG");
			node1.setRaw(str);
			marObList.add(node1);
		}

		cmbExchange.setItems(marObList);

		hedgeModel.initCellFactory(cmbHedgeFlag, lbHedge, cmbExchange);
		MxNodePwf nodePwf = MxNodeFactory.createPwf("sh_flag", "1");
		// The hedge options are the node list carried by the "sh_flag" multi-value node.
		cmbHedgeFlag.setItems(nodePwf.getPwfNodes());

		returnStatus = MxNodeFactory.create("error_code", "");
	}

	private void marketChange() {
		lbHedge.setText("");
		hedgeModel.initCellFactory(cmbHedgeFlag, lbHedge, cmbExchange);
	}

	private void createTableView() {
		colAcctId.setCellValueFactory(data -> data.getValue().inverstorIdProperty());
		colCurrency.setCellValueFactory(data -> data.getValue().currencyProperty());
		colExchange.setCellValueFactory(data -> data.getValue().exchangeProperty());
		colHedgeFlag.setCellValueFactory(data -> data.getValue().strFlagProperty());
		colSecAcct.setCellValueFactory(data -> data.getValue().extSecAccntIdProperty());
		// A new HBox with its own delete handler is built for every row's value.
		colOperate.setCellValueFactory(data -> setOperate(data.getValue()));

		tableSecAcct.setPlaceholder(new Label());
	}

	public void refresh() {
		// Both lists are cleared before reloading so that accounts are not listed twice.
		tableSecAcct.getItems().clear();
		secList.clear();
		try {
			List<FundAccount> fundList = fundService.queryFundAccountList(account.getId(), account.getSecExc());

			for (FundAccount fund : fundList) {
				// Each pass appends to secList, so the securities accounts of every fund account
				// are shown.
				secList.addAll(secAccountMng.querySecAccountList(fund));
			}
		} catch (MException e) {
			// On failure secList keeps the accounts loaded before the error, and the table still
			// shows that partial list.
			lbMessage.setText(e.getMessage());
			warning.setValue(true);
			logger.error(e,e);
		}

		// FXCollections.observableList is backed by secList, so clearing secList in the next
		// refresh also empties these table items.
		ObservableList<SecAccount> obList = FXCollections.observableList(secList);
		tableSecAcct.setItems(obList);
	}

	public void addSecAcct() {
		// Each check shows its message, raises warning and returns before anything is sent.
		if (txtMemberId.getText().isEmpty()) {
			lbMessage.setText("会员号不可为空");
			warning.setValue(true);
			return;
		}

		if (txtClientId.getText().isEmpty()) {
			lbMessage.setText("客户号不可为空");
			warning.setValue(true);
			return;
		}

		if (hedgeModel.getCheckItems().isEmpty()) {
			lbMessage.setText("类型不可为空");
			warning.setValue(true);
			return;
		}

		CtpSecAccount ctp = of.create(CtpSecAccount.class);
		ctp.setMemberId(txtMemberId.getText());
		ctp.setClientId(txtClientId.getText());
		List<String> listFlag = new LinkedList<>();
		hedgeModel.getCheckItems().forEach(node -> listFlag.add(node.getRaw()));

		// The selected flags are summed as bit values: with "1" and "4" checked the flag is 5,
		// with "2" and "8" it is 10; any other raw value adds nothing.
		int flagNum = 0;

		if (listFlag.contains("1")) {
			//投机
			flagNum++;
		}
		if (listFlag.contains("2")) {
			//套利2
			flagNum += 2;
		}
		if (listFlag.contains("4")) {
			//套保4
			flagNum += 4;
		}
		if (listFlag.contains("8")) {
			//做市商8
			flagNum += 8;
		}

		ctp.setHedgeFlag(flagNum);

		ctp.setCurrency(cmbCurrency.getValue());
		ctp.setExchange(cmbExchange.getValue());
		ctp.setInverstorId(account.getInvestorId());

		// Member "M01" and client "C9" give "M01_C9".
		ctp.setInverstorSecId(new StringBuilder(txtMemberId.getText()).append("_").append(txtClientId.getText()).toString());

		// Built as investorId_brokerId_currency, taking the raw currency code from the combo.
		ctp.setExtAccntId(new StringBuilder(String.valueOf(account.getInvestorId())).append("_").append(account.getBrokerId())
				.append("_").append(cmbCurrency.getValue().getRaw()).toString());

		// Built as member_client_currency_broker, for example "M01_C9_CNY_B1".
		ctp.setExtSecAccntId(new StringBuilder(txtMemberId.getText()).append("_").append(txtClientId.getText())
				.append("_").append(cmbCurrency.getValue().getRaw()).append("_").append(account.getBrokerId()).toString());

		try {
			PBase.OpStatus status =  secAccountMng.addSecAccount(ctp, account);
			// message has already reloaded the table, so the loop below searches the refreshed
			// rows.
			message(status, ctp, "增加");

			// Selects each row whose external id equals member_client_currency built from the
			// current form values.
			for (SecAccount sec : tableSecAcct.getItems()) {
				if (sec.getExtSecAccntId().equals(new StringBuilder(txtMemberId.getText()).append("_").append(txtClientId.getText())
						.append("_").append(cmbCurrency.getValue().getRaw()).toString())) {
					tableSecAcct.getSelectionModel().select(sec);
				}
			}

		} catch (MException e) {
			lbMessage.setText(e.getMessage());
			warning.setValue(true);
			logger.error(e,e);
		}
	}

	private void message(PBase.OpStatus status, CtpSecAccount secAcc, String operate) throws MException {
		// The status number is turned into text through the error_code node, so status 1 shows the
		// dictionary text for "1".
		returnStatus.setRaw(String.valueOf(status.getStatus()));
		lbMessage.setText(new StringBuilder(operate).append(secAcc.getExtSecAccntId()).append(": ").
				append(returnStatus.getValue()).toString());

		if (status.getStatus() == CODE_OK) {
			warning.setValue(false);
		} else {
			warning.setValue(true);
		}

		refresh();
	}

	/**
	 * Builds the content of the operate cell for one account; the cell is left empty unless the
	 * user holds the delete right.
	 */
	private ReadOnlyObjectWrapper<HBox> setOperate(CtpSecAccount ap) {
		HBox hBox = new HBox();
		hBox.setAlignment(Pos.CENTER);

		Label lbIn = new Label("删除");
		lbIn.setStyle("-fx-cursor:hand;-fx-font-size: 12px;-fx-alignment: center;" +
				"-fx-pref-width: 45px; -fx-min-width:45px;");

		lbIn.setOnMouseClicked(event -> {
			try {
				// The account is deleted only when the user confirms the alert.
				if (mAlert.alert(Alert.AlertType.CONFIRMATION, new StringBuilder("确认删除").append(ap.getInverstorSecId()).append("?").toString())) {
					delete(ap);
				}
			} catch (MException e) {
				lbMessage.setText(e.getMessage());
				warning.setValue(true);
				logger.error(e,e);
			}
		});

		//权限控制
		if (deleteFlag) {
			hBox.getChildren().add(0, lbIn);
		}

		return new ReadOnlyObjectWrapper<>(hBox);
	}

	private void delete(CtpSecAccount secAcc) throws MException {
		PBase.OpStatus status = secAccountMng.delSecAccount(secAcc, account);
		// As with add, message shows the outcome and reloads the table.
		message(status, secAcc, "刪除");
	}
}
