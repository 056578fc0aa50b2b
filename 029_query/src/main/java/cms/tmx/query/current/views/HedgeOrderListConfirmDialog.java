/*
 * Shows a confirmation dialog that lists FutureCancelEntrust orders in a table and shows their
 * total quantity, total amount and a notice when any order carries a tip. The caller hands over
 * the orders with setList and a mode string with setDialogType. Both are read while the
 * FXML-driven initialize runs, which builds the columns, sums the totals and fills the labels. The
 * mode string also picks the wording and styling of the side and tip cells, so it must be set
 * before any cell is created.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.EditTableCell;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.query.current.models.FutureCancelEntrust;
import cms.tmx.utils.StringUtils;

import java.util.List;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;

/**
 * @description:确认窗口
 */
public class HedgeOrderListConfirmDialog extends DialogObj {
    @FXML
    private TableView<FutureCancelEntrust> tableItems;
    @FXML
    private TableColumn<FutureCancelEntrust, String> index;
    @FXML
    private TableColumn<FutureCancelEntrust, String> colCode;
    @FXML
    private TableColumn<FutureCancelEntrust, String> colName;
    @FXML
    private TableColumn<FutureCancelEntrust, String> colMkt;
    @FXML
    private TableColumn<FutureCancelEntrust, MxNode> colDirection;
    @FXML
    protected TableColumn<FutureCancelEntrust, Number> colCount;
    @FXML
    protected TableColumn<FutureCancelEntrust, Number> colPrice;
    @FXML
    protected TableColumn<FutureCancelEntrust, Number> colAmt;
    @FXML
    private TableColumn<FutureCancelEntrust, String> colAcc;
    @FXML
    private TableColumn<FutureCancelEntrust, String> colSecAcc;
    @FXML
    private TableColumn<FutureCancelEntrust, String> colPorfolio;
    @FXML
    private TableColumn<FutureCancelEntrust, String> colTip;
    @FXML
    private TableColumn<FutureCancelEntrust, String> colOrdTypeStr;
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
     * The list that backs the table; the totals below are derived from it once, in calTotalInfo.
     */
    private ObservableList<FutureCancelEntrust> list;
    private long totalCount;
    private double totalAmt;
    private String strTip = "";
    private String dialogType;

    /**
     * Wraps the given list rather than copying it, so the table and the caller share the same
     * items; a null list would throw here.
     */
    public void setList(List<FutureCancelEntrust> list) {
        this.list = FXCollections.observableList(list);
    }

    HedgeOrderListConfirmDialog() {
        fxml = "HedgeOrderListConfirmDialog.fxml";
    }

    /**
     * Resets and then recomputes all three totals from the list. For example, quantities 100 and
     * 200 with amounts 1000.5 and 2000 give totalCount 300 and totalAmt 3000.5. Any order with a
     * non-null tip sets the notice text, however many there are.
     */
    private void calTotalInfo() {
        totalCount = 0;
        totalAmt = 0;
        strTip = "";
        for (FutureCancelEntrust item : list) {
            totalCount += item.getQuantity();
            totalAmt += item.getAmt();
            if (item.getTip() != null) {
                strTip = "请注意备注信息提示\n";
            }
        }
    }

    @FXML
    public void initialize() {
        // Order matters: the table is bound first, then the totals are computed, and only then are
        // they shown by initValue.
        createTable();
        calTotalInfo();
        initValue();
    }

    /**
     * 赋值
     */
    protected void initValue() {
        lbTotalCount.setText(Long.toString(totalCount));
        lbTotalAmt.setText(StringUtils.toPriceStr(totalAmt, 2));
        // A zero total hides both the caption and the count; the amount label is hidden on its own
        // when the amount sums to exactly zero.
        lbTotal.setVisible(totalCount != 0);
        lbTotalCount.setVisible(totalCount != 0);
        lbTotalAmt.setVisible(totalAmt != 0);
        totalTip.setText(strTip);
        // Only the two cancel modes leave the notice unstyled; every other mode, including 下单,
        // gets the rise style. A null dialogType makes this switch throw a NullPointerException.
        switch (dialogType) {
            case "撤单":
                break;
            case "撤单重下":
                break;
            default:
                totalTip.getStyleClass().add("priceTag");
                CssUtils.makeRise(totalTip);
        }
        tpTip.setText(strTip);
    }


