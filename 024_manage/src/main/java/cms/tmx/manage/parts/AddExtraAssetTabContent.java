/*
 * Edits the extra assets of the common product. A form is bound to one draft ExtraAsset; add
 * checks the inputs and copies the draft into the table, and a delete label on a row removes it.
 * save sends the changes to the asset service. Three collections are kept in step: mlist's list
 * backs the table, assetList holds what the user currently sees, and assetOldList holds what was
 * last loaded. save compares the last two to decide what to add and what to delete, then refresh
 * reloads all three from the service.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.MxTabContent;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.ExtraAsset;
import cms.tmx.entity.Product;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.models.ExtraAssetMngServiceImpl;
import cms.tmx.manage.models.ProductMngModel;
import cms.tmx.rights.IUiRightService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.util.Duration;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AddExtraAssetTabContent extends MxTabContent {

	@FXML
	private ComboBox<MxNode> cmbType;
	@FXML
	private TextField txtName;
	@FXML
	private ComboBox<MxNode> cmbCurrency;
	@FXML
	private TextField txtValue;
	@FXML
	private DatePicker dateTime;
	@FXML
	private Button btnAdd;
	@FXML
	private TableColumn<ExtraAsset, HBox> colOperate;
	@FXML
	private TableColumn<ExtraAsset, String> id;
	// 类型
	@FXML
	private TableColumn<ExtraAsset, MxNode> type;
	// 名称
	@FXML
	private TableColumn<ExtraAsset, String> name;
	// 币种
	@FXML
	private TableColumn<ExtraAsset, MxNode> currency;
	// 权益值
	@FXML
	private TableColumn<ExtraAsset, String> netValue;
	// 序号
	@FXML
	private TableColumn<ExtraAsset, String> index;
	// 生效日期
	@FXML
	private TableColumn<ExtraAsset, String> effectiveTime;
	// 修改时间
	@FXML
	private TableColumn<ExtraAsset, String> lastUpdateTime;
	@Inject
	private MObjFactory of;
	@FXML
	private TableView<ExtraAsset> tableAsset;
	@Inject
	private ExtraAssetMngServiceImpl assetMng;
	private Product product;
	@FXML
	private Label lbMessage;
	// 执行成功提示
	@FXML
	private Label labSuccess;
	@FXML
	public Button btnSave;
	@Inject
	private ProductMngModel productMngModel;
	@Inject
	private ExecutorService exe;
	@Inject
	private IUiRightService model;
	/**
	 * A draft whose properties follow the form controls through bind. It never goes into the lists
	 * itself; refreshTable copies it into a new object.
	 */
	private ExtraAsset asset;
	private MxList<ExtraAsset> mlist = new MxList<>();
	// 内存中显示的集合
	private List<ExtraAsset> assetList = new ArrayList<>();
	// 数据库中的集合
	private List<ExtraAsset> assetOldList = new ArrayList<>();
	private static final Logger logger = LogManager.getLogger(AddExtraAssetTabContent.class);
	/**
	 * Decides whether setOperate puts a delete label on each row; it is set from the rights check
	 * in initialize.
	 */
	private boolean deleteFlag = true;

	@FXML
	public void initialize() throws MException {
		product = productMngModel.getCommonProduct();
		labSuccess.setVisible(false);
		// The draft must exist before bind runs at the end of initialize, because bind ties its
		// properties to the controls.
		asset = of.create(ExtraAsset.class);
		model.registerCheck(btnAdd, new String[] { "updateProductExtraAssetControl" });
		deleteFlag = model.registerCheck(new String[] { "updateProductExtraAssetControl" });
		createTableView();
		// The load runs on the executor while the FX thread goes on to fill the combo boxes and
		// set up the bindings.
		exe.execute(() -> initDefaultValues());
		initValues();
		bind();
	}

	private void initDefaultValues() {
		try {
			ObservableList<ExtraAsset> assets = assetMng.getExtraAssetList(product.getId());
			// All three lists get the same entries, so a save done straight after loading finds
			// nothing to add or delete.
			Platform.runLater(() -> {
				assetList.addAll(assets); // 显示的集合
				assetOldList.addAll(assets); // 数据修改前的集合
				mlist.getList().addAll(assets);
			});
		} catch (MException e) {
			Platform.runLater(() -> lbMessage.setText(e.getMessage()));
			logger.error(e, e);
		}
	}

	/**
	 * 添加绑定和约束
	 */
	private void bind() {
		txtName.setTextFormatter(new MxFormatter("[A-Za-z0-9\u4e00-\u9fa5]*", 20));
		// Accepts a non-negative decimal with no leading zero. For example, "0", "12" and "12.50"
		// match, while "012" and "-1" do not.
		txtValue.setTextFormatter(new MxFormatter("^(([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){0,})?$", 15));
		asset.nameProperty().bind(txtName.textProperty());
		asset.valueProperty().bind(txtValue.textProperty());
		asset.typeProperty().bind(cmbType.valueProperty());
		asset.currencyProperty().bind(cmbCurrency.valueProperty());
		// The date is stored as its text form. LocalDate prints as yyyy-MM-dd, and a null date
		// becomes the text "null", which add rejects before any copy is made.
		asset.effectiveTimeProperty().bind(dateTime.valueProperty().asString());
	}

	/**
	 * 初始化值
	 */
	private void initValues() {
		MxNode node = MxNodeFactory.create("currency_type", "CNY");
		ObservableList<MxNode> listCur = node.getNodes();
		cmbCurrency.setItems(listCur);
		// Each combo box preselects its first node, so the draft never starts with a null type or
		// currency.
		cmbCurrency.getSelectionModel().select(0);
		dateTime.setValue(LocalDate.now());
		node = MxNodeFactory.create("asset_type", "1");
		ObservableList<MxNode> listExc = node.getNodes();
		cmbType.setItems(listExc);
		cmbType.getSelectionModel().select(0);
	}

	/**
	 * 创建表集合
	 */
	private void createTableView() {
		TableUtils.initContextMenu(tableAsset);
		// The row number is the 1-based position of the row's object in the table's items, found
		// by a linear indexOf.
		index.setCellValueFactory(
				data -> new ReadOnlyStringWrapper(String.valueOf(tableAsset.getItems().indexOf(data.getValue()) + 1)));
		type.setCellValueFactory(data -> data.getValue().typeProperty());
		name.setCellValueFactory(data -> data.getValue().nameProperty());
		currency.setCellValueFactory(data -> data.getValue().currencyProperty());
		// BigDecimal throws NumberFormatException if the stored value is not decimal text.
		netValue.setCellValueFactory(data -> {
			String netVal = data.getValue().getValue();
			String decimal = new BigDecimal(netVal).toPlainString(); // 1E+2--->100
			return new SimpleStringProperty(decimal);
		});
		effectiveTime.setCellValueFactory(data -> data.getValue().effectiveTimeProperty());
		lastUpdateTime.setCellValueFactory(data -> data.getValue().lastUpdateTimeProperty());
		colOperate.setCellValueFactory(data -> setOperate(data.getValue()));
		tableAsset.setPlaceholder(new Label());
		tableAsset.setItems(mlist.getList());
	}

	/**
	 * 刷新表格
	 */
	public void refreshTable() {
		// Copies the bound draft into a new unbound object and gives it a random UUID id, so
		// adding the same inputs twice gives two separate entries. A value without a dot gets ".0"
		// added, so "100" becomes "100.0", while "2.5" stays as it is.
		ExtraAsset extraAsset = of.create(ExtraAsset.class);
		extraAsset.update(asset);
		extraAsset.setId(UUID.randomUUID().toString());
		if (!extraAsset.getValue().contains(".")) {
			extraAsset.setValue(extraAsset.getValue() + ".0");
		} else {
			extraAsset.setValue(extraAsset.getValue());
		}
		// The new entry goes into the table and assetList but not assetOldList, so save treats it
		// as a new entry to add.
		mlist.getList().add(extraAsset);
		assetList.add(extraAsset);
	}

	/**
	 * 添加新的权益
	 * 
	 * @throws MException
	 */
	@FXML
	private void add() throws MException {
		// The checks run in order and stop at the first failure, which shows a red message.
		// Today's date passes the last check; only future dates are rejected.
		if (txtName.getText().isEmpty()) {
			lbMessage.setStyle("-fx-text-fill:red");
			lbMessage.setText("权益名称不能为空");
			return;
		}
		if (txtValue.getText().isEmpty()) {
			lbMessage.setStyle("-fx-text-fill:red");
			lbMessage.setText("权益值不能为空");
			return;
		}
		if (dateTime.getValue() == null) {
			lbMessage.setStyle("-fx-text-fill:red");
			lbMessage.setText("日期不能为空");
			return;
		}
		if (dateTime.getValue().isAfter(LocalDate.now())) {
			lbMessage.setStyle("-fx-text-fill:red");
			lbMessage.setText("日期选择今天及以前");
			return;
		}
		lbMessage.setText(new StringBuilder("增加").append(txtName.getText()).append(": 成功").toString());
		refreshTable();
	}

	/**
	 * 删除权益
	 */
	private ReadOnlyObjectWrapper<HBox> setOperate(ExtraAsset ap) {
		// Builds the operation cell for one row. Clicking delete removes the row only from the
		// table list and assetList; the service only learns of the deletion at the next save.
		HBox hBox = new HBox();
		hBox.setAlignment(Pos.CENTER);
		Label lbIn = new Label("删除");
		lbIn.setTextFill(Color.ORANGERED);
		lbIn.setStyle(
				"-fx-cursor:hand;-fx-font-size: 12px;-fx-alignment: center;-fx-pref-width: 45px; -fx-min-width:45px;");
		lbIn.setOnMouseClicked(event -> {
			mlist.getList().remove(ap);
			assetList.remove(ap);
			lbMessage.setText(new StringBuilder("删除").append(ap.getName()).append(": 成功").toString());
		});
		// Rows get no delete label when the user lacks the right, leaving the HBox empty.
		if (ap != null && deleteFlag) {
			hBox.getChildren().add(0, lbIn);
		}
		return new ReadOnlyObjectWrapper<HBox>(hBox);
	}

	/**
	 * 保存结果
	 */
	@FXML
	public boolean save() {
		// Finds changes with List.contains, which uses ExtraAsset.equals. For example, with old
		// {A,B} and current {B,C}, C is added and A is deleted. Each changed entry costs one
		// service call.
		try {
			List<ExtraAsset> needAdd = new LinkedList<>();
			List<ExtraAsset> needDel = new LinkedList<>();
			for (ExtraAsset obj : assetList) {
				if (!assetOldList.contains(obj)) {
					needAdd.add(obj);
				}
			}
			for (ExtraAsset old : assetOldList) {
				if (!assetList.contains(old)) {
					needDel.add(old);
				}
			}
			if (needAdd.size() > 0) {
				for (ExtraAsset ext : needAdd) {
					ext.setProductId(product.getId());
					assetMng.addExtraAsset(ext);
				}
			}
			if (needDel.size() > 0) {
				for (ExtraAsset ext : needDel) {
					ext.setProductId(product.getId());
					assetMng.deleteExtraAsset(ext.getId());
				}
			}
			// 执行成功后提示
			labSuccess.setVisible(true);
			// A one-shot 2000 ms timeline hides the success label again.
			Timeline animation = new Timeline(
					new KeyFrame(Duration.millis(2000), e -> labSuccess.setVisible(false)));
			animation.setCycleCount(1);
			animation.setAutoReverse(false);
			animation.play();
			// After reloading, entries just added are also in assetOldList, so a second save makes
			// no service calls.
			refresh();
			return true;
		} catch (MException e) {
			logger.error(e, e);
			Platform.runLater(() -> {
				lbMessage.setText(e.getMessage());
				lbMessage.setStyle("-fx-text-fill:red");
				lbMessage.requestFocus();
			});
			return false;
		}
	}

	public TextField getTxtName() {
		return txtName;
	}

	public void setTxtName(TextField txtName) {
		this.txtName = txtName;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	/**
	 * 刷新
	 */
	private void refresh() {
		// Runs on the caller's thread. The lists are cleared only after the fetch succeeds, so a
		// failed fetch keeps the current rows.
		try {
			ObservableList<ExtraAsset> assets = assetMng.getExtraAssetList(product.getId());
			assetList.clear();
			assetOldList.clear();
			mlist.getList().clear();
			assetList.addAll(assets); // 显示的集合
			assetOldList.addAll(assets); // 数据修改前的集合
			mlist.getList().addAll(assets);
		} catch (MException e) {
			lbMessage.setText(e.getMessage());
			logger.error(e, e);
		}
	}
}
