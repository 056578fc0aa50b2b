/*
 * Confirmation dialog that lists order entries in a table loaded from the FXML named in its
 * constructor, with totals shown underneath. Callers must give it the rows through setList and the
 * operation kind through setDialogType before initialize runs, because createTable binds the list
 * and initValue and both cell classes switch on dialogType. initialize builds the columns, then
 * sums quantity and amount and sets a notice when any row has a tip, then fills the total labels.
 * The kinds "撤单" and "撤单重下" add a suffix to the side label and leave the tip plain, while other
 * kinds color the notice.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.query.current.models.FutureCancelEntrust;
import cms.tmx.utils.StringUtils;

import java.util.List;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;

/**
 * 委托下单/撤单确认对话框.
 */
public class HedgeListConfirmDialog extends DialogObj {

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
     * Holds the rows given to setList; calTotalInfo derives totalCount, totalAmt and strTip from
     * it.
     */
    private ObservableList<FutureCancelEntrust> list;
    private long totalCount;
    private double totalAmt;

    private String strTip = "";
    private String dialogType;

    public void setList(List<FutureCancelEntrust> list) {
        // FXCollections.observableList wraps the given list, so the table shows the caller's list
        // object.
        this.list = FXCollections.observableList(list);
    }

    /**
     * Package-private, so only classes in this package create the dialog; it sets only the FXML
     * file name.
     */
    HedgeListConfirmDialog() {
        fxml = "HedgeListConfirmDialog.fxml";
    }

    /**
     * Totals are reset first so a second call does not add onto earlier sums. For example, rows
     * with quantity 100 and 200 and amounts 1000.5 and 2000 give totalCount 300 and totalAmt
     * 3000.5, and any row with a non-null tip sets the notice.
     */
    private void calTotalInfo() {
        totalCount = 0;
        totalAmt = 0;
        strTip = "";
        for (FutureCancelEntrust item : list) {
            totalCount += item.getQuantity();
            totalAmt += item.getAmt();
            //有一个信息有提示则显示提示信息
            if (item.getTip() != null) {
                strTip = "请注意备注信息提示\n";
            }
        }
    }

    @FXML
    public void initialize() {
        // The table is built first, then the totals, and initValue runs last because it reads
        // those totals.
        createTable();
        calTotalInfo();
        initValue();
    }

    protected void initValue() {
        lbTotalCount.setText(Long.toString(totalCount));
        lbTotalAmt.setText(StringUtils.toPriceStr(totalAmt, 2));
        // The count and its caption are hidden when the summed quantity is 0, and the amount label
        // is hidden on its own when the summed amount is 0.
        lbTotal.setVisible(totalCount != 0);
        lbTotalCount.setVisible(totalCount != 0);
        lbTotalAmt.setVisible(totalAmt != 0);
        totalTip.setText(strTip);
        // Kinds other than the two cancel kinds, including "下单", get the priceTag class and rise
        // style on the notice.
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

    @SuppressWarnings("unchecked")
    protected void createTable() {
        // 获取市场代码MxNode值
        MxNode node = MxNodeFactory.create("market_code", "");
        // The row number is the 1-based position found by indexOf, so rows that are equal by
        // equals all show the first match's number.
        index.setCellValueFactory(data -> new ReadOnlyStringWrapper(
            String.valueOf(data.getTableView().getItems().indexOf(data.getValue()) + 1)));
        colCode.setCellValueFactory(data -> data.getValue().secProperty());
        colName.setCellValueFactory(data -> data.getValue().secNameProperty());
        // The raw market code is mapped to its display text through the "market_code" node.
        colMkt.setCellValueFactory(data -> new SimpleStringProperty(
            node.getNode(data.getValue().getMarket()).getValue()));
        colDirection.setCellValueFactory(data -> data.getValue().sideProperty());
        // Uses the dialog's own private SideCell, which reads dialogType.
        colDirection.setCellFactory(column -> new SideCell());
        colAcc.setCellValueFactory(data -> data.getValue().accProperty());
        colSecAcc.setCellValueFactory(data -> data.getValue().secAccProperty());
        colPorfolio.setCellValueFactory(data -> data.getValue().portfolioNameProperty());
        colTip.setCellFactory(column -> new TipCell());
        colTip.setCellValueFactory(data -> data.getValue().tipProperty());
        colCount.setCellValueFactory(data -> data.getValue().quantityProperty());
        colPrice.setCellValueFactory(data -> data.getValue().priceProperty());
        colAmt.setCellFactory(column -> new DoubleTableCell<FutureCancelEntrust>());
        colAmt.setCellValueFactory(data -> data.getValue().amtProperty());

        colOrdTypeStr.setCellValueFactory(data -> data.getValue().orderTypeStrProperty());
        tableItems.setPlaceholder(new Label());

        tableItems.setItems(list);
        tableItems.setEditable(true);
    }

    public void setDialogType(String dialogType) {
        this.dialogType = dialogType;
    }

    /**
     * 方向列单元格.
     */
    private class SideCell extends TableCell<FutureCancelEntrust, MxNode> {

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
            // The side's raw value is parsed to an int to pick the color, while the label text is
            // the display value plus a suffix chosen by dialogType.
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
            // A side of 49 gets the rise style, and any other value gets the fall style.
            switch (side) {
                //买入
                case 49:
                    CssUtils.makeRise(label);
                    break;
                default:
                    CssUtils.makeFall(label);
            }
            setGraphic(label);
        }
    }

    /**
     * 增加如果是修改的标记
     */
    private class TipCell extends TableCell<FutureCancelEntrust, String> {
        private Label label = new Label();

        private TipCell() {
            //非修改则不做渲染
            switch (dialogType) {
                case "撤单":
                    return;
                case "撤单重下":
                    return;
                case "下单":
                    return;
                default:
                    //修改操作增加样式类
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
            // The tip text is also set as a tooltip, so a long tip stays readable when the column
            // is narrow.
            label.setText(value);
            label.setTooltip(new Tooltip(value));
            
            setGraphic(label);
            FutureCancelEntrust item = getTableRow().getItem();
            //非修改项则不做渲染
            if (item.isIsModified()) {
                label.getStyleClass().add("priceTag");
                CssUtils.makeRise(label);
            }
        }
    }
}
