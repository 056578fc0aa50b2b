/*
 * Shows X-Bond single orders from the model in a paged table filtered by three search boxes, and
 * lets the user cancel the selected order by publishing an event. rightCancel copies the matching
 * order from the full list, asks for confirmation and checks its raw status against ORDER_STATUS.
 * It then sends the event on the cancel topic and reports the success and failure counts read back
 * from that event. The table can be copied or exported to Excel, and export errors are shown on
 * the JavaFX thread.
 */
package cms.tmx.bond.views;

import cms.tmx.bond.models.XBondOrderModel;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.trade.ObSingleOrderXBond;
import cms.tmx.http.api.strategy.dto.SingleOrder;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPagePart;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.query.current.models.CcsCancelFactory;
import cms.tmx.query.utils.SideCell;
import cms.tmx.web.api.settings.UserPreOrderTips;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextField;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

public class XBondOrderPart extends MxPagePart<SingleOrder, ObSingleOrderXBond> {

    @FXML
    protected TextField searchTextStrategy;

    @FXML
    protected TextField searchTextTrader;

    @FXML
    private TableColumn<ObSingleOrderXBond, String> ordCategory;

    @FXML
    private TableColumn<ObSingleOrderXBond, MxNode> side;

    @FXML
    private TableColumn<ObSingleOrderXBond, String> errInfo;

    @Inject
    private XBondOrderModel model;

    @Inject
    private MxAlert alert;

    @Inject
    private MObjFactory of;

    @Inject
    protected CcsCancelFactory ccf;

    @Inject
    private DialogFactory df;

    public static final String TIP = "请选择要进行操作的记录";

    @Inject
    private UserPreOrderTips setTips;

    @Inject
    private MEventService es;

    /**
     * Raw order status values for which rightCancel sends a cancel; any other status is refused
     * with an error.
     */
    public static List<String> ORDER_STATUS =
            Arrays.asList("48", "49", "54"); // 允许撤单的订单状态

    /**
     * 筛选逻辑处理
     */
    @Override
    protected boolean predicate(SingleOrder data) {
        // All three tests use contains, so an empty box matches every row. There are no null
        // checks here, so source id, source and trader id must be non-null on every order. The
        // free text is compared with the order id as stored, not upper-cased.
        String text = searchText.getText().trim().toUpperCase();
        String code = data.getInstrument().getSecurityId().toUpperCase();
        String name = data.getInstrument().getSymbol().toUpperCase();
        String orderId = data.getOrderId();
        boolean bTxt = code.contains(text) || orderId.contains(text) || name.contains(text);

        // 策略
        String txtStrategy = searchTextStrategy.getText().trim().toUpperCase();
        String sourceId = data.getSourceId().toUpperCase();
        String source = data.getSource().trim().toUpperCase();
        boolean bStrategy = sourceId.contains(txtStrategy) || source.contains(txtStrategy);

        // 交易员
        String txtTrader = searchTextTrader.getText().trim().toUpperCase();
        String traderId = data.getTraderId().toUpperCase();
        boolean bTrader = traderId.contains(txtTrader);

        if(bTxt && bStrategy && bTrader)  return true;
        return false;
    }

    /**
     * 移除 过滤
     */
    @Override
    @PreDestroy
    protected void preDestroy(){
        super.preDestroy();
        searchTextStrategy.textProperty().removeListener(listenerSearch);
        searchTextTrader.textProperty().removeListener(listenerSearch);
    }

    /**
     * 初始化 搜索框、调用父类初始化方法
     */
    @FXML
    @Override
    protected void initialize() {
        // Listeners are added after super.initialize, and preDestroy removes the same
        // listenerSearch instance after super.preDestroy.
        super.initialize();
        searchTextStrategy.textProperty().addListener(listenerSearch);
        searchTextTrader.textProperty().addListener(listenerSearch);
    }

    /**
     * 回到首页，调用模型查询方法
     */
    @FXML
    protected void refresh(){
        // Goes back to the first page, then re-queries the model.
        mxList.setBeginIndex(0);
        model.query();
    }

