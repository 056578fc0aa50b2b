/*
 * Shows a party tree beside a table of accounts, and lets the user start an account change or view
 * its change history from each row. Selecting a tree node runs query, which fills filterList with
 * the party's own and offspring accounts, loads user names and login status, then copies the
 * entries that match the search text into mlist, whose list backs the table. The accModel listener
 * re-filters filterList into mlist on each edit of the search field, and loginLinster reloads
 * login status when the account service reports a change. initialize builds the columns, bindings
 * and tree first, then a background task selects the first node and runs the first query on the FX
 * thread.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.proto.common.PCommon;
import cms.tmx.datatype.proto.hierarchy.PHierarchy;
import cms.tmx.entity.Account;
import cms.tmx.entity.Party;
import cms.tmx.entity.TradeCounter;
import cms.tmx.entity.factory.AccountFactory;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.manage.models.AccountMngServiceImpl;
import cms.tmx.manage.models.PartyTreeModel;
import cms.tmx.manage.models.TradeCounterServiceImpl;
import cms.tmx.manage.models.UserMngServiceImpl;
import cms.tmx.utils.MarketUtils;
import cms.tmx.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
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

/**
 * 账户更换管理的controller
 *
 */
public class AccountChangeMngPart extends MxPart {

	@FXML
	private Button btnQuery;

	@FXML
	private TreeView<Party> treeParty;

	// 账户信息
	@FXML
	private TableView<Account> tableAccount;
	// 券商
	@FXML
	private TableColumn<Account, String> brokerId;
	// 交易平台
	@FXML
	private TableColumn<Account, String> tradePlatformId;
	// 交易所账户流程状态
	@FXML
	private TableColumn<Account, MxNode> flag;
	//交易所新三板状态
	@FXML
	private TableColumn<Account, MxNode> neeqFlag;
	//其他场所状态
	@FXML
	private TableColumn<Account, MxNode> otcFlag;
	@FXML
	private TextField txtSearch;
	// 创建人
	@FXML
	private TableColumn<Account, String> creator;
	// 最后修改人
	@FXML
	private TableColumn<Account, String> updater;
	// 操作
	@FXML
	private TableColumn<Account, String> colOpera;

	@Inject
	private PartyTreeModel partyTree;
	@Inject
	private DialogFactory df;
	@Inject
	// 账户服务器接口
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
	protected IFundAccountService fundAccntService;

	@Inject
	private UserMngServiceImpl userMng;

	@Inject
	private TradeCounterServiceImpl counterMng;


    // 当前选择的tree
    private TreeItem<Party> selectTreeParty;
    // tableView 列表数据
    private MxList<Account> mlist = new MxList<>();
    //左侧Tree筛选之后的账户列表
    private ObservableList<Account> filterList = FxUtils.newList();
    private static final String ROUTER_STOP = "4";
    private static final String LOGIN_ERROR_33 = "1033";
    private static final String LOGIN_ERROR_43 = "1043";
    private static final String LOGIN_TIMEOUT = "1037";
    private static final String UNLOGIN = "1038";
    private static final String LOGOUT = "1039";
    private static final String LOGIN_ERROR_1522 = "1522";
    private static final String LOGIN_ERROR_1523 = "1523";

    /**
     * Raw flag codes for which the exchange-status cell appends the account's login error info to
     * its text; the NEEQ and other-venue cells check only "X006".
     */
    private static final List<String> ERROR_MSG_LIST = Arrays.asList(LOGIN_ERROR_33, LOGIN_ERROR_43,
            LOGIN_TIMEOUT, ROUTER_STOP, UNLOGIN, LOGOUT, LOGIN_ERROR_1523, LOGIN_ERROR_1522,
            "X006");

	// 过滤账户名称或者账号
	private Predicate<Account> pd = (Account a) -> {
		// Trimmed search text; since contains("") is true, an empty field keeps every account.
		String idName = txtSearch.getText().trim();
		if (!a.getInvestorId().contains(idName) && !a.getName().contains(idName)) {
			return false;
		}
		return true;
	};

	// 账户数据变化时刷新登录状态
	private InvalidationListener loginLinster = ob -> reloadStatus(filterList);

