/*
 * A paged view of inquiry orders: it loads them through the injected model, filters rows with the
 * search box, and exports or copies them. createTableView sets cell factories, sorts the backing
 * list ascending by order date and then time, and binds the table to the page slice of that list.
 * defaultSort sorts the same list descending. Errors from querying and exporting are logged and
 * shown as an error alert queued to the JavaFX thread.
 */
package cms.tmx.neeq.view.distribution.business;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.entity.trade.ObSingleOrderNeeq;
import cms.tmx.http.api.strategy.dto.SingleOrder;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxPagePart;
import cms.tmx.neeq.model.distribution.business.NeeqInquiryOrderModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;

import javax.inject.Inject;

public class NeeqInquiryOrderPart extends MxPagePart<SingleOrder, ObSingleOrderNeeq> {

    /** 错误信息 */
    @FXML
    private TableColumn<ObSingleOrderNeeq, String> neeqErrInfo;

    @FXML
    private TableColumn<ObSingleOrderNeeq, Number> orderQty;

    /** 成交数量 */
    @FXML
    private TableColumn<ObSingleOrderNeeq, Number> cumQty;

    /** 委托价格 */
    @FXML
    private TableColumn<ObSingleOrderNeeq, Number> price;

    /** 成交均价 */
    @FXML
    private TableColumn<ObSingleOrderNeeq, Number> avgPx;

    @Inject
    private NeeqInquiryOrderModel model;

    @Inject
    private MxAlert alert;

    /** 要修改搜索规则只需要修改本方法就可以了 */
    @Override
    protected boolean predicate(SingleOrder data) {

        String text = searchText.getText().trim().toUpperCase();

        String code = data.getInstrument().getSecurityId().toUpperCase();

        String name = data.getInstrument().getSymbol().toUpperCase();

        String orderId = data.getExtOrderId();

        if (!code.contains(text) && !orderId.contains(text) && !name.contains(text)) {

            return false;
        }

        return true;

    }

    @FXML
    protected void refresh() {

        try {

            model.query();

            // The table is redrawn after the query so cells show the model's updated data.
            tableView.refresh();

        } catch (Exception | MException e) {

            // The alert is queued with runLater so it is shown on the JavaFX application thread.
            Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));

            logger.error(e.getMessage(), e);

        }

    }

    @Override
    protected List<SingleOrder> getList() {

        return model.getList();

    }

    @Override
    protected MxModel getModel() {

        return model;

    }

    @Override
    protected void createTableView() {

        TableUtils.initValueFactory(tableView);

        // Error-info cells carry a tooltip. When the cell's row holds an item, the tooltip is that
        // item's error info; for an empty row it returns null.
        neeqErrInfo.setCellFactory(column -> new TooltipTableCell<ObSingleOrderNeeq, String>() {

            @Override
            public String tooltip() {

                if (this.getTableRow().getItem() != null) {

                    return getValue().getNeeqErrInfo();

                } else {

                    return null;
                }

            };

        });

        orderQty.setCellFactory(column -> new NumberTableCell());

        cumQty.setCellFactory(column -> new NumberTableCell());

        price.setCellFactory(column -> new DoubleTableCell());

        avgPx.setCellFactory(column -> new DoubleTableCell());

        // An empty label replaces JavaFX's default empty-table text, so an empty table shows
        // nothing.
        tableView.setPlaceholder(new Label());

        // The comparison is by string, date first and time only on a tie. With equal dates, times
        // "093000" and "101500" put the first row before the second. The comparison is
        // lexicographic, so it matches chronological order only for fixed-width values.
        Collections.sort(mxList.getList(), (o1, o2) -> {

            String x1 = o1.getOrdDate();

            String x2 = o2.getOrdDate();

            int sComp = x1.compareTo(x2);

            if (sComp != 0) {

                return sComp;

            }

            String y1 = o1.getOrdTime();

            String y2 = o2.getOrdTime();

            return y1.compareTo(y2);

        });

        // The table shows only the current page's slice, not the whole backing list.
        tableView.setItems(mxList.getPageList());

    }

    @FXML
    @Override
    public void exportExcel() {
        
        // A snapshot is copied while holding the list's monitor. The background export then works
        // on a fixed copy, and other code that locks the same list cannot change it during the
        // copy.
        List<SingleOrder> listOrder=new ArrayList<>();
        
        synchronized (mxList.getList()) {
        	
        	listOrder.addAll(mxList.getList());
        	
		}

        // The export runs on the executor, off the JavaFX thread. Any failure is logged and then
        // reported through a JavaFX-thread alert.
        exe.execute(() -> {

            try {

                ExcelUtils.writeExcel(tableView, listOrder, "询价委托查询");

            } catch (Exception e) {

                logger.error("导出EXCEL异常", e);

                Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));

            }

        });

    }

    @FXML
    protected void copy() {

        // The whole backing list is copied with the column headers, not just the visible page.
        TableUtils.copyContentWithHead(this.tableView, mxList.getList());

    }

    /**
     * Sorts the backing list in place in the reverse of createTableView's order: latest date
     * first, and within one date the latest time first.
     */
    public void defaultSort() {

        // 下单时间倒序

        Collections.sort(mxList.getList(), (o1, o2) -> {

            String x1 = o1.getOrdDate();

            String x2 = o2.getOrdDate();

            int sComp = x2.compareTo(x1);

            if (sComp != 0) {

                return sComp;

            }

            String y1 = o1.getOrdTime();

            String y2 = o2.getOrdTime();

            return y2.compareTo(y1);

        });

    }

}
