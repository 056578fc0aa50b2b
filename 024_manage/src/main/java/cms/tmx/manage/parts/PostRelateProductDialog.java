/*
 * A dialog that lists the products of the party of the user's own post, with one check box per
 * product, ticked when the product is already granted to the post given through setPost.
 * initialize loads the products and the granted ids, then sets up the columns; setPost must run
 * before initialize because initValue reads the post id. When the update right is missing,
 * getTypes leaves only the cancel button and locks the boxes. isOK compares the ticked products
 * with the granted ids, adding each newly ticked product and deleting each unticked one that is
 * listed in the table.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.common.PCommon;
import cms.tmx.entity.Party;
import cms.tmx.entity.Post;
import cms.tmx.entity.Product;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.models.PartyTreeModel;
import cms.tmx.manage.models.PostMngServiceImpl;
import cms.tmx.manage.models.ProductMngServiceImpl;
import cms.tmx.rights.IUiRightService;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PostRelateProductDialog extends DialogObj {
	@FXML
	private TableColumn<Product, String> des;
	@FXML
	private TableColumn<Product, String> partyName;
	@FXML
	private TableColumn<Product, Boolean> selected;
	// 产品列表
	@FXML
	private TableView<Product> tableProduct;
	// 机构树信息
	@Inject
	private PartyTreeModel partyTree;
	// 业务方法Service
	@Inject
	private ProductMngServiceImpl productMng;
	@Inject
	private PostMngServiceImpl postMng;
	@Inject
	private MxAlert mAlert;
	//权限
	@Inject
	private IUiRightService model;
	// 日志
	private static final Logger logger = LogManager.getLogger(PostRelateProductDialog.class);

	private ObservableList<Product> allProduct = FxUtils.newList();
	private List<String> allProductIds = new LinkedList<String>();
	private List<String> oldChooiceList = new LinkedList<String>();
	private List<String> newChooiceList = new LinkedList<String>();
	//控制checkbox是否可点击
	private BooleanProperty canUpdate = new SimpleBooleanProperty(true);
	//当前职位
	private Post post;
	// 自定义Pseudo类
	private static final PseudoClass MXSELECTED = PseudoClass.getPseudoClass("mselected");

	// 页面加载初始方法
	@FXML
	public void initialize() {

		initValue();

		createTableView();

	}

	// 没有修改产品授权的权限时，只能查看，不能修改
	@Override
	public ButtonType[] getTypes() {

		if (model.registerCheck(new String[] { "updatePostRealateProductControl" })) {
			return super.getTypes();
		} else {
			canUpdate.setValue(false);
			return new ButtonType[] { ButtonType.CANCEL };
		}
	}

	private void initValue() {
		try {
			// Products come from the party of the current user's post, not from the party of the
			// post being edited.
			allProduct = FXCollections.observableList(productMng.getProducts(postMng.getUserPost().getPartyId()));
			// With no products, the granted ids are never loaded, so isOK has nothing to add or
			// delete.
			if (allProduct.isEmpty())
				return;

			tableProduct.setItems(allProduct);

			oldChooiceList = productMng.getProductIdsByPostId(post.getId());
			allProduct.forEach(item -> {
				String id = item.getId();
				// allProductIds limits deletions in isOK to products listed here, so grants for
				// products outside this list are left alone.
				allProductIds.add(id);
				if (oldChooiceList.contains(id)) {
					item.setSelected(true);
				}
			});

			partyTree.getRoot();
		} catch (MException e) {
			mAlert.alert(Alert.AlertType.ERROR, e.getMessage());
			logger.error(e, e);
		}
	}

	// 初始化右侧列表
	private void createTableView() {

		TableUtils.initValueFactory(tableProduct);

		selected.setCellFactory(column -> new MCheckBoxTableCell<>());

		// Looks up the party name by id, stores it on the product, and shows an empty cell when
		// the party is unknown.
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
	}

	/**
	 * 用户点击确定时触发事件，如果有产品被选中，并且在选择项中有添加项，则增加职位与产品的关联关系
	 * 如果有删除项，则删除职位与产品之间的关联关系
	 */
	public boolean isOK(ButtonType bt) {

		try {
			// 得到所有选中的产品
			ObservableList<Product> chooiceRoleList = tableProduct.getItems().filtered(item -> item.isSelected());
			// 遍历选中的产品，新增原先未授权的产品
			for (Product product : chooiceRoleList) {
				String id = product.getId();
				newChooiceList.add(id);
				// Example: with P1 and P2 granted and P2 and P3 ticked, P3 is added here, P1 is
				// deleted below, and P2 is left unchanged.
				if (!oldChooiceList.contains(id)){
					// 增加产品与职位的授权关系
					postMng.assignProductToPost(id, post.getId(), PCommon.Operation.OP_ADD);
				}
			}

			// 遍历原来的产品列表
			for (String id : oldChooiceList) {
				// A granted id is deleted only when it is unticked and its product is listed in
				// the table.
				if (!newChooiceList.contains(id) && allProductIds.contains(id))
					// 删除产品与职位之间的授权关系，只处理界面可见的产品id
					postMng.assignProductToPost(id, post.getId(), PCommon.Operation.OP_DELETE);
			}
			return true;
		} catch (MException e) {
			// The error code is placed in front of the message in the alert, and returning false
			// keeps the dialog open.
			mAlert.alert(Alert.AlertType.ERROR, e.getCode() + e.getMessage());
			logger.error(e, e);
			return false;
		}

	}
	public Post getPost() {
		return post;
	}

	public void setPost(Post post) {
		this.post = post;
	}
	
	// 产品选择checkbox列定义
	private class MCheckBoxTableCell<S, T> extends CheckBoxTableCell<Product, T> {

		Product RoleItem;
		CheckBox checkbox;

		public MCheckBoxTableCell() {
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
					// Matches the row's mselected pseudo-class to the box at once, and the
					// listener keeps it in step with later changes.
					getTableRow().pseudoClassStateChanged(MXSELECTED, checkbox.isSelected());

					checkbox.selectedProperty()
							.addListener((observable, oldValue, newValue) -> getTableRow()
									.pseudoClassStateChanged(MXSELECTED, newValue));

				} catch (Exception e) {
					logger.error(e, e);
				}
				RoleItem = getTableRow().getItem();
				if (RoleItem == null)
					return;
				// There is no click handler here, because isOK reads the products' selected flags
				// directly.
				setGraphic(checkbox);

				// When canUpdate has been cleared by getTypes, every box is disabled and the
				// dialog is view-only.
				checkbox.disableProperty().bind(
						Bindings.createBooleanBinding(() -> canUpdate.get() == true ? false : true, canUpdate));
			}
		}
	}

}
