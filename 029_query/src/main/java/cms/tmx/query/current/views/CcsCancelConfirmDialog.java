/*
 * Shows a confirmation table of orders about to be cancelled, with their total quantity and
 * estimated amount, a notice line, and styling that depends on the dialog type. The caller must
 * call setList, setDialogType and the flag setters before initialize runs. initialize then binds
 * the columns to the shared list, sums the totals from that list, and applies the flags to labels
 * and columns. The three inner cell classes read dialogType and refMng from the enclosing dialog
 * when they render.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.entity.data.RefItem;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.query.current.models.CcsCancelEntrust;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.util.ArrayList;
import java.util.Iterator;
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

import javax.inject.Inject;

/**
 * 新交易委托撤单前确认对话框
 */
public class CcsCancelConfirmDialog extends DialogObj {


    @FXML
    private TableView<CcsCancelEntrust> tableItems;
    @FXML
    private TableColumn<CcsCancelEntrust, String> index;
    @FXML
    private TableColumn<CcsCancelEntrust, String> colCode;
    @FXML
    private TableColumn<CcsCancelEntrust, String> colName;
    @FXML
    private TableColumn<CcsCancelEntrust, String> colMkt;
    @FXML
    private TableColumn<CcsCancelEntrust, MxNode> colDirection;
    @FXML
    private TableColumn<CcsCancelEntrust, String> colMarketIndicator;
    @FXML
    protected TableColumn<CcsCancelEntrust, Number> colCount;
    @FXML
    protected TableColumn<CcsCancelEntrust, Number> colPrice;
    @FXML
    protected TableColumn<CcsCancelEntrust, Number> colAmt;
    @FXML
    private TableColumn<CcsCancelEntrust, String> colAcc;
    @FXML
    private TableColumn<CcsCancelEntrust, String> colSecAcc;
    @FXML
    private TableColumn<CcsCancelEntrust, String> colPorfolio;
    @FXML
    private TableColumn<CcsCancelEntrust, String> colTip;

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
     * Wraps the caller's list via setList; createTable shows it in the table and calTotalInfo sums
     * it, so it must be set before initialize.
     */
    private ObservableList<CcsCancelEntrust> list;
    
    /**
     * Sum of all entry quantities; zero hides the total labels in initValue.
     */
    private long totalCount;
    private double totalAmt;
    private String strTip = "";
    /**
     * Selects the styling: "撤单" and "撤单重下" keep plain labels, and any other value gets the
     * priceTag plus rise styling. It is read by switch statements, so a null value would throw
     * NullPointerException.
     */
    private String dialogType;
    private boolean isMarginPayOff = false;    //是否为直接还款、现券还券 true-直接还款，现券还券 


    @Inject
    private IRefDataMng refMng;
    
    /** 是否是券商柜台 */
    private boolean isDiskless = false;
    
    /**
     * When true the side column is dropped; otherwise the market indicator column is dropped.
     */
    private boolean isMargin = false;
    
    /**
     * When true the price and amount headers are relabelled with HKD.
     */
    private boolean isHkd = false;

    public void setList(List<CcsCancelEntrust> wraps) {
        list = FXCollections.observableList(wraps);
    }


    /**
     * Recomputes the totals and notice from scratch. For example, entries with quantities 100 and
     * 200 and amounts 1000.0 and 2500.5 give totalCount 300 and totalAmt 3500.5. The margin
     * pay-off notice replaces the remark notice instead of being added to it.
     */
    private void calTotalInfo(){
        totalCount=0;
        totalAmt=0.0;
        strTip = "";
        Iterator<CcsCancelEntrust> it = list.iterator();
        while(it.hasNext()){
            CcsCancelEntrust cancel = it.next();
            totalCount += cancel.getQuantity();
            totalAmt += cancel.getAmt();
            if(cancel.getTip()!=null)
                strTip="请注意备注信息提示\n";
        }
        
        if(isMarginPayOff){
            strTip="已过滤直接还款、现券还券委托\n";
        }
        
    }
    
    @FXML
    public void initialize() {
        // Columns are bound first, then totals are computed, and initValue writes those totals
        // into the labels, so this order must be kept.
        createTable();
        calTotalInfo();
        initValue();
    }