    /**
     * 账户列表信息改变的处理方法
     */
    private InvalidationListener accModel = ob ->Platform.runLater(() -> {
        // Wrapped in runLater so filtering and table updates happen on the FX thread; mlist is
        // rebuilt from the full filterList, so removing characters brings back accounts hidden
        // earlier.
        mlist.update(filterList, pd);
        tableAccount.refresh();
        tableAccount.sort();
    });

	@FXML
	public void initialize() {
		// 添加账户数据监听
		accountMng.changedProperty().addListener(new WeakInvalidationListener(loginLinster));
		// The columns and listeners must exist before initTree and before the background task,
		// which checks the tree root that initTree set.
		createTableView();
		bingUI();
		initTree();
		// 查询tree节点
		// 账户展示
		exe.execute(() -> {
            // If initTree failed to load the party tree there is nothing to select, so no first
            // query runs.
            if (treeParty.getRoot() == null) {
                return;
            }
			try {
				// An MException here is only logged, so the first node is still selected and
				// queried.
				counterMng.getTradeCounterList();
			} catch (MException e) {
				logger.error(e, e);
			}
			// 默认选中第一个节点
			Platform.runLater(() -> {
				// Index 0 is the root item, so the first query loads the root party's accounts.
				treeParty.getSelectionModel().select(0);
				selectTreeParty = treeParty.getSelectionModel().getSelectedItem();
				query(selectTreeParty.getValue().getId());
			});
		});
		checkRights();
	}

	private void checkRights() {
	}