    /**
     * 生成表格
     */
    protected void createTable() {
        MxNode node;
        // Lookup node used below to turn each order's market code into its display value.
        node = MxNodeFactory.create("market_code", "");
        // Shows the 1-based row position found by searching the items, so the third order shows
        // "3".
        index.setCellValueFactory(data -> new ReadOnlyStringWrapper(String.valueOf(data.getTableView().getItems().indexOf
                (data.getValue()) + 1)));
        colCode.setCellValueFactory((m) -> m.getValue().secProperty());
        colName.setCellValueFactory(m -> m.getValue().secNameProperty());
        colMkt.setCellValueFactory(m -> new SimpleStringProperty(node.getNode(m.getValue().getMarket()).getValue()));
        colDirection.setCellValueFactory(m -> m.getValue().sideProperty());
        colDirection.setCellFactory(cell -> new SideCell());
        colAcc.setCellValueFactory(m -> m.getValue().accProperty());
        colSecAcc.setCellValueFactory(m -> m.getValue().secAccProperty());
        colPorfolio.setCellValueFactory(m -> m.getValue().portfolioNameProperty());
        colTip.setCellFactory(cell -> new TipCell());
        colTip.setCellValueFactory(m -> m.getValue().tipProperty());
        colCount.setCellValueFactory(m -> m.getValue().quantityProperty());
        colPrice.setCellFactory(
                cell -> new HedgeOrderListConfirmDialog.EditPrice());
        colPrice.setCellValueFactory(m -> m.getValue().priceProperty());
        colAmt.setCellFactory(
                cell -> new DoubleTableCell());
        colAmt.setCellValueFactory(m -> m.getValue().amtProperty());
        colOrdTypeStr.setCellValueFactory(m -> m.getValue().orderTypeStrProperty());

        tableItems.setPlaceholder(new Label());
        tableItems.setItems(list);
        // Needed so that EditPrice cells in the price column can enter edit mode.
        tableItems.setEditable(true);
    }


    public void setDialogType(String dialogType) {
        this.dialogType = dialogType;
    }

    /**
     * Price cell built on the editable base cell; the displayed value is pushed back into the
     * row's order.
     */
    class EditPrice extends EditTableCell<FutureCancelEntrust> {

        /**
         * 格式化
         */
        EditPrice() {

            super(3);
        }

        /**
         * 更新列表
         */
        @Override
        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);
            // Skips empty cells and cells not yet attached to a row with an order, where there is
            // nothing to write back to.
            if (!empty && getTableRow() != null && getTableRow().getItem() != null) {

                FutureCancelEntrust strategy = getTableRow().getItem();
                // Copies the cell's value into the order's price, then shows the price as the
                // order stores it.
                strategy.setPrice(item.doubleValue());
                setText(String.valueOf(strategy.getPrice()));
            }
        }

    }

    /**
     * Renders the order side as a coloured label, with the mode name appended in the two cancel
     * modes.
     */
    private class SideCell extends TableCell<FutureCancelEntrust, MxNode> {
        private Label label;

        private SideCell() {
            label = new Label();
            label.getStyleClass().add("priceTag");

        }

        @Override
        public void updateItem(MxNode value, boolean empty) {
            if (empty) {
                setGraphic(null);
                return;
            }
            // The raw side code is parsed to an int; 49 gets the rise colour and every other
            // value, including anything that fails to parse to 49, gets the fall colour.
            int side = StringUtils.parseInt(value.getRaw());
            switch (dialogType) {
                case "撤单":
                    label.setText(value.getValue() + "撤单");
                    break;
                case "撤单重下":
                    label.setText(value.getValue() + "撤单重下");
                    break;
                default:
                    label.setText(value.getValue());
            }
            switch (side) {
                case 49:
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
     * Renders the tip text in a label with a tooltip showing the same text.
     */
    private class TipCell extends TableCell<FutureCancelEntrust, String> {
        private Label label;

        private TipCell() {
            label = new Label();

            // The three named modes return before any styling, so their tips start unstyled; any
            // other mode styles every tip label with the rise colour.
            switch (dialogType) {
                case "下单":
                    return;
                case "撤单":
                    return;
                case "撤单重下":
                    return;
                default:
                    label.getStyleClass().add("priceTag");
                    CssUtils.makeRise(label);

            }
        }

        @Override
        public void updateItem(String value, boolean empty) {
            if (empty) {
                setGraphic(null);
                label.setTooltip(null);
                return;
            }
            label.setText(value);
            label.setTooltip(new Tooltip(value));
            setGraphic(label);
            // Rows whose order reports isIsModified get the rise style regardless of mode.
            FutureCancelEntrust item = getTableRow().getItem();
            if (item.isIsModified()) {
                label.getStyleClass().add("priceTag");
                CssUtils.makeRise(label);
            }
        }
    }


}
