/*
 * Shows the standard-bond forward strategy's single orders in a paged table fed by the injected
 * model. Rows are filtered by a case-insensitive security-code substring and sorted newest order
 * time first before paging. Quantity cells divide the stored value by 10,000,000, the same factor
 * the dialog multiplies by when sending quantities. Refresh failures are logged and shown in an
 * error alert.
 */
package cms.tmx.bond.views;

import cms.tmx.bond.models.StdBondForwardOrderModel;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MException;
import cms.tmx.entity.trade.ObSingleOrderStdBond;
import cms.tmx.http.api.strategy.dto.SingleOrder;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPagePart;
import cms.tmx.query.utils.SideCell;

import java.io.IOException;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// 委托单数据页
public class StdBondForwardOrderPart extends MxPagePart<SingleOrder, ObSingleOrderStdBond> {
    private final Logger logger = LogManager.getLogger(StdBondForwardDealPart.class);

    @FXML
    private TableColumn<ObSingleOrderStdBond, Number> contextId; // 策略上下文ID
    @FXML
    private TableColumn<ObSingleOrderStdBond, MxNode> side; // 方向

    @FXML
    private TableColumn<ObSingleOrderStdBond, Number> leavesQty; // 未成交数量
    @FXML
    private TableColumn<ObSingleOrderStdBond, Number> orderQty; // 委托数量

    @Inject
    private StdBondForwardOrderModel model;
    @Inject
    private MxAlert alert;

    StdBondForwardOrderPart() {
    }

    protected List<SingleOrder> getList() {
        return model.getList();
    }

    /**
     * Both the search text and the security id are upper-cased, so matching ignores case; a blank
     * search matches every order because any string contains "".
     */
    @Override
    protected boolean predicate(SingleOrder e) {
        // 按证券代码搜索
        String text = searchText.getText().trim().toUpperCase(); // 大写字符
        String code = e.getInstrument().getSecurityId().toUpperCase();
        if (code.contains(text))
            return true;


        return false;
    }

    @FXML
    protected void refresh() {
        try {
            model.query();
        } catch (IOException | MException e) {
            // The alert is posted with Platform.runLater so it is shown on the JavaFX application
            // thread whichever thread calls refresh.
            Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));
            e.printStackTrace();
            logger.error(e.getMessage(), e);
        }
    }

    public void exportExcel() {
    }

    @Override
    protected MxModel getModel() {
        return model;
    }

    public void defaultSort() {

    }

    protected void createTableView() {
        TableUtils.initValueFactory(tableView);

        // 策略上下文
        contextId.setCellFactory(column -> new IdCell<>());
        // 方向
        side.setCellFactory(column -> new SideCell());
        // 未成交数量
        leavesQty.setCellFactory(column -> new CountCell<>());
        // 委托数量
        orderQty.setCellFactory(column -> new CountCell<>());

        tableView.setPlaceholder(new Label());

        // Comparing o2 with o1 sorts by descending order time, so the newest orders come first
        // before the page list is bound.
        mxList.getList().sort((o1, o2) -> o2.getOrdTime().compareTo(o1.getOrdTime()));
        tableView.setItems(mxList.getPageList());
    }

    // 数量列表整数格式化
    public class CountCell<T> extends TableCell<T, Number> {
        /**
         * One label per cell is reused across updates instead of creating a new node each time.
         */
        private Label label;

        public CountCell() {
            label = new Label();
        }

        @Override
        public void updateItem(Number value, boolean empty) {
            super.updateItem(value, empty);
            try {
                if (value == null || empty) {
                    // Empty or null rows clear the graphic so recycled cells show no stale value.
                    setGraphic(null);
                    return;
                }

                // Integer division truncates: 30,000,000 shows 3 and 35,000,000 also shows 3.
                int i = (int) (value.longValue() / 10_000_000);
                label.setText(String.valueOf(i));
                setGraphic(label);
            } catch (Exception e) {
                // A failure is only logged at info level and the cell keeps whatever graphic it
                // had.
                logger.info(e.getMessage(), e);
            }
        }
    }

    // 上下文ID格式化
    public class IdCell<T> extends TableCell<T, Number> {
        private Label label;

        public IdCell() {
            label = new Label();
        }

        @Override
        public void updateItem(Number value, boolean empty) {
            super.updateItem(value, empty);
            try {
                if (value == null || empty) {
                    setGraphic(null);
                    return;
                }

                // 上下文ID为0时不显示
                if (value.longValue() == 0) {
                    label.setText("");
                } else {
                    label.setText(value.toString());
                }
                setGraphic(label);
            } catch (Exception e) {
                logger.info(e.getMessage(), e);
            }
        }
    }

}
