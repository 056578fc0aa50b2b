/*
 * A JavaFX tab for choosing which product accounts are linked to the current post: a party tree
 * picks whose accounts the table lists, a text box filters them, and a check box on each row ticks
 * or unticks an account. initialize builds the table, bindings and an empty tree root on the UI
 * thread, then loads the party tree and the post's linked accounts on the executor and hands the
 * results back through Platform.runLater. Two sets carry the state: oldAccnts holds the accounts
 * the server already links to the post, and setAccnts holds the ones currently ticked. Check box
 * clicks edit setAccnts and raise the save flag. save calls submit, which sends each difference
 * between the two sets to the post service and gathers all failures into one exception.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxTabContent;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.common.PCommon;
import cms.tmx.entity.Account;
import cms.tmx.entity.Party;
import cms.tmx.entity.Post;
import cms.tmx.entity.ProductAccount;
import cms.tmx.entity.factory.AccountFactory;
import cms.tmx.entity.factory.PartyFactory;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.obj.MxObject;
import cms.tmx.manage.models.AccountMngServiceImpl;
import cms.tmx.manage.models.PartyTreeModel;
import cms.tmx.manage.models.PostMngModel;
import cms.tmx.manage.models.PostMngServiceImpl;
import cms.tmx.manage.models.PostRelateAccntModel;
import cms.tmx.manage.models.WorkFlowMngServiceImpl;
import cms.tmx.rights.IUiRightService;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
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
import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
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

public class PostRelateAccountTabContent extends MxTabContent {
	private static final String SURE_NOT_SAVE = "账户授权已发生修改，是否确认不保存";
	private static final String ALERT = "提示";
	@FXML
	private TextField txtSearch;
	@FXML
	private TreeView<Party> treeParty;
	@FXML
	private TableView<ProductAccount> tableAccnt;
	@FXML
	private TableColumn<MxObject, String> index;
	@FXML
	private TableColumn<MxObject, Boolean> select;
	@FXML
	private Label labSuccess;
	@FXML
	public Button btnSave;
	@FXML
	public CheckBox cboxAutoAss;

	@Inject
	private PostMngModel postModel;
	@Inject
	private AccountMngServiceImpl accountMng;
	@Inject
	private PartyTreeModel partyTree;
	@Inject
	private PostMngServiceImpl postMng;
	@Inject
	private MxAlert mAlert;
	@Inject
	private ExecutorService exe;
	@Inject
	private PostRelateAccntModel praModel;
	@Inject
	private AccountFactory af;
	@Inject
	private PartyFactory pFactory;
	@Inject
	private WorkFlowMngServiceImpl workFlowMng;
	@Inject
	private IUiRightService model;
	private ProductAccount selectTableAccnt;
	private Party selectTreeParty;
	private Post selectPost;
	private TreeItem<Party> oldSelectParty;
	/**
	 * Set from the rights check in initialize; each row check box is disabled while this is false.
	 */
	private BooleanProperty canUpdate = new SimpleBooleanProperty(true);
	/**
	 * Becomes true on any check box click and is cleared by save() or when the user drops the
	 * edits on a tree click.
	 */
	private BooleanProperty save = new SimpleBooleanProperty(false);
	private MxList<ProductAccount> mlist = new MxList<>();
	/**
	 * Every account of the current party, before filtering; mlist holds the filtered view that the
	 * table shows.
	 */
	private List<ProductAccount> filterList = new LinkedList<>();
	private static final Logger logger = LogManager.getLogger(PostRelateAccountTabContent.class);
	/**
	 * Maps id to the row object from every query and is never cleared, so submit can still reach a
	 * row to flip its tick back after a failure.
	 */
	private Map<String, ProductAccount> mapAccnts = new HashMap<>();
	/**
	 * Hash sets, so membership depends on ProductAccount equality; query ticks a freshly loaded
	 * row when an equal account is already in setAccnts.
	 */
	private ObservableSet<ProductAccount> setAccnts = FXCollections.observableSet(new HashSet<>());
	private ObservableSet<ProductAccount> oldAccnts = FXCollections.observableSet(new HashSet<>());
	/**
	 * Keeps an account when the trimmed search text appears in its name, investor id or product
	 * name. Empty text keeps every row, since contains("") is true; "123" keeps an investor id
	 * such as "A1234".
	 */
	private Predicate<ProductAccount> pd = obj -> {
		String idName = txtSearch.getText().trim();
		if (obj instanceof ProductAccount) {
			ProductAccount accnt = obj;
			if (accnt.getName().contains(idName) || accnt.getInvestorId().contains(idName)
					|| accnt.getProductName().contains(idName)) {
				return true;
			}
		}
		return false;
	};
	/**
	 * Runs the filter again on each change to the search text, then re-sorts so the table keeps
	 * its current sort order.
	 */
	private InvalidationListener accntModel = ob -> {
		mlist.update(filterList, pd);
		tableAccnt.sort();
	};
	/**
	 * Switched on the table row whenever that row's check box is ticked, so CSS can style ticked
	 * rows.
	 */
	private static final PseudoClass MXSELECTED = PseudoClass.getPseudoClass("mselected");

	@FXML
	public void initialize() {
		// The post must be read first, because the check box, the account load and submit all use
		// it.
		selectPost = postModel.getCommonPost();
		cboxAutoAss.setSelected(selectPost.isAutoAssocaite());
		labSuccess.setVisible(false);
		canUpdate.setValue(model.registerCheck(new String[] { "updatePostRealateAccountControl" }));
		// The root exists before the background work starts, so initDefaultValue can read it from
		// the tree, and initTree fills this same item instead of replacing it.
		TreeItem<Party> root = initRoot();
		createTableView();
		bind();
		// Loading the tree and the saved accounts runs on the executor so the UI thread does not
		// block. The UI is touched afterwards only through Platform.runLater.
		exe.execute(() -> {
			// initTree posts its runLater before initDefaultValue posts its own, and runLater
			// keeps that order, so the children are in place before the root is selected and
			// queried.
			initTree(root);
			initDefaultValue();
		});
	}

	/**
	 * Converts each linked Account into a ProductAccount through the factory. If loading fails
	 * partway, the root is still selected and queried, using the accounts converted before the
	 * failure.
	 */
	private void initDefaultValue() {
		TreeItem<Party> root = treeParty.getRoot();
		List<ProductAccount> loaded = new LinkedList<>();
		try {
			List<Account> l = accountMng.getAccountListByPost(selectPost.getId());
			for (Account a : l) {
				ProductAccount pa = af.createProductAccount();
				pa.update(a);
				loaded.add(pa);
			}
		} catch (MException e) {
			Platform.runLater(() -> mAlert.alert(Alert.AlertType.ERROR, e.getMessage()));
			logger.error(e, e);
		}
		Platform.runLater(() -> {
			treeParty.getSelectionModel().select(root);
			oldSelectParty = root;
			// Both sets start out equal, so submit sends nothing until the user changes a tick.
			oldAccnts.addAll(loaded);
			setAccnts.addAll(loaded);
			query(root.getValue().getId());
		});
	}

	/**
	 * A placeholder party from the factory gives the tree a root straight away; initTree later
	 * copies the loaded party's values into it.
	 */
	private TreeItem<Party> initRoot() {
		TreeItem<Party> root = new TreeItem<>();
		Party party = pFactory.create();
		root.setValue(party);
		treeParty.setRoot(root);
		return root;
	}

	private void initTree(TreeItem<Party> root) {
		try {
			// The party tree is fetched off the UI thread; only the copy into the visible root
			// runs on it.
			TreeItem<Party> loaded = partyTree.getRoot();
			Platform.runLater(() -> {
				root.getValue().update(loaded.getValue());
				root.getChildren().addAll(loaded.getChildren());
				treeParty.refresh();
			});
		} catch (MException e) {
			Platform.runLater(() -> mAlert.alert(Alert.AlertType.ERROR, e.getMessage()));
			logger.error("加载机构树失败", e);
		}
	}

	private void bind() {
		txtSearch.textProperty().addListener(accntModel);
		// The search box is disabled while no tree item is selected.
		txtSearch.disableProperty().bind(Bindings.createBooleanBinding(() -> {
			if (treeParty.getSelectionModel().selectedItemProperty().isNull().getValue()) {
				return true;
			}
			return false;
		}, treeParty.getSelectionModel().selectedItemProperty()));
		treeParty.setOnMouseClicked(event -> onItemClicked(event));
		// Remembers the last clicked account so query can select it again after the table is
		// reloaded.
		tableAccnt.setOnMouseClicked(event -> {
			if (tableAccnt.getSelectionModel().getSelectedItem() != null) {
				selectTableAccnt = tableAccnt.getSelectionModel().getSelectedItem();
			}
		});
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void createTableView() {
		TableUtils.isAuto(index);
		TableUtils.isCheckBox(select);
		((TableColumn) tableAccnt.getColumns().get(2))
				.setCellValueFactory(new PropertyValueFactory<ProductAccount, String>("productName"));
		((TableColumn) tableAccnt.getColumns().get(3))
				.setCellValueFactory(new PropertyValueFactory<ProductAccount, String>("productPartyName"));
		((TableColumn) tableAccnt.getColumns().get(4))
				.setCellValueFactory(new PropertyValueFactory<Account, String>("investorId"));
		((TableColumn) tableAccnt.getColumns().get(5))
				.setCellValueFactory(new PropertyValueFactory<Account, String>("name"));
		((TableColumn) tableAccnt.getColumns().get(6))
				.setCellValueFactory(new PropertyValueFactory<Account, String>("status"));
		((TableColumn) tableAccnt.getColumns().get(7))
				.setCellValueFactory(new PropertyValueFactory<Account, String>("secExchange"));
		((TableColumn) tableAccnt.getColumns().get(8))
				.setCellValueFactory(new PropertyValueFactory<Account, String>("partyName"));
		// The select column reads each row's selected property; the custom cell adds row styling
		// and records the clicks.
		select.setCellValueFactory(new PropertyValueFactory<>("selected"));
		select.setCellFactory(column -> new MxCheckBoxTableCell<>());
		tableAccnt.setItems(mlist.getList());
	}

	private void onItemClicked(MouseEvent event) {
		// With unsaved ticks, declining the prompt puts the tree selection back to the last party.
		// Accepting resets the ticked set to the saved set and drops the edits.
		if (save.get()) {
			if (!mAlert.alert(Alert.AlertType.CONFIRMATION, SURE_NOT_SAVE, ALERT)) {
				treeParty.getSelectionModel().select(oldSelectParty);
				return;
			} else {
				setAccnts.clear();
				setAccnts.addAll(oldAccnts);
				save.set(false);
			}
		}
		TreeItem<Party> item = treeParty.getSelectionModel().getSelectedItem();
		oldSelectParty = item;
		if (item == null) {
			return;
		}
		// The chosen party's id reloads the table; ticks already in setAccnts carry over.
		selectTreeParty = item.getValue();
		query(selectTreeParty.getId());
	}

	/**
	 * praModel.query runs before anything is cleared, so if it throws, the table keeps its
	 * previous rows.
	 */
	private void query(String partyId) {
		try {
			List<ProductAccount> listAccount = new LinkedList<>();
			listAccount.addAll(praModel.query(partyId));
			mlist.clear();
			filterList.clear();
			listAccount.forEach(item -> {
				filterList.add(item);
				mapAccnts.put(item.getId(), item);
			});
			// Ticks rows that are in setAccnts, so ticks survive switching from one party to
			// another and back.
			listAccount.forEach(item -> {
				if (item instanceof ProductAccount) {
					ProductAccount acct = ProductAccount.class.cast(item);
					if (setAccnts.contains(acct)) {
						item.setSelected(true);
					}
				}
			});
			mlist.update(filterList, pd);
			if (selectTableAccnt == null) {
				return;
			}
			// Selects the remembered account again if it appears in the new list.
			tableAccnt.getSelectionModel().select(selectTableAccnt);
		} catch (MException e) {
			Platform.runLater(() -> mAlert.alert(Alert.AlertType.ERROR, e.getMessage()));
			logger.error(e, e);
		}
	}

	@FXML
	public boolean save() {
		try {
			save.set(false);
			submit();
		} catch (MException e) {
			logger.error(e, e);
			mAlert.alert(Alert.AlertType.ERROR, e.getMessage());
			return false;
		}
		// The success label stays visible for 3000 ms, then a single-cycle timeline hides it.
		labSuccess.setVisible(true);
		Timeline animation = new Timeline(
				new KeyFrame(Duration.millis(3000), e -> labSuccess.setVisible(false)));
		animation.setCycleCount(1);
		animation.setAutoReverse(false);
		animation.play();
		return false;
	}

	/**
	 * First adds each ticked account that is not linked yet; a success moves it into oldAccnts, a
	 * failure unticks its row. Then it deletes each linked account that is no longer ticked, but
	 * only when the workflow check returns true. Otherwise the account stays in oldAccnts.
	 * Example: old {A,B} and ticked {B,C} send add C and delete A, which leaves old as {B,C}.
	 */
	private void submit() throws MException {
		boolean hasError = false;
		// Its description gathers one line per failed account: the investor id followed by the
		// error text.
		MEvent event = new MEvent(1999, "");
		for (Iterator<ProductAccount> it = setAccnts.iterator(); it.hasNext();) {
			ProductAccount obj = it.next();
			if (!oldAccnts.contains(obj)) {
				try {
					postMng.assignAccountToPost(obj.getId(), selectPost.getId(),
							PCommon.Operation.OP_ADD);
					oldAccnts.add(obj);
				} catch (MException e) {
					logger.error(e, e);
					mapAccnts.get(obj.getId()).setSelected(false);
					event.setDesc(event.getDesc() + obj.getInvestorId() + e.getDesc() + "\n");
					hasError = true;
				}
			}
		}
		for (Iterator<ProductAccount> oldIterator = oldAccnts.iterator(); oldIterator.hasNext();) {
			ProductAccount old = oldIterator.next();
			if (!setAccnts.contains(old)) {
				try {
					boolean flag = workFlowMng.checkInsStatus(old.getId(), 1, selectPost.getId());
					if (flag) {
						postMng.assignAccountToPost(old.getId(), selectPost.getId(),
								PCommon.Operation.OP_DELETE);
						// Removing through the iterator lets oldAccnts shrink while it is being
						// walked.
						oldIterator.remove();
					}
				} catch (MException e) {
					logger.error(e, e);
					// A failed delete ticks the row again and puts the account back in setAccnts,
					// so the screen still shows it as linked.
					mapAccnts.get(old.getId()).setSelected(true);
					setAccnts.add(old);
					event.setDesc(event.getDesc() + old.getInvestorId() + e.getDesc() + "\n");
					hasError = true;
				}
			}
		}
		// Thrown only after both loops, so every account is tried before the errors are reported.
		if (hasError) {
			throw new MException(event);
		}
	}

	public Post getSelectPost() {
		return selectPost;
	}

	public void setSelectPost(Post selectPost) {
		this.selectPost = selectPost;
	}

	/**
	 * Exposes the unsaved-ticks flag so an owner can ask about or react to pending edits.
	 */
	public final BooleanProperty saveProperty() {
		return this.save;
	}

	public final boolean isSave() {
		return this.saveProperty().get();
	}

	public final void setSave(final boolean save) {
		this.saveProperty().set(save);
	}

	@FXML
	public void autoAssocaite() {
		try {
			selectPost.setAutoAssocaite(cboxAutoAss.isSelected());
			postMng.updatePost(selectPost);
		} catch (MException e) {
			logger.error("post auto assocaite failed", e);
		}

	}

	/**
	 * Shows the cell's own check box as the graphic, keeps the row's pseudo class in step with it,
	 * and sends each click into setAccnts.
	 */
	private class MxCheckBoxTableCell<S, T> extends CheckBoxTableCell<MxObject, T> {
		public MxCheckBoxTableCell() {
		}

		MxObject obj;
		CheckBox checkbox;

		@SuppressWarnings("unchecked")
		@Override
		public void updateItem(final T item, final boolean empty) {
			super.updateItem(item, empty);
			if (empty) {
				setText(null);
				setGraphic(null);
			} else {
				try {
					// the check box of CheckBoxTableCell is private, so it is read by reflection
					Field field = this.getClass().getSuperclass().getDeclaredField("checkBox");
					field.setAccessible(true);
					checkbox = (CheckBox) field.get(this);
					getTableRow().pseudoClassStateChanged(MXSELECTED, checkbox.isSelected());
					// Cells and their check boxes are reused, so this marker makes sure the
					// row-styling listener is added only once per check box.
					if (checkbox.getProperties().putIfAbsent("mselected", Boolean.TRUE) == null) {
						checkbox.selectedProperty().addListener((ChangeListener<Boolean>) (ob, old, now) -> {
							getTableRow().pseudoClassStateChanged(MXSELECTED, now);
						});
					}
				} catch (Exception e) {
					logger.error(e, e);
				}
				if (getTableRow().getItem() instanceof ProductAccount) {
					obj = ProductAccount.class.cast(getTableRow().getItem());
				}
				if (obj == null) {
					return;
				}
				// The click handler is replaced on each update so that it points at the account of
				// the current row.
				checkbox.setOnMouseClicked(event -> checkBoxSelected(obj));
				setGraphic(checkbox);
				checkbox.disableProperty().bind(Bindings.createBooleanBinding(() -> {
					if (!canUpdate.get()) {
						return true;
					}
					return false;
				}, canUpdate));
			}
		}

		/**
		 * Runs after the click, when the check box has already changed the account's selected
		 * property; it adds the account to setAccnts or removes it to match.
		 */
		private void checkBoxSelected(MxObject obj) {
			save.set(true);
			if (obj instanceof ProductAccount) {
				ProductAccount accnt = ProductAccount.class.cast(obj);
				if (accnt.selectedProperty().get()) {
					setAccnts.add(accnt);
				} else {
					setAccnts.remove(accnt);
				}
			}
		}
	}
}
