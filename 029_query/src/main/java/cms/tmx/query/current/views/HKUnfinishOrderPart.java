/*
 * Shows a paged table of order rows from an injected model, which is switched into
 * unfinished-order mode before the base page setup runs. A header checkbox sets the selected flag
 * on every row of the current page. The cancel button acts on the checked page rows, while the
 * context-menu cancel acts on the highlighted row, and both go through the model's cancelOrder. On
 * initialize it subscribes to a cancel-reject push topic, and preDestroy unsubscribes the same
 * handler; each rejected order raises an error alert. The search text filters rows through
 * predicate, and the page rows can be exported to Excel on a background executor.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MException;
import cms.tmx.entity.trade.ObSingleOrderNeeq;
import cms.tmx.http.api.strategy.dto.OrdEvent;
import cms.tmx.http.api.strategy.dto.Order;
import cms.tmx.http.api.strategy.dto.SingleOrder;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPagePart;
import cms.tmx.query.current.models.HKOrderModel;
import cms.tmx.query.utils.SideCell;
import cms.tmx.utils.StringUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

/**
 * 港股未完成委托视图的实现.
 *
 */
public class HKUnfinishOrderPart extends MxPagePart<Order, ObSingleOrderNeeq> {

    @FXML
    protected TableColumn<ObSingleOrderNeeq, Boolean> selected;
    @FXML
    protected TableColumn<ObSingleOrderNeeq, String> source;
    @FXML
    protected TableColumn<ObSingleOrderNeeq, MxNode> side;
    @FXML
    protected TableColumn<ObSingleOrderNeeq, String> errInfo;
    @FXML
    protected TableColumn<ObSingleOrderNeeq, Number> orderQty;
    @FXML
    protected TableColumn<ObSingleOrderNeeq, Number> cumQty;
    @FXML
    protected TableColumn<ObSingleOrderNeeq, Number> price;
    @FXML
    protected TableColumn<ObSingleOrderNeeq, Number> orderAmount;
    @FXML
    protected TableColumn<ObSingleOrderNeeq, Number> avgPx;
    @FXML
    protected TableColumn<ObSingleOrderNeeq, Number> donePercent;
    @FXML
    protected TableColumn<ObSingleOrderNeeq, Number> avalQty;

    /** 对话框对象 */
    @Inject
    protected MxAlert alert;
    @Inject
    private HKOrderModel hkModel;
    /**
     * 全选/全不选表格的checkBox
     */
    protected CheckBox checkBox = new CheckBox();
    @FXML
    protected TableColumn<ObSingleOrderNeeq, String> securitySubType;
    @FXML
    protected TableColumn<ObSingleOrderNeeq, String> securityGroup;
    @FXML
    protected TableColumn<ObSingleOrderNeeq, String> matchType;
    private int i;

    /**
     * 委托被拒的监听.
     * 增加监听则增加预销毁,完成两个动作
     */
    protected MEventHandler rejected = event -> rejected(event);
    
    /** Gson工具 */
    protected Gson gson = new Gson();

    @Override
    protected void initialize() {
        // Set before super.initialize() so the flag is already in place while the base class does
        // its setup.
        hkModel.setUnfinishedOrder(true);
        super.initialize();
        initValue();

        //订阅委托被拒消息
        es.subscribe("uap.push.OrderCancelReject", rejected);
    }

    /**
     * 全选框的change监听.
     */
    private void initValue() {
        checkBox.selectedProperty().addListener(
            (ChangeListener<Boolean>) (obv, old, now) -> {
                // The page list is locked while every row on the current page takes the checkbox's
                // new state, so unchecking the header clears them all; rows on other pages are
                // left unchanged.
                synchronized (mxList.getPageList()) {
                    mxList.getPageList().forEach(e -> e.setSelected(now));
                }
            });
    }

