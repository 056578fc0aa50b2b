/*
 * Shows which portfolios of a chosen party are authorised for the post held by the post model,
 * lets the user tick or untick them, and saves the difference. initialize sets up an empty tree
 * root and the table. It then loads the party tree and the post's saved portfolio ids on the
 * executor and posts the first query to the UI thread. Tree clicks call query, which refills the
 * table with the party's portfolios and ticks those whose id is in setPortfolioIds; check-box
 * clicks edit that set and raise the save flag. save calls submit, which compares setPortfolioIds
 * with oldPortfolioIds and adds or deletes each difference, keeping oldPortfolioIds in step with
 * the calls that succeeded.
 */
package cms.tmx.manage.parts;

import cms.tmx.api.mng.IPortfolioApi;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxTabContent;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.common.PCommon;
import cms.tmx.entity.Party;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.Post;
import cms.tmx.entity.factory.PartyFactory;
import cms.tmx.javafx.MxList;
import cms.tmx.manage.models.PartyTreeModel;
import cms.tmx.manage.models.PortfolioMngServiceImpl;
import cms.tmx.manage.models.PostMngModel;
import cms.tmx.manage.models.PostMngServiceImpl;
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
import javafx.beans.property.SimpleStringProperty;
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

/**  
 *  
 * 职位投组投组tab  
 */

public class PostRelatePortfolioTabContent extends MxTabContent {
	// 投组授权发生修改但未保存时，弹出的提示
	private final static String SURE_NOT_SAVE = "投组授权已发生修改，是否确认不保存";
	// 提示框标题
	private final static String ALERT = "提示";
	// 输入框
	@FXML
	private TextField txtSearch;
	// 参与机构树
	@FXML
	private TreeView<Party> treeParty;
	// 组合描述
	@FXML
	private TableColumn<Portfolio, String> des;
	// 机构名称
	@FXML
	private TableColumn<Portfolio, String> partyName;
	// 投组授权checkbox
	@FXML
	private TableColumn<Portfolio, Boolean> selected;
	// 投组列表
	@FXML
	private TableView<Portfolio> tablePortfolio;
	// 文字提示
	@FXML
	private Label labSuccess;
	// 保存按钮
	@FXML
	public Button btnSave;
	// 职位Model
	@Inject
	private PostMngModel postModel;
	@Inject
	private PartyTreeModel partyTree;
	@Inject
	private PortfolioMngServiceImpl PortfolioMng;
	@Inject
	private IPortfolioApi portfolioApi;
	@Inject
	private PostMngServiceImpl postMng;
	@Inject
	private MxAlert mAlert;
	@Inject
	private ExecutorService exe;
	@Inject
	private PartyFactory pFactory;
	@Inject
	private WorkFlowMngServiceImpl workFlowMng;
	@Inject
	private IUiRightService model;
	// 日志记录
	private static final Logger logger = LogManager.getLogger(PostRelatePortfolioTabContent.class);
	// 投组列表中选中项的数据
	private Portfolio selectTablePortfolio;
	// 机构树列表中选中项的数据
	private Party selectTreeParty;
	// 职位列表中选中的项的数据
	private Post selectPost;
	// 原先选中的机构树项的数据
	private TreeItem<Party> oldSelectParty;
	// 控制checkbox是否可点击
	private BooleanProperty canUpdate = new SimpleBooleanProperty(true);
	// 是否有未保存的修改
	private BooleanProperty save = new SimpleBooleanProperty(false);
	// 监听集合
	private MxList<Portfolio> mlist = new MxList<Portfolio>();
	// 查询结果列表，按搜索条件过滤后显示
	private List<Portfolio> filterList = new LinkedList<Portfolio>();
	// 原先对应职位的投组
	private List<String> listPortfolioIds = new LinkedList<String>();
	// 投组id和投组对象键值对
	private Map<String, Portfolio> map = new HashMap<String, Portfolio>();
	// 最终选中的投组id,去重
	private ObservableSet<String> setPortfolioIds = FXCollections.observableSet(new HashSet<String>());
	// 已保存的投组id
	private ObservableSet<String> oldPortfolioIds = FXCollections.observableSet(new HashSet<String>());
	// 查询过滤条件
	private Predicate<Portfolio> pd = portfolio -> {

		// A portfolio matches when the trimmed search text occurs in its name or in its id. For
		// example, a search of "12" keeps a portfolio whose id contains 12 even when its name does
		// not.
		String idName = txtSearch.getText().trim();

		if (!portfolio.getName().contains(idName) && !portfolio.getId().contains(idName)) {
			return false;
		}
		return true;
	};
	// 搜索框内容变化时刷新列表
	private InvalidationListener PortfolioModel = observable -> {

		// Filters the full party result kept in filterList rather than the rows on screen, so
		// deleting characters brings rows back; sort then reapplies the table's current sort
		// order.
		mlist.update(filterList, pd);

		tablePortfolio.sort();
	};
	// 自定义Pseudo类
	private static final PseudoClass MXSELECTED = PseudoClass.getPseudoClass("mselected");

