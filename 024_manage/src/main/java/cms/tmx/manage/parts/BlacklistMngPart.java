/*
 * Lists IP blacklist entries in a table that is filtered live by the search box and offers per-row
 * update, delete and enable/disable actions. query() loads every entry from iBlacklist into
 * filterList, copies it into mlist, whose list backs the table, and then narrows mlist with the
 * predicate pd. Each change to the search text runs pd again over filterList without contacting
 * the service. checkRights sets three flags that each OperaCell reads in its constructor to decide
 * which action labels it shows. Every action works on the table's selected item, so the row
 * handlers select their row before calling update, delete, open or close.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.Blacklist;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxPart;
import cms.tmx.manage.IBlacklistService;
import cms.tmx.rights.IUiRightService;

import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;

import javafx.beans.InvalidationListener;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BlacklistMngPart extends MxPart {
	final private static Logger logger = LogManager.getLogger(BlacklistMngPart.class);
	@FXML
	private TextField txtSearch;
	@FXML
	private Button btnAdd;
	@FXML
	private Button btnQuery;
	@FXML
	private TableView<Blacklist> tableBlacklist;
	@FXML
	private TableColumn<Blacklist, String> index;
	@FXML
	private TableColumn<Blacklist, String> colIp;
	@FXML
	private TableColumn<Blacklist, String> colSource;
	@FXML
	private TableColumn<Blacklist, String> colDesc;
	@FXML
	private TableColumn<Blacklist, String> colStatus;
	@FXML
	private TableColumn<Blacklist, String> colOpera;
	@FXML
	private TableColumn<Blacklist, String> colCreator;
	@FXML
	private TableColumn<Blacklist, String> colCreateTime;
	@FXML
	private TableColumn<Blacklist, String> colUpdator;
	@FXML
	private TableColumn<Blacklist, String> colUpdateTime;
	@FXML
	private MenuItem expExcel;

	/**
	 * filterList keeps the full result of the last query; mlist holds only the rows that match the
	 * search and are shown.
	 */
	private List<Blacklist> filterList = new LinkedList<>();
	private MxList<Blacklist> mlist = new MxList<>();

	@Inject
	private DialogFactory df;
	@Inject
	private MObjFactory of;
	@Inject
	protected Stage stage;
	@Inject
	private MxAlert alert;
	@Inject
	private IBlacklistService iBlacklist;
	@Inject
	private IUiRightService right;
	
	private final static String ISENABLEBLACK = "是否启用该黑名单";
	private final static String ISDISABLEBLACK = "是否停用该黑名单";
	private final static String ALERT = "提示";
	/**
	 * Type codes passed to the service calls; the field type is set to one of them just before
	 * each call.
	 */
	private final static int DELETE_IP_BLACKLIST = 3;
	private final static int ENABLE_IP_BLACKLIST = 4;
	private final static int QUERY_IP_BLACKLIST = 6;
	private int type;
	/**
	 * All three start true, so cells built before checkRights runs show every action label.
	 */
	private boolean updateFlag = true, deleteFlag = true, statusFlag = true;
	
	private Predicate<Blacklist> pd = blacklist -> {
		String param = txtSearch.getText().trim();
		if (blacklist.getIp().contains(param) || blacklist.getSource().contains(param)
				|| blacklist.getDesc().contains(param)) {
			return true;
		}
		return false;
	};

	/**
	 * Filters again from filterList in memory, then sort() reapplies the current column order to
	 * the new rows.
	 */
	private InvalidationListener blModel = ob -> {
		mlist.update(filterList, pd);
		tableBlacklist.sort();
	};

	@FXML
	private void initialize() {
		// The first load runs on the executor so initialize does not wait for the service; the
		// other set-up steps run at once.
		exe.execute(() -> query());
		bingUI();
		createTableView();
		checkRights();
	}

	private void checkRights() {
		right.registerCheck(btnQuery, new String[]{"queryBlacklistControl"});
		right.registerCheckAll(btnAdd, new String[]{"addBlacklistControl"});
		// This overload takes no control and returns a boolean, which is kept so that OperaCell
		// can leave out the label for a denied action.
		statusFlag = right.registerCheck(new String[]{"enableBlacklistControl"});
		updateFlag = right.registerCheck(new String[]{"updateBlacklistControl"});
		deleteFlag = right.registerCheck(new String[]{"deleteBlacklistControl"});
	}

	private void bingUI() {
		txtSearch.textProperty().addListener(blModel);
	}

	@FXML
	private void add() {
		AddBlacklistDialog obj = of.create(AddBlacklistDialog.class);
		MxDialog dialog = df.create(obj, "添加黑名单");
		// The table reloads only on OK; a cancelled dialog leaves it as it is.
		if (dialog.launch().equals(ButtonType.OK)) {
			query();
		}
	}

	@FXML
	private void query() {
		try {
			// Both lists are emptied before the service call, so if it throws MException, the
			// refill below adds nothing and the table ends up empty.
			filterList.clear();
			mlist.clear();
			type = QUERY_IP_BLACKLIST;
			filterList.addAll(iBlacklist.queryBlacklistList(type));
		} catch (MException e) {
			logger.error("query blacklist failed", e);
		}
		mlist.addAll(filterList);
		// Applies the current search text to the fresh rows, so a reload keeps the user's filter.
		mlist.update(filterList, pd);
		tableBlacklist.sort();
	}

	@FXML
	private void update() {
		Blacklist item = tableBlacklist.getSelectionModel().getSelectedItem();
		if (item == null)
			return;

		// The dialog gets a newly created Blacklist that is passed the selected row through
		// update(item), not the row object itself; edits show in the table only after query()
		// reloads on OK.
		Blacklist blacklist = of.create(Blacklist.class);
		blacklist.update(item);
		UpdateBlacklistDialog obj = of.create(UpdateBlacklistDialog.class);
		obj.setBlacklist(blacklist);
		MxDialog dialog = df.create(obj, "修改黑名单");
		if (dialog.launch().equals(ButtonType.OK)) {
			query();
		}
	}

	@FXML
	private void delete() {
		Blacklist item = tableBlacklist.getSelectionModel().getSelectedItem();
		if (item == null)
			return;

		Blacklist blacklist = of.create(Blacklist.class);
		blacklist.update(item);
		
		// There is no confirmation here; the delete label in OperaCell asks first. The query()
		// after the try block reloads whether the deletion succeeded or failed.
		try {
			type = DELETE_IP_BLACKLIST;
			iBlacklist.delBlacklist(blacklist, type);
			alert.alert(AlertType.INFORMATION, "删除成功", ALERT);
		} catch (MException e) {
			alert.alert(AlertType.ERROR, e.getMessage());
			logger.error("删除黑名单失败", e);
		}
		query();
	}

	private void createTableView() {
		addViwer(tableBlacklist);
		tableBlacklist.setPlaceholder(new Label());
		TableUtils.initValueFactory(tableBlacklist);

		colIp.setCellValueFactory(cellData -> cellData.getValue().ipProperty());
		colSource.setCellValueFactory(cellData -> cellData.getValue().sourceProperty());
		colDesc.setCellValueFactory(cellData -> cellData.getValue().descProperty());
		colStatus.setCellValueFactory(cellData -> cellData.getValue().statusTextProperty());
		// colOpera has no value factory; its cells read the row's Blacklist directly through
		// getTableRow().
		colOpera.setCellFactory(column -> new OperaCell(stage, tableBlacklist));
		colCreator.setCellValueFactory(cellData -> cellData.getValue().creatorProperty());
		colCreateTime.setCellValueFactory(cellData -> cellData.getValue().createTimeProperty());
		colUpdator.setCellValueFactory(cellData -> cellData.getValue().updatorProperty());
		colUpdateTime.setCellValueFactory(cellData -> cellData.getValue().updateTimeProperty());
		// The table is bound to mlist's list once, so later filtering and reloads show without
		// setting the items again.
		tableBlacklist.setItems(mlist.getList());

	}

	/**
	 * Asks for confirmation, then passes false to enableBlacklist; it does not reload, and the
	 * status label handler calls query() afterwards.
	 */
	private void close() {
		Blacklist item = tableBlacklist.getSelectionModel().getSelectedItem();
		if (item == null)
			return;

		Blacklist blacklist = of.create(Blacklist.class);
		blacklist.update(item);
		
		type = ENABLE_IP_BLACKLIST;
		try {
			if (alert.alert(AlertType.CONFIRMATION, ISDISABLEBLACK, ALERT)) {
				iBlacklist.enableBlacklist(item, type, false);
				alert.alert(AlertType.INFORMATION, "已停用黑名单", ALERT);
			}
		} catch (MException e) {
			alert.alert(AlertType.ERROR, e.getMessage());
			logger.error("停用黑名单失败", e);
		}
	}

	/**
	 * Mirrors close() but passes true to enableBlacklist.
	 */
	private void open() {
		Blacklist item = tableBlacklist.getSelectionModel().getSelectedItem();
		if (item == null)
			return;

		Blacklist blacklist = of.create(Blacklist.class);
		blacklist.update(item);

		type = ENABLE_IP_BLACKLIST;
		try {
			if (alert.alert(AlertType.CONFIRMATION, ISENABLEBLACK, ALERT)) {
				iBlacklist.enableBlacklist(item, type, true);
				alert.alert(AlertType.INFORMATION, "已启用黑名单", ALERT);
			}
		} catch (MException e) {
			alert.alert(AlertType.ERROR, e.getMessage());
			logger.error("启用黑名单失败", e);
		}
	}

	@FXML
	private void copy() {
		TableUtils.copyContentWithTwoHead(tableBlacklist, 0, 0);
	}

	@FXML
	private void refresh() {
		query();
	}
	
	@FXML
	private void exportExcel() {
		try {
			// Any failure is only logged; the user gets no alert.
			ExcelUtils.writeExcel(tableBlacklist, "IP黑名单");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
		}
	}

	/**
	 * Each cell shows the action labels that the right flags allow, and their set is fixed when
	 * the cell is created.
	 */
	private class OperaCell extends TableCell<Blacklist, String> {
		final HBox paddedLabel = new HBox();
		final Label updateLab = new Label("修改");
		final Label deleteLab = new Label("删除");
		final Label statusLab = new Label("无");

		OperaCell(Stage stage, final TableView table) {
			updateLab.setStyle("-fx-cursor:hand;");
			deleteLab.setStyle("-fx-cursor:hand;");
			statusLab.setStyle("-fx-cursor:hand;");
			updateLab.getStyleClass().add("text-blue");
			deleteLab.getStyleClass().add("text-blue");
			statusLab.getStyleClass().add("text-blue");
			paddedLabel.setSpacing(20);
			if (updateFlag){
				paddedLabel.getChildren().add(updateLab);
			}
			if (deleteFlag){
				paddedLabel.getChildren().add(deleteLab);
			}
			if (statusFlag){
				paddedLabel.getChildren().add(statusLab);
			}
			updateLab.setOnMousePressed(new EventHandler<MouseEvent>() {
				public void handle(MouseEvent mouseEvent) {
					// update() reads the selection model, so the clicked row must be selected
					// before the call.
					table.getSelectionModel().select(getTableRow().getIndex());
					update();
				}
			});
			deleteLab.setOnMousePressed(new EventHandler<MouseEvent>() {
				public void handle(MouseEvent mouseEvent) {
					table.getSelectionModel().select(getTableRow().getIndex());
					// This confirmation is the only one for deletion; delete() itself does not
					// ask.
					boolean flag = alert.alert(AlertType.CONFIRMATION, "确认删除?");
					if (flag) {
						delete();
					}
				}
			});
			statusLab.setOnMousePressed(new EventHandler<MouseEvent>() {
				public void handle(MouseEvent mouseEvent) {
					table.getSelectionModel().select(getTableRow().getIndex());
					if (getTableRow().getItem() instanceof Blacklist) {
						Blacklist bl = getTableRow().getItem();
						// A disabled entry (isStatus false) is enabled and an enabled one is
						// disabled. The label text set here is replaced when the reload redraws
						// the cell.
						if (!bl.isStatus()){
							statusLab.setText("启用");
							open();
						} else {
							statusLab.setText("停用");
							close();
						}
						// The reload runs even when the user declined the confirmation inside
						// open() or close().
						query();
					}
				}
			});
		}

		@Override
		protected void updateItem(String item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				// GRAPHIC_ONLY hides the String item and shows only the label box.
				setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
				if (getTableRow() != null && getTableRow().getItem() instanceof Blacklist) {
					Blacklist bl = getTableRow().getItem();
					if (bl.isStatus()){
						statusLab.setText("停用");
					} else {
						statusLab.setText("启用");
					}
				}
				setGraphic(paddedLabel);
			} else {
				setGraphic(null);
			}
		}
	}

}
