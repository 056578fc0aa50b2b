/*
 * Shows a tree of parties and, for the party selected in it, a table of its trading accounts with
 * per-row action labels for editing, enabling or disabling, password check, login or logout,
 * coupon sync and the external order switch. initialize wires listeners, builds the table, loads
 * the tree, subscribes to server pushes, then loads trade counter data off the FX thread before
 * selecting the first tree row and querying. query puts every account of the party and its
 * offspring into filterList, refreshes login status and copies the rows matching the search
 * predicate into mlist, whose list backs the table. Each row action calls back into this part and
 * ends by re-querying, so the table reflects the server after every change.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.proto.common.PCommon;
import cms.tmx.datatype.proto.hierarchy.PHierarchy;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.Account;
import cms.tmx.entity.Party;
import cms.tmx.entity.TradeCounter;
import cms.tmx.entity.factory.AccountFactory;
import cms.tmx.entity.notice.SynExtFundAccntResp;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.manage.models.AccountMngServiceImpl;
import cms.tmx.manage.models.FundAccountMngServiceImpl;
import cms.tmx.manage.models.PartyTreeModel;
import cms.tmx.manage.models.SyncFundAccntServiceImpl;
import cms.tmx.manage.models.TradeCounterServiceImpl;
import cms.tmx.manage.models.UserMngServiceImpl;
import cms.tmx.rights.IUiRightService;
import cms.tmx.utils.MarketUtils;
import cms.tmx.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * stage, es and addViwer are not declared here and come from MxPart or its ancestors.
 */
public class AccountMngPart extends MxPart {

	@Inject
	private PartyTreeModel partyTree;
	@FXML
	private Button btnQuery, btnAdd;

	@FXML
	private TreeView<Party> treeParty;

	@FXML
	private TableView<Account> tableAccount;

	@FXML
	private TableColumn<Account, String> brokerId;

	@FXML
	private TableColumn<Account, String> tradePlatformId;

	@FXML
	private TableColumn<Account, MxNode> flag;

	@FXML
	private TableColumn<Account, MxNode> neeqFlag;

	@FXML
	private TableColumn<Account, MxNode> otcFlag;

	@FXML
	private TextField txtSearch;

	@Inject
	private DialogFactory df;

	@Inject
	private AccountMngServiceImpl accountMng;

	@Inject
	private MObjFactory of;

	@Inject
	private AccountFactory af;

	@Inject
	private MxAlert alert;

	@Inject
	private ExecutorService exe;

	@Inject
	private IUiRightService model;

	@Inject
	private FundAccountMngServiceImpl fundMng;

	@Inject
	protected IFundAccountService fundAccntService;

	@Inject
	private SyncFundAccntServiceImpl syncFundAccntImpl;

	@FXML
	private TableColumn<Account, String> creator;

	@FXML
	private TableColumn<Account, String> updater;

	@FXML
	private TableColumn<Account, String> colOpera;

	@Inject
	private UserMngServiceImpl userMng;

	@Inject
	private TradeCounterServiceImpl counterMng;

	private TreeItem<Party> selectTreeParty;

	private static final Logger logger = LogManager.getLogger(AccountMngPart.class);

	/**
	 * Its list is the table's item list (set in createTableView), so clearing or updating it
	 * changes the rows shown directly.
	 */
	private MxList<Account> mlist = new MxList<>();

	/**
	 * Holds every account from the last query, before the search filter; mlist is rebuilt from it.
	 */
	private ObservableList<Account> filterList = FxUtils.newList();

	/**
	 * Sequence numbers of coupon sync requests sent by synCoupon, kept as strings so onPush can
	 * match a reply's seq with contains and remove.
	 */
	private List randomNumList = new ArrayList<String>();

	private ReentrantLock lock = new ReentrantLock();

	private Condition cond = lock.newCondition();

	/**
	 * Prompt texts for the confirmation dialogs in open, close and flagUpdate.
	 */
	private static final String IS_ENABLE_PARTY = "是否启用该账号";
	private static final String IS_DISABLE_PARTY = "是否停用该账号";
	private static final String IS_OPEN_ORDER = "是否开启补单";
	private static final String IS_CLOSE_ORDER = "是否关闭补单";
	// 可登陆状态
	private static final String IS_CONNECT = "1";
	// 已禁用
	private static final String IS_STOP = "3";
	// 路由断开
	private static final String ROUTER_STOP = "4";
	private static final String LOGIN_ERROR_33 = "1033";
	private static final String LOGIN_ERROR_43 = "1043";
	// 登陆中
	private static final String LOGINING = "1036";
	// 连接超时
	private static final String LOGIN_TIMEOUT = "1037";
	// 未登录
	private static final String UNLOGIN = "1038";
	// 已注销
	private static final String LOGOUT = "1039";
	private static final String LOGIN_ERROR_1522 = "1522";
	private static final String LOGIN_ERROR_1523 = "1523";
	private static final String LOGIN_ERROR_1048 = "1048";

	private static final String LOGINING_X002 = "X002";
	private static final String LOGIN_X003 = "X003";

	// 未连接的状态
	private static final List<String> UNCONNECT_LIST = Arrays.asList("1033", "1043", "1037", "1038", "1039", "4", "X000",
			"X001", "X004", "X005", "X006", "1523", "1522", "1048");

