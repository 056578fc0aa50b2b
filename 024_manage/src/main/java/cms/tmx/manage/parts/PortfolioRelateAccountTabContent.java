/*
 * Runs a JavaFX tab where the user picks a party in a tree, picks one of that party's accounts,
 * and ticks which of that account's SecAccount rows belong to the portfolio. initialize loads the
 * tree and the portfolio's saved assignments on the executor thread, then posts the first account
 * query for the root to the FX thread. Tree clicks fill tableAccnt through query. Account clicks
 * fill the lower table from praModel. Check-box edits change newSelects against the oldSelects
 * baseline, and save sends both lists to praModel. btnDisable doubles as the unsaved-changes flag:
 * false means pending edits, and a confirmation is asked before the user switches party or
 * account.
 */
package cms.tmx.manage.parts;

import static javafx.beans.binding.Bindings.createBooleanBinding;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxTabContent;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.common.PCommon.AssignType;
import cms.tmx.datatype.proto.hierarchy.PHierarchy.GetExtAccntIdsViaPartyReq;
import cms.tmx.datatype.proto.portfolio.PPortfolio.PortAccntAssignDetails;
import cms.tmx.entity.Account;
import cms.tmx.entity.Party;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.factory.PartyFactory;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxObject;
import cms.tmx.manage.models.AccountMngServiceImpl;
import cms.tmx.manage.models.PartyTreeModel;
import cms.tmx.manage.models.PortfolioMngModel;
import cms.tmx.manage.models.PortfolioMngServiceImpl;
import cms.tmx.manage.models.PortfolioRelateAccntModel;
import cms.tmx.rights.IUiRightService;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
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

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PortfolioRelateAccountTabContent extends MxTabContent {

	@FXML private TextField txtSearch;

	@FXML private TreeView<Party> treeParty;
	
	@FXML private TableView<Account> tableAccnt;
	@FXML private TableColumn<Account, String> index;
	@FXML private TableColumn<Account, Boolean> selected;
	
	@FXML private TableView<SecAccount> tableView;
	@FXML private TableColumn<SecAccount, String> secIndex;
	@FXML private TableColumn<SecAccount, Boolean> secSelected;
	@FXML private TableColumn<SecAccount, String> inverstorId;
	@FXML private TableColumn<SecAccount, String> inverstorSecId;
	@FXML private TableColumn<SecAccount, MxNode> exchange;
	
	@FXML private Label labSuccess;
	@FXML public Button btnSave;

	@Inject private PortfolioMngModel portfolioMngModel;
	
	@Inject private AccountMngServiceImpl accountMng;
	
	@Inject private PartyTreeModel partyTree;
	
	@Inject private PortfolioMngServiceImpl portfolioMng;
	
	@Inject private PortfolioRelateAccntModel praModel;

	@Inject private MxAlert mAlert;

	@Inject 
	private IUiRightService model;

	@Inject private ExecutorService exe;
	
	@Inject private PartyFactory pFactory;

	/**
	 * Account whose SecAccount rows are shown below; the table selection is reset to it when a
	 * switch is cancelled, and save submits against it.
	 */
	private Account selectTableAccnt;
	
	private Party  selectTreeParty;
	
	private Portfolio selectPortfolio;
	
	/**
	 * Last tree item accepted; a cancelled switch restores it, and query is skipped when the new
	 * item has the same party id.
	 */
	private TreeItem<Party> oldSelectParty;
	
	/**
	 * Result of the rights check; false disables the header check box and every row check box.
	 */
	private BooleanProperty canUpdate = new SimpleBooleanProperty(true);
	
	/**
	 * True while nothing is pending. Check-box clicks set it false, and save or a confirmed
	 * discard sets it true again. It is also exposed as saveProperty.
	 */
	private BooleanProperty btnDisable = new SimpleBooleanProperty(true);
	
	/**
	 * Filtered view shown in tableAccnt; filterList keeps the full result of the last query so the
	 * filter can be re-run when the search text changes.
	 */
	private MxList<Account> mlist = new MxList<Account>();
	
	private List<Account> filterList = new LinkedList<Account>();
		
	private MxList<SecAccount> secAccnts = new MxList<SecAccount>();
	
	private static final Logger logger = LogManager.getLogger(PortfolioRelateAccountTabContent.class);
	
	private final static String SURE_NOT_SAVE = "投组账户权限已发生修改，是否确认不保存";
	
	private final static String ALERT = "提示";
	
	protected CheckBox cBox = new CheckBox(); 
	
	/**
	 * Ids of accounts whose detail has accntType 2 and assignStatus 1; copied into oldAccnts.
	 */
	private List<String> listAccnts = new LinkedList<String>();
	
	/**
	 * Every assignment detail keyed by parent id; a later detail with the same id replaces an
	 * earlier one.
	 */
	private Map<String,PortAccntAssignDetails> oldAssMap = new HashMap<String,PortAccntAssignDetails>();
	
	private Map<String,Account> map = new HashMap<String, Account>();
	
	private ObservableSet<String> oldAccnts = FXCollections.observableSet(new HashSet<>());
	
	/**
	 * Baseline of ticked rows for the shown account; newSelects starts equal to it and tracks the
	 * edits.
	 */
	private List<SecAccount> oldSelects = new LinkedList<SecAccount>();
	
	private List<SecAccount> newSelects = new LinkedList<SecAccount>();

	/**
	 * Example: search text "12" keeps an account named "A12" or with investor id "0012". When the
	 * portfolio id is non-empty, an account whose external-asset flag differs from the portfolio's
	 * is dropped even if the text matches. Empty search text matches every name.
	 */
	private Predicate<Account> pd = obj -> {
		String idName = txtSearch.getText().trim();
		if(obj instanceof Account) {
			Account accnt = Account.class.cast(obj);
			
			if(!selectPortfolio.getId().isEmpty() && selectPortfolio.isExternalAsset() != accnt.isExternalAsset()){
				return false;
			}
			if (accnt.getName().contains(idName) || accnt.getInvestorId().contains(idName)) {
				return true;
			}
		}
		return false;
	};
	
	/**
	 * Re-filters filterList into mlist and re-sorts; it runs on search-text changes and on the
	 * external-asset change property.
	 */
	private InvalidationListener accntModel = ob ->{
		mlist.update(filterList, pd);
		tableAccnt.sort();
	};
	
	@FXML
	public void initialize() {
		// The portfolio is read once here; setSelectPortfolio does not re-run any loading.
		selectPortfolio = portfolioMngModel.getCommonPortfolio();
		labSuccess.setVisible(false);
		canUpdate.setValue(model.registerCheck("updatePortfolioAssignAccntControl"));
		TreeItem<Party> root = initRoot();
		createTableView();
		bind();
		// Loading the tree and saved assignments runs on the executor thread; the tree, table and
		// selection updates and error alerts are passed back to the FX thread with Platform.runLater.
		exe.execute(() -> {
			initTree(root);
			initDefaultValue();
		});
		
	}

	private TreeItem<Party> initRoot() {
		TreeItem<Party> root = new TreeItem<Party>();
		// A placeholder root is shown at once, and initTree later fills it in place so the tree
		// keeps the same root item.
		Party party =pFactory.create();
		root.setValue(party);
		treeParty.setRoot(root);
		return root;
	}
	
	private void initTree(TreeItem<Party> root) {
		try {
			// Loaded off the FX thread; only the copy into the visible root is posted to runLater.
			TreeItem<Party> loaded = partyTree.getRoot();
			Platform.runLater(()-> {
				root.getValue().update(loaded.getValue());
				root.getChildren().addAll(loaded.getChildren());
				treeParty.refresh();
			});
		} catch (MException e) {
			Platform.runLater(()->mAlert.alert(AlertType.ERROR, e.getMessage()));
			logger.error("加载机构树失败",e);
		}
	}

	private void initDefaultValue() {
		TreeItem<Party> root = treeParty.getRoot();
		try {
			for(PortAccntAssignDetails detail : portfolioMng.getAccntIdoByPortfolio(selectPortfolio.getId())) {
				// Only details with type 2 and status 1 count as assigned accounts, but every
				// detail is still kept in oldAssMap.
				if(detail.getAccntType()==2 && detail.getAssignStatus()==1) {
					listAccnts.add(detail.getParentId());
				}
				oldAssMap.put(detail.getParentId(), detail);
			}
			oldAccnts.addAll(listAccnts); 
		} catch (MException e) {
			Platform.runLater(()->mAlert.alert(AlertType.ERROR, e.getMessage()));
    		logger.error(e,e);
		}
		// Posted after initTree's update, so the root id and children are those loaded.
		Platform.runLater(() -> {
			// Uses the loaded root id, so the first query covers the root party. map is built only
			// from accounts that pass the filter at this moment.
			treeParty.getSelectionModel().select(root);
			oldSelectParty = root;
			query(root.getValue().getId());
			for (MxObject obj : mlist.getList()) {
				if(obj instanceof Account) {
					Account accnt = (Account) obj;
					map.put(accnt.getId(), accnt);
				}
			}
			praModel.setSelectPortfolio(selectPortfolio);
			praModel.setOldAccnts(oldAccnts);
			praModel.setMap(map);
			praModel.setOldAssMap(oldAssMap);
		});
	}
	
	private void bind() {

		txtSearch.textProperty().addListener(accntModel);
		
		// Searching is disabled while no tree item is selected.
		txtSearch.disableProperty().bind(createBooleanBinding(() -> {
			if (treeParty.getSelectionModel().selectedItemProperty().isNull().getValue()) {
				return true;
			} else {
				return false;
			}
		}, treeParty.getSelectionModel().selectedItemProperty()));
		
		treeParty.setOnMouseClicked(event -> onItemClicked(event));
		
		tableAccnt.setOnMouseClicked(event -> onAccountTableClicked(event));
		
		btnSave.disableProperty().bind(btnDisable);
		
		cBox.disableProperty().bind(canUpdate.not());
		
		// The header box ticks or clears every row and makes newSelects either all rows or empty,
		// which marks the tab as having unsaved changes.
		cBox.setOnMouseClicked(e ->{
			btnDisable.setValue(false);
			synchronized(secAccnts.getList()) {
				secAccnts.getList().forEach(event ->event.setSelected(cBox.isSelected()));
			}
			newSelects.clear();
			if(cBox.isSelected()) {
				newSelects.addAll(secAccnts.getList());
			}
			
		});
		
		// Removed again in close, so the shared service no longer calls this tab after it is
		// destroyed.
		portfolioMng.addExternalAssetChangedProperty().addListener(accntModel);
	}
	
	@PreDestroy
	private void close() {
		portfolioMng.addExternalAssetChangedProperty().removeListener(accntModel);
	}

	private void createTableView() {
		
		// Columns 2 to 6 are bound by position, so the FXML column order must match these property
		// names.
		TableUtils.isAuto(index);
		tableAccnt.getColumns().get(2).setCellValueFactory(new PropertyValueFactory<>("investorId"));
		tableAccnt.getColumns().get(3).setCellValueFactory(new PropertyValueFactory<>("name"));
		tableAccnt.getColumns().get(4).setCellValueFactory(new PropertyValueFactory<>("status"));
		tableAccnt.getColumns().get(5).setCellValueFactory(new PropertyValueFactory<>("secExchange"));
		tableAccnt.getColumns().get(6).setCellValueFactory(new PropertyValueFactory<>("partyName"));
		selected.setCellValueFactory(new PropertyValueFactory<>("selected"));
		selected.setCellFactory(cellDate -> new MxCheckBoxTableCell<>());
		tableAccnt.setItems(mlist.getList());
		tableAccnt.setEditable(false);
		
		
		TableUtils.initValueFactory(tableView);
		TableUtils.isAuto(secIndex);
		// The header check box sits in the column heading; sorting is turned off so clicking it
		// does not sort.
		secSelected.setGraphic(cBox);
		secSelected.setSortable(false);
		secSelected.setCellValueFactory(new PropertyValueFactory<>("selected"));
		secSelected.setCellFactory(cellDate -> new SecCheckBoxTableCell<>());
		
		tableView.setEditable(true);
		tableView.setItems(secAccnts.getList());
		tableView.setPlaceholder(new Label());
	}
	
	private void onAccountTableClicked(MouseEvent event) {
		if(tableAccnt.getSelectionModel().getSelectedItem() ==null) return;
		// A confirmation is asked only when edits are pending and rows are shown; cancelling
		// restores the previously shown account.
		if(!btnDisable.get() && secAccnts.getList().size() >0) {
			if(!mAlert.alert(AlertType.CONFIRMATION, SURE_NOT_SAVE,ALERT)) {
				tableAccnt.getSelectionModel().select(selectTableAccnt);
				return;
			}
		}
		btnDisable.setValue(true);
		selectTableAccnt = tableAccnt.getSelectionModel().getSelectedItem();
		Account account = Account.class.cast(selectTableAccnt);
		try {
			// Both lists start from the rows already ticked, so a save with no edits submits
			// identical lists. The header box is cleared for each newly shown account.
			List<SecAccount> list = praModel.getSecAccounts(account);
			oldSelects.clear();
			newSelects.clear();
			secAccnts.clear();
			for(SecAccount secAccount : list) {
				if(secAccount.isSelected()) {
					oldSelects.add(secAccount);
					newSelects.add(secAccount);
				}
			}
			secAccnts.addAll(list);
			cBox.setSelected(false);
			
		} catch (Exception | MException e) {
			mAlert.alert(AlertType.ERROR, e.getMessage());
			logger.error(e,e);
		}	
		
	}
	
	private void onItemClicked(MouseEvent event) {
		// On a confirmed switch, the pending edits and the shown rows are discarded before the new
		// party loads.
		if(!btnDisable.get()) {
			if(!mAlert.alert(AlertType.CONFIRMATION, SURE_NOT_SAVE,ALERT)) {
					treeParty.getSelectionModel().select(oldSelectParty);
					return;
				} 
			oldSelects.clear();
			newSelects.clear();
			secAccnts.clear();
			
			cBox.setSelected(false);
			btnDisable.set(true);
		}
		
		TreeItem<Party> item = treeParty.getSelectionModel().getSelectedItem();
		
		// Clicking the already loaded party again does not re-query.
		if(item !=null && oldSelectParty !=null && item.getValue().getId().equals(oldSelectParty.getValue().getId())) {
			return;
		}
		oldSelectParty = item;
		if(item == null) return;
		selectTreeParty = item.getValue();
		query(selectTreeParty.getId());
	}
	
	private void query(String partyId) {
		try {
			List<Account> listAccount = new LinkedList<Account>();
			// Accounts from both options are concatenated without de-duplication, so an account
			// returned by both calls appears twice.
			listAccount.addAll(accountMng.getAccountListByParty(partyId, AssignType.ALL,GetExtAccntIdsViaPartyReq.Option.GET_OFFSPRING));
			listAccount.addAll(accountMng.getAccountListByParty(partyId, AssignType.ALL,GetExtAccntIdsViaPartyReq.Option.GET_ONE));
			
			mlist.clear();
			filterList.clear();
			filterList.addAll(listAccount);
			mlist.update(filterList, pd);
			
			
			// Accounts assigned at load time are shown ticked.
			listAccount.forEach(item ->{
				if(item instanceof Account) {
					Account acct = Account.class.cast(item);
					if(oldAccnts.contains(acct.getId())) {
						acct.setSelected(true);
					}
				}
			});
			
			// Reselects the previously shown account if the table still holds it.
			if(selectTableAccnt ==null) return;
			tableAccnt.getSelectionModel().select(selectTableAccnt);
		} catch (MException e) {
			Platform.runLater(()->mAlert.alert(AlertType.ERROR, e.getMessage()));
			logger.error(e,e);
		}
	}
	
	
	@FXML
	public boolean save() {
		try {
			// An external-asset portfolio keeps a single assigned account. If the first stored id
			// is a different account, that account's ticked rows are submitted against an empty
			// new list to release them, and its row is cleared in the table.
			if(selectPortfolio.isExternalAsset() && oldAccnts.size() >=1) {
				String oldAccntId = oldAccnts.iterator().next();
				if(!oldAccntId.equals(selectTableAccnt.getId())) {
					String topInfo = "外部资产投组只能关联一个资金账号，该操作将会取消关联原有资产账号，同时关联当前勾选的资金账号";
					if(!mAlert.check(false, Alert.AlertType.CONFIRMATION, topInfo)) return false;
					//取消原有外部资产
					Account acct = map.get(oldAccntId);
					if(acct != null) {
						List<SecAccount> listOldAcc = praModel.getSecAccounts(acct).stream().filter(sec -> sec.isSelected()).collect(Collectors.toList());
						praModel.submitNew(acct, listOldAcc, new LinkedList<SecAccount>(), listOldAcc.size());
						acct.setSelected(false);
					}
					mlist.getList().forEach(a -> { if(oldAccntId.equals(a.getId())) a.setSelected(false); });
				}
			}
			// After submitting, newSelects becomes the baseline so the next save compares against
			// what was just stored.
			praModel.submitNew(selectTableAccnt, oldSelects, newSelects, secAccnts.getList().size());
			btnDisable.set(true);
			
			oldSelects.clear();
			oldSelects.addAll(newSelects);
			
			// The account row is shown ticked exactly when at least one of its rows is chosen.
			selectTableAccnt.setSelected(!newSelects.isEmpty());
			tableAccnt.refresh();
		}catch (Exception | MException e) {
			mAlert.alert(AlertType.ERROR, e.getMessage());
			logger.error(e,e);
			return false;
		}
		// The success label hides itself after 3000 ms through a one-cycle Timeline.
		labSuccess.setVisible(true);		
		Timeline animation = new Timeline(
			new KeyFrame(Duration.millis(3000), e -> labSuccess.setVisible(false))
		);
		animation.setCycleCount(1);
		animation.setAutoReverse(false);
		animation.play();
		return false;
	}


	public Portfolio getSelectPortfolio() {
		return selectPortfolio;
	}

	public void setSelectPortfolio(Portfolio selectPortfolio) {
		this.selectPortfolio = selectPortfolio;
	}
	
	/**
	 * Returns the unsaved-changes flag: true means nothing is pending.
	 */
	public final BooleanProperty saveProperty() {
	    return this.btnDisable;
	}
	
	public final boolean isSave() {
	    return this.saveProperty().get();
	}
	
	public final void setSave(final boolean save) {
	    this.saveProperty().set(save);
	}
	
	/**
	 * Replaces the default cell graphic with the check box that CheckBoxTableCell keeps privately,
	 * read by reflection; if that fails, the error is logged and the default graphic stays.
	 */
	private class MxCheckBoxTableCell <S,T> extends CheckBoxTableCell<Account,T> {
		CheckBox checkbox;
		
		public MxCheckBoxTableCell() {
		}
		 
		@Override
		public void updateItem(T item, boolean empty) {
			super.updateItem(item, empty);
			
			if(empty) {
				setText(null);
				setGraphic(null);
			} else {
				try {
					// reach the private check box held by CheckBoxTableCell
					Field field = this.getClass().getSuperclass().getDeclaredField("checkBox");
					field.setAccessible(true);
					checkbox = (CheckBox)field.get(this);
					setGraphic(checkbox);
				} catch (Exception e) {
					logger.error(e,e);
				}
			}
		}
	}
	
	/**
	 * Works like the account cell, and also mirrors the check-box state onto the row's mselected
	 * pseudo-class for styling, and records each click in newSelects.
	 */
	private class SecCheckBoxTableCell <S,T> extends CheckBoxTableCell<SecAccount,T> {
		SecAccount obj;
		CheckBox checkbox;
		
		public SecCheckBoxTableCell() {
		}
		 
		@Override
		public void updateItem(T item, boolean empty) {
			super.updateItem(item, empty);
			
			if(empty) {
				setText(null);
				setGraphic(null);
			} else {
				try {
					// reach the private check box held by CheckBoxTableCell
					Field field = this.getClass().getSuperclass().getDeclaredField("checkBox");
					field.setAccessible(true);
					checkbox = (CheckBox)field.get(this);
					getTableRow().pseudoClassStateChanged(MXSELECTED, checkbox.isSelected());
					// The listener is added once per check box, not on every update of a reused cell.
					if (checkbox.getProperties().putIfAbsent("mselected", Boolean.TRUE) == null) {
						checkbox.selectedProperty().addListener(
								(ChangeListener<? super Boolean>) (ob,old,now) ->{
									 getTableRow().pseudoClassStateChanged(MXSELECTED, now);
								});
					}
				} catch (Exception e) {
					logger.error(e,e);
				}
				// Takes the row's item so the click handler acts on the SecAccount that this cell
				// currently shows.
				if(getTableRow().getItem() instanceof SecAccount) {
					obj = SecAccount.class.cast(getTableRow().getItem());
				}
				
				if(obj ==null) return;
				
				// Replaced on every update, because a reused cell may show a different row.
				checkbox.setOnMouseClicked(event -> checkBoxSelected(obj));
				setGraphic(checkbox);
				
				// Row check boxes follow the rights flag and are disabled when updating is not
				// allowed.
				checkbox.disableProperty().bind(createBooleanBinding(() -> {
					if (!canUpdate.get())  return true;
					return false;
				}, canUpdate));
				
			}
		}
		
		/**
		 * Runs after the click has toggled the property. A ticked row is added to newSelects once,
		 * an unticked row is removed, and the tab is marked as having unsaved changes.
		 */
		private void checkBoxSelected(SecAccount obj) {
			btnDisable.set(false);
			if(obj.selectedProperty().get()) {
				if(!newSelects.contains(obj)) {
					newSelects.add(obj);
				}
			}else {
				if(newSelects.contains(obj)) {
					newSelects.remove(obj);
				}
			}
			tableAccnt.refresh();
		}
	}

	/**
	 * Pseudo-class that SecCheckBoxTableCell sets on rows whose check box is ticked.
	 */
	private static final PseudoClass MXSELECTED = PseudoClass.getPseudoClass("mselected");
	
}