	@FXML
	public void initialize() {
		// Overwrites any post set earlier through setSelectPost; initDefaultValue later reads this
		// post's id.
		selectPost=postModel.getCommonPost();
		labSuccess.setVisible(false);

		// Each check box binds its disable state to canUpdate, so without this right every box
		// stays read-only.
		canUpdate.setValue(
				model.registerCheck(new String[] { "updatePostRealatePortfolioControl" }));
		
		// The root is placed in the tree now with an empty party, so initTree can fill the same
		// item later and initDefaultValue can select it.
		TreeItem<Party> root = initRoot();
		createTableView();
		bind();

		// Loading the tree and the saved authorisations runs on the executor, so initialize
		// returns before they exist and the table starts empty. The tree, selection and table
		// updates are posted to the UI thread.
		exe.execute(() -> {
			initTree(root);
			initDefaultValue();
		});
	}

	/**
	 * 
	 * MethodName: initDefaultValue
	 * Description:根据机构树中选中的数据刷新列表值
	 * @return void
	 */
	private void initDefaultValue() {
		TreeItem<Party> root = treeParty.getRoot();
		try {
			// Without a post id, no saved portfolios are fetched and both sets start empty.
			if(!selectPost.getId().isEmpty()){
				listPortfolioIds.addAll(portfolioApi.getPortfolioIdsByPost(selectPost.getId()));
			}
			// oldPortfolioIds is the saved baseline and setPortfolioIds the working copy; submit
			// compares them, so both start from the same list.
			oldPortfolioIds.addAll(listPortfolioIds);
			setPortfolioIds.addAll(listPortfolioIds);
		} catch (MException e) {
			// This runs on the executor, so the alert is posted to the UI thread.
			Platform.runLater(() -> mAlert.alert(Alert.AlertType.ERROR, e.getMessage()));
			logger.error(e, e);
		}

		// Posted after initTree's update, so the root id is the one loaded.
		Platform.runLater(() -> {
			treeParty.getSelectionModel().select(root);
			oldSelectParty = root;
			// Selecting the root in code does not fire the mouse handler, so the first query is
			// run here directly.
			query(root.getValue().getId());
			// map is filled only from the rows shown after this first query; submit reads
			// portfolio names and rows from it when a call fails.
			for (Portfolio obj : mlist.getList()) {
				map.put(obj.getId(), obj);
			}
		});
	}

	/**
	 * 
	 * MethodName: initRoot
	 * Description:加载机构树的初始节点值
	 * @return TreeItem<Party>
	 */
	private TreeItem<Party> initRoot() {
		TreeItem<Party> root = new TreeItem<>();
		Party party = pFactory.create();
		root.setValue(party);
		treeParty.setRoot(root);
		return root;
	}

	/**
	 * 
	 * MethodName: initTree
	 * Description:加载机构树
	 * @return void
	 */
	private void initTree(TreeItem<Party> root) {
		try {
			// The tree is loaded off the UI thread, and its contents are then copied into the
			// placeholder root on the UI thread.
			TreeItem<Party> loaded = partyTree.getRoot();
			Platform.runLater(() -> {
				// The loaded party is copied into the existing root value, so the root item that
				// initDefaultValue selects stays the same object.
				root.getValue().update(loaded.getValue());
				root.getChildren().addAll(loaded.getChildren());
				treeParty.refresh();
			});
		} catch (MException e) {
			Platform.runLater(() -> mAlert.alert(Alert.AlertType.ERROR, e.getMessage()));
			logger.error("加载机构树失败", e);
		}
	}

	/**
	 * 
	 * MethodName: bind
	 * Description:机构树列表绑定和查询框绑定
	 * @return void
	 */
	private void bind() {

		txtSearch.textProperty().addListener(PortfolioModel);

		// The search box stays disabled while no tree item is selected, which holds until
		// initDefaultValue selects the root.
		txtSearch.disableProperty()
				.bind(Bindings.createBooleanBinding(() -> treeParty.getSelectionModel().selectedItemProperty().isNull()
						.getValue() == true ? true : false, treeParty.getSelectionModel().selectedItemProperty()));

		treeParty.setOnMouseClicked(event -> onItemClicked(event));
		// Remembers the last clicked row so that query can reselect it after the table is
		// refilled.
		tablePortfolio.setOnMouseClicked(event -> {
			if (tablePortfolio.getSelectionModel().getSelectedItem() != null) {
				selectTablePortfolio = tablePortfolio.getSelectionModel().getSelectedItem();
			}
		});
	}

