/*
 * Manages the account groups of the party picked in the tree on the left. The tree root comes from
 * PartyTreeModel, and picking a party loads that party's groups into filterList. The search box
 * then narrows filterList into mlist, which is the list the table shows. Add and update open
 * dialogs and, after OK, reload the table and reselect the saved group; delete asks for
 * confirmation, calls the API and reloads. selectTreeParty and selectTableAccountGroup carry the
 * current choices across these reloads, so query can restore the table selection afterwards.
 */
package cms.tmx.manage.parts;

import cms.tmx.api.mng.IAccountGrpApi;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.AccountGroup;
import cms.tmx.entity.Party;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.models.AccountGrpMngServiceImpl;
import cms.tmx.manage.models.PartyTreeModel;
import cms.tmx.manage.models.UserMngServiceImpl;
import cms.tmx.rights.IUiRightService;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("unchecked")
public class AccountGrpMngPart extends MxPart {

	@Inject
	private PartyTreeModel partyTree;

	@FXML
	private Button btnQuery;

	@FXML
	private Button btnUpdate;

	@FXML
	private Button btnDelete;

	@FXML
	private Button btnAdd;

	@FXML
	private TreeView<Party> treeParty;

	@FXML
	private TableView<AccountGroup> tableAccountGrp;

	@FXML
	private TextField txtSearch;

	@Inject
	private DialogFactory df;

	@Inject
	private AccountGrpMngServiceImpl accountGrpMng;

	@Inject
	private IAccountGrpApi accountGrpApi;

	@Inject
	private MObjFactory of;

	@Inject
	private MxAlert alert;

	@Inject
	private IUiRightService model;
	@FXML
	private TableColumn<AccountGroup, String> creator;

	@FXML
	private TableColumn<AccountGroup, String> lastUpdater;

	@Inject
	private UserMngServiceImpl userMng;

	/**
	 * Last group picked in the table or returned by a dialog, which query reselects after each
	 * reload; it is cleared when another party is clicked and after a delete.
	 */
	private AccountGroup selectTableAccountGroup;

	/**
	 * Party whose groups are on show; the click handler compares it by identity to skip reloading
	 * the same item.
	 */
	private TreeItem<Party> selectTreeParty;

	private static final String IS_DELETE = "是否确认删除该账户组";
	private static final Logger logger = LogManager.getLogger(AccountGrpMngPart.class);

	/**
	 * Filtered list that backs the table (bound in createTableView); it is rebuilt from filterList
	 * through pd.
	 */
	private MxList<AccountGroup> mlist = new MxList<>();

	/**
	 * Every group of the current party before filtering, refilled by each query.
	 */
	private ObservableList<AccountGroup> filterList = FxUtils.newList();

	/**
	 * Keeps groups whose name contains the trimmed search text, so empty text matches every group;
	 * e.g. " ab " becomes "ab" and matches "cab".
	 */
	private Predicate<AccountGroup> pd = account -> {
		String idName = txtSearch.getText().trim();
		if (account.getName().contains(idName))
			return true;
		return false;
	};

	/**
	 * Runs on every search text change: it refilters the full list and reapplies the table's sort
	 * order.
	 */
	private InvalidationListener accModel = ob -> {
		mlist.update(filterList, pd);
		tableAccountGrp.sort();
	};

	@FXML
	public void initialize() {
		// createTableView must bind mlist's list before any query fills it, and initTree must set
		// the root before the deferred select(0) reads it.
		createTableView();
		bingUI();
		initTree();
		// The first selection and query are deferred to the FX thread; with no tree root
		// nothing is selected and the table stays empty.
		Platform.runLater(() -> {
			if (treeParty.getRoot() == null)
				return;
			treeParty.getSelectionModel().select(0);
			selectTreeParty = treeParty.getSelectionModel().getSelectedItem();
			query(selectTreeParty.getValue().getId());
		});
		checkRights();
	}

	private void checkRights() {
		model.registerCheck(btnAdd, "addAccountGrpControl");
		model.registerCheck(btnUpdate, "updateAccountGrpControl");
		model.registerCheck(btnDelete, "deleteAccountGrpControl");
		model.registerCheck(btnQuery, "queryAccountGrpControl");
	}