	// 不可做密码校验的状态
	private static final List<String> DISABLE_CHECK_PWD_LIST = Arrays.asList("1", "1036", "3", "X002", "X003");
	// 需附带登陆错误信息的状态
	private static final List<String> ERROR_MSG_LIST = Arrays.asList("1033", "1043", "1037", "4", "1038", "1039", "1523",
			"1522", "X006");

	/**
	 * Caption when the account can be logged in; the next one is used when it is connected ("1" or
	 * X003).
	 */
	private static final String BTNTXT_IS_CONNECT = "登录";
	private static final String BTNTXT_IS_NOTCONNECT = "断开";
	private static final String ALERT = "提示";

	/**
	 * Matches when the investor id or the name contains the trimmed search text; empty text
	 * matches every account, since contains("") is true. Example: text " 88 " is tested as "88".
	 */
	private Predicate<Account> pd = (Account o) -> {
		String idName = txtSearch.getText().trim();
		if (!(o.getInvestorId().contains(idName) || o.getName().contains(idName)))
			return false;
		return true;
	};

	/**
	 * The weak listener registered in initialize only holds this lambda weakly; this field keeps
	 * it reachable while the part lives.
	 */
	private InvalidationListener loginLinster = (ob) -> {
		reloadStatus(filterList);
	};
	/**
	 * Search text changes re-filter filterList into mlist on the FX thread and re-apply the
	 * table's sort; the server is not queried again.
	 */
	private InvalidationListener accModel = (ob) -> {
		Platform.runLater(() -> {
			mlist.update(filterList, pd);
			tableAccount.refresh();
			tableAccount.sort();
		});
	};
	/**
	 * Set by checkRights and read by OperaCell in its constructor, so a cell already built keeps
	 * the set of labels it was created with.
	 */
	private boolean settingFlag = true, statusFlag = true, pwdFlag = true, loginFlag = true, synCouponFlag = false,
			extOrderFlag = true;

	/**
	 * Account id and sequence number of the most recent coupon sync request.
	 */
	private String id = "";

	private int randomNum;

	/**
	 * The weak login listener is added before the table exists; its refresh only touches
	 * tableAccount through runLater, after initialize has returned.
	 */
	@FXML
	public void initialize() {

		// 监听登陆
		accountMng.changedProperty().addListener(new WeakInvalidationListener(loginLinster));
		// 建立table
		createTableView();

		// 绑定界面
		bingUI();

		// If the tree fails to load, the root stays null and the background task below returns
		// early.
		initTree();

		// Pushes from the server are handled by onPush, which only reacts to type "411".
		es.subscribe(MxTopic.TOPIC_SERVER_SUB, (e) -> onPush(e));

		// Runs on the injected executor so loading trade counters does not block the FX thread.
		exe.execute(() -> {

			// No root means initTree failed, so there is nothing to select or query.
			if (treeParty.getRoot() == null)
				return;
			// 加载列表
			try {
				// Called for its effect before the first query; the returned list is discarded.
				counterMng.getTradeCounterList();
			} catch (MException e) {
				logger.error(e, e);
			}

			// Selection and query touch UI controls, so they are posted back to the FX thread.
			Platform.runLater(() -> {
				// Index 0 is the root row, so the first load shows the root party's accounts and
				// those of its offspring.
				treeParty.getSelectionModel().select(0);
				selectTreeParty =  treeParty.getSelectionModel().getSelectedItem();
				// 加载账号
				query( selectTreeParty.getValue().getId());
			});
		});

		// Runs last; the boolean results decide which action labels OperaCell adds.
		checkRights();

	}

	/**
	 * The button overloads take a button plus right names; the name-only overloads return whether
	 * the right is held and feed the flags OperaCell reads.
	 */
	private void checkRights() {
		model.registerCheck(btnQuery, "queryAccountControl");
		model.registerCheckAll(btnAdd, "addAccountControl", "saveAccountBasic");
		statusFlag =model.registerCheck("enableAccountControl");
		settingFlag =model.registerCheck("saveAccountBasic", "lookAccountBasic", "querySecAccountControl",
				"addSecAccountControl",
				"delSecAccountControl");
		// settingFlag ends up true only when both the basic-settings check and the update check
		// return true.
		settingFlag = settingFlag && model.registerCheck("updateAccountControl");
		pwdFlag = model.registerCheck("checkPwdControl");
	}

