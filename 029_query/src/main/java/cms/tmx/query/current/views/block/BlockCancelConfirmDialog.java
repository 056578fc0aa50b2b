/*
 * Shows a confirmation table of block orders that are about to be cancelled, along with optional
 * totals and a tip text. The FXML loader injects the fields and calls initialize, which binds
 * every column to a BlockOrder property and attaches the shared list as the table's items. A later
 * setList call replaces that list's contents, so the table refreshes without being rebound. Two
 * custom cells render the direction column and the order-id column.
 */
package cms.tmx.query.current.views.block;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.table.TableUtils;
import cms.tmx.entity.trade.BlockOrder;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.utils.StringUtils;

import java.util.List;

import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;

public class BlockCancelConfirmDialog extends DialogObj {

    @FXML
    private TableView<BlockOrder> tableItems;
    // 序号
    @FXML
    private TableColumn<BlockOrder, String> index;
    @FXML
    private TableColumn<BlockOrder, String> colCode;
    @FXML
    private TableColumn<BlockOrder, String> colName;
    @FXML
    private TableColumn<BlockOrder, MxNode> colMkt;
    @FXML
    private TableColumn<BlockOrder, MxNode> colDirection;
    @FXML
    protected TableColumn<BlockOrder, Number> colCount;
    @FXML
    protected TableColumn<BlockOrder, Number> colPrice;
    @FXML
    private TableColumn<BlockOrder, String> colAcc;
    @FXML
    private TableColumn<BlockOrder, String> colSecAcc;
    @FXML
    private TableColumn<BlockOrder, String> colPorfolio;
    @FXML
    private TableColumn<BlockOrder, String> colTip;
    @FXML
    private TableColumn<BlockOrder, String> colContractNo;
    @FXML
    private TableColumn<BlockOrder, String> colOppositeTradingUnit;
    @FXML
    private TableColumn<BlockOrder, String> colOppositeTrader;
    @FXML
    private Label lbTotalCount;
    @FXML
    private Label lbTotalAmt;
    @FXML
    private Label lbTotal;
    @FXML
    private Label totalTip;
    @FXML
    private Tooltip tpTip;

    /**
     * Renders the direction column as a styled label whose colour comes from the row order's side
     * code rather than from the cell value.
     */
    private class SideCell extends TableCell<BlockOrder, MxNode> {
        private Label label = new Label();

        private SideCell() {
            label.getStyleClass().add("priceTag");
        }

        @Override
        public void updateItem(MxNode value, boolean empty) {
            if (empty) {
                setGraphic(null);
                return;
            }
            // A non-empty cell must carry a non-null MxNode, because it is dereferenced here
            // without a check.
            String txt = value.getValue();
            // A value of "买入" becomes "买入撤单", and a null or empty value gives just "撤单".
            txt = txt == null || txt.isEmpty() ? "撤单" : txt + "撤单";
            label.setText(txt);
            BlockOrder order = getTableRow().getItem();
            // The side comes from the row's BlockOrder, so the colour can differ from the text
            // shown. The raw side is parsed to an int and matched against the case constant below.
            int side = StringUtils.parseInt(order.getSide().getRaw());
            switch (side) {
                case '1':
                    CssUtils.makeRise(label);
                    break;
                default:
                    CssUtils.makeFall(label);
                    break;
            }
            setGraphic(label);
        }

    }

    /**
     * Renders the order id with a prefix and a tooltip carrying the same text, so a value too wide
     * for the column can still be read.
     */
    private class TipCell extends TableCell<BlockOrder, String> {
        private Label label = new Label();

        @Override
        public void updateItem(String value, boolean empty) {
            if (empty) {
                setGraphic(null);
                // The tooltip is cleared as well as the graphic, so a reused empty cell keeps no
                // stale tooltip from an earlier row.
                label.setTooltip(null);
                return;
            }
            value = "委托编号：" + value;
            label.setText(value);
            label.setTooltip(new Tooltip(value));
            setGraphic(label);
        }
    }

    /**
     * Created with the instance, so setList works whether it is called before or after initialize.
     * The table observes this same object.
     */
    private ObservableList<BlockOrder> list = FxUtils.newList();
    private long totalCount; // 大宗交易委托数量
    private double totalAmt; // 大宗交易委托市值
    private String strTip = "";

    private String dialogType;

    @FXML
    public void initialize() {
        // Columns must be bound before initValue runs. Both depend on the injected FXML fields,
        // which is why they run here and not in a constructor.
        createTable();
        initValue();
    }

    public void setList(List<BlockOrder> list) {
        // setAll replaces the contents in place, which keeps the table's binding to this list
        // intact.
        this.list.setAll(list);
    }

    protected void initValue() {
        lbTotalCount.setText(Long.toString(totalCount));
        lbTotalAmt.setText(StringUtils.toPriceStr(totalAmt, 2));
        // Labels are shown only for non-zero totals. The count controls the caption and the count
        // label, while the amount controls only its own label.
        lbTotal.setVisible((totalCount != 0));
        lbTotalCount.setVisible((totalCount != 0));
        lbTotalAmt.setVisible((totalAmt != 0));
        totalTip.setText(strTip);
        tpTip.setText(strTip);
    }

    protected void createTable() {
        TableUtils.isAuto(index);
        colCode.setCellValueFactory((p) -> p.getValue().getInstrument().secIdProperty());
        colName.setCellValueFactory((p) -> p.getValue().getInstrument().symbolProperty());
        colMkt.setCellValueFactory((p) -> p.getValue().getInstrument().marketProperty());
        colDirection.setCellValueFactory((p) -> p.getValue().typeProperty());
        colDirection.setCellFactory(cell -> new SideCell());
        colAcc.setCellValueFactory((p) -> p.getValue().investorIdProperty());
        colSecAcc.setCellValueFactory((p) -> p.getValue().inverstorSecIdProperty());
        colPrice.setCellValueFactory((p) -> p.getValue().priceProperty());
        colCount.setCellValueFactory((p) -> p.getValue().orderQtyProperty());
        colTip.setCellValueFactory((p) -> p.getValue().orderIdProperty());
        colTip.setCellFactory(cell -> new TipCell());
        colContractNo.setCellValueFactory((p) -> p.getValue().contractNoProperty());
        colOppositeTradingUnit.setCellValueFactory((p) -> p.getValue().oppositeTradingUnitProperty());
        colOppositeTrader.setCellValueFactory((p) -> p.getValue().oppositeTraderProperty());
        // An empty Label makes an empty list show a blank area instead of the default placeholder
        // text.
        tableItems.setPlaceholder(new Label());
        tableItems.setItems(list);
    }

}
