/*
 * Lets a user tick which roles belong to one post, browsing roles party by party from a party
 * tree. initialize builds an empty tree root and the role table, then loads the party tree and the
 * post's current role ids on the executor, pushing UI updates back with Platform.runLater.
 * oldRoleIds holds the ids known to be stored for the post and setRoleIds holds the ids currently
 * ticked; check box clicks edit setRoleIds and raise the save flag. save sends the difference
 * between the two sets as add and delete calls, then posts a cache refresh event for the post.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxTabContent;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.common.PCommon;
import cms.tmx.define.MxDict;
import cms.tmx.entity.Party;
import cms.tmx.entity.Post;
import cms.tmx.entity.Role;
import cms.tmx.entity.factory.PartyFactory;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.manage.models.PartyTreeModel;
import cms.tmx.manage.models.PostMngModel;
import cms.tmx.manage.models.PostMngServiceImpl;
import cms.tmx.manage.models.RoleMngServiceImpl;
import cms.tmx.rights.IUiRightService;
import cms.tmx.utils.StringUtils;

import java.lang.reflect.Field;
import java.util.Collections;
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
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;
import javafx.css.PseudoClass;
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

public class PostRelateRoleTabContent extends MxTabContent
{
	
	private static final String SURE_NOT_SAVE = "功能授权已发生修改，是否确认不保存";
	private static final String ALERT = "提示";

	@FXML
	private TextField txtSearch;

	@FXML
	private TreeView<Party> treeParty;

	@FXML
	private TableColumn<Role, String> des;

	@FXML
	private TableColumn<Role, MxNode> roleType;

	@FXML
	private TableColumn<Role, String> partyName;

	@FXML
	private TableColumn<Role, Boolean> selected;

	@FXML
	private TableView<Role> tableRole;

	@FXML
	private Label labSuccess;

	@FXML
	public Button btnSave;

	@Inject
	private PostMngModel postModel;

	@Inject
	private PartyTreeModel partyTree;

	@Inject
	private RoleMngServiceImpl roleMng;

	@Inject
	private PostMngServiceImpl postMng;

	@Inject
	private MxAlert mAlert;

	@Inject
	private ExecutorService exe;

	@Inject
	private PartyFactory pFactory;

	@Inject
	private IUiRightService model;

	private static final Logger logger = LogManager.getLogger(PostRelateRoleTabContent.class);

	private Role selectTableRole;

	private Party selectTreeParty;

	private Post selectPost;

	private TreeItem<Party> oldSelectParty;

	/**
	 * Rights flag read once in initialize; each role check box is disabled while it is false.
	 */
	private BooleanProperty canUpdate = new SimpleBooleanProperty(true);

	/**
	 * Unsaved-changes flag: set by any check box click, cleared by save and by a confirmed discard
	 * in onItemClicked.
	 */
	private BooleanProperty save = new SimpleBooleanProperty(false);

	// 角色
	private MxList<Role> mlist = new MxList<>();

	/**
	 * Every role of the currently queried party, before the search filter; mlist holds the
	 * filtered view shown in the table.
	 */
	private List<Role> filterList = new LinkedList<>();

	/**
	 * Role ids stored for the post when the tab loaded; it seeds both oldRoleIds and setRoleIds.
	 */
	private List<String> listRoleIds = new LinkedList<>();

	/**
	 * Role id to Role for every role queried so far, across all parties; never cleared, so submit
	 * can look up roles ticked under a party that is no longer shown.
	 */
	private Map<String, Role> map = new HashMap<>();

	private ObservableSet<String> setRoleIds = FXCollections
			.observableSet(new HashSet<String>());

	private ObservableSet<String> oldRoleIds = FXCollections
			.observableSet(new HashSet<String>());

	/**
	 * Keeps a role whose name or id contains the trimmed search text; blank search text keeps
	 * every role, since contains of an empty string is true.
	 */
	private Predicate<Role> roleFilter = role -> {

		String idName = txtSearch.getText().trim();

		if (!role.getName().contains(idName) && !role.getId().contains(idName))
		{
			return false;
		}
		return true;
	};

	/**
	 * Reapplies the filter to the current party's roles whenever the search text changes, then
	 * resorts by the table's sort order.
	 */
	private InvalidationListener roleModel = ob -> {
		mlist.update(filterList, roleFilter);
		tableRole.sort();
	};

	/**
	 * Row pseudo-class toggled to mirror the row's check box, for styling ticked rows.
	 */
	private static final PseudoClass MXSELECTED = PseudoClass
			.getPseudoClass("mselected");

	public PostRelateRoleTabContent()
	{
	}

	@FXML
	public void initialize()
	{
		// selectPost must be set on postModel before this view loads, because initDefaultValue and
		// submit read its id.
		selectPost = this.postModel.getCommonPost();
		labSuccess.setVisible(false);

		TreeItem<Party> root = initRoot();
		canUpdate.setValue(
		        this.model.registerCheck(new String[] { "updatePostRealteRoleControl" }));

		createTableView();
		bind();

		// Loading the tree and roles goes to the executor so the FX thread is not blocked; the
		// tree, selection and table updates and errors are sent back with Platform.runLater.
		this.exe.execute(() -> {
			initTree(root);

			initDefaultValue();
		});
	}

	/**
	 * 从根节点开始加载，有些用到根节点
	 * 
	 * @return TreeItem<Party>
	 */
	private TreeItem<Party> initRoot()
	{
		TreeItem<Party> root = new TreeItem<Party>();

		Party party = this.pFactory.create();
		root.setValue(party);
		treeParty.setRoot(root);

		return root;
	}

	/**
	 * init distribution setting default value
	 */
	private void initDefaultValue()
	{
		// The root was created by initRoot on the FX thread, so this null check only guards a tree
		// whose root was replaced.
		TreeItem<Party> root = treeParty.getRoot();
		if (root == null)
		{
			return;
		}

		try
		{
			// Runs on the executor thread; a failure alerts on the FX thread and leaves all three
			// id collections empty, so every role starts unticked.
			listRoleIds.addAll(roleMng.getRoleIdListByPost(selectPost.getId()));

			oldRoleIds.addAll(listRoleIds);
			setRoleIds.addAll(listRoleIds);
		}
		catch (MException e)
		{
			Platform.runLater(() -> this.mAlert.alert(Alert.AlertType.ERROR, e.getMessage()));
			PostRelateRoleTabContent.logger.error(e, e);
		}

		// Posted after initTree's update, so the root party is the one loaded.
		Platform.runLater(() -> {
			treeParty.getSelectionModel().select(root);
			this.oldSelectParty = root;

			if (root.getValue() == null)
			{
				return;
			}

			// 查询该机构下的角色列表
			query(root.getValue().getId());
		});

	}

	/**
	 * Fetches the party tree off the FX thread, then copies the loaded root's value and children
	 * into the root already shown, keeping the same TreeItem that initDefaultValue later selects.
	 */
	private void initTree(TreeItem<Party> root)
	{
		try
		{
			TreeItem<Party> loaded = this.partyTree.getRoot();
			Platform.runLater(() -> {
				root.getValue().update(loaded.getValue());
				root.getChildren().addAll(loaded.getChildren());
			});
		}
		catch (MException e)
		{
			Platform.runLater(() -> this.mAlert.alert(Alert.AlertType.ERROR, e.getMessage()));
			PostRelateRoleTabContent.logger.error("加载机构树失败", e);
		}
		finally
		{
			// Refreshes the tree whether or not loading failed.
			Platform.runLater(() -> this.treeParty.refresh());
		}
	}

	private void bind()
	{
		this.txtSearch.textProperty().addListener(roleModel);
		treeParty.setOnMouseClicked(event -> onItemClicked(event));

		// The search box stays disabled until a party is selected, since there is nothing to
		// filter before a query.
		txtSearch.disableProperty().bind(Bindings.createBooleanBinding(() -> {
			if (treeParty.getSelectionModel().selectedItemProperty().isNull()
					.getValue())
			{
				return true;
			}
			return false;
		}, treeParty.getSelectionModel().selectedItemProperty()));

		// Remembers the last clicked role so query can reselect it after reloading the table.
		this.tableRole.setOnMouseClicked(event -> {
			if (tableRole.getSelectionModel().getSelectedItem() == null)
			{
				return;
			}
			this.selectTableRole = tableRole.getSelectionModel().getSelectedItem();
		});
	}

	private void createTableView()
	{
		TableUtils.initValueFactory(this.tableRole);

		this.des.setCellFactory(column -> new AutoTableCell<Role, String>());

		this.selected.setCellFactory(column -> {
			return new MxCheckBoxTableCell<>();
		});

		this.roleType
		        .setCellValueFactory(cellData -> cellData.getValue().roleTypeProperty());

		// Looks the party name up in partyTree for each cell; roles whose role type raw value is
		// "1", or whose party is not found, show an empty name. The found name is also written
		// back onto the role.
		this.partyName.setCellValueFactory(cellData -> {
			Party party = this.partyTree.getParty(cellData.getValue().getPartyId());
			SimpleStringProperty partyNameProperty = new SimpleStringProperty("");

			if (party == null || "1"
			        .equals(cellData.getValue().getRoleType().getRaw()))
			{
				return partyNameProperty;
			}

			partyNameProperty.set(party.getName());

			cellData.getValue().setPartyName(partyNameProperty.get());

			return partyNameProperty;
		});

		this.tableRole.setItems(mlist.getList());
	}

	/**
	 * Runs on every mouse click on the tree. With unsaved ticks the user must confirm; declining
	 * restores the previous selection and keeps the ticks, accepting rolls the ticks back before
	 * loading the newly clicked party.
	 */
	private void onItemClicked(MouseEvent event)
	{
		if (save.get())
		{
			if (!mAlert.alert(Alert.AlertType.CONFIRMATION, SURE_NOT_SAVE, ALERT))
			{
				treeParty.getSelectionModel().select(oldSelectParty);
				return;
			}

			// Discarding resets the ticked ids to oldRoleIds, which includes earlier saves.
			setRoleIds.clear();
			setRoleIds.addAll(oldRoleIds);
			save.set(false);
		}


		TreeItem<Party> item = treeParty.getSelectionModel().getSelectedItem();
		this.oldSelectParty = item;
		if (item == null)
		{
			return;
		}

		this.selectTreeParty = item.getValue();
		this.query(selectTreeParty.getId());

	}

	// 获取角色列表
	private void query(String partyId)
	{
		try
		{
			// Reloads the table for one party: the roles replace filterList, every role is added
			// to map, and roles whose id is in setRoleIds are ticked, so ticks made under other
			// parties are kept when returning to them.
			List<Role> listAccount = new LinkedList<>();
			listAccount.addAll(roleMng.getRoleListByParty(partyId));
			mlist.clear();

			filterList.clear();
			filterList.addAll(listAccount);

			listAccount.forEach(item -> {
				this.map.put(item.getId(), item);
				if (setRoleIds.contains(item.getId()))
				{
					item.setSelected(true);
				}
			});

			mlist.update(filterList, roleFilter);
			// Sorts by Role's natural order first; tableRole.sort then applies any column sort the
			// user chose.
			Collections.sort(mlist.getList(), (o1, o2) -> o1.compareTo(o2));
			tableRole.sort();

			if (selectTableRole == null)
			{
				return;
			}
			tableRole.getSelectionModel().select(selectTableRole);
		}
		catch (MException e)
		{
			Platform.runLater(() -> this.mAlert.alert(Alert.AlertType.ERROR, e.getMessage()));
			PostRelateRoleTabContent.logger.error(e, e);
		}
	}

	/**
	 * The save flag is cleared before submitting, so it stays cleared even when submit throws. On
	 * success a label is shown and hidden by a one-shot 3000 ms timeline.
	 */
	@FXML
	public boolean save()
	{

		try
		{
			save.set(false);
			submit();
		}
		catch (MException e)
		{
			mAlert.alert(Alert.AlertType.ERROR, e.getMessage());
			logger.error(e, e);
			return false;
		}

		labSuccess.setVisible(true);
		final Timeline animation = new Timeline(
		        new KeyFrame(Duration.millis(3000), e -> labSuccess.setVisible(false)));
		animation.setCycleCount(1);
		animation.setAutoReverse(false);
		animation.play();
		return false;
	}

	/**
	 * Adds every id in setRoleIds but not in oldRoleIds, then deletes every id in oldRoleIds but
	 * not in setRoleIds, updating oldRoleIds after each successful call. Example: old {A,B},
	 * ticked {B,C}: C is added, A is deleted, old ends as {B,C}. Failures do not stop the loop;
	 * their role names and messages are collected into one MException thrown at the end.
	 */
	private void submit() throws MException
	{
		boolean failed = false;
		MEvent event = new MEvent(1999, "");
		for (Iterator<String> it = this.setRoleIds.iterator(); it.hasNext();)
		{
			String roleId = it.next();

			if (!this.oldRoleIds.contains(roleId))
			{
				try
				{
					this.postMng.assignRoleToPost(roleId, selectPost.getId(),
					        PCommon.Operation.OP_ADD);
					this.oldRoleIds.add(roleId);

				}
				catch (MException e)
				{
					PostRelateRoleTabContent.logger.error(e, e);

					// A failed add unticks the role but keeps its id in setRoleIds, so the next
					// save retries it. map holds every role queried so far, so an id picked
					// under any party is found here.
					this.map.get(roleId).setSelected(false);

					event.setDesc(event.getDesc() + map.get(roleId).getName()
					        + e.getDesc() + "\n");
					failed = true;
				}
			}
		}

		// Iterates oldRoleIds, which now includes ids just added; those are also in setRoleIds, so
		// they are skipped. Removal goes through the iterator to avoid modifying the set while
		// iterating.
		for (Iterator<String> oldIt = oldRoleIds.iterator(); oldIt.hasNext();)
		{
			String old = oldIt.next();

			if (!setRoleIds.contains(old))
			{
				try
				{
					this.postMng.assignRoleToPost(old, selectPost.getId(),
					        PCommon.Operation.OP_DELETE);

					oldIt.remove();

				}
				catch (MException e)
				{
					PostRelateRoleTabContent.logger.error(e, e);

					// A failed delete reticks the role and puts its id back in setRoleIds, so the
					// screen matches what is still stored.
					this.map.get(old).setSelected(true);

					setRoleIds.add(old);

					event.setDesc(event.getDesc() + map.get(old).getName() + e.getDesc()
					        + "\n");
					failed = true;
				}
			}
		}
		// The refresh event is sent even when some calls failed, before the collected error is
		// thrown.
		sendMsgToWeb(this.selectPost);
		if (failed)
		{
			throw new MException(event);
		}
	}

	/**
	 * Posts a REFRESH_WEB_CACHE event with type post and the post id; a post with an empty id
	 * sends nothing.
	 */
	private void sendMsgToWeb(Post post)
	{
		if (!StringUtils.isEmpty(post.getId()))
		{
			MEvent event = new MEvent();
			event.put("type", "post");
			event.put("id", post.getId());
			this.es.postEvent(MxDict.REFRESH_WEB_CACHE, event);
		}
	}

	public Post getSelectPost()
	{
		return selectPost;
	}

	public void setSelectPost(Post selectPost)
	{
		this.selectPost = selectPost;
	}

	public final BooleanProperty saveProperty()
	{
		return this.save;
	}

	public final boolean isSave()
	{
		return this.saveProperty().get();
	}

	public final void setSave(final boolean save)
	{
		this.saveProperty().set(save);
	}

	/**
	 * Shows the row role's description, taken from the table row rather than the cell value, with
	 * a tooltip only when the description is non-empty.
	 */
	private class AutoTableCell<S, T> extends TableCell<Role, T>
	{

		Role role;

		@Override
		protected void updateItem(T item, boolean empty)
		{
			super.updateItem(item, empty);
			if (empty)
			{
				this.setText(null);
				this.setTooltip(null);
				this.setGraphic(null);
			}
			else
			{
				// The row item can be null while a reused cell is being rebound, so the cell keeps
				// its previous content in that case.
				this.role = Role.class.cast(this.getTableRow().getItem());
				if (this.role == null)
				{
					return;
				}

				if (!this.role.getDes().isEmpty())
				{
					Tooltip tooltip = new Tooltip();
					tooltip.setText(this.role.getDes());
					this.setTooltip(tooltip);
				}
				else
				{
					this.setTooltip(null);
				}
				this.setText(this.role.getDes());
			}
		}
	}

	/**
	 * Check box cell that colours its row by the tick state, disables the box without update
	 * rights, and records clicks into setRoleIds.
	 */
	private class MxCheckBoxTableCell<S, T> extends CheckBoxTableCell<Role, T>
	{
		Role roleItem;

		CheckBox checkbox;

		public MxCheckBoxTableCell()
		{
		}

		@Override
		public void updateItem(T item, boolean empty)
		{
			super.updateItem(item, empty);
			if (empty)
			{
				this.setText(null);
				this.setGraphic(null);
			}
			else
			{
				try
				{
					// read the private check box of CheckBoxTableCell
					Field field = this.getClass().getSuperclass()
					        .getDeclaredField("checkBox");
					field.setAccessible(true);
					checkbox = (CheckBox) field.get(this);

					// Sets the pseudo-class right away, because a reused cell may now show a row
					// with a different tick state.
					this.getTableRow().pseudoClassStateChanged(MXSELECTED,
					        checkbox.isSelected());

					// The listener is added once per check box, not on every update of a reused
					// cell; it mirrors the selected state onto the current row's pseudo-class.
					if (checkbox.getProperties().putIfAbsent("mselected", Boolean.TRUE) == null)
					{
						checkbox.selectedProperty()
						        .addListener((ChangeListener<Boolean>) (ob, old, now) -> {
							        this.getTableRow()
							                .pseudoClassStateChanged(MXSELECTED, now);
						        });
					}
				}
				catch (Exception e)
				{
					logger.error(e, e);
				}

				// roleItem is rebound on each update, and the click handler reads it when clicked,
				// so a reused cell acts on the role it currently shows.
				roleItem = this.getTableRow().getItem();

				if (roleItem == null)
				{
					return;
				}

				this.setGraphic(checkbox);
				checkbox.setOnMouseClicked(event -> checkBoxSelected(roleItem));
				checkbox.disableProperty()
				        .bind(Bindings.createBooleanBinding(() -> {
					        if (!PostRelateRoleTabContent.this.canUpdate.get())
					        {
						        return true;
					        }
					        return false;
				        }, PostRelateRoleTabContent.this.canUpdate));

			}
		}

		/**
		 * Called on mouse click on the box; the role's selected state decides whether its id is
		 * added to or removed from setRoleIds, and any click marks the tab as unsaved.
		 */
		private void checkBoxSelected(Role role)
		{
			save.set(true);
			if (role.selectedProperty().get())
			{
				setRoleIds.add(role.getId());
			}
			else
			{
				setRoleIds.remove(role.getId());
			}
		}
	}
}