	/**
	 * An MException leaves treeParty without a root; the error alert is posted with runLater.
	 */
	private void initTree() {
		try {
			// 建立tree
			TreeItem<Party> root = partyTree.getRoot();
			// 把root 加入 tree view
			treeParty.setRoot(root);
		} catch (MException e) {
			Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));
			logger.error(e, e);
		}
	}

	/**
	 * Typing in the search field only re-filters locally; changing the party happens through a
	 * mouse click on the tree.
	 */
	private void bingUI() {
		// 搜索监听
		txtSearch.textProperty().addListener(accModel);

		// 搜索F禁用
		txtSearch.disableProperty().bind(Bindings.createBooleanBinding(() -> {
			// Search stays disabled while no tree item is selected, since there is no account list
			// to filter.
			if (treeParty.getSelectionModel().selectedItemProperty().isNull().getValue())
				return true;

			return false;
		}, treeParty.getSelectionModel().selectedItemProperty()));

		// 键入检测
		txtSearch.setTextFormatter(new MxFormatter(32));
		// 搜索F禁用
		txtSearch.disableProperty()
				.bind(Bindings.createBooleanBinding(
						() -> treeParty.getSelectionModel().selectedItemProperty().isNull().getValue(),
						treeParty.getSelectionModel().selectedItemProperty()));
		// 新增禁用
		btnAdd.disableProperty().bind(treeParty.getSelectionModel().selectedItemProperty().isNull());

		// Queries only when the clicked selection differs from the last queried item, so clicking
		// the same node again does not reload; selection moved by keyboard does not trigger a
		// query here.
		treeParty.setOnMouseClicked((event) -> {
			if (treeParty.getSelectionModel().getSelectedItem() != null
					&& selectTreeParty != treeParty.getSelectionModel().getSelectedItem()) {
				onItemClicked(treeParty.getSelectionModel().getSelectedItem());
				return;
			}
		});

	}
	/**
	 * refreshTree already catches MException itself; this catch only satisfies its throws clause.
	 */
	@FXML
	private void rightRefresh() {
		try {
			refreshTree();
		} catch (MException e1) {
			logger.error(e1, e1);
		}
	}

	/**
	 * Copies the table's rows together with the column headers.
	 */
	@FXML
	private void copy() {
		TableUtils.copyContentWithHead(tableAccount);
	}

	/**
	 * Records the item first so later refreshes, dialogs and actions re-query the same party.
	 */
	private void onItemClicked(TreeItem<Party> item) {

		// 查询
		selectTreeParty = item;
		query(selectTreeParty.getValue().getId());
	}

	/**
	 * The partyId argument is not read; the party comes from the tree's current selection, so
	 * callers must have selected the item before calling.
	 */
	private void query(String partyId) {
		try {

			Party party = (Party) ((TreeItem) treeParty.getSelectionModel().getSelectedItem()).getValue();

			if (party == null)
				return;
			List<Account> list = new ArrayList<>();
			// GET_ONE fetches the party's own accounts and GET_OFFSPRING those of its descendants;
			// both lists are appended in that order.
			list.addAll(accountMng.getAccountListByParty(party.getId(), PCommon.AssignType.ALL,
					PHierarchy.GetExtAccntIdsViaPartyReq.Option.GET_ONE));
			list.addAll(accountMng.getAccountListByParty(party.getId(), PCommon.AssignType.ALL,
					PHierarchy.GetExtAccntIdsViaPartyReq.Option.GET_OFFSPRING));

			filterList.clear();
			List<String> listIds = new LinkedList<>();
			list.forEach((item) -> {
				filterList.add(item);
				listIds.add(item.getCreator());
				listIds.add(item.getUpdater());
			});

			// Loads the user names for creator and updater ids so the two name columns can resolve
			// them when rendered.
			userMng.queryUserNameMap(listIds);
			// 加载状态map
			reloadStatus(filterList);

			// Clearing first makes mlist hold only rows from this query that pass the search
			// predicate.
			mlist.clear();
			mlist.update(filterList, pd);

			// Orders by the number after the first character of the id, largest first. Example:
			// for "A3" and "A12", 3 < 12 returns 1, so "A12" comes first. Every id needs digits
			// after its first character, or parseInt throws a NumberFormatException that the
			// MException catch does not handle.
			Collections.sort(mlist.getList(), (o1, o2) -> {
				if (Integer.parseInt(o1.getId().substring(1)) < Integer.parseInt(o2.getId().substring(1)))
					return 1;
				return -1;
			});
			// Re-applies any column sort the user chose, on top of the id order.
			tableAccount.sort();
			tableAccount.refresh();
		} catch (MException e) {
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
			logger.error(e, e);
		}
	}

	/**
	 * synchronized so callers from the login listener and from query run the status lookup one at
	 * a time; the refresh is posted with runLater so it runs on the FX thread whichever thread
	 * calls.
	 */
	private synchronized void reloadStatus(ObservableList<Account> filterList) {
		try {
			accountMng.queryLoginStatus(filterList);
		} catch (MException e) {
			logger.error(e, e);
		}
		Platform.runLater(() -> tableAccount.refresh());
	}

	/**
	 * Sets the login label's enabled state and caption and the coupon sync label's enabled state
	 * from the raw login flag. Example: flag "1" gives an enabled label with the disconnect
	 * caption, flag 1036 a disabled label with the login caption. A flag in no list leaves the
	 * login label's disabled state as it was and shows a blank caption.
	 */
	private void rebuildFlagBtn(Account selectTableAccount, Label loginFlag, Label pwdFlag, Label synCouponLab,
			HBox paddedLabel, Label orderFlagLab) {
		// 登录断开
		if ("1".equals(selectTableAccount.getFlag().getRaw())
				|| UNCONNECT_LIST.contains(selectTableAccount.getFlag().getRaw())
				|| LOGINING_X002.equals(selectTableAccount.getFlag().getRaw())
				|| LOGIN_X003.equals(selectTableAccount.getFlag().getRaw())) {
			loginFlag.setDisable(false);
		} else if (LOGINING.equals(selectTableAccount.getFlag().getRaw())) {
			loginFlag.setDisable(true);
		}

		// Coupon sync is enabled only when the account is logged in ("1") and its exchange maps to
		// the "CCS" market group.
		if (("1").equals(selectTableAccount.getFlag().getRaw())
				&& ("1").equals(selectTableAccount.getFlag().getRaw())
				&& ("CCS").equals(MarketUtils.findMarketGrp(selectTableAccount.getSecExc()))) {
			synCouponLab.setDisable(false);
		} else {
			synCouponLab.setDisable(true);
		}

		if ("1".equals(selectTableAccount.getFlag().getRaw())
				|| LOGIN_X003.equals(selectTableAccount.getFlag().getRaw())) {
			loginFlag.setText(BTNTXT_IS_NOTCONNECT);

		} else if (UNCONNECT_LIST.contains(selectTableAccount.getFlag().getRaw())
				|| LOGINING.equals(selectTableAccount.getFlag().getRaw())
				|| LOGINING_X002.equals(selectTableAccount.getFlag().getRaw())) {
			loginFlag.setText(BTNTXT_IS_CONNECT);

		} else {
			loginFlag.setText("      ");
		}
	}

	/**
	 * TableUtils sets default value factories first; the columns configured below then replace
	 * theirs with custom ones.
	 */
	private void createTableView() {

		addViwer(tableAccount);
		// 提示为空
		tableAccount.setPlaceholder(new Label());
		// 初始化表格列
		TableUtils.initValueFactory(tableAccount);

		// Linear scan of the broker list for a matching broker id; the cell shows an empty string
		// when none matches.
		brokerId.setCellValueFactory((data) -> {
			StringProperty name = new SimpleStringProperty("");
			Account account = data.getValue();
			for (TradeCounter item : counterMng.getBroker()) {
				if (item.getBrokerId().equals(account.getBrokerId())) {
					name.setValue(item.getBrokerName());
					break;
				}
			}
			return name;
		});
		// Looks the platform up only among counters of the account's own broker and shows its
		// name, or an empty string.
		tradePlatformId.setCellValueFactory((data) -> {
			StringProperty name = new SimpleStringProperty("");
			Account account = data.getValue();

			for (TradeCounter item : counterMng.getTradeCounterList(account.getBrokerId())) {
				if (item.getId().equals(account.getTradePlatformId())) {
					name.setValue(item.getName());
					break;
				}
			}
			return name;
		});

		// The three flag columns bind to the account's flag properties, so their cells redraw when
		// those properties change.
		flag.setCellValueFactory((data) -> data.getValue().flagProperty());
		flag.setCellFactory((column) -> {
			return new FlagTableCell<Account, MxNode>();
		});

		neeqFlag.setCellValueFactory((data) -> data.getValue().neeqFlagProperty());
		neeqFlag.setCellFactory((column) -> {
			return new NeeqFlagTableCell<Account, MxNode>();
		});

		otcFlag.setCellValueFactory((data) -> data.getValue().otcFlagProperty());
		otcFlag.setCellFactory((column) -> {
			return new OtcFlagTableCell<Account, MxNode>();
		});
		// 创建人
		creator.setCellValueFactory((data) -> userMng.getUserName(data.getValue().getCreator()));
		// 修改人
		updater.setCellValueFactory((data) -> userMng.getUserName(data.getValue().getUpdater()));
		// 操作
		colOpera.setCellFactory((column) -> {
			return new OperaCell(stage, tableAccount);
		});

		// Binding once here is enough, because mlist is only cleared and updated, never replaced.
		tableAccount.setItems(mlist.getList());

	}

	/**
	 * A null tree selection falls back to the root party, though btnAdd is disabled while nothing
	 * is selected.
	 */
	@FXML
	private void add() {

		AddAccountDialog obj = of.create(AddAccountDialog.class);
		// 取model 的树, 如果为空, 默认给 主账户
		TreeItem<Party> treeItem = treeParty.getSelectionModel().getSelectedItem();
		obj.setParty(treeItem == null ? treeParty.getRoot().getValue() : treeItem.getValue());
		// Only the dialog's own controls complete the action; the cancel button is relabelled and
		// hidden.
		MxDialog dialog = df.create(obj, "新增账号");

		// 把按钮改为关闭
		dialog.setBtnText(ButtonType.CANCEL, "关闭");
		// 隐藏 取消按钮
		dialog.getButton(ButtonType.CANCEL).setVisible(false);

		// The id check below reads obj after launch returns, relying on the dialog having finished
		// by then.
		dialog.launch();

		// The new account is selected only after query has reloaded the table. Nothing is selected
		// if the reloaded list does not contain that id, for example when the search filter hides it.
		if (!obj.getAccountId().isEmpty()) {
			// 刷新界面
			if (selectTreeParty != null) {
				query(selectTreeParty.getValue().getId());
			}

			// 添加成功后，在列表里选中它
			String accountId = obj.getAccountId();
			if (accountId != null) {
				// parallelStream with findFirst still returns the first matching row in list
				// order.
				tableAccount.getItems().parallelStream().filter(item -> item.getId().equals(accountId))
						.findFirst().ifPresent(tableAccount.getSelectionModel()::select);
			}

		}
	}

	/**
	 * The dialog gets a new Account from af.create() on which update(item) was called, not the row
	 * object itself; the table only changes when query reloads it afterwards.
	 */
	private void update() {

		Account item = tableAccount.getSelectionModel().getSelectedItem();

		Account account = af.create();
		account.update(item);

		UpdateAccountDialog obj = of.create(UpdateAccountDialog.class);
		obj.setAccountUpdate(account);
		MxDialog dialog = df.create(obj, "修改账号");
		// 把按钮改为关闭
		dialog.setBtnText(ButtonType.CANCEL, "关闭");
		// 隐藏 取消按钮
		dialog.getButton(ButtonType.CANCEL).setVisible(false);

		dialog.launch();
		// 刷新列表
		query(selectTreeParty.getValue().getId());

	}

	/**
	 * Rebuilds the tree from partyTree.refresh() and expands the root; when a party had been
	 * chosen, it selects that TreeItem again and re-queries its accounts.
	 */
	@FXML
	private void refreshTree() throws MException {

		try {
		// 建立tree
		TreeItem<Party> root = partyTree.refresh();
		// 把root 加入 tree view
		treeParty.setRoot(root);
		root.setExpanded(true);

		if (selectTreeParty == null)
			return;

		treeParty.getSelectionModel().select(selectTreeParty);
		// 查询
			query((selectTreeParty.getValue()).getId());
		tableAccount.refresh();
		} catch (MException e) {
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
			logger.error(e, e);
		}
	}

	/**
	 * A confirmed stop disables the account, marks its fund accounts stopped when enableAccount
	 * returns 1, and sends a logout for its market group; the table is re-queried even when the
	 * user declines.
	 */
	private void close() {
		try {
			if (alert.alert(Alert.AlertType.CONFIRMATION, IS_DISABLE_PARTY, ALERT)) {
				Account account = tableAccount.getSelectionModel().getSelectedItem();
				// 调用启用方法
				int status = accountMng.enableAccount(false, account.getId());
				// 更新资金帐户
				if (status == 1)
					updateFundAccnt(account, false);

				accountMng.logOutAccntReq(account, MarketUtils.findMarketGrp(account.getSecExc()));

			}
			// 刷新
			if (selectTreeParty != null)
				query((selectTreeParty.getValue()).getId());

		} catch (MException e) {
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
			logger.error(e, e);
		}
	}

	/**
	 * A confirmed start enables the account, marks its fund accounts active when enableAccount
	 * returns 1, and requests a login only if a password is stored.
	 */
	private void open() {
		int status = 0;
		try {
			if (alert.alert(Alert.AlertType.CONFIRMATION, IS_ENABLE_PARTY, ALERT)) {
				Account account = tableAccount.getSelectionModel().getSelectedItem();
				status = accountMng.enableAccount(true, account.getId());
				if (status == 1) {
					updateFundAccnt(account, true);
				}
				if (!StringUtils.isEmpty(account.getPwd()))
					accountMng.loginAccntReq(account, MarketUtils.findMarketGrp(account.getSecExc()));
			}
			// 刷新
			if (selectTreeParty != null)
				query((selectTreeParty.getValue()).getId());

		} catch (MException e) {
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
			logger.error(e, e);
		}
	}

	/**
	 * Sends one fund account update per currency code of the account. Example: two currency codes
	 * give two updateFundAccount calls with the same id, each carrying its own curCode. The status
	 * node and the three flag nodes are single objects reset on every pass, and status is "3" when
	 * type is false and "1" when it is true.
	 */
	private void updateFundAccnt(Account account, boolean type) throws MException {

		// 设置账户状态
		MxNode node = MxNodeFactory.create("accnt_status", "1");
		MxNode neeqFlag = new MxNode();
		MxNode otcFlag = new MxNode();
		MxNode flag = new MxNode();
		for (String curCode : account.getCurrency()) {
			Account newAccnt = new Account();
			newAccnt.setId(account.getId());
			newAccnt.setCurCode(curCode);
			newAccnt.setInvestorId(account.getInvestorId());
			newAccnt.setSecExc(account.getSecExc());
			newAccnt.setSecExchange(account.getSecExchange());
			newAccnt.setBrokerId(account.getBrokerId());
			newAccnt.setCurrency(account.getCurrency());
			newAccnt.setCurStr(account.getCurStr());
			flag.setRaw(account.getFlag().getRaw());
			newAccnt.setFlag(flag);
			neeqFlag.setRaw(account.getNeeqFlag().getRaw());
			otcFlag.setRaw(account.getOtcFlag().getRaw());
			newAccnt.setNeeqFlag(neeqFlag);
			newAccnt.setOtcFlag(otcFlag);
			// 如果设为无效设置状态为停用
			if (!type) {
				node.setRaw("3");
				newAccnt.setStatus(node);
			} else if (type) {
				node.setRaw("1");
				newAccnt.setStatus(node);
			}
			fundMng.updateFundAccount(newAccnt);
		}
	}

	/**
	 * The dialog receives the accounts in the displayed list whose investor id matches the
	 * selected one before the first "@"; for example "1001@A" and "1001@B" share "1001". acc is
	 * compared by reference with the new Account built here.
	 */
	private void pwdCheck() {
		Account item = tableAccount.getSelectionModel().getSelectedItem();

		Account account = af.create();
		account.update(item);

		AccountPwdDialog obj = of.create(AccountPwdDialog.class);
		obj.setAccount(account);
		List<Account> accounts = new ArrayList<>();
		for(Account acc : mlist.getList()){
			if(!(acc.getInvestorId().split("@")[0]).equals(account.getInvestorId().split("@")[0]))
				continue;
			
			if(account != acc)
				accounts.add(acc);
		}
		if(!accounts.isEmpty())
		obj.setAccounts(accounts);
		
		// Both standard buttons are hidden and the cancel button is handed to the dialog so it can
		// drive closing itself.
		MxDialog dialog = df.create(obj, "密码校验");
		Button btn = dialog.getButton(ButtonType.CANCEL);
		btn.setVisible(false);
		obj.setBtnTab(btn);
		dialog.getButton(ButtonType.OK).setVisible(false);
		dialog.launch();
		
		// 刷新
		query(selectTreeParty.getValue().getId());

	}

	/**
	 * Rejects a missing row, an empty password or a stopped account before any request; otherwise
	 * a flag of "1" or X003 sends logout and any other flag sends login.
	 */
	private void loginAccnt() {

		Account account = tableAccount.getSelectionModel().getSelectedItem();
		if (account == null)
			return;
		// 判断密码
		if (account.getPwd().isEmpty()) {
			alert.alert(Alert.AlertType.ERROR, "密码为空，请先进行密码校验！");
			return;
		}
		// 判断是否停用
		if (account.getStatus().getRaw().equals(IS_STOP)) {
			alert.alert(Alert.AlertType.WARNING, "该账户已停用");
			return;
		}
		try {
			String flag = account.getFlag().getRaw();
			// Called before the login or logout request.
			accountMng.queryAfterOpt();
			// 已登录和正在断开
			if ("1".equals(flag) || LOGIN_X003.equals(flag)) {
				accountMng.logOutAccntReq(account, MarketUtils.findMarketGrp(account.getSecExc()));

			} else {
				accountMng.loginAccntReq(account, MarketUtils.findMarketGrp(account.getSecExc()));
			}
		} catch (MException e) {
			logger.error(e, e);
			// Codes 998, 997 and 999 get fixed messages; any other code shows the exception's own
			// message.
			if (998 == e.getCode())
				alert.alert(Alert.AlertType.ERROR, "账户未启用");
			else if (997 == e.getCode())
				alert.alert(Alert.AlertType.ERROR, "交易平台不存在");
			else if (999 == e.getCode())
				alert.alert(Alert.AlertType.ERROR, "账户不需要登陆");
			else
				alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}

	/**
	 * Sends a coupon sync for the selected account tagged with a random sequence in [0,
	 * 999999999); onPush matches the reply by that sequence. Failures of the call are only
	 * printed, not shown to the user.
	 */
	private void synCoupon() {
		Account account = tableAccount.getSelectionModel().getSelectedItem();

		String marketGrp = MarketUtils.findMarketGrp(account.getSecExc());
		id = account.getId();
		randomNum = new Random().nextInt(999999999);
		randomNumList.add(randomNum + "");
		System.out.println(randomNumList.toString());

		try {
			syncFundAccntImpl.syncExtFundAccnt(marketGrp, id, randomNum);

		} catch (MException e) {
			System.err.println("手动同步资券err" + e);
			e.printStackTrace();

		}

	}

	/**
	 * Opens the sync history dialog for the selected account, with the account id in its title and
	 * the close button hidden.
	 */
	private void synHis() {
		Account account = tableAccount.getSelectionModel().getSelectedItem();

		SynHisDialog obj = of.create(SynHisDialog.class);
		obj.setAccount(account);

		MxDialog dialog = df.create(obj, "同步历史 " + account.getId());
		dialog.getButton(ButtonType.CLOSE).setVisible(false);
		dialog.launch();
	}

	/**
	 * Sets the flag on the row's own Account object, then sends that object; declining the
	 * confirmation leaves it unchanged.
	 */
	private void flagUpdate(boolean orderFlag) {
		try {
			Account account = tableAccount.getSelectionModel().getSelectedItem();
			// 判空
			if (account == null)
				return;
			if (orderFlag) {
				if (!alert.alert(Alert.AlertType.CONFIRMATION, IS_OPEN_ORDER, ALERT))
					return;
				account.setExternalOrderFlags(true);
				accountMng.updateAccount(account);

			} else {
				if (!alert.alert(Alert.AlertType.CONFIRMATION, IS_CLOSE_ORDER, ALERT))
					return;
				account.setExternalOrderFlags(false);
				accountMng.updateAccount(account);
			}
			// 刷新
			if (selectTreeParty != null)
				query(selectTreeParty.getValue().getId());
		} catch (MException e) {
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
			logger.error(e, e);
		}
	}

	/**
	 * Only pushes of type "411" are handled. A reply counts as success when its seq is one this
	 * part sent and its status is 1; the seq is then removed, so a later reply with the same seq
	 * is reported as a failure. Every other "411" reply, including ones for requests sent
	 * elsewhere, shows the failure alert. Alerts go through runLater so they run on the FX thread.
	 */
	private void onPush(MEvent event) {
		Object obj = event.getObj();
		final String type = event.getStr(MxDict.PUSH_TYPE);
		if ("411".equals(type)) {
			SynExtFundAccntResp report = SynExtFundAccntResp.class.cast(obj);

			int status = report.getReport().getStatus().getStatus();
			String reason = report.getReport().getStatus().getReason();
			if (randomNumList.contains(report.getReport().getSeq() + "") && status == 1) {
				System.err.println("success local:" + randomNum + ",receive:" + report.getReport().getSeq());
				System.out.println(randomNumList.toString());
				randomNumList.remove(report.getReport().getSeq() + "");
				Platform.runLater(() -> alert.alert(Alert.AlertType.INFORMATION, "同步资券成功"));
			} else {

				Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, "同步资券失败   原因：" + reason));

				System.err.println("faild local:" + randomNum + ",receive:" + report.getReport().getSeq());
				logger.debug(" faild->  status:" + status + " reason:" + reason);
			}
		} else

			return;

	}

	// 账号状态
	private class FlagTableCell<S, T> extends TableCell<Account, T> {
		/**
		 * Reassigned on every updateItem call; it holds the row's account, not the cell item.
		 */
		Account accnt;

		/**
		 * The cell item is the flag node, but text and tooltip are built from the row's Account.
		 * Example: a code in ERROR_MSG_LIST with error text E and display value V shows "V(E)";
		 * without error text it shows only "V".
		 */
		@Override
		protected void updateItem(T item, boolean empty) {
			super.updateItem(item, empty);
			if (empty) {
				setText(null);
				setGraphic(null);
				setTooltip(null);
			} else {

				accnt = Account.class.cast(getTableRow().getItem());
				// 判空
				if (accnt == null)
					return;
				if (accnt.getInvestorId().endsWith("4708"))
					System.out.println("");
				Tooltip tooltip = new Tooltip();
				// 判空
				if (accnt.getFlag() != null) {
					// 判断登陆异常限定内
					if (ERROR_MSG_LIST.contains(accnt.getFlag().getRaw())
							&& !StringUtils.isEmpty(accnt.getLoginErrorInfo())) {
						tooltip.setText(accnt.getFlag().getValue() + "(" + accnt.getLoginErrorInfo() + ")");
					}
					// 其他状态
					else {
						tooltip.setText(accnt.getFlag().getValue());
					}
					setTooltip(tooltip);
					setText(tooltip.getText());
				} else {
					tooltip = null;
					setTooltip(tooltip);
					setText("");
				}
			}
		}
	}

	// NEEQ 登陆状态
	private class NeeqFlagTableCell<S, T> extends TableCell<Account, T> {
		/**
		 * Reassigned on every updateItem call from the row's item.
		 */
		Account accnt;

		/**
		 * Shows nothing when the account has NEEQ disabled; otherwise the NEEQ flag value, with
		 * the new login error text appended in parentheses only for X006.
		 */
		@Override
		protected void updateItem(T item, boolean empty) {
			super.updateItem(item, empty);
			if (empty) {
				setText(null);
				setGraphic(null);
				setTooltip(null);
			} else {
				accnt = Account.class.cast(getTableRow().getItem());
				// 判空
				if (accnt == null)
					return;
				Tooltip tooltip = new Tooltip();
				// 不启用设置''
				if (!accnt.isNeeqEnable()) {
					tooltip = null;
					setTooltip(tooltip);
					setText("");
					return;
				}
				if (accnt.getNeeqFlag() != null) {
					// 登陆异常账号
					if ("X006".equals(accnt.getNeeqFlag().getRaw())
							&& !StringUtils.isEmpty(accnt.getNewLoginErrorInfo())) {
						tooltip.setText(accnt.getNeeqFlag().getValue() + "(" + accnt.getNewLoginErrorInfo() + ")");
					}
					// 其他状态
					else {
						tooltip.setText(accnt.getNeeqFlag().getValue());
					}
					setTooltip(tooltip);
					setText(tooltip.getText());
				} else {
					tooltip = null;
					setTooltip(tooltip);
					setText("");
				}
			}
		}
	}

	// OTC板块

	private class OtcFlagTableCell<S, T> extends TableCell<Account, T> {
		/**
		 * Reassigned on every updateItem call from the row's item.
		 */
		Account accnt;

		/**
		 * Same pattern as the NEEQ cell, using the OTC enable switch, flag and error text.
		 */
		@Override
		protected void updateItem(T item, boolean empty) {
			super.updateItem(item, empty);
			if (empty) {
				setText(null);
				setGraphic(null);
				setTooltip(null);
			} else {
				accnt = Account.class.cast(getTableRow().getItem());
				// 判空
				if (accnt == null)
					return;
				Tooltip tooltip = new Tooltip();
				// 不启用设置''
				if (!accnt.isOtcEnable()) {
					tooltip = null;
					setTooltip(tooltip);
					setText("");
					return;
				}
				if (accnt.getOtcFlag() != null) {
					// 登陆异常账号
					if ("X006".equals(accnt.getOtcFlag().getRaw())
							&& !StringUtils.isEmpty(accnt.getOtcLoginErrorInfo())) {
						tooltip.setText(accnt.getOtcFlag().getValue() + "(" + accnt.getOtcLoginErrorInfo() + ")");
					}
					// 其他状态
					else {
						tooltip.setText(accnt.getOtcFlag().getValue());
					}
					setTooltip(tooltip);
					setText(tooltip.getText());
				} else {
					tooltip = null;
					setTooltip(tooltip);
					setText("");
				}
			}
		}
	}

	/**
	 * Each instance owns one set of action labels in an HBox that it reuses as its graphic across
	 * every row it is recycled into.
	 */
	private class OperaCell extends TableCell<Account, String> {
		// 按钮存放盒子
		final HBox paddedLabel = new HBox();
		// 设置
		final Label updateLab = new Label("设置");
		// 停用
		final Label statusLab = new Label("无");
		final Label pwdLab = new Label("密码校验");
		final Label loginLab = new Label("无");
		final Label synCouponLab = new Label("同步资券");

		final Label orderFlagLab = new Label("关闭补单");

		/**
		 * The labels added depend on the permission flags at construction time, except coupon
		 * sync, which is always added. Each handler first selects this cell's row, because the
		 * action methods read the table's selected item rather than taking the account.
		 */
		OperaCell(final Stage stage, TableView table) {
			paddedLabel.setSpacing(20);

			updateLab.setStyle("-fx-cursor:hand;");
			statusLab.setStyle("-fx-cursor:hand;");
			pwdLab.setStyle("-fx-cursor:hand;");
			loginLab.setStyle("-fx-cursor:hand;");
			synCouponLab.setStyle("-fx-cursor:hand;");
			orderFlagLab.setStyle("-fx-cursor:hand;");

			updateLab.getStyleClass().add("text-blue");
			statusLab.getStyleClass().add("text-blue");
			pwdLab.getStyleClass().add("text-blue");
			loginLab.getStyleClass().add("text-blue");
			synCouponLab.getStyleClass().add("text-blue");
			orderFlagLab.getStyleClass().add("text-blue");
			if (settingFlag) {
				paddedLabel.getChildren().add(updateLab);
			}
			if (statusFlag) {
				paddedLabel.getChildren().add(statusLab);
			}
			if (pwdFlag) {
				paddedLabel.getChildren().add(pwdLab);
			}
			if (loginFlag) {
				paddedLabel.getChildren().add(loginLab);
			}

			paddedLabel.getChildren().add(synCouponLab);

			if (extOrderFlag) {
				paddedLabel.getChildren().add(orderFlagLab);
			}

			updateLab.setOnMousePressed(new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent mouseEvent) {
					// 表指定的行
					table.getSelectionModel().select(getTableRow().getIndex());
					update();

				}
			});
			statusLab.setOnMousePressed(new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent mouseEvent) {

					// 表指定的行
					table.getSelectionModel().select(getTableRow().getIndex());
					if (getTableRow().getItem() instanceof Account) {

						Account p = getTableRow().getItem();
						// The status display value decides the action: an account shown as stopped
						// is enabled, any other is stopped. The caption set here is redrawn by
						// updateItem on the next refresh.
						if ("停用".equals(p.getStatus().getValue())) {// 若要启用调用启用接口
							statusLab.setText("启用");
							open();
						} else {
							statusLab.setText("停用");// 若要停用调用停用接口
							close();
						}
					}
				}

			});
			pwdLab.setOnMousePressed(new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent mouseEvent) {

					// 表指定的行
					table.getSelectionModel().select(getTableRow().getIndex());
					pwdCheck();

				}
			});
			loginLab.setOnMousePressed(new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent mouseEvent) {

					// 表指定的行
					table.getSelectionModel().select(getTableRow().getIndex());
					loginAccnt();

				}
			});

			synCouponLab.setOnMousePressed(new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent mouseEvent) {

					// 表指定的行
					table.getSelectionModel().select(getTableRow().getIndex());
					synCoupon();

				}
			});
			orderFlagLab.setOnMousePressed(new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent mouseEvent) {

					// 表指定的行
					table.getSelectionModel().select(getTableRow().getIndex());
					if (getTableRow().getItem() instanceof Account) {

						Account p = getTableRow().getItem();
						// An account with the flag on is switched off and one with it off is
						// switched on, after confirmation in flagUpdate.
						if (p.isExternalOrderFlags()) {
							orderFlagLab.setText("关闭补单");
							flagUpdate(false);
						} else {
							orderFlagLab.setText("开启补单");
							flagUpdate(true);
						}
					}

				}
			});
		}

		/**
		 * Caption and enabled state are recomputed on every update because the cell is reused for
		 * different rows.
		 */
		@Override
		protected void updateItem(String item, boolean empty) {
			super.updateItem(item, empty);

			if (!empty) {
				setContentDisplay(ContentDisplay.GRAPHIC_ONLY);

				if (getTableRow() != null && getTableRow().getItem() instanceof Account) {
					Account p = getTableRow().getItem();

					// A stopped account cannot run the password check or change the external order
					// switch.
					if ("停用".equals(p.getStatus().getValue())) {
						statusLab.setText("启用");
						// 密码校验
						pwdLab.setDisable(true);
						orderFlagLab.setDisable(true);

					} else {
						statusLab.setText("停用");
						pwdLab.setDisable(false);
						orderFlagLab.setDisable(false);

					}

					if (p.isExternalOrderFlags())
						orderFlagLab.setText("关闭补单");

					else
						orderFlagLab.setText("开启补单");
					// For these three platform ids the order switch is disabled whatever the
					// account's status.
					if ("99999-02-01".equals(p.getTradePlatformId())
							|| "99999-02-02".equals(p.getTradePlatformId())
							|| "99999-02-03".equals(p.getTradePlatformId())) {
						orderFlagLab.setDisable(true);
					}

					// Login and coupon sync labels are set last from the login flag; the password
					// and order labels are not changed by this call.
					rebuildFlagBtn(p, loginLab, pwdLab, synCouponLab, paddedLabel, orderFlagLab);
				}

				setGraphic(paddedLabel);
			} else {
				setGraphic(null);
			}
		}
	}

}