    protected void initValue(){
        lbTotalCount.setText(Long.toString(totalCount));
        lbTotalAmt.setText(StringUtils.toPriceStr(totalAmt,2));
        // The total caption and count are shown only when some quantity exists, and the amount
        // only when its sum is nonzero.
        lbTotal.setVisible(totalCount != 0);
        lbTotalCount.setVisible(totalCount != 0);
        lbTotalAmt.setVisible(totalAmt != 0);
        colPorfolio.setVisible(!isDiskless);
        // Removing a column from the table's column list drops it outright, unlike colPorfolio,
        // which is only hidden.
        if(isMargin){
            tableItems.getColumns().remove(colDirection);
        }else{
            tableItems.getColumns().remove(colMarketIndicator);            
        }
        
        totalTip.setText(strTip);
        
        if (isHkd){
            colPrice.setText("委托价格（HKD）");    
            colAmt.setText("预估委托金额（HKD）");    
        }
        
        switch (dialogType) {
        case "撤单":
            break;
        case "撤单重下":
            break;

        default:
            totalTip.getStyleClass().add("priceTag");
            CssUtils.makeRise(totalTip);        
            break;
        }
        // The tooltip repeats the notice text, so a long notice can be read in full on hover.
        tpTip.setText(strTip);
    }
    
    
    protected void createTable() {
        // Built once per createTable call and shared by every market cell, which looks up the
        // entry's market code in it.
        MxNode node = MxNodeFactory.create("market_code", "");
        // The row number is the item's indexOf position plus one, so the third entry shows "3".
        index.setCellValueFactory(data -> new ReadOnlyStringWrapper(String
                .valueOf(data.getTableView().getItems().indexOf(data.getValue()) + 1)));
        colCode.setCellValueFactory(data -> data.getValue().secProperty());
        colName.setCellValueFactory(data -> data.getValue().secNameProperty());
        colMkt.setCellValueFactory(data -> new SimpleStringProperty(node.getNode(data
                .getValue().getMarket()).getValue()));
        colDirection.setCellValueFactory(data->data.getValue().sideProperty() );
        colDirection.setCellFactory(cell->{return new SideCell();});
        colMarketIndicator.setCellValueFactory(data->data.getValue().marketIndicatorProperty() );
        colAcc.setCellValueFactory(data -> data.getValue().accProperty());
        colSecAcc.setCellValueFactory(data -> data.getValue().secAccProperty());
        colPorfolio.setCellValueFactory(data -> data.getValue().portfolioNameProperty());
        colTip.setCellFactory(cell->{return new TipCell();});
        colTip.setCellValueFactory(data -> data.getValue().tipProperty());
        colCount.setCellValueFactory(data -> data.getValue().quantityProperty());
        colCount.setCellFactory(cell->{ return new NumberTableCell();});
        colPrice.setCellFactory(cell -> new ItemPriceCell());
        colPrice.setCellValueFactory(data -> data.getValue().priceProperty());
        colAmt.setCellFactory(cell->{ return new DoubleTableCell();});
        colAmt.setCellValueFactory(data -> data.getValue().amtProperty());
        // An empty Label replaces the default empty-table placeholder text.
        tableItems.setPlaceholder(new Label());
        tableItems.setItems(list);
    }
    
    
    /**
     * Formats the price using the decimal scale from the reference-data record for the row's
     * security type, market and code. It starts at 3 when no record is found.
     */
    private class ItemPriceCell extends TableCell<CcsCancelEntrust, Number> {
        int scale = 3;

        public ItemPriceCell() {

        }

        @Override
        public void updateItem(Number value, boolean empty) {
            if (empty) {
                setText(null);
                return;
            }
            final CcsCancelEntrust item = CcsCancelEntrust.class.cast(getTableRow().getItem());
            // A missing row item or a zero price leaves the cell blank instead of showing 0.
            if (item != null && item.getPrice() != 0) {
                final RefItem refItem = refMng.getItem(item.getSecType(),
                        item.getMarket(), item.getSec());
                if (refItem != null) {
                    scale = refItem.getScale();
                }
                setText(StringUtils.toStr(value.doubleValue(), scale));
            } else {
                setText(null);
            }
        }

    }


    public void setDialogType(String dialogType) {
        this.dialogType = dialogType;
    }

    /**
     * Draws the side as a coloured label, with the dialog type appended to the side's display text
     * for the two cancel types.
     */
    private class SideCell extends TableCell<CcsCancelEntrust, MxNode> {
        private Label label = new Label();
        private SideCell(){
            label.getStyleClass().add("priceTag");
        }
        @Override
        public void updateItem(MxNode value, boolean empty) {
            if (empty) {
                setGraphic(null);
                return; 
            }
            // The raw side code is parsed to an int. Codes 49, 71 and 201 get the rise style and
            // every other code gets the fall style.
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
                break;
            }
            
            switch (side) {
            case 49:
            case 71:
            case 201:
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
     * Shows the remark in a label with a tooltip. Rows flagged as modified get the highlight
     * whatever the dialog type is.
     */
    private class TipCell extends TableCell<CcsCancelEntrust, String> {
        private Label label = new Label();
        private List<String> baseStyleClass;
        private TipCell(){
            switch (dialogType) {
            case "撤单":
                break;
            case "撤单重下":
                break;
     
            default:
                label.getStyleClass().add("priceTag");
                CssUtils.makeRise(label);
                break;
            }
            // Snapshot of the label's style classes after the dialog-type styling, used to reset
            // the label on each update.
            baseStyleClass = new ArrayList<>(label.getStyleClass());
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
            
            // Modified rows get the highlight; the styling is reset to its construction-time state
            // first, so a reused cell does not keep a previous row's highlight.
            label.getStyleClass().setAll(baseStyleClass);
            if (!baseStyleClass.contains("priceTag")) {
                // For the two cancel types, which have no priceTag base, unmodified rows get the
                // even style.
                CssUtils.makeEven(label);
            }
            CcsCancelEntrust ent = getTableRow().getItem();
            if (ent.isIsModified()) {
                label.getStyleClass().add("priceTag");
                CssUtils.makeRise(label);
            }
        }

    }
    
    public void setMarginPayOff(boolean isMarginPayOff) {
        this.isMarginPayOff = isMarginPayOff;
    }


    public void setIsDiskless(boolean isDiskless) {
        this.isDiskless = isDiskless;
    }

    
    public void setHkd(boolean isHkd) {
        this.isHkd = isHkd;
    }

    
    public void setMargin(boolean isMargin) {
        this.isMargin = isMargin;
    }

}