	/**
	 * On MException no root is set, so the deferred first selection in initialize returns early;
	 * the alert is posted to the FX thread with runLater.
	 */
	private void initTree() {
		try {
			TreeItem<Party> root = partyTree.getRoot();
			treeParty.setRoot(root);
		} catch (MException e) {
			Platform.runLater(() -> alert.alert(AlertType.ERROR, e.getMessage()));
			logger.error(e, e);
		}

	}

	private void bingUI() {
		txtSearch.textProperty().addListener(accModel);
		// The search box stays disabled until a party is selected, because a query needs a
		// selected party.
		txtSearch.disableProperty().bind(Bindings.createBooleanBinding(() -> {
			if (treeParty.getSelectionModel().selectedItemProperty().isNull().getValue())
				return true;
			return false;
		}, treeParty.getSelectionModel().selectedItemProperty()));
		txtSearch.setTextFormatter(new MxFormatter(32));
		txtSearch.disableProperty().bind(Bindings.createBooleanBinding(()
				-> treeParty.getSelectionModel().selectedItemProperty().isNull().getValue(),
				treeParty.getSelectionModel().selectedItemProperty()));
		btnUpdate.disableProperty().bind(tableAccountGrp.getSelectionModel().selectedItemProperty().isNull());
		btnDelete.disableProperty().bind(tableAccountGrp.getSelectionModel().selectedItemProperty().isNull());
		btnAdd.disableProperty().bind(treeParty.getSelectionModel().selectedItemProperty().isNull());
		// Ignores clicks that leave no selection or hit the party already shown; otherwise it
		// drops the remembered group, which belongs to the old party, and loads the new one.
		treeParty.setOnMouseClicked(event -> {
			if (treeParty.getSelectionModel().getSelectedItem() == null
					|| selectTreeParty == treeParty.getSelectionModel().getSelectedItem())
				return;
			selectTableAccountGroup = null;
			onItemClicked(treeParty.getSelectionModel().getSelectedItem());
		});
		// Only non-null selections are recorded, so clearing the table selection during a reload
		// keeps the last group for reselection.
		tableAccountGrp.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue != null) {
				selectTableAccountGroup = tableAccountGrp.getSelectionModel().getSelectedItem();
			}
		});
	}

	@FXML
	private void rightRefresh() {
		try {
			refreshTree();
		} catch (MException e) {
			logger.error(e, e);
		}
	
	}

	@FXML
	private void copy() {
		TableUtils.copyContentWithHead(tableAccountGrp);
	}

	private void onItemClicked(TreeItem<Party> item) {
		selectTreeParty = item;
		query(selectTreeParty.getValue().getId());
	}

	/**
	 * Reads the party from the tree's current selection, refills filterList, then rebuilds mlist
	 * with the current search filter. The creator and last-updater ids of every group are passed
	 * to userMng before the refresh that the name columns read from.
	 */
	private void query(String partyId) {
		try {
			Party party = treeParty.getSelectionModel().getSelectedItem().getValue();
			if (party == null)
				return;
			List<AccountGroup> listGrp = accountGrpMng.getAccountGrpListByParty(party.getId());
			filterList.clear();
			List<String> listIds = new LinkedList<>();
			listGrp.forEach(item -> {
				filterList.add(item);
				listIds.add(item.getCreator());
				listIds.add(item.getLastUpdater());
			});
			userMng.queryUserNameMap(listIds);
			mlist.clear();
			mlist.update(filterList, pd);
			// Sorts by the integer after the first two characters of the id, largest first; e.g.
			// ids "AG12" and "AG3" compare 12 against 3, so "AG12" comes first. Every id needs at
			// least two leading characters followed by digits, or parseInt throws.
			Collections.sort(mlist.getList(), (AccountGroup o1, AccountGroup o2) -> {
				if (Integer.parseInt(o1.getId().substring(2)) < Integer.parseInt(o2.getId().substring(2)))
					return 1;
				else
					return -1;
			});
			// Forces the cells to re-read their values, including the user names resolved above.
			tableAccountGrp.refresh();
			if (selectTableAccountGroup != null) {
				tableAccountGrp.getSelectionModel().select(selectTableAccountGroup);
			}
		} catch (MException e) {
			Platform.runLater(() -> alert.alert(AlertType.ERROR, e.getMessage()));
			logger.error(e, e);
		}

	}

	private void createTableView() {
		addViwer(tableAccountGrp);
		// An empty label replaces the default placeholder text shown when the table has no rows.
		tableAccountGrp.setPlaceholder(new Label());
		TableUtils.initValueFactory(tableAccountGrp);
		// The creator and last-updater columns show names looked up from stored user ids instead
		// of the raw ids that the generic value factory would give.
		creator.setCellValueFactory(cellData ->  userMng.getUserName(cellData.getValue().getCreator()));
		lastUpdater.setCellValueFactory(cellData -> userMng.getUserName(cellData.getValue().getLastUpdater()));
		tableAccountGrp.setItems(mlist.getList());
	}

	@FXML
	private void add() {
		AddAccountGrpDialog obj = of.create(AddAccountGrpDialog.class);
		TreeItem<Party> treeItem = treeParty.getSelectionModel().getSelectedItem();
		// Falls back to the root's party when nothing in the tree is selected.
		obj.setParty(treeItem == null ? treeParty.getRoot().getValue() : treeItem.getValue());
		try {
			MxDialog dialog = df.create(obj, "添加账号组");
			dialog.setBtnText(ButtonType.OK, "保存");
			dialog.setBtnText(ButtonType.CANCEL, "关闭");
			dialog.setFirstNode(obj.getTxtName());
			if (dialog.launch().equals(ButtonType.OK)) {
				// Remembers the saved group so refreshTable can select it and scroll to it after
				// the reload.
				selectTableAccountGroup = obj.getAccountGroup();
				refreshTable();
			}
		} catch (Exception e) {
			Platform.runLater(() -> alert.alert(AlertType.ERROR, e.getMessage()));
			logger.error(e, e);
		}
	}

	/**
	 * Does nothing until a party has been chosen, since groups are always loaded per party.
	 */
	private void refreshTable() {
		if (selectTreeParty == null)
			return;
		query(selectTreeParty.getValue().getId());
		tableAccountGrp.getSelectionModel().select(selectTableAccountGroup);
		tableAccountGrp.scrollTo(selectTableAccountGroup);
	}

	@FXML
	private void update() {
		UpdateAccountGrpDialog obj = of.create(UpdateAccountGrpDialog.class);
		// The dialog gets a fresh AccountGroup filled from the selected row through update, not
		// the row object itself.
		AccountGroup ag = of.create(AccountGroup.class);
		ag.update(tableAccountGrp.getSelectionModel().getSelectedItem());
		obj.setAccountGroup(ag);
		try {
			MxDialog dialog = df.create(obj, "修改账户组");
			dialog.setBtnText(ButtonType.OK, "保存");

			dialog.setBtnText(ButtonType.CANCEL, "关闭");
			dialog.setFirstNode(obj.getTxtName());
			if (dialog.launch().equals(ButtonType.OK)) {
				selectTableAccountGroup = obj.getAccountGroup();
				refreshTable();
			}
		} catch (Exception e) {
			Platform.runLater(() -> alert.alert(AlertType.ERROR, e.getMessage()));
			logger.error(e, e);
		}

	}

	@FXML
	private void delete() {
		try {
			// A false answer from the confirmation returns without deleting anything.
			if (!alert.alert(AlertType.CONFIRMATION, IS_DELETE, ""))
				return;
			// Uses the remembered group; btnDelete is enabled only while the table has a
			// selection.
			accountGrpApi.deleteAccountGrp(selectTableAccountGroup.getId());
			// Cleared before the reload so query does not try to reselect the deleted group.
			selectTableAccountGroup = null;
			if (selectTreeParty != null) {
				treeParty.getSelectionModel().select(selectTreeParty);
				query(selectTreeParty.getValue().getId());
			}

		} catch (MException e) {
			Platform.runLater(() -> alert.alert(AlertType.ERROR, e.getMessage()));
			logger.error(e, e);
		}
	}

	/**
	 * Rebuilds the tree from the model and expands the root. If a party was chosen before, it is
	 * selected again and its groups reloaded; errors are alerted and logged here instead of being
	 * thrown.
	 */
	@FXML
	private void refreshTree() throws MException {
		try {
			TreeItem<Party> root = partyTree.refresh();
			treeParty.setRoot(root);
			root.setExpanded(true);
			if (selectTreeParty == null)
				return;
			treeParty.getSelectionModel().select(selectTreeParty);
			query(selectTreeParty.getValue().getId());
		} catch (MException e) {
			Platform.runLater(() -> alert.alert(AlertType.ERROR, e.getMessage()));
			logger.error(e, e);
		}
	}

}