    @SuppressWarnings("unchecked")
    protected void createTableView() {
        TableUtils.initValueFactory(tableView);
        TableUtils.isCheckBox(selected);
        selected.setCellValueFactory(
            data -> data.getValue().selectedProperty());

        //选择框的全选实现
        selected.setGraphic(checkBox);
        // The column header hosts the select-all checkbox, and the table is made editable so the
        // checkbox cells accept clicks.
        selected.setSortable(false);
        selected.getTableView().setEditable(true);

        source.setCellFactory(column -> new TooltipTableCell<ObSingleOrderNeeq, String>(false) {
            @Override
            public String tooltip() {
                // The tooltip is null for an empty row or a row without an attachment, so only
                // rows that carry an attachment show its description.
                if (getTableRow().getItem() != null && getValue().getAttachment() != null) {
                    return getValue().getAttachment().getHkDesc();
                }
                return null;
            }
        });
        side.setCellFactory(column -> new SideCell<>());
        errInfo.setCellFactory(column -> new TooltipTableCell<ObSingleOrderNeeq, String>() {
            @Override
            public String tooltip() {
                if (getTableRow().getItem() != null) {
                    return getValue().getErrInfo();
                }
                return null;
            }
        });
        donePercent.setCellFactory(column -> new DoubleTableCell<>());
        orderQty.setCellFactory(column -> new NumberTableCell());
        cumQty.setCellFactory(column -> new NumberTableCell());
        avalQty.setCellFactory(column -> new NumberTableCell());
        price.setCellFactory(column -> new DoubleTableCell<>());
        orderAmount.setCellFactory(column -> new DoubleTableCell<>());
        // Average price shows 4 decimals, while the other DoubleTableCell columns use the default
        // scale of 3.
        avgPx.setCellFactory(column -> new DoubleTableCell<>(4));

        tableView.setPlaceholder(new Label());

        // The full list is ordered newest order time first before the page list is bound, using
        // the same comparator as defaultSort.
        mxList.getList().sort((o1, o2) -> o2.getOrdTime().compareTo(o1.getOrdTime()));
        tableView.setItems(mxList.getPageList());

    }

    /**
     * 处理委托被拒消息.
     * 
     * @param event
     *            触发事件
     */
    private void rejected(MEvent event) {
        // The push payload is cast to a JsonObject and mapped to OrdEvent by Gson, and one error
        // alert is raised for each order it contains.
        JsonObject obj = (JsonObject) event.getObj();
        OrdEvent ordEvent = gson.fromJson(obj, OrdEvent.class);

        //显示报错信息
        for (SingleOrder order : ordEvent.getOrder()) {
            alert.alert(Alert.AlertType.ERROR, order.getOrderId() + "委托撤单被拒");
        }

        logger.info("委托撤单订阅", "委托撤单订阅");
    }

    @Override
    @PreDestroy
    protected void preDestroy() {
        super.preDestroy();
        es.unSubscribe("uap.push.OrderCancelReject", rejected);
    }

