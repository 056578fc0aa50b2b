/*
 * Lets an operator assign posts to the user taken from the user model. Clicking a party in the
 * tree loads that party's posts into the table. Ticking a post's check box adds its id to
 * setPostId, and saveRights sends that set for the user. The tree and the first post list load on
 * the injected executor, and their results are posted back to the FX thread. sameParty holds the
 * party of the ticked posts and disables check boxes for posts of any other party, so ticks stay
 * within one party.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxTabContent;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MException;
import cms.tmx.entity.Party;
import cms.tmx.entity.Post;
import cms.tmx.entity.User;
import cms.tmx.entity.factory.PartyFactory;
import cms.tmx.javafx.MxList;
import cms.tmx.manage.models.PartyTreeModel;
import cms.tmx.manage.models.PostMngServiceImpl;
import cms.tmx.manage.models.UserMngModel;
import cms.tmx.manage.models.UserMngServiceImpl;
import cms.tmx.rights.IUiRightService;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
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

public class UserPrivilegeTabContent extends MxTabContent {
	/**
	 * Confirmation text shown by onItemClicked when the operator leaves a party while save is
	 * true.
	 */
	private static final String SURE_NOT_SAVE = "用户授权已发生修改，是否确认不保存";
	private static final String ALERT = "提示";

	@FXML
	private TextField txtSearch;
	@FXML
	private TreeView<Party> treeParty;
	@FXML
	private TableView<Post> tablePost;
	@FXML
	private TableColumn<String, String> index;
	@FXML
	private TableColumn<Post, Boolean> selected;
	@FXML
	private TableColumn<Post, String> partyName;
	@FXML
	private TableColumn<Post, String> desc;
	@FXML
	private Label labSuccess;
	@FXML
	public Button btnSaveRights;

	@Inject
	private PartyTreeModel partyTree;
	@Inject
	private UserMngModel userMngModel;
	@Inject
	private PostMngServiceImpl postMng;
	@Inject
	private UserMngServiceImpl userMng;
	@Inject
	private MxAlert mAlert;
	@Inject
	private IUiRightService model;
	@Inject
	private ExecutorService exe;
	@Inject
	private PartyFactory pFactory;

	private Post selectTablePost;
	private Party selectTreeParty;
	private User selectUser;
	private TreeItem<Party> oldSelectParty;

	/**
	 * Set from the rights check in initialize; false disables every check box regardless of
	 * sameParty.
	 */
	private BooleanProperty canUpdate = new SimpleBooleanProperty(true);
	/**
	 * Party id of the ticked posts, or "" when none are ticked; a non-empty value disables check
	 * boxes for posts of other parties.
	 */
	private StringProperty sameParty = new SimpleStringProperty("");
	/**
	 * True from any check-box click until saveRights runs or the operator confirms discarding;
	 * exposed through saveProperty.
	 */
	private BooleanProperty save = new SimpleBooleanProperty(false);
	/**
	 * The table shows mlist's list, while filterList keeps the current party's full post list so
	 * each search can filter it again with pd.
	 */
	private MxList<Post> mlist = new MxList<>();
	private List<Post> filterList = new LinkedList<>();
	private final static Logger logger = LogManager.getLogger(UserPrivilegeTabContent.class);

	/**
	 * listPostId is the baseline last loaded from or saved to the service; setPostId is the
	 * working set the check boxes edit and saveRights sends.
	 */
	private List<String> listPostId = new LinkedList<>();
	private ObservableSet<String> setPostId = FXCollections.observableSet(new HashSet<>());

	/** 过滤器 */
	private Predicate<Post> pd = (Post obj) -> {
		// Substring match on name or id, so empty text matches every post; with "01", a post with
		// id "P0101" matches.
		String idName = txtSearch.getText().trim();
		if (obj.getName().contains(idName) || obj.getId().contains(idName)) {
			return true;
		} else {
			return false;
		}

	};

	/**
	 * Re-filters the full party list on each search text change, then reapplies the table's
	 * current sort order.
	 */
	private InvalidationListener userModel = (ob) -> {
		mlist.update(filterList, pd);
		tablePost.sort();
	};

	@FXML
	public void initialize() {
		selectUser = userMngModel.getCommonUser();
		labSuccess.setVisible(false);
		canUpdate.setValue(model.registerCheck("updateUserRealtePostControl"));

		TreeItem<Party> root = initRoot();
		createTableView();
		bind();
		// Tree loading and the first query run on the executor, off the FX thread, so errors there
		// reach the user through Platform.runLater; the tree and table updates are posted to the
		// FX thread.
		exe.execute(() -> {
			// initTree must run first, because it copies the model root's values into root,
			// including the id that initDefaultValue reads.
			initTree(root);
			initDefaultValue(root);
		});
	}

	private void initDefaultValue(TreeItem<Party> root) {
		// If the user's post ids cannot be loaded, an error is shown and the root party's posts
		// are still listed, with nothing ticked.
		List<String> postIds = null;
		try {
			postIds = postMng.getPostIdsByUser(selectUser.getId());
		} catch (MException e) {
			Platform.runLater(() -> mAlert.alert(Alert.AlertType.ERROR, e.getMessage()));
			logger.error(e, e);
		}
		List<Post> listPost = loadPosts(root.getValue().getId());
		// Effectively final copy of postIds, which the try block reassigns, so the lambda can
		// capture it.
		List<String> storedIds = postIds;
		Platform.runLater(() -> {
			treeParty.getSelectionModel().select(root);
			oldSelectParty = root;
			if (storedIds != null) {
				// The server list becomes the baseline that a discard in onItemClicked restores.
				listPostId = storedIds;
				setPostId.addAll(listPostId);
			}
			if (listPost != null) {
				showPosts(listPost);
			}
		});
	}

	private TreeItem<Party> initRoot() {
		// The root gets an empty party from the factory so the tree has a root at once; initTree
		// fills in its values later.
		TreeItem<Party> root = new TreeItem<>();
		Party party = pFactory.create();
		root.setValue(party);
		treeParty.setRoot(root);
		return root;
	}

	private void initTree(TreeItem<Party> root) {
		try {
			root.getValue().update(partyTree.getRoot().getValue());
			List<TreeItem<Party>> children = partyTree.getRoot().getChildren();
			Platform.runLater(() -> {
				root.getChildren().addAll(children);
				treeParty.refresh();
			});
		} catch (MException e) {
			Platform.runLater(() -> mAlert.alert(Alert.AlertType.ERROR, e.getMessage()));
			logger.error("加载机构树失败", e);
		}
	}

	private void bind() {
		txtSearch.textProperty().addListener(userModel);
		// The search field stays disabled while no tree item is selected.
		txtSearch.disableProperty().bind(Bindings.createBooleanBinding(() -> {
			if (treeParty.getSelectionModel().selectedItemProperty().isNull().getValue()) {
				return true;
			} else {
				return false;
			}
		}, new Observable[] { treeParty.getSelectionModel().selectedItemProperty() }));
		// Posts reload on a mouse click in the tree; the handler reads whatever item is selected
		// at that moment.
		treeParty.setOnMouseClicked((event) -> {
			onItemClicked(event);
		});
		tablePost.setOnMouseClicked((event) -> {
			if (tablePost.getSelectionModel().getSelectedItem() != null) {
				// Remembers the last clicked row so showPosts can reselect that post after a
				// reload.
				selectTablePost = tablePost.getSelectionModel().getSelectedItem();
			}
		});

	}

	/**
	 * 初始化岗位列表<br>
	 */
	private void createTableView() {
		tablePost.setPlaceholder(new Label());
		TableUtils.isAuto(index);
		TableUtils.initValueFactory(tablePost);
		// Check-box cells highlight the row while ticked and enforce the single-party rule.
		selected.setCellFactory((column) -> new MxCheckBoxTableCell<Post, Boolean>());

		partyName.setCellValueFactory(cellData -> {
			String partyId = cellData.getValue().getPartyId();
			// Shows the party name looked up in partyTree by the post's party id.
			return new SimpleStringProperty(partyTree.getParty(partyId).getName());
		});
		desc.setCellFactory((data) -> new AutoTableCell<Post, String>());
		tablePost.setItems(mlist.getList());
	}

	private void onItemClicked(MouseEvent event) {

		if (save.get()) {
			if (!mAlert.alert(Alert.AlertType.CONFIRMATION, SURE_NOT_SAVE, ALERT)) {
				treeParty.getSelectionModel().select(oldSelectParty);
				return;
			} else {
				setPostId.clear();
				setPostId.addAll(listPostId);
				if (setPostId.isEmpty()) {
					sameParty.set("");
				}
				save.set(false);
			}
		}
		TreeItem<Party> item = treeParty.getSelectionModel().getSelectedItem();
		oldSelectParty = item;
		if (item == null) {
			return;
		}
		selectTreeParty = item.getValue();

		query(selectTreeParty.getId());
	}

	private void query(String partyId) {
		// A null result means the load failed and was already reported, so the table keeps its
		// current rows.
		List<Post> listPost = loadPosts(partyId);
		if (listPost != null) {
			showPosts(listPost);
		}
	}

	/** The party's posts, or null (after an alert) when they cannot be loaded. */
	private List<Post> loadPosts(String partyId) {
		try {
			List<Post> listPost = new LinkedList<>();
			listPost.addAll(postMng.getPostList(partyId, true));
			return listPost;
		} catch (MException e) {
			Platform.runLater(() -> mAlert.alert(Alert.AlertType.ERROR, e.getMessage()));
			logger.error(e, e);
			return null;
		}
	}

	private void showPosts(List<Post> listPost) {
		// Replaces the full list, ticks each post whose id is in setPostId, sets sameParty to its
		// party, then filters. Example: setPostId {"A"} and party P with posts A and B gives A
		// ticked, sameParty "P", and B still enabled.
		filterList.clear();
		filterList.addAll(listPost);
		mlist.setAll(filterList);
		for (Post post : listPost) {
			if (setPostId.contains(post.getId())) {
				post.setSelected(true);
				sameParty.set(post.getPartyId());
			}
		}
		mlist.update(filterList, pd);
		if (selectTablePost == null) {
			return;
		}

		tablePost.getSelectionModel().select(selectTablePost);
	}

	@FXML
	public boolean saveRights() {
		// save is cleared before the call, and listPostId becomes a copy of the sent set only
		// after the call succeeds. On failure the error is shown and the baseline stays unchanged.
		// Both paths return false.
		try {
			save.set(false);
			userMng.assignUserToPostReq(selectUser.getId(), setPostId);
			listPostId = new LinkedList<>(setPostId);
		} catch (MException e) {
			mAlert.alert(Alert.AlertType.ERROR, e.getMessage());
			logger.error(e, e);
			return false;
		}
		labSuccess.setVisible(true);
		// A one-shot timeline hides the success label 3000 ms after it appears.
		Timeline animation = new Timeline(new KeyFrame(Duration.millis(3000),
				(ActionEvent e) -> labSuccess.setVisible(false)));
		animation.setCycleCount(1);
		animation.setAutoReverse(false);
		animation.play();
		return false;
	}

	/**
	 * CSS pseudo-class set on a table row while its check box is ticked.
	 */
	private static final PseudoClass MXSELECTED = PseudoClass.getPseudoClass("mselected");

	private class MxCheckBoxTableCell<S, T> extends CheckBoxTableCell<Post, T> {
		Post postItem;
		CheckBox checkbox;

		@Override
		public void updateItem(T item, boolean empty) {
			super.updateItem(item, empty);

			if (empty) {
				setText(null);
				setGraphic(null);
			} else {
				try {
					// 通过反射取得父类内部的复选框
					Field field = this.getClass().getSuperclass().getDeclaredField("checkBox");
					field.setAccessible(true);
					checkbox = (CheckBox) field.get(this);
					// Syncs the row's pseudo-class with the box state on each update, because
					// cells and their rows are reused.
					getTableRow().pseudoClassStateChanged(MXSELECTED, checkbox.isSelected());
					// The listener is added once per check box, not on every update of a reused cell.
					if (checkbox.getProperties().putIfAbsent("mselected", Boolean.TRUE) == null) {
						checkbox.selectedProperty().addListener((ob, old, now) -> {
							getTableRow().pseudoClassStateChanged(MXSELECTED, now);
						});
					}
				} catch (Exception e) {
					logger.error(e, e);
				}

				postItem = getTableRow().getItem();

				if (postItem == null) {
					return;
				}
				// A click handler, not a selected-property listener, so only user clicks edit
				// setPostId and programmatic ticks from showPosts do not.
				checkbox.setOnMouseClicked(event -> this.checkBoxSelected(postItem));
				setGraphic(checkbox);
				// Binding again replaces the previous binding of a reused cell; the result is
				// recomputed whenever canUpdate or sameParty changes.
				checkbox.disableProperty().bind((Bindings.createBooleanBinding(() -> {
					if (!canUpdate.get()) {
						return true;
					}
					if (sameParty.get().isEmpty()) {
						return false;
					} else if (!sameParty.get().equals(postItem.getPartyId())) {
						return true;
					} else {
						return false;
					}
				}, canUpdate, sameParty)));
			}
		}

		/**
		 * Ticking A of party P gives setPostId {A} and sameParty "P". Unticking A then empties the
		 * set and resets sameParty to "". Unticking one of two ticked posts leaves sameParty as it
		 * was.
		 */
		private void checkBoxSelected(Post post) {
			save.set(true);
			if (post.selectedProperty().get()) {
				setPostId.add(post.getId());
				sameParty.set(post.getPartyId());
			} else {
				setPostId.remove(post.getId());
				if (setPostId.size() <= 0) {
					sameParty.set("");
				}
			}
		}
	}

	/**
	 * Shows the row post's description as text, and also as a tooltip when it is not empty.
	 */
	private class AutoTableCell<S, T> extends TableCell<Post, T> {
		Post post;

		@Override
		protected void updateItem(T item, boolean empty) {
			super.updateItem(item, empty);
			if (empty) {
				setText(null);
				setGraphic(null);
				setTooltip(null);
			} else {
				post = Post.class.cast(getTableRow().getItem());
				if (post == null) {
					return;
				}
				if (!post.getDesc().isEmpty()) {
					Tooltip tooltip = new Tooltip();
					tooltip.setText(post.getDesc());
					setTooltip(tooltip);
				} else {
					setTooltip(null);
				}
				setText(post.getDesc());
			}
		}
	}

	public User getSelectUser() {
		return selectUser;
	}

	public void setSelectUser(User selecUser) {
		this.selectUser = selecUser;
	}

	/**
	 * Lets outer code see whether there are unsaved assignment changes.
	 */
	public final BooleanProperty saveProperty() {
		return save;
	}

	public final boolean isSave() {
		return saveProperty().get();
	}

	public final void setSave(boolean save) {
		saveProperty().set(save);
	}
}
