/*
 * Shows a tree of parties beside a table of asset groups and lets the user choose which asset
 * groups are granted to one post. initialize builds an empty root and the table, then loads the
 * party tree and the post's granted ids on the executor before moving back to the FX thread to
 * select the root and query. Each tree click queries the clicked party's asset groups, checks
 * those already granted and filters them by the search text. Check-box clicks edit setAssetGrpIds
 * and raise the save flag. save() sends that set and, on success, makes it the new
 * listAssetGrpIds.
 */
package cms.tmx.manage.parts;

import cms.tmx.api.mng.IAssetGrpApi;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxTabContent;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MException;
import cms.tmx.entity.Party;
import cms.tmx.entity.Post;
import cms.tmx.entity.factory.PartyFactory;
import cms.tmx.entity.trade.AssetGrp;
import cms.tmx.javafx.MxList;
import cms.tmx.manage.models.AssetGrpMngServiceImpl;
import cms.tmx.manage.models.PartyTreeModel;
import cms.tmx.manage.models.PostMngModel;
import cms.tmx.rights.IUiRightService;

import java.lang.reflect.Field;
import java.util.Collections;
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
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.input.MouseEvent;
import javafx.util.Duration;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PostRelateAssetGrpTabContent extends MxTabContent {
	private static final String SURE_NOT_SAVE = "资产组授权已发生修改，是否确认不保存";
	private static final String ALERT = "提示";
	/**
	 * When the service fails with this code, query shows the fixed message ERROR_PARTY_NOT_EXIST
	 * instead of the exception's own message.
	 */
	public final static int ERROR_PARTY_NOT_EXIST_CODE = 3066;
	public final static String ERROR_PARTY_NOT_EXIST = "该节点子孙节点不存在";

	@FXML
	private TextField txtSearch;
	@FXML
	private TreeView<Party> treeParty;
	@FXML
	private TableColumn<AssetGrp, String> des;
	@FXML
	private TableColumn<AssetGrp, String> status;
	@FXML
	private TableColumn<AssetGrp, String> partyName;
	@FXML
	private TableColumn<AssetGrp, Boolean> selected;
	@FXML
	private TableView<AssetGrp> tableAssetGrp;
	@FXML
	private Label labSuccess;
	@FXML
	public Button btnSave;

	@Inject
	private PostMngModel postModel;
	@Inject
	private PartyTreeModel partyTree;
	@Inject
	private AssetGrpMngServiceImpl assetGrpMng;
	@Inject
	private IAssetGrpApi assetGrpApi;
	@Inject
	private MxAlert mAlert;
	@Inject
	private ExecutorService exe;
	@Inject
	private PartyFactory pFactory;
	@Inject
	private IUiRightService model;

	private final static Logger logger = LogManager.getLogger(PostRelatePortfolioTabContent.class);

	/**
	 * Remembered from the last table click and selected again after each query.
	 */
	private AssetGrp selectTableAssetGrp;
	private Party selectTreeParty;
	private Post selectPost;
	/**
	 * The last tree selection that was accepted; it is restored when the user declines to discard
	 * unsaved edits.
	 */
	private TreeItem<Party> oldSelectParty;

	/**
	 * Filled from the UI right check in initialize; while it is false, every check box is
	 * disabled.
	 */
	private BooleanProperty canUpdate = new SimpleBooleanProperty(true);
	/**
	 * True while check-box edits are unsaved; outside code can read it through saveProperty.
	 */
	private BooleanProperty save = new SimpleBooleanProperty(false);

	private MxList<AssetGrp> mlist = new MxList<>();
	/**
	 * filterList holds the full result of the last query, and mlist holds the part of it that
	 * passes pd and is shown in the table.
	 */
	private List<AssetGrp> filterList = new LinkedList<>();
	/**
	 * listAssetGrpIds holds the ids granted to the post as last loaded or saved; setAssetGrpIds is
	 * the working copy edited by the check boxes.
	 */
	private List<String> listAssetGrpIds = new LinkedList<>();
	private List<String> setAssetGrpIds = new LinkedList<>();
	/**
	 * Only the first query reads this field; tree clicks pass their own flag.
	 */
	private Boolean all = true;

	/**
	 * Keeps a group whose name or id contains the trimmed search text, so an empty box keeps every
	 * group; for example, "12" keeps id "G120".
	 */
	private Predicate<AssetGrp> pd = assetGrp -> {
		String idName = txtSearch.getText().trim();
		if (!assetGrp.getName().contains(idName) && !assetGrp.getId().contains(idName)) {
			return false;
		}
		return true;
	};

	/**
	 * Runs on every search text change, filters the last query result again and then reapplies the
	 * table's column sort.
	 */
	private InvalidationListener assetGrpModel = ob -> {
		mlist.update(filterList, pd);
		tableAssetGrp.sort();
	};

	@FXML
	public void initialize() {
		// The post id must be non-null, because initDefaultValue calls isEmpty on it.
		selectPost = postModel.getCommonPost();
		labSuccess.setVisible(false);
		canUpdate.setValue(model.registerCheck("updatePostRealateAssetGrpControl"));
		// The placeholder root is set on the FX thread before loading starts, so the background
		// task later fills in this same item.
		TreeItem<Party> root = initRoot();
		createTableView();
		bind();
		// initTree runs first so that its runLater is queued ahead of the one in initDefaultValue.
		exe.execute(() -> {
			initTree(root);
			initDefaultValue();
		});
	}

	private void initDefaultValue() {

		TreeItem<Party> root = treeParty.getRoot();

		try {
			// An empty post id skips the lookup, so no row starts checked.
			if (!selectPost.getId().isEmpty()) {
				listAssetGrpIds.addAll(assetGrpApi.getAssetGrpIdsByPost(selectPost.getId()));
			}
		} catch (MException e) {
			Platform.runLater(() -> mAlert.alert(AlertType.ERROR, e.getMessage()));
			logger.error(e, e);
		}

		// Posted after initTree's update, so the root and its children are those loaded.
		Platform.runLater(() -> {
			treeParty.getSelectionModel().select(root);
			oldSelectParty = root;

			// With no children under the root, the first query passes false as the flag.
			if (oldSelectParty.getChildren().isEmpty()) {
				all = false;
			}

			query(root.getValue().getId(), all);
		});
	}

	private TreeItem<Party> initRoot() {
		TreeItem<Party> root = new TreeItem<>();
		Party party = pFactory.create();
		root.setValue(party);
		treeParty.setRoot(root);
		return root;
	}

	private void initTree(TreeItem<Party> root) {
		try {
			TreeItem<Party> loaded = partyTree.getRoot();
			Platform.runLater(() -> {
				// The placeholder keeps its identity and copies the loaded value; refresh redraws
				// cells because the value was changed in place.
				root.getValue().update(loaded.getValue());
				root.getChildren().addAll(loaded.getChildren());
				treeParty.refresh();
			});
		} catch (MException e) {
			Platform.runLater(() -> mAlert.alert(AlertType.ERROR, e.getMessage()));
			logger.error("加载机构树失败", e);
		}
	}

	private void bind() {
		txtSearch.textProperty().addListener(assetGrpModel);

		// Search stays disabled until a tree node is selected.
		txtSearch.disableProperty().bind(Bindings.createBooleanBinding(() -> {
			if (treeParty.getSelectionModel().selectedItemProperty().isNull().getValue()) {
				return true;
			} else {
				return false;
			}
		}, treeParty.getSelectionModel().selectedItemProperty()));

		// The query runs only on a mouse click; a selection change made with the keyboard does not
		// trigger it.
		treeParty.setOnMouseClicked(event -> onItemClicked(event, true));

		tableAssetGrp.setOnMouseClicked(event -> {
			if (tableAssetGrp.getSelectionModel().getSelectedItem() != null) {
				selectTableAssetGrp = tableAssetGrp.getSelectionModel().getSelectedItem();
			}
		});
	}

	private void createTableView() {
		TableUtils.initValueFactory(tableAssetGrp);
		des.setCellFactory(data -> new AutoTableCell<>());
		selected.setCellFactory(cellDate -> new MxCheckBoxTableCell<>());

		status.setCellValueFactory(data -> data.getValue().statusTextProperty());
		// The party name is looked up in the party tree each time a cell value is built and is
		// also written back onto the group; an unknown party gives an empty string.
		partyName.setCellValueFactory(cellData -> {
			String partyId = cellData.getValue().getPartyId();
			Party party = partyTree.getParty(partyId);
			SimpleStringProperty flage = new SimpleStringProperty("");
			if (party != null) {
				flage.set(party.getName());
				cellData.getValue().setPartyName(flage.get());
			}
			return flage;
		});
		// The table shows mlist's list, so the mlist.update calls refill the table directly.
		tableAssetGrp.setItems(mlist.getList());

	}

	private void onItemClicked(MouseEvent event, Boolean all) {

		// If the user confirms leaving without saving, the flag is cleared and the query below
		// resets the working set, which drops the edits.
		if (save.get()) {
			if (!mAlert.alert(AlertType.CONFIRMATION, SURE_NOT_SAVE, ALERT)) {
				treeParty.getSelectionModel().select(oldSelectParty);
				return;
			} else {
				save.set(false);
			}
		}

		TreeItem<Party> item = treeParty.getSelectionModel().getSelectedItem();
		oldSelectParty = item;
		if (item == null) {
			return;
		}
		// A leaf node sets the flag to false for this query only.
		if (item.getChildren().isEmpty()) {
			all = false;
		}
		selectTreeParty = item.getValue();
		query(selectTreeParty.getId(), all);
	}

	private void query(String PartyIds, Boolean all) {
		// The working set restarts from the saved ids on every query, so edits made under another
		// node do not carry over.
		setAssetGrpIds.clear();
		setAssetGrpIds.addAll(listAssetGrpIds);
		try {
			List<AssetGrp> assetGrps = new LinkedList<>();
			assetGrps.addAll(assetGrpMng.getAssetGrpsByPartyId(PartyIds, all));
			mlist.clear();

			filterList.clear();
			// Only sets the flag to true; a group that is not granted keeps whatever selected
			// value the service returned.
			assetGrps.forEach(item -> {
				// listAssetGrpIds holds the ids loaded for the post in initDefaultValue; it is
				// refreshed after each successful save.
				if (listAssetGrpIds.contains(item.getId())) {
					item.setSelected(true);
				}
			});
			filterList.addAll(assetGrps);

			mlist.update(filterList, pd);

			// Sorts by the groups' natural order, whereas the search listener sorts by the table's
			// current column order.
			Collections.sort(mlist.getList(), (o1, o2) -> o1.compareTo(o2));
			if (selectTableAssetGrp == null) {
				return;
			}
			// If the remembered group is not in the new list, the selection does not change to it.
			tableAssetGrp.getSelectionModel().select(selectTableAssetGrp);
		} catch (MException e) {
			// This branch alerts directly rather than through Platform.runLater; query runs on
			// the FX thread.
			if (e.getCode() == ERROR_PARTY_NOT_EXIST_CODE) {
				mAlert.alert(AlertType.ERROR, ERROR_PARTY_NOT_EXIST);
			} else {
				Platform.runLater(() -> mAlert.alert(AlertType.ERROR, e.getMessage()));
			}
			logger.error("职位授权资产组异常", e);
		}
	}

	@FXML
	public boolean save() {
		try {
			save.set(false);
			submit();
		} catch (MException e) {
			// submit() has already logged it.
			mAlert.alert(AlertType.ERROR, e.getMessage());
			return false;
		}
		// Shows the success label and hides it again after a single 3000 ms timeline cycle.
		labSuccess.setVisible(true);
		Timeline animation = new Timeline(
				new KeyFrame(Duration.millis(3000), event -> labSuccess.setVisible(false)));
		animation.setCycleCount(1);
		animation.setAutoReverse(false);
		animation.play();
		return false;
	}

	/**
	 * Sends the whole working set as the post's grant list; after the call succeeds it becomes the
	 * saved set, so later queries check the same rows.
	 */
	private void submit() throws MException {
		try {
			// Errors from the assign call are logged here and passed on to save(), which alerts
			// and skips the success label.
			assetGrpApi.assignAssetGrpToPost(setAssetGrpIds, selectPost.getId());
			listAssetGrpIds.clear();
			listAssetGrpIds.addAll(setAssetGrpIds);
		} catch (MException e) {
			logger.error("职位关联资产组异常", e);
			throw e;
		}
	}

	/**
	 * Shows the row's description as text, with a matching tooltip only when the description is
	 * not empty, whatever value the column supplies.
	 */
	private class AutoTableCell<S, T> extends TableCell<AssetGrp, T> {
		AssetGrp assetGrp;

		@Override
		protected void updateItem(T item, boolean empty) {
			super.updateItem(item, empty);
			if (empty) {
				setText(null);
				setTooltip(null);
				setGraphic(null);

			} else {
				// While a row is being reused it can have no item yet; in that case the cell keeps
				// what it showed before.
				assetGrp = AssetGrp.class.cast(getTableRow().getItem());

				if (assetGrp == null) {
					return;
				}

				if (!assetGrp.getDes().isEmpty()) {
					Tooltip tooltip = new Tooltip();
					tooltip.setText(assetGrp.getDes());
					setTooltip(tooltip);
				} else {
					setTooltip(null);
				}
				setText(assetGrp.getDes());
			}
		}
	}

	@SuppressWarnings("hiding")
	private class MxCheckBoxTableCell<S, T> extends CheckBoxTableCell<AssetGrp, T> {

		AssetGrp assetGrpItem;
		CheckBox checkbox;

		@Override
		public void updateItem(T item, boolean empty) {
			super.updateItem(item, empty);
			if (empty) {
				setText(null);
				setGraphic(null);
			} else {
				try {
					// the superclass keeps its check box in a private field
					Field field = getClass().getSuperclass().getDeclaredField("checkBox");
					field.setAccessible(true);
					checkbox = (CheckBox) field.get(this);
					// Sets the row's pseudo-class from the check box's current value, because a
					// reused cell may show a different group.
					getTableRow().pseudoClassStateChanged(MXSELECTED, checkbox.isSelected());
					// The listener is added once per check box, not on every update of a reused cell.
					if (checkbox.getProperties().putIfAbsent("mselected", Boolean.TRUE) == null) {
						checkbox.selectedProperty().addListener((ChangeListener<Boolean>) (ob, old, now) -> getTableRow()
								.pseudoClassStateChanged(MXSELECTED, now));
					}
				} catch (Exception e) {
					logger.error(e, e);
				}
				// With no row item, the superclass's own graphic is left in place and no handler
				// is attached.
				assetGrpItem = getTableRow().getItem();

				if (assetGrpItem == null) {
					return;
				}

				setGraphic(checkbox);
				// The handler is replaced on every update so that it refers to the group in the
				// current row; by the time it runs, the click has already toggled the box.
				checkbox.setOnMouseClicked(event -> checkBoxSelected(assetGrpItem));

				checkbox.disableProperty().bind(Bindings.createBooleanBinding(() -> {
					if (!canUpdate.get()) {
						return true;
					} else {
						return false;
					}
				}, canUpdate));
			}
		}

		/**
		 * Marks the tab dirty and mirrors the box state into the working set; for example, with G1
		 * granted the set goes {G1}, then {} after an uncheck, then {G1} after checking again.
		 */
		private void checkBoxSelected(AssetGrp assetGrp) {
			save.set(true);
			if (assetGrp.selectedProperty().get()) {
				setAssetGrpIds.add(assetGrp.getId());
			} else {
				setAssetGrpIds.remove(assetGrp.getId());
			}
		}

	}

	public Post getSelectPost() {
		return selectPost;
	}

	public void setSelectPost(Post selectPost) {
		this.selectPost = selectPost;
	}

	public final BooleanProperty saveProperty() {
		return this.save;
	}

	public final boolean isSave() {
		return this.saveProperty().get();
	}

	public final void setSave(final boolean save) {
		this.saveProperty().set(save);
	}

	/**
	 * The row pseudo-class that is switched on and off as each row's check box changes.
	 */
	private static final PseudoClass MXSELECTED = PseudoClass.getPseudoClass("mselected");

}