	// 初始化右侧列表
	private void createTableView() {
		TableUtils.initValueFactory(tablePortfolio);

		des.setCellFactory(column -> new AutoTableCell<>());
		// The selection column uses the check box cell that records edits; the description column
		// uses a text cell with a tooltip.
		selected.setCellFactory(column -> new MxCheckBoxTableCell<>());
		partyName.setCellValueFactory(cellData -> {
			// The party name is looked up by id each time the value is requested and is also
			// stored on the portfolio; an unknown party shows an empty cell.
			String partyId = cellData.getValue().getPartyId();
			Party party = partyTree.getParty(partyId);
			SimpleStringProperty flage = new SimpleStringProperty("");
			if (party != null) {
				flage.set(party.getName());
				cellData.getValue().setPartyName(flage.get());
			}

			return flage;
		});
		tablePortfolio.setItems(mlist.getList());
	}

	/**
	 * 
	 * MethodName: onItemClicked
	 * Description:点击机构树列表时触发的事件
	 * @param event
	 * @return void
	 */
	private void onItemClicked(MouseEvent event) {

		// 有未保存的修改时弹出提示：选择确定则放弃修改，用已保存的授权值重置选中集合；
		// 选择取消则恢复原先选中的机构
		if (save.get() == true) {
			// When the user does not confirm, the previous party is selected again and the table
			// is not reloaded, so the unsaved edits stay.
			if (!mAlert.alert(Alert.AlertType.CONFIRMATION, SURE_NOT_SAVE, ALERT)) {
				treeParty.getSelectionModel().select(oldSelectParty);
				return;
			}

			// Discarding resets the working set to the last saved state.
			setPortfolioIds.clear();
			setPortfolioIds.addAll(oldPortfolioIds);

			this.save.set(false);
		}

		// oldSelectParty records this party so that a later cancelled prompt can return to it.
		TreeItem<Party> item = treeParty.getSelectionModel().getSelectedItem();
		oldSelectParty = item;
		if (item == null)
			return;
		selectTreeParty = item.getValue();

		query(selectTreeParty.getId());
	}

	/**
	 * 
	 * MethodName: query
	 * Description:查询操作
	 * @param partyId 机构id
	 * @return void
	 */
	private void query(String partyId) {
		try {
			// After refilling, filterList holds the party's whole result and mlist holds only the
			// rows that match the search text.
			List<Portfolio> listAccount = new LinkedList<Portfolio>();
			listAccount.addAll(PortfolioMng.getPortfoliosByParty(partyId));
			mlist.clear();
			filterList.clear();
			filterList.addAll(listAccount);
			listAccount.forEach(item -> {
				// This only sets selected to true; a portfolio whose id is not in the working set
				// keeps the selected value it arrived with.
				if (setPortfolioIds.contains(item.getId())) {
					item.setSelected(true);
				}

			});
			mlist.update(filterList, pd);
			if (selectTablePortfolio == null)
				return;
			tablePortfolio.getSelectionModel().select(selectTablePortfolio);
		} catch (MException e) {
			Platform.runLater(() -> mAlert.alert(Alert.AlertType.ERROR, e.getMessage()));
			logger.error(e, e);
		}
	}

	/**
	 * 
	 * MethodName: save
	 * Description:保存操作
	 * @return boolean
	 */
	@FXML
	public boolean save() {

		try {
			// The unsaved flag is cleared before submit runs and stays cleared even when submit
			// throws.
			this.save.set(false);
			submit();
		} catch (MException e) {
			mAlert.alert(Alert.AlertType.ERROR, e.getMessage());
			logger.error(e, e);
			return false;
		}
		// On success the label is shown, and a one-cycle timeline hides it after 3000 ms.
		labSuccess.setVisible(true);
		Timeline animation = new Timeline(
				new KeyFrame(Duration.millis(3000), event -> labSuccess.setVisible(false)));
		animation.setCycleCount(1);
		animation.setAutoReverse(false);
		animation.play();

		return false;
	}

