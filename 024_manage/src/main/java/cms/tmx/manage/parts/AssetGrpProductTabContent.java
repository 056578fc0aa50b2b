/*
 * Lets a user pick a party in a tree, see that party's products in a table filtered by name, tick
 * which products belong to the asset group from getCommonAssetGrp, and save that assignment.
 * initialize attaches a placeholder root and sets up the table and listeners, then loads the party
 * tree and the root party's products on the executor and shows them on the FX thread. Clicking a
 * tree node reloads the table through query and show, which rebuild setProducts from the group's
 * unit ids. Checkbox clicks edit setProducts and raise the save flag, which guards tree switches
 * until a save succeeds or the user discards the changes.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxTabContent;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MException;
import cms.tmx.entity.Party;
import cms.tmx.entity.Product;
import cms.tmx.entity.factory.PartyFactory;
import cms.tmx.entity.trade.AssetGrp;
import cms.tmx.javafx.MxList;
import cms.tmx.manage.models.AssetGrpMngModel;
import cms.tmx.manage.models.AssetGrpMngServiceImpl;
import cms.tmx.manage.models.PartyTreeModel;
import cms.tmx.manage.models.ProductMngServiceImpl;
import cms.tmx.manage.models.UserMngServiceImpl;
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
import javafx.beans.value.ChangeListener;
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

public class AssetGrpProductTabContent extends MxTabContent {
	private static final String SURE_NOT_SAVE = "产品授权已发生修改，是否确认不保存";
	private static final String ALERT = "提示";
	private static final String ERROR_ASSETGRP_UNRIGISTERED = "资产组已停用";
	private static final String ERROR_ASSETGRP_NOT_EXIST = "资产组不存在";
	@FXML
	private TextField txtSearch;
	@FXML
	private TreeView<Party> treeParty;
	@FXML
	private TableView<Product> tableProduct;
	@FXML
	private TableColumn<Product, String> index;
	@FXML
	private TableColumn<Product, String> creator;
	@FXML
	private TableColumn<Product, String> updater;
	@FXML
	private TableColumn<Product, Boolean> select;
	@FXML
	private Label labSuccess;
	@FXML
	public Button btnSave;
	@Inject
	private ProductMngServiceImpl productMng;
	@Inject
	private AssetGrpMngServiceImpl assetGrpMng;
	@Inject
	private UserMngServiceImpl userMng;
	@Inject
	private PartyTreeModel partyTree;
	@Inject
	private MxAlert mAlert;
	@Inject
	private ExecutorService exe;
	@Inject
	private IUiRightService model;
	@Inject
	private AssetGrpMngModel assetGrpMngModel;
	@Inject
	private PartyFactory pFactory;
	private Party selectTreeParty;
	private AssetGrp selectAssetGrp;// 资产组
	private Product selectTableProduct; // 表格中选中的
	private TreeItem<Party> oldSelectParty; // 树旧选中值
	private BooleanProperty canUpdate = new SimpleBooleanProperty(true); // 可否修改
	private BooleanProperty save = new SimpleBooleanProperty(false);
	private MxList<Product> mlist = new MxList<>();
	private List<Product> filterList = new LinkedList<>();
	private static final Logger logger = LogManager.getLogger(ProductRelateAccountTabContent.class);
	private List<String> setProducts = new LinkedList<>(); // 授权的产品
	/**
	 * Matches when the product name contains the trimmed search text, so an empty box matches
	 * every product and "ab" matches "cab".
	 */
	private Predicate<Product> pd = inst -> {
		String idName = txtSearch.getText().trim();
		if (inst.getName().contains(idName)) {
			return true;
		}
		return false;

	};
	/**
	 * txtSearch模糊搜索监听
	 */
	private InvalidationListener instModel = ob -> {
		// Filters the full filterList rather than the shown rows, so shortening the search text
		// brings hidden products back.
		mlist.update(filterList, pd);
		tableProduct.sort();
	};

	@FXML
	public void initialize() {
		// Read once; every tick decided in show is checked against this group's unit ids, and save
		// sends ids for this same group.
		selectAssetGrp = assetGrpMngModel.getCommonAssetGrp();
		// 隐藏授权成功提示
		labSuccess.setVisible(false);
		// The placeholder root is attached before the background load starts, so initTree later
		// fills the node that is already on screen.
		TreeItem<Party> root = initRoot();
		createTableView();
		bind();
		// The tree and the first query are fetched on the executor, then shown on the FX thread,
		// where a failed fetch is reported. The root must already be set on the tree so the copy
		// fills the node that is shown.
		exe.execute(() -> {
			try {
				List<Product> loaded = loadProducts(partyTree.getRoot().getValue().getId());
				Platform.runLater(() -> {
					initTree(root);
					show(loaded);
				});
			} catch (MException e) {
				Platform.runLater(() -> {
					initTree(root);
					mAlert.alert(Alert.AlertType.ERROR, e.getMessage());
				});
				logger.error(e, e);
			}
		});

	}

	private TreeItem<Party> initRoot() {
		TreeItem<Party> root = new TreeItem<Party>();
		// Placeholder value, overwritten by update in initTree once the real tree has loaded.
		Party party = pFactory.create();
		root.setValue(party);
		treeParty.setRoot(root);
		return root;
	}

	private void initTree(TreeItem<Party> root) {
		try {
			// Copies into the existing TreeItem instead of replacing the tree root, so the
			// attached node and its selection stay valid.
			root.getValue().update(partyTree.getRoot().getValue());
			root.getChildren().addAll(partyTree.getRoot().getChildren());
			root = treeParty.getRoot();
			treeParty.getSelectionModel().select(root);// 树默认选中根节点
			// Recorded so that declining the discard prompt in onItemClicked can restore this
			// node.
			oldSelectParty = root;
			Platform.runLater(() -> treeParty.refresh());
		} catch (MException e) {
			Platform.runLater(() -> mAlert.alert(Alert.AlertType.ERROR, e.getMessage()));
			logger.error("加载机构树失败", e);
		}
	}

	/**
	 * 绑定查询框模糊搜索与树及表格点击事件
	 */
	private void bind() {
		txtSearch.textProperty().addListener(instModel);
		//当树未选中时禁用查询框
		txtSearch.disableProperty().bind(Bindings.createBooleanBinding(() -> {
			if (treeParty.getSelectionModel().selectedItemProperty().isNull().getValue()) {
				return true;
			}
			return false;
		}, treeParty.getSelectionModel().selectedItemProperty()));
		treeParty.setOnMouseClicked(event -> onItemClicked(event));
		tableProduct.setOnMouseClicked(event -> {
			// A click on an empty area leaves the previously recorded product in place.
			if (tableProduct.getSelectionModel().getSelectedItem() != null) {
				selectTableProduct = tableProduct.getSelectionModel().getSelectedItem();
			}
		});
	}

	/**
	 * 表格初始化
	 * 
	 */
	private void createTableView() {
		TableUtils.isAuto(index);
		TableUtils.initValueFactory(tableProduct);
		// Names resolve per cell through userMng; loadProducts has already queried them for every
		// product shown.
		creator.setCellValueFactory(data -> userMng.getUserName(data.getValue().getCreator()));
		updater.setCellValueFactory(data -> userMng.getUserName(data.getValue().getUpdater()));
		select.setCellFactory(cellDate -> new MxCheckBoxTableCell<>());
		// Binds each checkbox to the Product's "selected" property, which show sets and
		// checkBoxSelected reads.
		select.setCellValueFactory(new PropertyValueFactory<>("selected"));
		tableProduct.setItems(mlist.getList());
	}

	/**
	 * 根据不同机构树选中,切换表格数据
	 */
	private void onItemClicked(MouseEvent event) {
		// With unsaved ticks the user must confirm; declining puts the selection back on the
		// previous node and leaves the table and setProducts untouched.
		if (save.get()) {
			if (!mAlert.alert(Alert.AlertType.CONFIRMATION, SURE_NOT_SAVE, ALERT)) {
				treeParty.getSelectionModel().select(oldSelectParty);
				return;
			}
			save.set(false);
		}
		TreeItem<Party> item = treeParty.getSelectionModel()
				.getSelectedItem();
		// Updated before the null check, so a click that selects nothing also clears the restore
		// target.
		oldSelectParty = item;
		if (item == null) {
			return;
		}
		selectTreeParty = item.getValue();
		query(selectTreeParty.getId());
	}

	/**
	 * 查询
	 */
	private void query(String partyId) {
		// Cleared first so ids ticked for the previous party do not carry into the new party's
		// assignment.
		setProducts.clear();
		try {
			show(loadProducts(partyId));
		} catch (MException e) {
			mAlert.alert(Alert.AlertType.ERROR, e.getMessage());
			logger.error(e, e);

		}
	}

	/**
	 * The party's products, with the creator and updater names fetched in one batch before the
	 * cells resolve them. Touches no control, so it may run off the FX thread.
	 */
	private List<Product> loadProducts(String partyId) throws MException {
		List<Product> listProduct = productMng.getProducts(partyId);
		List<String> listIds = new LinkedList<>();
		// Two ids per product, repeats included, so three products give six ids.
		listProduct.forEach(item -> {
			listIds.add(item.getCreator());
			listIds.add(item.getUpdater());
		});
		userMng.queryUserNameMap(listIds);
		return listProduct;
	}

	private void show(List<Product> listProduct) {
		filterList.clear();
		listProduct.forEach(item -> {
			// Products already in the group start ticked and seed setProducts, so an unchanged
			// save resends the current assignment.
			if (selectAssetGrp.getAssetUnitId().contains(item.getId())) {
				item.setSelected(true);
				setProducts.add(item.getId());
			}
			filterList.add(item);
		});
		mlist.setAll(filterList);
		// Reapplies the current search text to the new data, then sorts the shown rows with
		// Product's compareTo.
		mlist.update(filterList, pd);
		Collections.sort(mlist.getList(), (Product o1, Product o2) -> o1.compareTo(o2));
	}

	/**
	 * 保存授权产品
	 */
	@FXML
	public boolean save() {
		// The flag is cleared only after the call succeeds, so a failed save stays unsaved.
		try {
			// Sends the whole list of ticked ids for the group, not only the changes.
			assetGrpMng.assignProductToAssetGrp(selectAssetGrp, setProducts);
			save.set(false);
		} catch (MException e) {
			// These two error codes get fixed messages (group disabled, group missing); any other
			// error shows its description, or a default text when that is empty.
			if (e.getCode() == 3053) {
				mAlert.alert(Alert.AlertType.ERROR, ERROR_ASSETGRP_UNRIGISTERED);
			} else if (e.getCode() == 3054) {
				mAlert.alert(Alert.AlertType.ERROR, ERROR_ASSETGRP_NOT_EXIST);
			} else {
				mAlert.alert(Alert.AlertType.ERROR, e.getDesc().isEmpty() ? "关联异常" : e.getDesc());
			}
			logger.error("资产组授权产品异常", e);
			// Redraws the rows after a failure; the ticks and the save flag are kept so the user
			// can retry.
			tableProduct.refresh();
			return false;
		}
		// The success label stays visible for 3000 ms, then a single-cycle Timeline hides it.
		labSuccess.setVisible(true);
		Timeline animation = new Timeline(
				new KeyFrame(Duration.millis(3000), e -> labSuccess.setVisible(false)));
		animation.setCycleCount(1);
		animation.setAutoReverse(false);
		animation.play();
		return false;
	}

	/**
	 * Exposed so the surrounding dialog can watch for unsaved changes.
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

	/**
	 * Set on a table row while its checkbox is ticked, letting CSS colour selected rows.
	 */
	private static final PseudoClass MXSELECTED = PseudoClass.getPseudoClass("mselected");

	private class MxCheckBoxTableCell<S, T> extends CheckBoxTableCell<Product, T> {
		Product obj;
		CheckBox checkbox;

		public MxCheckBoxTableCell() {
		}

		public void updateItem(T item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				try {
					// Reads the checkbox that CheckBoxTableCell keeps in its private field
					// "checkBox"; getSuperclass only finds it because this class extends
					// CheckBoxTableCell directly.
					Field field = this.getClass().getSuperclass().getDeclaredField("checkBox");
					field.setAccessible(true);
					// 选中框
					checkbox = (CheckBox) field.get(this);
					// The row can be absent before the cell is attached to the table.
					if (getTableRow() == null) {
						return;
					}
					getTableRow().pseudoClassStateChanged(MXSELECTED, checkbox.isSelected());
					//改变行颜色
					if (checkbox.getProperties().putIfAbsent("mselected", Boolean.TRUE) == null) {
						checkbox.selectedProperty().addListener((ChangeListener<Boolean>) (ob, old, now) -> {
							getTableRow().pseudoClassStateChanged(MXSELECTED, now);
						});
					}
				} catch (Exception e) {
					logger.error(e, e);
				}
				// If the row item is not a Product, obj keeps the value it had from an earlier
				// update.
				if (getTableRow().getItem() instanceof Product) {
					obj = Product.class.cast(getTableRow().getItem());
				}
				if (obj == null) {
					return;
				}
				//选中框事件
				checkbox.setOnMouseClicked(event -> checkBoxSelected(obj));
				setGraphic(checkbox);
				// The checkbox is disabled whenever canUpdate is false.
				checkbox.disableProperty().bind(Bindings.createBooleanBinding(() -> {
					if (!canUpdate.get()) {
						return true;
					}
					return false;

				}, canUpdate));
			} else {
				// Empty rows drop any text and graphic left by an earlier item.
				setText(null);
				setGraphic(null);
			}
		}

		/**
		 * 勾选框点击后根据选中状态增删授权产品
		 */
		private void checkBoxSelected(Product prod) {
			// Runs after the click has toggled the bound property; ticking product "P1" adds "P1",
			// unticking removes its first occurrence.
			save.set(true);
			if (prod.selectedProperty().get()) {
				setProducts.add(prod.getId());
			} else {
				setProducts.remove(prod.getId());
			}
		}
	}
}
