/*
 * Shows the securities accounts of the common account in a filterable JavaFX table and lets the
 * user add or delete them. initialize takes the account from accntModel, checks the add and delete
 * rights, fills the combos and wires the table, then runs the first query on the executor and
 * hands the results to show on the UI thread. load gathers the securities accounts and the sub
 * fund accounts of every fund account, and show stores them in secList and subFundList. addSecAcct
 * builds a new account from the controls and adds one sub securities account per stored sub fund
 * account, and delete removes a row. Both then reload. Every outcome is written to lbMessage, and
 * the warning flag selects its styling.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxTabContent;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.define.BsDict;
import cms.tmx.entity.Account;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.SubFundAccount;
import cms.tmx.entity.SubSecAccount;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.models.AccountMngModel;
import cms.tmx.manage.models.FundAccountMngServiceImpl;
import cms.tmx.manage.models.SecAccountMngServiceImpl;
import cms.tmx.manage.models.SubFundAccountMngSerivceImpl;
import cms.tmx.manage.models.SubSecAccountServiceImpl;
import cms.tmx.rights.IUiRightService;
import cms.tmx.utils.MarketUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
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

public class CcsSecAccountTabContent extends MxTabContent {

	
	@FXML
	private TextField txtAcctId;

	@FXML
	private TextField txtSecAcctId;

	@FXML
	private ComboBox<MxNode> cmbCurrency;

	@FXML
	private ComboBox<MxNode> cmbExchange;

	@FXML
	private ComboBox<MxNode> cmbAcctType;

	@FXML
	private ComboBox<MxNode> cmbCategory;

	@FXML
	private TableView<SecAccount> tableSecAcct;

	@FXML
	private Label lbMessage;

	@FXML
	private TableColumn<SecAccount, String> colAcctId;

	@FXML
	private TableColumn<SecAccount, MxNode> colCurrency;
	
	@FXML
	private TableColumn<SecAccount, MxNode> colExchange;
	
	@FXML
	private TableColumn<SecAccount, MxNode> colCategory;

	@FXML
	private TableColumn<SecAccount, String> colSecAcct;

	@FXML
	private TableColumn<SecAccount, HBox> colOperate;

	@FXML
	private Button btnAdd;

	@Inject
	private FundAccountMngServiceImpl fundService;

	@Inject
	private MObjFactory of;

	@Inject
	private SecAccountMngServiceImpl secAccountMng;

	@Inject
	private SubFundAccountMngSerivceImpl subFundMng;
	
	@Inject
	private SubSecAccountServiceImpl subSecMng;

	@Inject
	private IUiRightService model;

	@Inject
	private AccountMngModel accntModel;

	@Inject
	private MxAlert mAlert;

	@Inject
	private ExecutorService exe;

	private Account account;

	/**
	 * Created once in initValues and reused by add and delete: its raw is set to the numeric
	 * service status before its value is put in the message.
	 */
	private MxNode returnStatus;
	private static final Logger logger = LogManager.getLogger(CcsSecAccountTabContent.class);
	/**
	 * The full loaded list. The table shows only mlist, which is this list filtered by pd.
	 */
	private List<SecAccount> secList = FxUtils.newList();
	private MxList<SecAccount> mlist = new MxList<SecAccount>();
	/**
	 * Passed as the zero-account flag both when querying sub fund accounts and when creating sub
	 * securities accounts.
	 */
	private static final int ISZERO = 1;
	/**
	 * Filled by show. addSecAcct creates one sub securities account for each entry.
	 */
	private List<SubFundAccount> subFundList = new ArrayList<SubFundAccount>();
	/**
	 * Result of the delete-right check in initialize. setOperate reads it to decide whether a row
	 * gets a delete label.
	 */
	private boolean deleteFlag = true;
	/**
	 * True means lbMessage shows an error. The listener added in initialize restyles the label on
	 * each change.
	 */
	private BooleanProperty warning = new SimpleBooleanProperty(false);

	/**
	 * Keeps a row when its securities id contains the trimmed filter text. Empty text keeps every
	 * row, and "A12" keeps "A123@x".
	 */
	private Predicate<SecAccount> pd = role -> {

		String idName = txtSecAcctId.getText().trim();
		if (role.getInverstorSecId().contains(idName)) {
			return true;
		} else {
			return false;
		}
	};
	/**
	 * Each edit of the filter field re-filters secList into the table and re-sorts it.
	 */
	private InvalidationListener roleModel = ob -> {
		mlist.update(secList, pd);
		tableSecAcct.sort();
	};

	@FXML
	public void initialize() {
		// Must be set before initValues, which reads the account's currencies and exchanges.
		account = accntModel.getCommonAccount();
		model.registerCheck(btnAdd, "addSecAccountControl");
		deleteFlag = model.registerCheck("delSecAccountControl");
		initValues();
		txtAcctId.setText(account.getInvestorId());

		txtSecAcctId.setTextFormatter(new MxFormatter("[A-Za-z0-9]+", 16));
		createTableView();
		// Added after createTableView, so the table is already bound to mlist when the first
		// filter runs.
		txtSecAcctId.textProperty().addListener(roleModel);
		// The first query runs on the executor; the lists, the label text and the warning flag,
		// which drives styling of a JavaFX node, are then set on the UI thread.
		exe.execute(() -> {
			List<SecAccount> secs = new LinkedList<>();
			List<SubFundAccount> subs = new LinkedList<>();
			MException error = load(secs, subs);
			Platform.runLater(() -> show(secs, subs, error));
		});
		
		CssUtils.priceTag(lbMessage);

		warning.addListener(obs -> CssUtils.checkSecMessage(lbMessage, warning.getValue()));
	}

	/**
	 * Each currency node is created with a default and then given the account's code as raw. The
	 * preset value node is separate from the items.
	 */
	private void initValues() {

		// 货币
		MxNode node = MxNodeFactory.create("currency_type", "CNY");
		cmbCurrency.setValue(node);
		ObservableList<MxNode> curObList = FXCollections.observableArrayList();

		for (String currency : account.getCurrency()) {
			MxNode curNode = MxNodeFactory.create("currency_type", "CNY");
			curNode.setRaw(currency);
			curObList.add(curNode);
		}

		cmbCurrency.setItems(curObList);

		// 市场
		reloadMarket();

		// 子市场
		node = MxNodeFactory.create("submarket_code", "A");
		// The category choices are the child nodes of the submarket node, and that node with
		// default "A" is preselected.
		cmbCategory.setItems(node.getNodes());
		cmbCategory.setValue(node);

		returnStatus = MxNodeFactory.create("error_code", "");
	}

	/**
	 * Rebuilds the exchange choices from the account's exchanges. The selected value is a separate
	 * node carrying the first exchange's raw, so exchanges [XSHE, XSHG] select XSHE. With no
	 * exchanges it keeps the raw of the bare market_code node.
	 */
	public void reloadMarket() {
		MxNode node;
		node = MxNodeFactory.create("market_code");
		// 市场
		ObservableList<MxNode> marObList = FXCollections.observableArrayList();
		for (String market : account.getSecExc()) {
			MxNode marNode = MxNodeFactory.create("market_code", "XSHG");
			marNode.setRaw(market);
			marObList.add(marNode);
		}
		this.cmbExchange.setItems(marObList);

		if (marObList.size() > 0) {
			node.setRaw(marObList.get(0).getRaw());
		}
		this.cmbExchange.setValue(node);
	}

	private void createTableView() {

		colAcctId.setCellValueFactory(data -> data.getValue().inverstorIdProperty());

		colCurrency.setCellValueFactory(data -> data.getValue().currencyProperty());
		
		colExchange.setCellValueFactory(data -> data.getValue().exchangeProperty());
		
		colCategory.setCellValueFactory(data -> data.getValue().categoryProperty());

		colSecAcct.setCellValueFactory(data -> data.getValue().inverstorSecIdProperty());

		// setOperate builds a new cell and also stores the market group on the row object.
		colOperate.setCellValueFactory(data -> setOperate(data.getValue()));

		// An empty label, so an empty table shows no placeholder text.
		tableSecAcct.setPlaceholder(new Label());

		// Binds the table to the filtered list, not to secList.
		tableSecAcct.setItems(mlist.getList());

	}

	/**
	 * Unlike the first load in initialize, this queries on the calling thread, which is the UI
	 * thread for the button and for add and delete.
	 */
	@FXML
	public void refresh() {
		List<SecAccount> secs = new LinkedList<>();
		List<SubFundAccount> subs = new LinkedList<>();
		MException error = load(secs, subs);
		show(secs, subs, error);
	}

	/**
	 * Queries into fresh lists, so a failed query leaves them partly filled or empty rather than
	 * stale. Touches no control, so it may run off the UI thread.
	 */
	private MException load(List<SecAccount> secs, List<SubFundAccount> subs) {
		try {
			// Queries the fund accounts for this account's id and exchanges. Each fund then adds
			// its securities accounts and the zero sub fund accounts matching its ext account id.
			List<FundAccount> fundList = fundService.queryFundAccountList(account.getId(), account.getSecExc());

			for (FundAccount fund : fundList) {
				secs.addAll(secAccountMng.querySecAccountList(fund));

				SubFundAccount subFundAccnt = new SubFundAccount();
				subFundAccnt.setExtAccntId(fund.getExtAccntId());
				subFundAccnt.setIsZeroAccnt(ISZERO);

				subs.addAll(subFundMng.getSubFundAccountList(fund.getMarketGrp(), subFundAccnt));

			}

		} catch (MException e) {
			logger.error(e, e);
			return e;
		}
		return null;
	}

	/** The table is refreshed from whatever was loaded; a failed query also shows its message. */
	private void show(List<SecAccount> secs, List<SubFundAccount> subs, MException error) {
		secList.clear();
		secList.addAll(secs);
		subFundList.clear();
		subFundList.addAll(subs);
		// On success the label keeps its current text, so an add or delete message survives the
		// reload.
		if (error != null) {
			lbMessage.setText(error.getMessage());
			warning.setValue(true);
		}

		mlist.update(secList, pd);

	}

	public void addSecAcct() throws MException {

		// An empty field stops here with a message, before any service call.
		if (txtSecAcctId.getText().isEmpty()) {
			lbMessage.setText("证券账户不可为空");
			warning.setValue(true);
			return;
		}

		SecAccount secAcc = of.create(SecAccount.class);

		secAcc.setExchange(this.cmbExchange.getValue());
		// The category raw chooses the HKD or CNY ending of the ext securities id below.
		String category = this.cmbCategory.getValue().getRaw();

		secAcc.setCurrency(cmbCurrency.getValue());

		secAcc.setCategory(cmbCategory.getValue());

		secAcc.setInverstorId(account.getInvestorId());

		// 资金账户中 "@" 及其后的部分作为证券账户后缀
		String suffix = "";
		// For investor id "1001@abc" and typed "S01", the securities id becomes "S01@abc". Without
		// "@" it stays "S01".
		if (account.getInvestorId().contains("@")) {
			suffix = account.getInvestorId().substring(account.getInvestorId().indexOf("@"),
					account.getInvestorId().length());
		}
		secAcc.setInverstorSecId(txtSecAcctId.getText() + suffix);

		// 资金扩展账户
		secAcc.setExtAccntId(account.getInvestorId() + "_" + cmbCurrency.getValue().getRaw());
		secAcc.setAccntId(account.getId());

		// 证券扩展账户 : 港美股子市场填写 HKD, 其余填写 CNY
		secAcc.setExtSecAccntId(secAcc.getInverstorSecId() + "_"
				+ (BsDict.SUBMARKET_CODE_HKUSA_GROUP.contains(category) ? "HKD" : "CNY"));
		secAcc.setCustodianEntityCode(account.getTradePlatformId());

		try {
			List<Integer> statusList = new LinkedList<>();

			PBase.OpStatus status = secAccountMng.addSecAccount(secAcc, account);

			returnStatus.setRaw(String.valueOf(status.getStatus()));

			// warning is cleared first, so a sub account failure, which sets it, stops the
			// counting. Once set it stays true, so later sub accounts are not counted either.
			if (status.getStatus() == 1) {
				warning.setValue(false);
				subFundList.forEach(item -> {
					addSubSecAccnt(secAcc, item.getSubAccntId());
					if (!warning.getValue()) {
						statusList.add(0);
					}
				});
			}

			// When the count falls short, lbMessage still holds the sub account error, and it is
			// appended after the status text.
			String subError = status.getStatus() == 1 && statusList.size() != subFundList.size()
					? " " + lbMessage.getText() : "";
			lbMessage.setText(new StringBuilder("增加").append(txtSecAcctId.getText()).append(": ")
					.append(returnStatus.getValue()).append(subError).toString());

			// statusList receives one entry per sub fund account added without error after the
			// main add returns status 1; a sub account error is appended to the message.
			if (status.getStatus() == 1 && statusList.size() == subFundList.size()) {
				warning.setValue(false);
			} else {
				warning.setValue(true);
			}

		} catch (MException e) {
			lbMessage.setText(e.getMessage());
			warning.setValue(true);

			logger.error(e, e);
		}

		refresh();
		
		// Selects the first visible row whose securities id equals the typed text exactly.
		List<SecAccount> added = tableSecAcct.getItems().filtered(item -> item.getInverstorSecId().equals(txtSecAcctId.getText()));
		if (!added.isEmpty()) {
			tableSecAcct.getSelectionModel().select(added.get(0));
		}

	}

	/**
	 * Links the new securities account to one sub fund account, copying its ext ids and securities
	 * id. Errors are written to lbMessage and warning instead of thrown, so the loop in addSecAcct
	 * goes on with the next entry.
	 */
	private void addSubSecAccnt(SecAccount sec, String subAccntId) {
		SubSecAccount subSecAccount = of.create(SubSecAccount.class);
		subSecAccount.setExtSecAccntId(sec.getExtSecAccntId());
		subSecAccount.setExtAccntId(sec.getExtAccntId());
		subSecAccount.setIsZeroAccnt(ISZERO);
		subSecAccount.setInvestorSecId(sec.getInverstorSecId());
		subSecAccount.setSubAccntId(subAccntId);
		
		String marketGrp  = MarketUtils.getMarketGroup(sec.getExchange().getRaw());
		
		// The XOTC exchange on this one trade platform id uses the "CCS" group instead of the one
		// derived from the exchange.
		if("XOTC".equals(sec.getExchange().getRaw()) && ("99999-01-01".equals(account.getTradePlatformId())))
		{
			marketGrp = "CCS";
		}

		try {
			// 增加证券账户后,新增对应子证券账户
			subSecMng.newSubSecAccnt(subSecAccount,marketGrp,sec.getExchange().getRaw());
		} catch (MException e) {
			lbMessage.setText(e.getMessage());
			warning.setValue(true);
			logger.error(e, e);
		}

	}

	/**
	 * Builds the operate cell for a row. The market group stored on the row here comes from its
	 * exchange raw.
	 */
	private ReadOnlyObjectWrapper<HBox> setOperate(SecAccount ap) {

		HBox hBox = new HBox();
		hBox.setAlignment(Pos.CENTER);
		String type = MarketUtils.findMarketGrp(ap.getExchange().getRaw());

		ap.setMarketGrp(type);

		Label lbIn = new Label("删除");
		lbIn.setStyle(
				"-fx-cursor:hand;-fx-font-size: 12px;-fx-alignment: center;-fx-pref-width: 45px; -fx-min-width:45px;");
		lbIn.setOnMouseClicked(event -> {
			try {

				// delete runs only if the user confirms. Its MException is shown in the label
				// here.
				if (mAlert.alert(Alert.AlertType.CONFIRMATION, new StringBuilder("确认删除").append(ap.getInverstorSecId()).append("?").toString())) {
					delete(ap);
				}

			} catch (MException e) {
				lbMessage.setText(e.getMessage());
				warning.setValue(true);
				logger.error(e, e);
			}
		});

		// Without the delete right the cell stays an empty box.
		if (deleteFlag)
			hBox.getChildren().add(0, lbIn);

		return new ReadOnlyObjectWrapper<HBox>(hBox);
	}

	/**
	 * Status 1 clears the warning and any other status sets it. Service exceptions go to the click
	 * handler, and the table reloads only after a returned status.
	 */
	private void delete(SecAccount secAcc) throws MException {
		PBase.OpStatus status = secAccountMng.delSecAccount(secAcc, account);

		returnStatus.setRaw(String.valueOf(status.getStatus()));

		lbMessage.setText(
				new StringBuilder("删除").append(secAcc.getInverstorSecId()).append(": ").append(returnStatus.getValue()).toString());
		if (status.getStatus() == 1) {
			warning.setValue(false);
		} else {
			warning.setValue(true);
		}

		refresh();
	}

	/**
	 * initialize reads the account from accntModel, so a value set before it runs is replaced. A
	 * later value is used by reloadMarket, refresh, add and delete.
	 */
	public void setAccount(Account acc) {
		this.account = acc;
	}
}