	/**
	 * 初始化Tree
	 */
	private void initTree() {
		try {
			// On failure the error is shown later on the FX thread and the tree keeps no root.
			TreeItem<Party> root = partyTree.getRoot();
			treeParty.setRoot(root);
		} catch (MException e) {
			Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));
			logger.error(e, e);
		}
	}

	/***
	 * ui绑定
	 */
	private void bingUI() {

		// Every text edit re-runs the pd filter through accModel.
		txtSearch.textProperty().addListener(accModel);

		txtSearch.disableProperty().bind(Bindings.createBooleanBinding(()->{
             if (treeParty.getSelectionModel().selectedItemProperty().isNull().getValue())
            	return true;
             return false;
        }, treeParty.getSelectionModel().selectedItemProperty()));

		// 过滤输入大于32个字符
		txtSearch.setTextFormatter(new MxFormatter(32));
		// Keeps the search field disabled while no tree item is selected; it re-evaluates whenever
		// the selection changes.
		txtSearch.disableProperty().bind(Bindings.createBooleanBinding(
				() -> treeParty.getSelectionModel().selectedItemProperty().isNull().getValue(),
				treeParty.getSelectionModel().selectedItemProperty()));

		// Clicks with no selection, or on the node already loaded, are ignored, so clicking the
		// same party again does not query it again.
		treeParty.setOnMouseClicked(event -> {
			// 在节点点击时才开始加载账户
			if (treeParty.getSelectionModel().getSelectedItem() == null
					|| selectTreeParty == treeParty.getSelectionModel().getSelectedItem()) {
				return;
			}
			onItemClicked(treeParty.getSelectionModel().getSelectedItem());
		});
	}

	/**
	 * 右键刷新组织结构
	 */
	@FXML
	private void rightRefresh() {
		// refreshTree handles its own MException, so this catch only satisfies the declared throws
		// clause.
		try {
			refreshTree();
		} catch (MException e) {
			logger.error(e, e);
		}
	}

	/**
	 * 复制
	 */
	@FXML
	private void copy() {
		// Copies the table's contents together with the column headers.
		TableUtils.copyContentWithHead(tableAccount);
	}

	// 点击Tree机构查询账户列表
	private void onItemClicked(TreeItem<Party> item) {
		// Stored before querying because update() and refreshTree re-query from selectTreeParty.
		selectTreeParty = item;
		query(selectTreeParty.getValue().getId());
	}

	/**
	 * 根据tree节点查询相应的账户信息
	 *
	 * @param partyId
	 */
	private void query(String partyId) {
			try {
				// 根据当前选中的机构查询账户信息
				Party party = treeParty.getSelectionModel().getSelectedItem().getValue();
                // The party is read from the tree's current selection.
                if (party == null) return;
				List<Account> list = new ArrayList<>();

				// Two requests, one with GET_ONE and one with GET_OFFSPRING; their results are
				// concatenated in the order returned.
				list.addAll(accountMng.getAccountListByParty(party.getId(), PCommon.AssignType.ALL,
						PHierarchy.GetExtAccntIdsViaPartyReq.Option.GET_ONE));
				list.addAll(accountMng.getAccountListByParty(party.getId(), PCommon.AssignType.ALL,
						PHierarchy.GetExtAccntIdsViaPartyReq.Option.GET_OFFSPRING));
				filterList.clear();
				List<String> listIds = new LinkedList<>();
				// Creator and updater ids are gathered so that their names are fetched in one
				// batch, which the creator and updater columns then read through
				// userMng.getUserName.
				list.forEach(item -> { filterList.add(item); listIds.add(item.getCreator()); listIds.add(item.getUpdater()); });
				// 批量读取名称
				userMng.queryUserNameMap(listIds);
				//查询账户状态
				reloadStatus(filterList);
				mlist.clear();
				mlist.update(filterList, pd);
				// Sorts by the number after the first character of the id, largest first: for "A3"
				// and "A12", 3 < 12 returns 1, so "A12" comes first. Equal numbers return -1.
				Collections.sort(mlist.getList(), (Account o1, Account o2) -> {
					if (Integer.parseInt(o1.getId().substring(1)) < Integer.parseInt(o2.getId().substring(1))) {
						return 1;
					}
					return -1;
				});

				// If the user has sorted by a column, this reapplies that order over the id order.
				tableAccount.sort();
				tableAccount.refresh();
			} catch (MException e) {
				// query is called from the FX thread, so the alert is shown directly.
				alert.alert(Alert.AlertType.ERROR, e.getMessage());
				logger.error(e, e);
			}
	}

	/**
	 * 查询账户状态
	 *
	 * @param filterList
	 *            过滤之后的账户列表
	 */
	private synchronized void reloadStatus(ObservableList<Account> filterList) {
		// synchronized so the change listener and query do not run status lookups at the same
		// time; the refresh is posted with runLater so it happens on the FX thread whichever
		// thread called.
		try {
			accountMng.queryLoginStatus(filterList);
		} catch (MException e) {
			logger.error(e, e);
		}
		Platform.runLater(() -> tableAccount.refresh());
	}

	/**
	 * // 重新选择时判断按钮是否可用
	 *
	 * @param selectTableAccount
	 * @param updateFlag
	 * @param historyFlag
	 */
	private void rebuildFlagBtn(Account selectTableAccount, Label updateFlag, Label historyFlag) {
		// 只有CCS市场组的账户可以发起变更和查看变更历史
		if (Objects.equals("CCS", MarketUtils.findMarketGrp(selectTableAccount.getSecExc()))) {
			// 对于CCS
			updateFlag.setDisable(false);
			historyFlag.setDisable(false);
		} else {
			updateFlag.setDisable(true);
			historyFlag.setDisable(true);
		}
	}

	/**
	 * 初始化表单的信息
	 */
	private void createTableView() {
		// An empty label replaces the table's default empty-content text.
		tableAccount.setPlaceholder(new Label());
		TableUtils.initValueFactory(tableAccount);
		// Broker name found by scanning counterMng.getBroker() for a matching broker id; with no
		// match the cell shows an empty string. The value is built once per request and does not
		// follow later changes to the broker list.
		brokerId.setCellValueFactory(data -> {
			SimpleStringProperty name = new SimpleStringProperty("");
			Account account = data.getValue();
			for (TradeCounter item : counterMng.getBroker()) {
				if (item.getBrokerId().equals(account.getBrokerId())) {
					name.setValue(item.getBrokerName());
					break;
				}
			}
			return name;
		});
		// Platform name is searched only among the counters of the account's own broker, matched
		// by trade platform id.
		tradePlatformId.setCellValueFactory(data -> {
			SimpleStringProperty name = new SimpleStringProperty("");
			Account account = data.getValue();
			for (TradeCounter item : counterMng.getTradeCounterList(account.getBrokerId())) {
				if (item.getId().equals(account.getTradePlatformId())) {
					name.setValue(item.getName());
					break;
				}
			}
			return name;
		});

		// Binding to the account's flag property makes the cell redraw when the status changes;
		// FlagTableCell decides the text shown.
		flag.setCellValueFactory(data -> data.getValue().flagProperty());
        flag.setCellFactory(data -> new FlagTableCell<>());

		neeqFlag.setCellValueFactory(data -> data.getValue().neeqFlagProperty());
        neeqFlag.setCellFactory(data -> new NeeqFlagTableCell<>());

		otcFlag.setCellValueFactory(data -> data.getValue().otcFlagProperty());
        otcFlag.setCellFactory(data -> new OtcFlagTableCell<>());

		// Names come from the map loaded in batch by query; ids not yet loaded resolve through
		// userMng.getUserName.
		creator.setCellValueFactory(data -> userMng.getUserName(data.getValue().getCreator()));
		updater.setCellValueFactory(data -> userMng.getUserName(data.getValue().getUpdater()));
		colOpera.setCellFactory(data -> new OperaCell(stage, tableAccount));
		// The table shares mlist's list, so query and accModel change the rows by updating mlist
		// rather than calling setItems again.
		tableAccount.setItems(mlist.getList());
	}

	/**
	 * 查看变更历史
	 */
	private void history() {
		// The selected row is copied into a new Account from the factory, so the dialog gets a
		// separate object from the one the table shows.
		Account item = tableAccount.getSelectionModel().getSelectedItem();
		Account account = af.create();
		account.update(item);
		AccountChangeHistoryDialog obj = of.create(AccountChangeHistoryDialog.class);
		// set parameter account
		obj.setAccount(account);
		MxDialog dialog = df.create(obj, "变更历史");
		dialog.setBtnText(ButtonType.CANCEL, "关闭");
		dialog.launch();
	}

	/**
	 * 发起变更
	 */
	private void update() {
		// Uses the table selection, which OperaCell sets to the clicked row just before calling
		// this method.
		Account item = tableAccount.getSelectionModel().getSelectedItem();
		Account account = af.create();
		account.update(item);
        ChangeAccountDialog obj = of.create(ChangeAccountDialog.class);
		// 传递obj对象
		obj.setAccountUpdate(account);
		MxDialog dialog = df.create(obj, "发起变更");
		dialog.setBtnText(ButtonType.CANCEL, "关闭");
		// Only the CANCEL button is hidden, so the dialog's other buttons are the ones left to
		// close it.
		dialog.getButton(ButtonType.CANCEL).setVisible(false);
		dialog.launch();
		// 回来之后刷新所有数据
		query(selectTreeParty.getValue().getId());
	}

	// 刷新按钮监听
	@FXML
	private void refreshTree() throws MException {
		try {
			// The rebuilt root replaces the old tree and is expanded so its children are visible.
			TreeItem<Party> root = partyTree.refresh();
			treeParty.setRoot(root);
			root.setExpanded(true);
            // Before any party has been chosen there is nothing to reselect or query.
            if (selectTreeParty == null)  return;
			treeParty.getSelectionModel().select(selectTreeParty);
			query(selectTreeParty.getValue().getId());
			tableAccount.refresh();
		} catch (MException e) {
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
			logger.error(e, e);
		}
	}

	// 交易所状态table
	private class FlagTableCell<S, T> extends TableCell<Account, T> {
		Account accnt;

		@Override
		protected void updateItem(T item, boolean empty) {
			super.updateItem(item, empty);
			// Empty cells are cleared because cells are reused for other rows and would otherwise
			// keep old text and tooltips.
			if (empty) {
				setText(null);
				setGraphic(null);
                setTooltip(null);
			} else {
				// The account is taken from the row, since the cell item alone lacks the login
				// error info.
				accnt = Account.class.cast(getTableRow().getItem());
                if (accnt == null) return;
				Tooltip tooltip = new Tooltip();
				if (accnt.getFlag() != null) {
					// For a listed code with non-empty error info, a status value "V" and info "E"
					// give the text "V(E)"; otherwise the value is shown alone.
					if (ERROR_MSG_LIST.contains(accnt.getFlag().getRaw())
							&& !StringUtils.isEmpty(accnt.getLoginErrorInfo())) {
						tooltip.setText(accnt.getFlag().getValue() + "(" + accnt.getLoginErrorInfo() + ")");
					} else {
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

	//新三板状态table
	private class NeeqFlagTableCell<S, T> extends TableCell<Account, T> {
		Account accnt;

		@Override
		protected void updateItem(T item, boolean empty) {
			super.updateItem(item, empty);
			if (empty) {
				setText(null);
				setGraphic(null);
                setTooltip(null);
			} else {
				accnt = Account.class.cast(getTableRow().getItem());
                if (accnt == null) return;
				Tooltip tooltip = new Tooltip();
				// Accounts without NEEQ enabled show a blank cell with no tooltip, whatever their
				// NEEQ flag.
				if (!accnt.isNeeqEnable() ) {
					tooltip = null;
					setTooltip(tooltip);
					setText("");
					return;
				}
				if (accnt.getNeeqFlag() != null) {
					// Error info is appended only for the raw code "X006", in the same
					// "value(info)" form.
					if ("X006".equals(accnt.getNeeqFlag().getRaw())
							&& !StringUtils.isEmpty(accnt.getNewLoginErrorInfo())) {
						tooltip.setText(accnt.getNeeqFlag().getValue() + "(" + accnt.getNewLoginErrorInfo() + ")");
					} else {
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

	//其他状态table
	private class OtcFlagTableCell<S, T> extends TableCell<Account, T> {
		Account accnt;

		@Override
		protected void updateItem(T item, boolean empty) {
			super.updateItem(item, empty);
			if (empty) {
				setText(null);
				setGraphic(null);
                setTooltip(null);
			} else {
				accnt = Account.class.cast(getTableRow().getItem());
                if (accnt == null) return;
				Tooltip tooltip = new Tooltip();
				// Same rules as the NEEQ cell, but using the other-venue flag, enable switch and
				// error info.
				if (!accnt.isOtcEnable()) {
					tooltip = null;
					setTooltip(tooltip);
					setText("");
					return;
				}
				if (accnt.getOtcFlag() != null) {
					if ("X006".equals(accnt.getOtcFlag().getRaw())
							&& !StringUtils.isEmpty(accnt.getOtcLoginErrorInfo())) {
						tooltip.setText(accnt.getOtcFlag().getValue() + "(" + accnt.getOtcLoginErrorInfo() + ")");
					} else {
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

	// 操作
	private class OperaCell extends TableCell<Account, String> {
		/**
		 * One HBox and pair of labels per cell, reused across updateItem calls as the cell moves
		 * between rows.
		 */
		final HBox paddedLabel = new HBox();
		final Label updateLab = new Label("发起变更");
		final Label historyLab = new Label("变更历史");

		OperaCell(Stage stage, TableView table) {
			paddedLabel.setSpacing(20);
			updateLab.setStyle("-fx-cursor:hand;");
			updateLab.getStyleClass().add("text-blue");
			historyLab.setStyle("-fx-cursor:hand;");
			historyLab.getStyleClass().add("text-blue");

			paddedLabel.getChildren().add(updateLab);
			paddedLabel.getChildren().add(historyLab);

			// 发起变更
			updateLab.setOnMousePressed(new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent mouseEvent) {
					// Selects the clicked row first because update() reads the account from the
					// table selection.
					table.getSelectionModel().select(getTableRow().getIndex());
					update();
				}

			});
			// 变更历史
			historyLab.setOnMousePressed(new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent mouseEvent) {
					// Same selection step as for the change label, because history() also reads
					// the selected row.
					table.getSelectionModel().select(getTableRow().getIndex());
					history();
				}

			});
		}

		@Override
		protected void updateItem(String item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				// Only the two labels are shown, never the cell's string item.
				setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
				if (getTableRow() != null && getTableRow().getItem() instanceof Account) {
					Account p = getTableRow().getItem();
					// Enables or disables both labels for this row's market group each time the
					// cell is reused.
					rebuildFlagBtn(p, updateLab, historyLab);
				}
				setGraphic(paddedLabel);
			} else {
				setGraphic(null);
			}
		}
	}
}
