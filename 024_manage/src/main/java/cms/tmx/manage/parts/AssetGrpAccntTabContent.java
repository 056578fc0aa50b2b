/*
 * Lets the user choose which accounts belong to the asset group held by AssetGrpMngModel, browsing
 * accounts party by party in an organisation tree. initialize fetches the tree and the root
 * party's accounts on the executor, then shows them on the FX thread. Each later tree click
 * reloads the table through query, loadAccounts and show. show ticks accounts already in the group
 * and seeds setAccnts with their ids; check-box clicks add or remove ids and raise the save flag,
 * and save sends setAccnts to AssetGrpMngServiceImpl. The save flag guards tree navigation, so
 * unsaved ticks are only dropped after the user confirms.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxTabContent;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.common.PCommon;
import cms.tmx.datatype.proto.hierarchy.PHierarchy;
import cms.tmx.entity.Account;
import cms.tmx.entity.Party;
import cms.tmx.entity.factory.PartyFactory;
import cms.tmx.entity.trade.AssetGrp;
import cms.tmx.javafx.MxList;
import cms.tmx.manage.models.AccountMngServiceImpl;
import cms.tmx.manage.models.AssetGrpMngModel;
import cms.tmx.manage.models.AssetGrpMngServiceImpl;
import cms.tmx.manage.models.PartyTreeModel;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.util.Duration;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AssetGrpAccntTabContent extends MxTabContent{
	private static final String SURE_NOT_SAVE = "账户授权已发生修改，是否确认不保存";

	private static final String ALERT = "提示";

	@FXML private TextField txtSearch;
	@FXML private TreeView<Party> treeParty;
	@FXML private TableView<Account> tableAccnt;
	@FXML private TableColumn<Account, String> index;
	@FXML private TableColumn<Account, Boolean> select;
	@FXML private Label labSuccess;
	@FXML public Button btnSave;

	@Inject private AssetGrpMngModel assetGrpMngModel;
	@Inject private AccountMngServiceImpl accountMng;
	@Inject private PartyTreeModel partyTree;
	@Inject private MxAlert mAlert;
	@Inject private ExecutorService exe;
	@Inject private PartyFactory pFactory;

	/**
	 * Last account clicked in the table; show reselects it after every reload, so the selection
	 * survives a party switch.
	 */
	private Account selectTableAccnt;
	private Party selectTreeParty;
	private AssetGrp selectAssetGrp;
	/**
	 * Tree item to return to when the user refuses to discard unsaved changes.
	 */
	private TreeItem<Party> oldSelectParty;

	/**
	 * Drives the disable binding of every row check box; while it is true the boxes stay editable.
	 */
	private BooleanProperty canUpdate = new SimpleBooleanProperty(true);
	/**
	 * Dirty flag: set by any check-box click, cleared by a successful save or a confirmed discard.
	 */
	private BooleanProperty save = new SimpleBooleanProperty(false);
	private MxList<Account> mlist = new MxList<Account>();
	/**
	 * Full unfiltered result of the last load; mlist holds only the subset that passes pd.
	 */
	private List<Account> filterList = new LinkedList<>();
	private static final Logger logger =  LogManager.getLogger(ProductRelateAccountTabContent.class);
	/**
	 * Ids sent on save. query clears the list, show rebuilds it from the group's stored ids, and
	 * checkBoxSelected edits it.
	 */
	private List<String> setAccnts = new LinkedList<>();
	@Inject private AssetGrpMngServiceImpl assetGrpMng;
	private static final String ERROR_ASSETGRP_UNRIGISTERED = "资产组已停用";
	private static final String ERROR_ASSETGRP_NOT_EXIST =  "资产组不存在";


	@FXML
	public void initialize() {
		// Read first because show compares each loaded account with this group's asset unit ids.
		selectAssetGrp = assetGrpMngModel.getCommonAssetGrp();
		labSuccess.setVisible(false);
		TreeItem<Party> root  = initRoot();
		createTableView();
		bind();

		//加载机构树
		// The tree and the first query are fetched on the executor, then shown on the FX thread,
		// where a failed fetch is reported.
		exe.execute(() -> {
			try {
				List<Account> loaded = loadAccounts(partyTree.getRoot().getValue().getId());
				Platform.runLater(() -> {
					initTree(root);
					show(loaded);
				});
			} catch (MException e) {
				Platform.runLater(() -> {
					initTree(root);
					mAlert.alert(AlertType.ERROR, e.getMessage());
				});
				logger.error(e,e);
			}
		});

	}


	private TreeItem<Party> initRoot(){
		TreeItem<Party> root = new TreeItem<>();
		Party party = pFactory.create();
		root.setValue(party);
		treeParty.setRoot(root);
		return root;
	}

	private void initTree(TreeItem<Party> root) {
		try {
			// Copies the fetched root party into the placeholder made by initRoot and attaches its
			// children, so the tree gains content without its root being replaced.
			root.getValue().update(partyTree.getRoot().getValue());
			root.getChildren().addAll(partyTree.getRoot().getChildren());

			root = treeParty.getRoot();
			// Selecting the root enables the search box through its disable binding and makes the
			// root the fallback item for onItemClicked.
			treeParty.getSelectionModel().select(root);
			oldSelectParty = root;
			Platform.runLater(()->treeParty.refresh());
		} catch (MException e) {
			Platform.runLater(()->mAlert.alert(AlertType.ERROR, e.getMessage()));
			logger.error("加载机构树失败", e);
		}
	}

	private void bind() {
		//绑定输入框文本变更
		txtSearch.textProperty().addListener(accntModel);
		//根据机构有无选择设置输入框是否可编辑
		txtSearch.disableProperty().bind(Bindings.createBooleanBinding(() ->{
			// The search box is disabled while nothing in the tree is selected.
			if (treeParty.getSelectionModel().selectedItemProperty().isNull().getValue()) {
				return true;
			}
			return false;
		},treeParty.getSelectionModel().selectedItemProperty()));
		//绑定机构节点点击事件
		treeParty.setOnMouseClicked(event -> onItemClicked(event));
		//记住选中的账户
		tableAccnt.setOnMouseClicked(event -> {
			if (tableAccnt.getSelectionModel().getSelectedItem()!=null) {
				selectTableAccnt = tableAccnt.getSelectionModel().getSelectedItem();
			}
		});
	}


	@SuppressWarnings("unchecked")
	private void createTableView() {
		// Columns 2 to 7 are looked up by position, so the FXML column order must match the
		// property names bound here.
		TableUtils.isAuto(index);
		((TableColumn<Account, String>) tableAccnt.getColumns().get(2)).setCellValueFactory((new PropertyValueFactory<Account, String>("investorId")));
		((TableColumn<Account, String>) tableAccnt.getColumns().get(3)).setCellValueFactory((new PropertyValueFactory<Account, String>("name")));
		((TableColumn<Account, Object>) tableAccnt.getColumns().get(4)).setCellValueFactory((new PropertyValueFactory<Account, Object>("status")));
		((TableColumn<Account, Object>) tableAccnt.getColumns().get(5)).setCellValueFactory((new PropertyValueFactory<Account, Object>("secExchange")));
		((TableColumn<Account, String>) tableAccnt.getColumns().get(6)).setCellValueFactory((new PropertyValueFactory<Account, String>("partyName")));
		((TableColumn<Account, String>) tableAccnt.getColumns().get(7)).setCellValueFactory((new PropertyValueFactory<Account, String>("productName")));

		// The custom cell keeps the row style and setAccnts in step with the box.
		select.setCellFactory(cellDate -> new MxCheckBoxTableCell<Account, Boolean>());
		select.setCellValueFactory((new PropertyValueFactory<Account,Boolean>("selected")));
		tableAccnt.setItems(mlist.getList());
	}

	// 点击树形结点的响应
	private void onItemClicked(MouseEvent event) {
		// Every tree click passes here, even one on the already selected item. With unsaved ticks
		// the user must confirm; refusing restores the old selection and leaves the table as it
		// is.
		if (save.get()) {
			if(!mAlert.alert(AlertType.CONFIRMATION,SURE_NOT_SAVE,ALERT))
			{
				treeParty.getSelectionModel().select(oldSelectParty);
				return;
			}
			save.set(false);
		}
		TreeItem<Party> item = treeParty.getSelectionModel().getSelectedItem();
		oldSelectParty = item;
		if (item == null)
			return;
		selectTreeParty = item.getValue();
		query(selectTreeParty.getId());
	}

	/**
	 * Clearing first lets show rebuild the id list from the group's stored assignment, so unsaved
	 * ticks made on the previous party are dropped.
	 */
	private void query(String partyId) {
		setAccnts.clear();
		try {
			show(loadAccounts(partyId));
		} catch (MException e) {
			Platform.runLater(()->mAlert.alert(AlertType.ERROR, e.getMessage()));
			logger.error(e,e);
		}
	}

	/** The party's accounts from both lookups. Touches no control, so it may run off the FX thread. */
	private List<Account> loadAccounts(String partyId) throws MException {
		//本节点账户，支持获取所有交易组的资产单元 PCommon.AssignType.ALL
		List<Account> listAccount = new LinkedList<>();//全部的
		// Two lookups are concatenated; an account returned by both GET_OFFSPRING and GET_ONE
		// is kept only once.
		listAccount.addAll(accountMng.getAccountListByParty(partyId, PCommon.AssignType.ALL, PHierarchy.GetExtAccntIdsViaPartyReq.Option.GET_OFFSPRING));//所有下级机构下托管的现货账户（包括自己机构）
		// Example: if GET_OFFSPRING returns A,B and GET_ONE returns B,C, the result is A,B,C in
		// that order. Each GET_ONE account is checked against the whole list.
		for (Account one : accountMng.getAccountListByParty(partyId, PCommon.AssignType.ALL, PHierarchy.GetExtAccntIdsViaPartyReq.Option.GET_ONE)) {
			if (listAccount.stream().noneMatch(a -> java.util.Objects.equals(a.getId(), one.getId()))) {
				listAccount.add(one);
			}
		}
		return listAccount;
	}

	private void show(List<Account> listAccount) {
		mlist.clear();
		filterList.clear();
		//已经授权的账户
		listAccount.forEach(item->{
			// An account counts as authorised when its id is in the group's asset unit ids. Ticks
			// set here do not raise the save flag.
			if (selectAssetGrp.getAssetUnitId().contains(item.getId())) {
				item.setSelected(true);
				setAccnts.add(item.getId());
			}

		});

		filterList.addAll(listAccount);
		// mlist keeps only accounts passing pd, so the current search text also applies to the new
		// load.
		mlist.update(filterList, pd);
		if (selectTableAccnt==null) {
			return;
		}
		tableAccnt.getSelectionModel().select(selectTableAccnt);
	}

	@FXML
	public boolean save() {
		try {
			// Sends the whole id list, not the difference from the stored assignment.
			assetGrpMng.assignAccntToAssetGrp(selectAssetGrp, setAccnts);
			save.set(false);
		} catch(MException e) {
			// Codes 3053 and 3054 get fixed messages; any other failure shows its description, or
			// a generic text when that is empty. The dirty flag stays set, so the user can retry.
			if(e.getCode() == 3053) {
				mAlert.alert(AlertType.ERROR,ERROR_ASSETGRP_UNRIGISTERED);
			}else if(e.getCode() == 3054) {
				mAlert.alert(AlertType.ERROR,ERROR_ASSETGRP_NOT_EXIST);
			} else {
				mAlert.alert(AlertType.ERROR,e.getDesc().isEmpty()?"关联异常":e.getDesc());
			}
			logger.error("资产组授权资金账号异常" ,e);
			tableAccnt.refresh();
			return false;
		}

		labSuccess.setVisible(true);
		// The success label is hidden again after 3000 ms by a one-shot timeline.
		Timeline animation = new Timeline(new KeyFrame(Duration.millis(3000), e -> labSuccess.setVisible(false)));
		animation.setCycleCount(1);
		animation.setAutoReverse(false);
		animation.play();
		// Returns false on both paths; success is signalled only by the label.
		return false;
	}

	//按绑定方式编辑
	public final BooleanProperty saveProperty() {
		return this.save;
	}

	public final boolean isSave() {
		return this.saveProperty().get();
	}

	public final void setSave(final boolean save) {
		this.saveProperty().set(save);
	}


	private Predicate<Account> pd = accnt -> {
		// The text is trimmed, and an empty search matches every account because any string
		// contains the empty string. Example: text 12 keeps an account with investor id A123.
		String idName = txtSearch.getText().trim();
		if (accnt.getName().contains(idName) || accnt.getInvestorId().contains(idName))
			return true;
		return false;
	};

	/**
	 * Reruns the filter on each text change and reapplies the table's current sort order.
	 */
	private InvalidationListener accntModel = ob ->{
		mlist.update(filterList, pd);
		tableAccnt.sort();
	};

	private class MxCheckBoxTableCell<S,T> extends  CheckBoxTableCell<Account, T>
	{
		Account obj;
		CheckBox checkbox;

		@Override
		public void updateItem(T item, boolean empty) {
			super.updateItem(item, empty);
			if (empty) {
				this.setText(null);
				this.setGraphic(null);
				return;
			} else {

				try {
					// 通过反射取得父类内部的复选框
					Field field = this.getClass().getSuperclass().getDeclaredField("checkBox");
					field.setAccessible(true);
					checkbox = (CheckBox)field.get(this);
					if (getTableRow()==null) {
						return;
					}
					// The row gets the mselected pseudo-class matching the box, so CSS can style
					// ticked rows.
					getTableRow().pseudoClassStateChanged(MXSELECTED, checkbox.isSelected());
					// The listener is added once per check box, not on every update of a reused cell.
					if (checkbox.getProperties().putIfAbsent("mselected", Boolean.TRUE) == null) {
						checkbox.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
							getTableRow().pseudoClassStateChanged(MXSELECTED, newValue);
						});
					}
				} catch (Exception e) {
					logger.error(e, e);
				}

				// obj keeps its previous value when the row holds no Account; if it was never set,
				// the cell shows no check box.
				if(getTableRow().getItem() instanceof Account){
					obj = Account.class.cast(getTableRow().getItem());
				}
				if (obj==null) {
					return;
				}

				// The click arrives after the box has toggled the bound selected property, so
				// checkBoxSelected reads the new state.
				checkbox.setOnMouseClicked(event -> checkBoxSelected(obj));
				this.setGraphic(checkbox);

				checkbox.disableProperty().bind(Bindings.createBooleanBinding(() -> {
					if (!canUpdate.get()) {
						return true;
					}
					return false;
				}, canUpdate));
			}
		}

		/**
		 * Adds or removes one occurrence of the id. Any click marks the tab dirty, even if the box
		 * ends back in its saved state.
		 */
		private void checkBoxSelected(Account accnt){
			save.set(true);
			if (accnt.selectedProperty().get()) {
				setAccnts.add(accnt.getId());
			} else {
				setAccnts.remove(accnt.getId());
			}
		}

	}

	/**
	 * Pseudo-class toggled on table rows whose box is ticked.
	 */
	private static final PseudoClass MXSELECTED = PseudoClass.getPseudoClass("mselected");
}
