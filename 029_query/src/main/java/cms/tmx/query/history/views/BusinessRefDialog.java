/*
 * A JavaFX dialog controller that lists business reference records and lets the user add or delete
 * them through an injected service. initialize sets input formatters and combo boxes, binds the
 * table columns to BusinessRef properties, and starts the first load on the executor. queryAll
 * reloads busiList from the service and pushes it into mxList, whose backing list the table
 * displays. busiList is also what addBusiRef checks for duplicates, so it reflects the most recent
 * query. Adding and deleting both end in refresh, which clears the table and queries again.
 */
package cms.tmx.query.history.views;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.core.MException;
import cms.tmx.entity.trade.BusinessRef;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.query.history.IBusinessRefService;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Pagination;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BusinessRefDialog extends DialogObj {
	
	@FXML private TextField txtBusinessCode;
	
	@FXML private TextField txtBusinessName;
	
	@FXML private ComboBox<MxNode> cmbSourceFlag;
	
	@FXML private ComboBox<MxNode> cmbSide;
	
	@FXML private Button btnAdd;
	
	// 每页条数下拉框
	@FXML private ComboBox<MxNode> ccsPageSize;
	
	@FXML private Pagination ccsPagination;
	
	@FXML private Label ccsTotalCount;
	
	@FXML private TextField ccsJumpPage;
	
	/**
	 * Invalidation of this page object's changed property reruns the full query (see initialize).
	 */
	private HisQueryPage<BusinessRef> pageBusi = new HisQueryPage<BusinessRef>();
	
	// 表格控件
	@FXML private TableView<BusinessRef> tableBusinessRef;
	
	@FXML private TableColumn<BusinessRef, String> colBusinessCode;
	
	@FXML private TableColumn<BusinessRef, String> colBusinessName;
	
	@FXML private TableColumn<BusinessRef, MxNode> colSourceFlag;
	
	@FXML private TableColumn<BusinessRef, MxNode> colSide;
	
	@FXML private TableColumn<BusinessRef, HBox> colOperate;
	
	@FXML private TableColumn<BusinessRef, String> colCreateDate;
	
	private static final Logger logger = LogManager.getLogger(BusinessRefDialog.class);
	
	@Inject
	private IBusinessRefService busiService;
	
	@Inject
	private MxAlert alert;
	
	private MxList<BusinessRef> mxList = new MxList<BusinessRef>();
	
	/**
	 * Replaced wholesale on each query; it is the source for the duplicate check in addBusiRef.
	 */
	private List<BusinessRef> busiList = new LinkedList<BusinessRef>();
	
	@Inject
	private ExecutorService exe;
	
	/**
	 * These four fields hold the values read during the latest add attempt; sourceFlag and side
	 * store raw node values.
	 */
	private String businessCode = "";
	
	private String businessName = "";
	
	private String side = "";
	
	private String sourceFlag = "";
	
	@FXML
	public void initialize() {
		// Any invalidation of pageBusi's changed property triggers a full reload, regardless of
		// what changed.
		pageBusi.changedProperty().addListener((InvalidationListener) ob -> queryAll());
		initValues();
		createTableView();
		// The first load runs on the injected executor so a slow query does not block dialog
		// start-up; off the JavaFX thread queryAll only touches the UI through runLater.
		exe.execute(() -> queryAll());
	}
	
	private void initValues() {
		txtBusinessCode.setTextFormatter(new MxFormatter("[0-9]*", 4));
		// The character class allows letters, digits, underscore, hyphen and the common CJK
		// ideograph range.
		txtBusinessName.setTextFormatter(new MxFormatter("[A-Za-z0-9_\u4e00-\u9fa5\\-]*", 20));
		// The factory node's child nodes become the options, and the node itself is preselected.
		MxNode node = MxNodeFactory.create("business_source_flag", "1");
		cmbSourceFlag.setItems(node.getNodes());
		cmbSourceFlag.setValue(node);
		MxNode nodeHD = MxNodeFactory.create("business_side", "1");
		cmbSide.setItems(nodeHD.getNodes());
		cmbSide.setValue(nodeHD);
	}

	/**
	 * 查询所有业务配置信息
	 */
	private void queryAll() {
		try {
			// The old list object is emptied before the reference is replaced by the service
			// result.
			busiList.clear();
			busiList = busiService.query();
			// The lambda needs an effectively final copy because busiList is reassigned.
			List<BusinessRef> result = busiList;
			if (Platform.isFxApplicationThread()) {
				mxList.update(result);
			} else {
				Platform.runLater(() -> mxList.update(result));
			}
		} catch (Exception | MException e) {
			// Both logging and the alert run on the FX thread, since the failure may come from the
			// executor load.
			Platform.runLater(() -> {
				logger.error("查询业务配置信息失败", e);
				alert.alert(AlertType.ERROR, e.getMessage());
			});
		}
	}
	
	/**
	 * 添加业务配置信息
	 */
	@FXML
	private boolean addBusiRef() {
		businessCode = txtBusinessCode.getText();
		businessName = txtBusinessName.getText();
		sourceFlag = cmbSourceFlag.getSelectionModel().getSelectedItem().getRaw();
		if ("".equals(businessCode)) {
			alert.alert(AlertType.ERROR, "业务代码不能为空！","提示");
			return false;
		}
		if ("".equals(businessName)) {
			alert.alert(AlertType.ERROR, "业务名称不能为空！","提示");
			return false;
		}
		// A duplicate needs the same code and the same source flag. For example, if code "0012"
		// exists with flag raw "1", adding "0012" with "1" is rejected but "0012" with "2" passes.
		for (BusinessRef busi : busiList) {
			if (businessCode.equals(busi.getBusinessCode()) && sourceFlag.equals(busi.getSourceFlag().getRaw())) {
				alert.alert(AlertType.ERROR, "该所属的业务代码配置已存在！","提示");
				return false;
			}
		}
		
		side = cmbSide.getSelectionModel().getSelectedItem().getRaw();
		// A side raw value of "3" is stored as an empty string.
		if ("3".equals(side)) {
			side = "";
		}
		
		BusinessRef ref = new BusinessRef();
		// Fresh nodes are created first so the setRaw calls on the following lines have non-null
		// targets.
		MxNode node = MxNodeFactory.create("business_source_flag", "");
		ref.setSourceFlag(node);
		node = MxNodeFactory.create("business_side", "");
		ref.setSide(node);
		ref.setBusinessCode(businessCode);
		ref.setBusinessName(businessName);
		ref.getSourceFlag().setRaw(sourceFlag);
		ref.getSide().setRaw(side);
		// On a service error the alert is shown, but refresh still runs and the method still
		// returns true.
		try {
			busiService.addBusinessRef(ref);
			alert.alert(AlertType.INFORMATION, "添加成功", "提示");
		} catch (MException e) {
			alert.alert(AlertType.ERROR, e.getMessage());
			logger.error("新增业务配置失败", e);
		}
		refresh();
		return true;
	}
	
	/**
	 * 刷新列表
	 */
	private void refresh() {
		// Clearing first empties the table until queryAll, run here on the calling thread, refills
		// it. The table then scrolls back to the top.
		mxList.clear();
		queryAll();
		tableBusinessRef.scrollTo(0);
	}
	
	private void deleteRef(BusinessRef ref) {
		try {
			busiService.delBusinessRef(ref);
			alert.alert(AlertType.INFORMATION, "删除成功", "提示");
		} catch (MException e) {
			alert.alert(AlertType.ERROR, e.getMessage());
			logger.error("删除业务配置失败", e);
		}	
		refresh();
	}
	
	/**
	 * 创建表格
	 */
	private void createTableView() {
		colBusinessCode.setCellValueFactory(data -> data.getValue().businessCodeProperty());
		colBusinessName.setCellValueFactory(data -> data.getValue().businessNameProperty());
		colSourceFlag.setCellValueFactory(data -> data.getValue().sourceFlagProperty());
		colSide.setCellValueFactory(data -> data.getValue().sideProperty());
		colCreateDate.setCellValueFactory(data -> data.getValue().lastUpdateTimeProperty());
		// A new delete control is built each time a cell value is requested, and it captures that
		// row's record.
		colOperate.setCellValueFactory(data -> setOperate(data.getValue()));
		tableBusinessRef.setPlaceholder(new Label());
		tableBusinessRef.setItems(mxList.getList());
	}
	
	
	private ReadOnlyObjectWrapper<HBox> setOperate(BusinessRef ref) {
		HBox hBox = new HBox();
		hBox.setAlignment(Pos.CENTER);
		Label lbDel = new Label("删除");
		lbDel.getStyleClass().add("btnOperation");
		lbDel.setStyle("-fx-cursor:hand;-fx-font-size: 12px;-fx-alignment: center;-fx-pref-width: 45px; -fx-min-width:45px;");
		lbDel.setOnMouseClicked(event -> {
				// The confirmation alert returns true only when the user accepts. deleteRef
				// already refreshes, and queryAll then loads the list once more.
				if (alert.alert(AlertType.CONFIRMATION, "确认删除?")) {
					deleteRef(ref);
					queryAll();
				}
		});
		hBox.getChildren().add(0, lbDel);
		return new ReadOnlyObjectWrapper<HBox>(hBox);
	}
}