	/**
	 * 
	 * MethodName: submit
	 * Description:单个或批量提交处理
	 * @throws MException 有投组授权更新失败时抛出
	 * @return void
	 */
	private void submit() throws MException {

		// k records whether any call failed. event collects one line per failed portfolio, its
		// name followed by the error description, and is thrown once at the end, so every
		// difference is attempted. Example: with a baseline of {A,B} and a working set of {B,C}, C
		// is added (baseline {A,B,C}) and then A is deleted (baseline {B,C}).
		boolean k = false;
		MEvent event = new MEvent(1999, "");

		for (String obj : setPortfolioIds) {
			if (!oldPortfolioIds.contains(obj)) { // 添加投组
				try {
					// 投组授权的更新
					postMng.assignPortfolioToPost(obj, selectPost.getId(), PCommon.Operation.OP_ADD);
					oldPortfolioIds.add(obj);

				} catch (MException e) {
					logger.error(e, e);
					// A failed add unticks the row, but the id stays in the working set.
					map.get(obj).setSelected(false);
					event.setDesc(String.valueOf(event.getDesc()).concat(map.get(obj).getName()).concat(e.getDesc()).concat("\n"));
					k = true;
				}
			}
		}
		// An explicit iterator is used so that the baseline entry can be removed while the
		// baseline is being iterated.
		for (Iterator<String> it = oldPortfolioIds.iterator(); it.hasNext();) {
			String old = it.next();
			if (!setPortfolioIds.contains(old)) { // remove投组

				try {
					// 流程实例状态检查通过后才删除该投组授权
					boolean flag = workFlowMng.checkInsStatus(old, 2, selectPost.getId());
					if(flag==true){
						postMng.assignPortfolioToPost(old, selectPost.getId(), PCommon.Operation.OP_DELETE);
						it.remove();
					}
				} catch (MException e) {
					logger.error(e, e);
					// A failed delete ticks the row again and puts the id back into the working
					// set, so both sets hold it again.
					map.get(old).setSelected(true);
					setPortfolioIds.add(old);
					event.setDesc(String.valueOf(event.getDesc()).concat(map.get(old).getName()).concat(e.getDesc()).concat("\n"));
					k = true;
				}
			}
		}
		if (k == true) {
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
	 * The unsaved-changes flag that onItemClicked checks before switching party.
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

	/**
	 * 
	 * <p>Title: MxCheckBoxTableCell
	 * <p>Description: checkbox列
	 */
	private class MxCheckBoxTableCell<S, T> extends CheckBoxTableCell<Portfolio, T> {

		/**
		 * Set from the row on each update; the click handler reads this field when the box is
		 * clicked.
		 */
		Portfolio roleItem;
		CheckBox checkbox;

		public MxCheckBoxTableCell() {
		}

		@SuppressWarnings("unchecked")
		@Override
		public void updateItem(T item, boolean empty) {
			super.updateItem(item, empty);
			if (empty) {
				setText(null);
				setGraphic(null);
			} else {
				try {
					// 通过反射取得父类内部的checkBox控件
					Field field = this.getClass().getSuperclass().getDeclaredField("checkBox");
					field.setAccessible(true);
					checkbox = (CheckBox) field.get(this);
					// Matches the row's mselected pseudo-class to the box at once, because the
					// listener below only reacts to later changes.
					getTableRow().pseudoClassStateChanged(MXSELECTED, checkbox.isSelected());

					// The listener is added once per check box, not on every update of a reused cell.
					if (checkbox.getProperties().putIfAbsent("mselected", Boolean.TRUE) == null) {
						checkbox.selectedProperty()
								.addListener((observable, oldValue, newValue) -> getTableRow()
										.pseudoClassStateChanged(MXSELECTED, newValue));
					}

				} catch (Exception e) {
					logger.error(e, e);
				}
				roleItem = getTableRow().getItem();
				if (roleItem == null)
					return;
				setGraphic(checkbox);

				// checkBoxSelected reads the portfolio's selected property, not the event, to
				// decide whether to add or remove the id.
				checkbox.setOnMouseClicked(event -> {
					checkBoxSelected(roleItem);
				});

				// bind replaces any earlier binding, so a reused cell keeps a single binding to
				// canUpdate.
				checkbox.disableProperty().bind(
						Bindings.createBooleanBinding(() -> canUpdate.get() == true ? false : true, canUpdate));
			}
		}

		private void checkBoxSelected(Portfolio role) {

			// Any click marks the tab as changed, even when the box ends in its saved state.
			save.set(true);
			if (role.selectedProperty().get() == true) {
				setPortfolioIds.add(role.getId());
			} else {
				setPortfolioIds.remove(role.getId());
			}
		}
	}

	/**
	 * 
	 * <p>Title: AutoTableCell
	 * <p>Description: 描述列
	 */
	private class AutoTableCell<S, T> extends TableCell<Portfolio, T> {
		Portfolio portfolio;

		@Override
		protected void updateItem(T item, boolean empty) {
			super.updateItem(item, empty);
			if (empty) {
				setText(null);
				setTooltip(null);
				setGraphic(null);
			} else {
				// The text comes from the row's portfolio rather than the cell item, and the
				// tooltip lets a long description be read in full.
				portfolio = (Portfolio.class.cast(getTableRow().getItem()));
				if (portfolio == null)
					return;
				if (!portfolio.getDes().isEmpty()) {
					Tooltip tooltip = new Tooltip();
					tooltip.setText(portfolio.getDes());
					setTooltip(tooltip);
				} else {
					setTooltip(null);
				}

				setText(portfolio.getDes());
			}
		}
	}
}
