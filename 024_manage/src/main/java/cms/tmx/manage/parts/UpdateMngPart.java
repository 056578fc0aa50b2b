/*
 * Lists upgrade versions whose records fall between two dates, and lets the user add, edit, view
 * and delete versions, open the exemption list, copy the table and export it to Excel. The date
 * pickers feed the dates into the injected service, and query asks that service to reload. The
 * service's changed flag then triggers a listener that copies the service's list into olist, the
 * list the table displays. Add and edit run AddVersionDialog and then query again. The table is
 * kept sorted by create time, newest first.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.formatters.DateStrConverter;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.MacInfo;
import cms.tmx.entity.UpdateInfo;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.models.UpdateMngServiceImpl;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;

import javax.inject.Inject;

public class UpdateMngPart extends MxPart {

	@FXML
	private DatePicker beginDate;

	@FXML
	private DatePicker endDate;

	@FXML
	private Button btnAdd;

	@FXML
	private Button btnRemitList;

	@FXML
	private TableView<UpdateInfo> tableUpdate;

	@FXML
	private TableColumn<UpdateInfo, String> index;

	@FXML
	private TableColumn<UpdateInfo, String> curVersion;

	@FXML
	private TableColumn<UpdateInfo, String> preVersion;

	@FXML
	private TableColumn<UpdateInfo, String> description;

	@FXML
	private TableColumn<UpdateInfo, String> releaseDate;

	@FXML
	private TableColumn<UpdateInfo, String> releaseTime;

	@FXML
	private TableColumn<UpdateInfo, Object> updateList;

	@FXML
	private TableColumn<UpdateInfo, Object> opera;

	@FXML
	private TableColumn<UpdateInfo, String> creator;

	@FXML
	private TableColumn<UpdateInfo, String> createTime;

	@FXML
	private TableColumn<UpdateInfo, String> updater;

	@FXML
	private TableColumn<UpdateInfo, String> updateTime;

	@FXML
	private CheckBox cbDefault;

	/**
	 * 所有的内容返回对象集合
	 */
	private ObservableList<UpdateInfo> olist = FxUtils.newList();

	private List<MacInfo> RemitList = new ArrayList<>();

	@Inject
	private UpdateMngServiceImpl updateService;

	@Inject
	private MxAlert alert;

	@Inject
	protected DialogFactory df;

	@Inject
	protected MObjFactory of;

	/**
	 * The order matters: the columns must exist before anything fills olist, and initCtrl must set
	 * both dates before the background query runs. That query skips check and reads the pickers
	 * directly.
	 */
	@FXML
	private void initialize() {
		createTable();
		initCtrl();
		initValue();
		bind();
		listener();
		exe.execute(this::query);
	}

	private void initCtrl() {
		// Both pickers show and parse dates as eight plain digits, matching the format query sends
		// to the service.
		beginDate.setConverter(new DateStrConverter("yyyyMMdd"));
		endDate.setConverter(new DateStrConverter("yyyyMMdd"));
		LocalDate now = LocalDate.now();
		// The default range covers the last month up to today. minusMonths clamps a day that does
		// not exist to the month's last day, so the 31st minus one month can land on the 30th or
		// on a day in February.
		LocalDate monthsAgo = now.minusMonths(1L);
		beginDate.setValue(monthsAgo);
		endDate.setValue(now);
	}

	private void initValue() {

	}

	private void bind() {

	}

	private void listener() {
		// The service may report a change from the executor thread, so the list update and the
		// re-sort are posted to the FX thread. Calling sort again is what keeps new rows in
		// create-time order.
		updateService.changedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> Platform.runLater(() -> {
			olist.setAll(updateService.getObList());
			tableUpdate.sort();
		}));
	}

	private void createTable() {
		// An empty Label replaces the table's default placeholder text, so an empty result shows a
		// blank table.
		tableUpdate.setPlaceholder(new Label());

		TableUtils.initValueFactory(tableUpdate);

		// The cell values for these two columns are whole button boxes instead of text. Each call
		// builds new buttons bound to that row's UpdateInfo.
		updateList.setCellValueFactory(cellData -> setDetail(cellData.getValue()));

		opera.setCellValueFactory(cellData -> setOperate(cellData.getValue()));

		description.setCellFactory(column -> {
			return new TooltipTableCell<UpdateInfo, String>() {
				@Override
				public String tooltip() {
					// Empty filler rows have no item, so they get no tooltip.
					if (getTableRow().getItem() != null) {
						UpdateInfo info = this.getValue();
						return info.getDescription();
					}
					return null;
				}
			};
		});

		// The table shares olist itself, so the setAll in the listener changes the rows on screen
		// directly.
		tableUpdate.setItems(olist);
		// Create time descending is the first sort key, and the listener and afterTableRestore
		// rely on it.
		createTime.setSortType(TableColumn.SortType.DESCENDING);
		tableUpdate.getSortOrder().add(createTime);
	}

	/**
	 * 点击刷新按钮
	 */
	@FXML
	private void rightRefresh() {
		try {
            // A null date in either picker would make query fail on toString, so it is rejected
            // here with an error alert.
            check();
        } catch (MException e) {
            alert.alert(Alert.AlertType.ERROR, e.getMessage());
            return;
        }
        query();
    }

    private void check() throws MException {
        if (beginDate.getValue() == null) {
            throw new MException(1, "请选择起始日期");
        }
        if (endDate.getValue() == null) {
            throw new MException(1, "请选择结束日期");
        }
    }

    @FXML
    private void query() {
        // LocalDate.toString gives ISO year-month-day with hyphens, and removing them gives the
        // eight-digit form, for example 2024-03-05 becomes 20240305.
        updateService.setBeginDate(beginDate.getValue().toString().replaceAll("-", ""));
        updateService.setEndDate(endDate.getValue().toString().replaceAll("-", ""));
        updateService.query();
    }

    /**
     * 点击拷贝按钮
	 */
	@FXML
	private void copy() {
		TableUtils.copyContentWithHead(tableUpdate);
	}

    /**
     * 点击Excel按钮
     */
    @FXML
    private void export() {
        try {
            ExcelUtils.writeExcel(tableUpdate, "升级管理");
        } catch (Exception e) {
            logger.error("导出EXCEL异常", e);
            // The message shows the exception's toString, so the user sees the exception class and
            // its text.
            alert.alert(AlertType.ERROR, new StringBuilder("导出EXCEL异常").append(e).toString());
        }
    }

    /**
     * 点击新增按钮后弹出新增版本对话框
     */
    @FXML
    private void add() {
        AddVersionDialog obj = of.create(AddVersionDialog.class);
        obj.setAdd(true);
        MxDialog dialog = df.create(obj, "新增版本");
        dialog.launch();
        // The table is queried again after launch returns, so a version saved in the dialog shows
        // up.
        query();
    }

    /**
     * 点击豁免名单按钮后显示豁免名单
     */
    @FXML
    private void showRemit() {
        RemittedListDialog obj = of.create(RemittedListDialog.class);
        MxDialog dialog = df.create(obj, "豁免名单");
        dialog.launch();
    }

	/**
	 * 设置详情按钮
	 */
	protected ReadOnlyObjectWrapper<Object> setDetail(UpdateInfo versionInfo) {
		// The box holds one Detail button that opens the version in view mode.
		HBox box = new HBox();
		box.setSpacing(10);
		box.setAlignment(Pos.CENTER);
		Button detail = new Button("详情");
		detail.getStyleClass().add("btnOperation");
		detail.setOnAction(event -> showDetail(versionInfo));
		box.getChildren().addAll(detail);
		return new ReadOnlyObjectWrapper<>(box);
	}

    /**
     * 设置修改和删除操作
     */
    protected ReadOnlyObjectWrapper<Object> setOperate(UpdateInfo versionInfo) {
        // The box holds Edit and Delete buttons, and both act on the row's UpdateInfo.
        HBox box = new HBox();
        box.setSpacing(10);
        box.setAlignment(Pos.CENTER);
        Button update = new Button("修改");
        update.getStyleClass().add("btnOperation");
        update.setOnAction(event -> updateVersion(versionInfo));
        box.getChildren().addAll(update);
        Button delete = new Button("删除");
        delete.getStyleClass().add("btnOperation");
        delete.setOnAction(event -> {
            deleteVersion(versionInfo);
        });
        box.getChildren().addAll(delete);
        return new ReadOnlyObjectWrapper<>(box);
    }

    /**
     * 删除一条指定版本信息
     */
    private void deleteVersion(UpdateInfo versionInfo) {
        // Nothing happens unless the user confirms, and the prompt shows the version's current
        // version number.
        if (alert.alert(AlertType.CONFIRMATION, new StringBuilder("是否删除版本")
                .append(versionInfo.getCurVersion()).toString())) {
            try {
                updateService.delete(versionInfo.getVersionId());
            } catch (Exception | MException e) {
                alert.alert(AlertType.ERROR, new StringBuilder("版本删除失败").append(e).toString());
                // A failed delete returns before the refresh, so the table still shows the row.
                return;
            }
            alert.alert(AlertType.INFORMATION, "版本删除成功");
            query();
        }
    }

	@Override
	protected void afterTableRestore() {
		// After the base class restores the saved table state, the create-time descending sort is
		// applied again and the table is re-sorted.
		super.afterTableRestore();
		createTime.setSortType(TableColumn.SortType.DESCENDING);
		tableUpdate.getSortOrder().add(createTime);
		tableUpdate.sort();
	}

    /**
     * 修改一条指定信息
     */
    private void updateVersion(UpdateInfo versionInfo) {
        AddVersionDialog obj = of.create(AddVersionDialog.class);
        obj.setAdd(false);
        obj.setVersion(versionInfo);
        MxDialog dialog = df.create(obj, "修改版本");
        dialog.launch();
        // The table is refreshed after editing, just as it is after adding. View mode in
        // showDetail is not followed by a query.
        query();
    }

    /**
     * 查看一条指定信息
     */
    private void showDetail(UpdateInfo versionInfo) {
        AddVersionDialog obj = of.create(AddVersionDialog.class);
        obj.setAdd(false);
        obj.setView(true);
        obj.setVersion(versionInfo);
        MxDialog dialog = df.create(obj, "查看详情");
        dialog.launch();
    }
}