    /**
     * 模型方法获取list
     */
    protected List<SingleOrder> getList() {
        return model.getList();
    }

    @Override
    protected MxModel getModel() {
        return model;
    }

    /**
     * 表格初始化设置
     */
    protected void createTableView() {
        TableUtils.initValueFactory(tableView);
        ordCategory.setCellFactory(column -> new XBondTypeCell<>());
        side.setCellFactory(column -> (TableCell) new SideCell());
        // The error-info column shows the order's error text as a tooltip; rows without an item,
        // such as empty filler rows, get no tooltip.
        errInfo.setCellFactory(data -> new TooltipTableCell<ObSingleOrderXBond, String>() {

            @Override
            public String tooltip() {
                if (getTableRow().getItem() != null) {
                    return getValue().getErrInfo();
                }
                return null;
            }
        });
        tableView.setPlaceholder(new Label());
        // Sorts the full list newest order time first; the table is bound to the page list.
        mxList.getList().sort((o1, o2) -> o2.getOrdTime().compareTo(o1.getOrdTime()));
        tableView.setItems(mxList.getPageList());
    }

    @FXML
    private void rightCancel() {
        ObservableList<SingleOrder> list = FxUtils.newList();
        // 获取选中的行关联对象
        ObSingleOrderXBond selectedItem = tableView.getSelectionModel().getSelectedItem();
        if (selectedItem == null) {
            alert.alert(Alert.AlertType.WARNING, TIP);
            return;
        }
        SingleOrder order = new SingleOrder();
        // Searches the full list, not only the visible page. If several orders share the id the
        // last one wins, and if none match, an empty SingleOrder is sent.
        for (SingleOrder singleOrder : mxList.getList()) {
            if (singleOrder.getOrderId().equals(selectedItem.getOrderId())) {
                order.update(singleOrder);
            }
        }
        list.add(order);
        // Confirmation comes before the status check, so an order in a non-cancellable state is
        // refused only after the user confirms.
        if(!alert.alert(Alert.AlertType.CONFIRMATION, new StringBuilder("确认撤销").append(selectedItem.getOrderId()).toString())){
            return;
        }
        if (!ORDER_STATUS.contains(selectedItem.getOrdStatus().getRaw())) { // 不在可撤状态内的订单不允许撤单
            alert.alert(Alert.AlertType.ERROR,"此订单状态不可撤单");
            return;
        }
        // The counts and fail message are read from the same event object after sendEvent returns.
        // The dialog becomes ERROR when at least one cancel failed, e.g. 1 success and 1 failure.
        MEvent event = new MEvent();
        event.setObj(list);
        es.sendEvent(MxTopic.XBOND_CANCEL_ORDER, event);
        Alert.AlertType type = Alert.AlertType.INFORMATION;
        if (event.getInt(MxDict.FAIL_COUNT) > 0) type = Alert.AlertType.ERROR;

        alert.check(!setTips.getCancelOrderTips(), type,
                new StringBuilder("撤单提交成功：")
                        .append(event.getInt(MxDict.SUC_COUNT))
                        .append("笔\n失败：")
                        .append(event.getInt(MxDict.FAIL_COUNT))
                        .append("笔\n")
                        .append(event.get(MxDict.FAIL_MESSAGE))
                        .toString());
    }

	@FXML
	public void exportExcel() {
		List<SingleOrder> listOrder = new ArrayList<>();
		// Snapshots the list under its monitor so the export is not affected by later changes;
		// failures are logged and shown via Platform.runLater.
		synchronized (mxList.getList()) {
			listOrder.addAll(mxList.getList());
		}
		exe.execute(() -> {
            try {
                ExcelUtils.writeExcel(tableView, listOrder, "订单查询");
            } catch (Exception e) {
                logger.error("导出EXCEL异常", e);
                Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));
            }
        });
	}

    @FXML
    protected void copy() {
        TableUtils.copyContentWithHead(tableView, mxList.getList());
    }

    public void defaultSort() {
        // Same order as createTableView, newest order time first.
        mxList.getList().sort((o1, o2) -> o2.getOrdTime().compareTo(o1.getOrdTime()));
    }
}
