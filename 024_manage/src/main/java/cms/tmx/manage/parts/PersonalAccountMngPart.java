/*
 * Shows the personal trading accounts of the party picked in a tree, with a search box, per-row
 * set and enable/disable buttons, and a login-status column. Selecting a tree node calls refresh,
 * which queries the model, keeps the full result in listCache and shows only rows passing pd
 * through mlist. It then asks accountMng for login statuses in pages. Typing in the search box
 * only re-filters the cached rows without querying again. Trade platform names come from
 * mapCounter, which a background task fills once at startup before refreshing.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.AccountStatus;
import cms.tmx.entity.Party;
import cms.tmx.entity.PersonalAccount;
import cms.tmx.entity.TradeCounter;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.models.AccountMngServiceImpl;
import cms.tmx.manage.models.PartyTreeModel;
import cms.tmx.manage.models.PersonalAccounMngModel;
import cms.tmx.manage.models.TradeCounterServiceImpl;
import cms.tmx.rights.IUiRightService;
import cms.tmx.utils.MarketUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.HBox;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PersonalAccountMngPart extends MxPart {

	private static final Logger logger = LogManager.getLogger(PersonalAccountMngPart.class);

	/* 投资者树 */
	@FXML
	private TreeView<Party> treeParty;
	/* 投资者账号列表 */
	@FXML
	private TableView<PersonalAccount> tableAccnt;
	/* 查询框 */
	@FXML
	private TextField txtSearch;
	/* 序号 */
	@FXML
	private TableColumn<String, String> index;
	/* ID */
	@FXML
	private TableColumn<PersonalAccount, String> colId;
	/* 账号 */
	@FXML
	private TableColumn<PersonalAccount, String> colAccnt;
	/* 投资者 */
	@FXML
	private TableColumn<PersonalAccount, String> colParty;
	/* 交易平台 */
	@FXML
	private TableColumn<PersonalAccount, String> colTraPlatform;
	/* 账号状态 */
	@FXML
	private TableColumn<PersonalAccount, MxNode> colStatus;
	/* 登录状态 */
	@FXML
	private TableColumn<PersonalAccount, MxNode> colLoginStaus;
	/* 操作 */
	@FXML
	private TableColumn<PersonalAccount, Object> colOpera;

	@FXML
	private Button btnAdd;

	@FXML
	private Button btnQuery;

	@Inject
	private PartyTreeModel partyTree;

	@Inject
	private DialogFactory df;

	@Inject
	private MObjFactory of;

	@Inject
	private MxAlert alert;

	@Inject
	private PersonalAccounMngModel model;

	@Inject
	private IUiRightService right;

	@Inject
	private ExecutorService exe;

	/* 表格缓存 */
	private MxList<PersonalAccount> mlist = new MxList<>();
	/* 列表缓存 */
	private ObservableList<PersonalAccount> listCache = FxUtils.newList();
	/* 交易平台缓存 */
	private Map<String, TradeCounter> mapCounter = new HashMap<String, TradeCounter>();
	/* 搜索条件 */
	private Predicate<PersonalAccount> pd = (accnt -> {
		String idName = txtSearch.getText().trim();
		if (accnt.getInvestorId().contains(idName))
			return true;
		return false;
	});
	/* 搜索监听 */
	private InvalidationListener lstSearch = (ob -> {
		Platform.runLater(() -> {
			mlist.clear();
			mlist.update(listCache, pd);
			tableAccnt.refresh();
			tableAccnt.sort();
		});
	});
	/* 账号设置权限 */
	private boolean settingFlag = true;
	/* 账号状态操作权限 */
	private boolean statusFlag = true;

	@Inject
	private TradeCounterServiceImpl counterMng;

	private static final String IS_ENABLE = "是否启用该账户";
	private static final String IS_DISABLE = "是否停用该账户";
	private static final String ALERT = "提示";

	@Inject
	private AccountMngServiceImpl accountMng;

	private static final int PAGESIZE = 100;

	@FXML
	public void initialize() {
		bind();
		initTree();
		createTable();
		checkRights();

		exe.execute(() -> {
			// A null root means initTree failed and showed an error, so the counters are not
			// loaded.
			if (treeParty.getRoot() == null) {
				return;
			}
			try {
				List<TradeCounter> list = counterMng.getTradeCounterList();
				// mapCounter is written only here on the FX thread, and the follow-up refresh lets
				// the platform column pick up the names.
				Platform.runLater(() -> {
					list.forEach(tc -> mapCounter.put(tc.getId(), tc));
					// 刷新列表
					refresh();
				});
			} catch (MException e) {
				logger.error(e, e);
			}
		});
	}

	/**
	 * @Description: 初始化账户树
	 * @Param: []
	 * @Return: void
	 */
	private void initTree() {
		try {
			TreeItem<Party> root = partyTree.getRoot();
			treeParty.setRoot(root);
			// Selecting index 0 fires the listener added in bind, which loads the root party's
			// accounts.
			treeParty.getSelectionModel().select(0);
		} catch (MException e) {
			alert.alert(AlertType.ERROR, e.getMessage());
			logger.error(e, e);
		}
	}

	/**
	 * @Description: 绑定
	 * @Param: []
	 * @Return: void
	 */
	private void bind() {
		txtSearch.textProperty().addListener(lstSearch);
		treeParty.getSelectionModel().selectedItemProperty().addListener((InvalidationListener) (item -> refresh()));
	}

	/**
	 * @Description: 权限检查
	 * @Param: []
	 * @Return: void
	 */
	private void checkRights() {
		/* 查询 */
		right.registerCheck(btnQuery, "queryPersonalAccountControl");
		/* 新增 */
		right.registerCheckAll(btnAdd, "addPersonalAccountControl");
		/* 账号状态设置-启用/禁用 */
		statusFlag = right.registerCheck("enablePersonalAccountControl");
		/* 账号设置-修改 */
		settingFlag = right.registerCheck("updatePersonalAccountControl", "lookPersonalAccountBasic", "savePersonalAccountBasic");
	}

	/**
	 * @Description: 展示表格
	 * @Param: []
	 * @Return: void
	 */
	private void createTable() {
		TableUtils.isAuto(index);

		colId.setCellValueFactory(data -> data.getValue().idProperty());

		colAccnt.setCellValueFactory(data -> data.getValue().investorIdProperty());

		// 投资者
		colParty.setCellValueFactory(data -> {
			String partyId = data.getValue().getPartyId();
			// The party name is resolved from the tree model's map; an account whose party is not
			// in the map shows an empty name.
			Party party = partyTree.getMap().get(partyId);
			StringProperty name = new SimpleStringProperty();
			name.setValue((party != null) ? party.getName() : "");
			return name;
		});

		// 交易平台
		colTraPlatform.setCellValueFactory(data -> {
			StringProperty name = new SimpleStringProperty();
			PersonalAccount accnt = data.getValue();
			TradeCounter counter = mapCounter.get(accnt.getTraPlatform());
			name.setValue((counter != null) ? counter.getName() : "");
			return name;
		});

		// 账户状态
		colStatus.setCellValueFactory(data -> data.getValue().statusProperty());

		colLoginStaus.setCellValueFactory(data -> data.getValue().loginStatusProperty());

		colOpera.setCellValueFactory(data -> setOperate(data.getValue()));

		tableAccnt.setItems(mlist.getList());
	}

	/**
	 * @Description: 添加操作按钮
	 * @Param: [accnt]
	 * @Return: javafx.beans.property.ReadOnlyObjectWrapper<java.lang.Object>
	 */
	private ReadOnlyObjectWrapper<Object> setOperate(PersonalAccount accnt) {
		HBox box = new HBox();
		box.setSpacing(10);
		box.setAlignment(Pos.CENTER);

		if (settingFlag) {
			Button btnSet = new Button("设置");
			btnSet.getStyleClass().add("btnOperation");
			btnSet.setOnAction(event -> update(accnt));
			box.getChildren().addAll(btnSet);
		}

		if (statusFlag) {
			Button btnStatus = new Button("");
			btnStatus.getStyleClass().add("btnOperation");
			boolean isEnable = "启用".equals(accnt.getStatus().getValue());
			btnStatus.setText(isEnable ? "停用" : "启用");
			btnStatus.setOnAction(event -> enable(accnt, !isEnable));
			box.getChildren().addAll(btnStatus);
		}

		return new ReadOnlyObjectWrapper<Object>(box);
	}

	/**
	 * Selects the row first so the user sees which account the confirmation refers to. The model's
	 * result message is shown, and refresh then reloads the rows so the status and button text
	 * update.
	 */
	public void enable(PersonalAccount accnt, boolean isEnable) {
		tableAccnt.getSelectionModel().select(accnt);
		String prompt = (isEnable) ? IS_ENABLE : IS_DISABLE;
		if (alert.alert(AlertType.CONFIRMATION, prompt, ALERT)) {
			try {
				String result = model.enablePersonalAccnt(accnt, isEnable);
				alert.alert(AlertType.INFORMATION, result);
				refresh();
			} catch (MException e) {
				alert.alert(AlertType.ERROR, e.getMessage());
				logger.error(e, e);
			}
		}
	}

	/**
	 * @Description: 根据党建树上的投资者信息查询信息
	 * @Param: []
	 * @Return: void
	 */
	@FXML
	public void refresh() {
		try {
			TreeItem<Party> item = treeParty.getSelectionModel().getSelectedItem();
			// Throws if nothing is selected in the tree, because item is dereferenced without a
			// check.
			List<PersonalAccount> list = model.query(item.getValue().getId());
			// listCache must hold the full query result before mlist is rebuilt, because the
			// search listener filters from listCache alone.
			listCache.setAll(list);
			mlist.clear();
			mlist.update(listCache, pd);
			// reloadStatus changes the login status on the same account objects the table shows,
			// so no list rebuild is needed afterwards.
			reloadStatus(list);

			tableAccnt.refresh();
		} catch (MException e) {
			logger.error(e, e);
		}
	}

	/**
	* @Description: 刷新帐号状态
	* @Param: [list]
	* @Return: void
	*/
	private synchronized void reloadStatus(List<PersonalAccount> list) {
		// Accounts are split by market group, and only the CCS and FUTURES groups are queried.
		// Accounts in any other group keep their current login status.
		List<String> listCcs = new LinkedList<String>();
		List<String> listFut = new LinkedList<String>();
		list.forEach(accnt -> {
			if ("CCS".equals(MarketUtils.findMarketGrp(accnt.getSecExc()))) {
				listCcs.add(accnt.getInvestorId());
			} else if ("FUTURES".equals(MarketUtils.findMarketGrp(accnt.getSecExc()))) {
				listFut.add(accnt.getInvestorId());
			}
		});
		Map<String, AccountStatus> map = new HashMap<String, AccountStatus>();
		if (!listCcs.isEmpty()) {
			List<AccountStatus> ccsList = getLoginStatusByIds(listCcs, "CCS");
			ccsList.forEach(status -> map.put(status.getInvestorId(), status));
		}
		if (!listFut.isEmpty()) {
			List<AccountStatus> ctpList = getLoginStatusByIds(listFut, "FUTURES");
			ctpList.forEach(status -> map.put(status.getInvestorId(), status));
		}
		// When neither query returned anything, all login statuses are left unchanged, including
		// stale ones.
		if (map.isEmpty()) {
			return;
		}
		for (PersonalAccount accnt : list) {
			AccountStatus status = map.get(accnt.getInvestorId());
			if (status == null) {
				// An account missing from the returned statuses gets its login status cleared to
				// an empty raw value.
				accnt.getLoginStatus().setRaw("");
				continue;
			}
			accnt.getLoginStatus().setRaw(status.getStatus().getRaw());
		}
		// The table repaint is posted to the FX thread.
		Platform.runLater(() -> tableAccnt.refresh());
	}

	/**
	 * Queries login statuses in pages of PAGESIZE ids. With 250 ids, end goes 100, 200, 250,
	 * giving the sublists [0,100), [100,200) and [200,250), and the loop stops when end reaches
	 * size. If a page fails, the error is shown and the pages already fetched are returned.
	 */
	private List<AccountStatus> getLoginStatusByIds(List<String> listId, String marketGrp) {
		int size = listId.size();
		int start = 0;
		int end = 0;
		List<AccountStatus> listStatus = new LinkedList<AccountStatus>();
		try {
			do {
				end += PAGESIZE;
				// Clamps the last page so subList never runs past the end of the list.
				end = end < size ? end : size;
				List<String> list = new LinkedList<String>();
				// The page is copied into its own list rather than passing a subList view of
				// listId.
				list.addAll(listId.subList(start, end));
				listStatus.addAll(this.accountMng.getLoginStatus(marketGrp, list));
				start = end;
			} while (end != size);
		} catch (MException e) {
			logger.error(e, e);
			alert.alert(AlertType.ERROR, e.getMessage());
		}
		return listStatus;
	}

	/**
	 * @Description: 新增账户
	 * @Param: []
	 * @Return: void
	 */
	@FXML
	public void add() {
		AddPersonalAccountDialog obj = of.create(AddPersonalAccountDialog.class);
		TreeItem<Party> treeItem = treeParty.getSelectionModel().getSelectedItem();
		// With no tree selection, the new account defaults to the root party.
		obj.setParty((treeItem == null) ? treeParty.getRoot().getValue() : treeItem.getValue());
		MxDialog dialog = df.create(obj, "新增账号");
		dialog.setBtnText(ButtonType.CANCEL, "关闭");
		// The cancel button is relabelled and then hidden, so the dialog is closed through its own
		// controls.
		dialog.getButton(ButtonType.CANCEL).setVisible(false);
		dialog.launch();

		// A non-empty account id after launch returns means an account was created; otherwise
		// nothing is reloaded.
		String accountId = obj.getAccountId();
		if (accountId != null && !accountId.isEmpty()) {
			refresh();
			// After the refresh the new account is looked up by id in the filtered list. If the
			// search text hides it, nothing is selected.
			tableAccnt.getItems().stream().filter(item -> item.getId().equals(accountId)).findFirst().ifPresent(tableAccnt.getSelectionModel()::select);
		}
	}

	/**
	 * @Description: 修改账户
	 * @Param: [accnt]
	 * @Return: void
	 */
	private void update(PersonalAccount accnt) {
		tableAccnt.getSelectionModel().select(accnt);
		// The dialog edits a separate PersonalAccount filled from the row through update, not the
		// row object itself. The table rows are reloaded by refresh after the dialog closes,
		// whatever the outcome.
		PersonalAccount account = new PersonalAccount();
		account.update(accnt);
		UpdatePersonalAccountDialog obj = of.create(UpdatePersonalAccountDialog.class);
		TreeItem<Party> treeItem = treeParty.getSelectionModel().getSelectedItem();
		obj.setParty((treeItem == null) ? treeParty.getRoot().getValue() : treeItem.getValue());
		obj.setPersonalAccount(account);
		MxDialog dialog = df.create(obj, "修改账号");
		dialog.setBtnText(ButtonType.CANCEL, "关闭");
		dialog.getButton(ButtonType.CANCEL).setVisible(false);
		dialog.launch();
		refresh();
	}

	@FXML
	public void rightRefresh() {
		refresh();
	}

	@FXML
	public void copy() {
		TableUtils.copyContentWithHead(tableAccnt);

	}

}