    /**
     * 导出excel.
     */
    @FXML
    public void exportExcel() {
        List<ObSingleOrderNeeq> listOrder = new ArrayList<>();

        // The current page rows are copied into a separate list before the executor runs, so the
        // background Excel writer works on its own snapshot.
        synchronized (mxList.getList()) {
            listOrder.addAll(mxList.getPageList());
        }

        exe.execute(() -> {
            try {
                ExcelUtils.writeExcel(tableView, listOrder, "未完成委托查询");
            } catch (Exception e) {
                logger.error("导出EXCEL异常", e);
                // The alert is posted back with Platform.runLater because the failure happens on
                // the executor thread, not the JavaFX thread.
                Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));
            }
        });

    }

    /**
     * 复制功能.
     */
    @FXML
    protected void copy() {
        // Copies from the full list, not only the current page.
        TableUtils.copyContentWithHead(tableView, mxList.getList());
    }

    /**
     * 右键撤单.
     */
    @FXML
    protected void aCancel() {
        // Uses the table's highlighted row rather than the checkbox flags, and does nothing when
        // no row is highlighted.
        ObSingleOrderNeeq selectedItem = tableView.getSelectionModel().getSelectedItem();
        if (selectedItem == null) {
            return;
        }
        try {
            hkModel.cancelOrder(selectedItem);
        } catch (MException e) {
            logger.error("右键撤单出错",
                "右键撤单出错,原因: " + e);
            alert.alert(Alert.AlertType.ERROR, e.getMessage());
        }
    }

    /**
     * 撤单按钮操作.
     */
    @FXML
    protected void cancel() {
        ObservableList<ObSingleOrderNeeq> selectedItem = mxList.getPageList();
        List<ObSingleOrderNeeq> accList = new ArrayList<>();
        // Only rows on the current page that are checked are collected; checked rows on other
        // pages are ignored.
        for (ObSingleOrderNeeq item : selectedItem) {
            if (!item.isSelected()) {
                continue;
            }
            accList.add(item);
        }
        if (accList.isEmpty()) {
            alert.alert(Alert.AlertType.ERROR, "请选择委托");
            return;
        }
        // The confirmation shows the count, for example 3 checked rows give "共撤3笔委托", and a false
        // answer stops before any cancel is sent.
        if (!alert.alert(Alert.AlertType.CONFIRMATION, "共撤" + accList.size() + "笔委托")) {
            return;
        }
        int failed = 0;
        for (ObSingleOrderNeeq item : accList) {
            // Each cancel is tried on its own, so one failure is logged and the rest of the batch
            // still goes out; the failures are alerted at the end.
            try {
                hkModel.cancelOrder(item);
            } catch (MException e) {
                logger.error("港股交易撤单失败：", e);
                failed++;
            }
        }
        // For example, if 5 orders are sent and 2 throw MException, one alert reports "共2笔委托撤单失败".
        if (failed > 0) {
            alert.alert(Alert.AlertType.ERROR, "共" + failed + "笔委托撤单失败");
        }
    }

    public void defaultSort() {
        // Newest first: an order timed 10:05 sorts before one timed 09:30.
        mxList.getList().sort((o1, o2) -> o2.getOrdTime().compareTo(o1.getOrdTime()));
    }

    /**
     * 查询.
     */
    @FXML
    protected void refresh() {
        try {
            hkModel.query();
        } catch (Exception | MException e) {
            // Query failures are shown through Platform.runLater and also logged with their stack
            // trace.
            Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));
            logger.error(e.getMessage(), e);
        }
    }

    protected List<Order> getList() {
        return hkModel.getList();
    }

    @Override
    protected MxModel getModel() {
        return hkModel;
    }

    /**
     * 按代码、名称或委托号过滤.
     */
    @Override
    protected boolean predicate(Order data) {
        // Code and name are matched case-insensitively by upper-casing both sides, while the order
        // id is matched as is; blank search text matches every row, since every string contains
        // "".
        String text = searchText.getText().trim().toUpperCase();
        String code = data.getInstrument().getSecurityId().toUpperCase();
        String name = data.getInstrument().getSymbol().toUpperCase();
        String orderId = data.getExtOrderId();
        if (code.contains(text) || orderId.contains(text) || name.contains(text)) {
            return true;
        }
        return false;
    }

    /**
     * Formats numbers with thousands separators at a fixed scale, which defaults to 3, and clears
     * the text of empty cells.
     */
    public class DoubleTableCell<S> extends TableCell<S, Number> {
        private int scale = 3;
        public DoubleTableCell() {
        }
        
        public DoubleTableCell(int scale) {
            this.scale = scale;
        }

        @Override
        public void updateItem(Number item, boolean empty) {

            super.updateItem(item, empty);
            if (!empty) {
                if (item != null) {
                    setText(StringUtils.toThousands(String.valueOf(item), scale));
                }
            } else {
                setText(null);
            }
        }
    }

}
