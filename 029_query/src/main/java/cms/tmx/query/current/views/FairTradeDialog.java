/*
 * Shows a checkable table of instructions and returns the checked ones in shuffled order. The
 * caller fills dataList through setDataList before the deferred startup task runs. initialize
 * binds the columns to mxList, and that task then copies dataList in, sorts it newest expire date
 * first and checks every row. initControl recomputes the footer count, quantity and amount. The
 * check box cell and the price and quantity editors rerun it, and the editors clamp typed values.
 * On OK the checked rows of dataList are shuffled and appended to instList for the caller.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.EditTableCell;
import cms.tmx.control.table.MxCheckBoxTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.javafx.MxList;
import cms.tmx.query.history.views.InstructionSideCell;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

public class FairTradeDialog extends DialogObj {

    @FXML
    private TableView<Instruction> tableItems;
    @FXML
    protected TableColumn<Instruction, Boolean> colSelected;//全选
    @FXML
    private TableColumn<Instruction, String> colInsId;//指令编号
    @FXML
    private TableColumn<Instruction, String> colCode;//证券代码
    @FXML
    private TableColumn<Instruction, String> colName;//证券名称
    @FXML
    private TableColumn<Instruction, String> colBelongTo;//来源
    @FXML
    private TableColumn<Instruction, String> colSide;//方向
    @FXML
    private TableColumn<Instruction, String> colPriceType;//订单类型
    @FXML
    private TableColumn<Instruction, String> colPriceLimit;//限价方式
    @FXML
    private TableColumn<Instruction, Number> colPrice;//申报价格
    @FXML
    private TableColumn<Instruction, Number> colQty;//申报数量
    @FXML
    private TableColumn<Instruction, Number> colOrderAmount;//申报金额
    @FXML
    private Label lbInstQty;//指令数
    @FXML
    private Label lbOrderQty;//申报数量
    @FXML
    private Label lbOrderAmount;//申报金额
    @FXML
    private Label lbError;
    @Inject
    private MxAlert alert;

    /**
     * Header graphic of the selection column; its listener checks or unchecks every row.
     */
    private CheckBox checkBox=new CheckBox();
    /**
     * Observable list the table displays; totals recomputed after edits are summed from here.
     */
    private MxList<Instruction> mxList = new MxList<>();
    /**
     * Caller-supplied instructions; isOK picks checked rows from this list, not from mxList.
     */
    private List<Instruction> dataList = new ArrayList<>();
    //执行修改结果显示
    private List<Instruction> updateList = new ArrayList<>();
    /**
     * Approved instructions; hotkeyApprove appends to it, so earlier contents stay.
     */
    private List<Instruction> instList=new ArrayList<>();
    @FXML
    public void initialize() {
        // initControl(false) runs at once on whatever dataList holds now, and createTable binds
        // the table to mxList before the deferred task in initValue fills it.
        initValue();
        initControl(false);
        createTable();
        listener();
    }

    //初始化值
    private void initValue() {
        // Runs later on the FX thread, so a dataList set after initialize but before this task
        // executes is still shown; repeating initControl(false) checks every row again.
        Platform.runLater(() -> {
            initControl(false);
            mxList.update(dataList);
            // The comparator compares b to a, so later expire dates come first; tableItems.sort()
            // then reapplies any column sort the table has.
            mxList.getList().sort((a, b) -> b.getExpireDate().compareTo(a.getExpireDate()));
            tableItems.sort();
            tableItems.refresh();
        });
    }
    //执行完后更新表格底部数据
    private void initControl(boolean upFlag){
        int instQty=0;
        long sumQty=0;
        double totalAmount=0;
        // Initial pass: every instruction in dataList is checked and counted, and updateList
        // becomes that same list object.
        if(!upFlag){
            updateList=dataList;
            for (Instruction inst : updateList) {
                inst.setOrderSelected(true);//初始化全部选中
                // Amount is price times quantity, e.g. 10.5 × 200 = 2100.0.
                inst.setOrderAmount(inst.getOrderPrice()*inst.getOrderQty());
                sumQty+=inst.getOrderQty();
                totalAmount+=inst.getOrderAmount();
                instQty++;
            }
        }else{
            // Refresh pass over the displayed list: only checked rows are counted.
            updateList=mxList.getList();
            for (Instruction inst : updateList) {
                inst.setOrderAmount(inst.getOrderPrice()*inst.getOrderQty());
                if(inst.isOrderSelected()){
                    sumQty+=inst.getOrderQty();
                    totalAmount+=inst.getOrderAmount();
                    instQty++;
                }
            }
        }
        lbInstQty.setText(String.valueOf(instQty));
        lbOrderQty.setText(String.valueOf(sumQty));
        // Building from Double.toString keeps the short decimal form, so 1234.565 rounds HALF_UP
        // to 1234.57 instead of rounding the double's binary expansion 1234.56499… down.
        BigDecimal bAmount   =   new BigDecimal(Double.toString(totalAmount));
        bAmount= bAmount.setScale(2, BigDecimal.ROUND_HALF_UP);;
        lbOrderAmount.setText(String.valueOf(bAmount));
    }

    protected void listener(){
        checkBox.selectedProperty().addListener(lstnCheckBox);
    }

    /**
     * Sets orderSelected on every displayed row to the header's new state; the check box cells
     * bound to those properties then recompute totals.
     */
    protected ChangeListener<Boolean> lstnCheckBox = (obv, old, now) -> {
        synchronized (mxList.getList()) {
            mxList.getList().forEach(e -> e.setOrderSelected(now));
        }
    };

    /**
     * Detaches the header listener when the dialog is destroyed.
     */
    @PreDestroy
    protected void close() {
        checkBox.selectedProperty().removeListener(lstnCheckBox);
    }

    /**
     * Confirmation hook: passes the checked rows of dataList to hotkeyApprove and returns its
     * result.
     */
    public boolean isOK(ButtonType bt) {
        return hotkeyApprove(dataList.stream()
                .filter(item -> item.isOrderSelected())
                .collect(Collectors.toList()));
    }


    private boolean hotkeyApprove(List<Instruction> instructions) {
        // No checked rows: warns and returns false without touching instList.
        if (instructions.isEmpty()) {
            alert.alert(Alert.AlertType.WARNING, "请选中指令");
            return false;
        }
        // Shuffles the freshly collected list in place, so instList receives the approved rows in
        // random order.
        Collections.shuffle(instructions);
        instList.addAll(instructions);
        return true;
    }

    protected void createTable() {
        // The header check box toggles all rows, and the column cannot be sorted. The table is
        // made editable so the check box, price and quantity cells can commit.
        colSelected.setGraphic(checkBox);
        colSelected.setCellValueFactory(data -> data.getValue().orderSelectedProperty());
        colSelected.setCellFactory(column -> new FairTradeCheckBoxTableCell());
        colSelected.setSortable(false);
        colSelected.getTableView().setEditable(true);

        colInsId.setCellValueFactory(data -> data.getValue().idProperty());
        colCode.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getSecurityCode()));
        colName.setCellValueFactory(data -> data.getValue().orderObjProperty());
        colBelongTo.setCellValueFactory(data -> data.getValue().belongToProperty());
        // Each row's source appears as a tooltip, with this dialog as the cell's owner.
        colBelongTo.setCellFactory(column -> new BelongToTableCell(this));
        colSide.setCellValueFactory(data -> data.getValue().sideProperty());
        colSide.setCellFactory(cell -> new InstructionSideCell<>());
        colPriceType.setCellValueFactory(data -> data.getValue().priceTypeProperty());
        colPriceLimit.setCellValueFactory(data -> data.getValue().priceLimitProperty());
        colPrice.setCellValueFactory(data -> data.getValue().orderPriceProperty());
        colPrice.setCellFactory(cell -> new NumberTableCell());
        colPrice.setCellFactory(p -> new PriceCell(3));
        colQty.setCellValueFactory(data -> data.getValue().orderQtyProperty());
        colQty.setCellFactory(cell -> new NumberTableCell());
        colQty.setCellFactory(p -> new QtyCell(0));
        colOrderAmount.setCellValueFactory(data -> data.getValue().orderAmountProperty());
        colOrderAmount.setCellFactory(cell -> new DoubleTableCell());

        // Binding happens here, before initValue's deferred task fills mxList.
        tableItems.setItems(mxList.getList());
        tableItems.setPlaceholder(new Label());
        TableUtils.orgnizeClmWidth(tableItems);
    }

    public List<Instruction> getDataList() {
        return dataList;
    }

    /**
     * Call before the deferred startup task runs, or the rows and totals will not reflect this
     * list.
     */
    public void setDataList(List<Instruction> dataList) {
        this.dataList = dataList;
    }

    /**
     * Read by the caller after OK to get the approved, shuffled instructions.
     */
    public List<Instruction> getInstList() {
        return instList;
    }

    public void setInstList(List<Instruction>instList) {
        this.instList = instList;
    }

    /**
     * Selection cell that recomputes footer totals from mxList whenever it shows a non-empty
     * value; exceptions from that are printed, not rethrown.
     */
    public class FairTradeCheckBoxTableCell extends MxCheckBoxTableCell<Instruction, Boolean>{
        @Override
        public void updateItem(Boolean item, boolean empty) {
            super.updateItem(item, empty);
            if (empty) {
                setText(null);
                setGraphic(null);
            } else {
                try {
                    initControl(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Price editor that holds the typed price against the instruction's advice price according to
     * its price type and limit mode.
     */
    private class PriceCell extends EditTableCell<Instruction> {
        PriceCell(int i) {
            super(i);
        }
        @Override
        public void commitEdit(Number newValue) {
            // No row item: shows an error and commits nothing.
            Instruction po = getTableRow().getItem();
            if(po == null){
                alert.alert(Alert.AlertType.ERROR, "获取行记录为空");
                return;
            }
            double limitVal=po.getOrderAdvice().getPrice();
            String limit= po.getPriceLimit();

            // A price type other than "限价委托", or limit mode "指定", always commits the advice price,
            // whatever was typed, and skips the totals refresh.
            if (!"限价委托".equals(po.getPriceType())||"指定".equals(po.getPriceLimit())){//根据订单类型和限价方式决定是否可编辑
                po.setOrderPrice(limitVal);
                super.commitEdit(limitVal);
                return;
            }
            // An unchanged value stops here without recomputing totals.
            if (!newValue.equals(getItem())) {

                TableView<Instruction> table = getTableView();
                if(table != null){
                    lbError.setText("");
                    // 值发生变化
                    if("上限".equals(limit)){
                        // "上限" caps the price: with advice price 10.00, typing 10.50 commits 10.00
                        // and typing 9.80 commits 9.80.
                        if(limitVal>=newValue.doubleValue()){
                            po.setOrderPrice(newValue.doubleValue());
                            super.commitEdit(newValue.doubleValue());
                        }else{
                            po.setOrderPrice(limitVal);
                            super.commitEdit(limitVal);
                        }
                    }else if("下限".equals(limit)){
                        // "下限" floors it: with advice 10.00, typing 9.80 commits 10.00.
                        if(newValue.doubleValue() >=limitVal){
                            po.setOrderPrice(newValue.doubleValue());
                            super.commitEdit(newValue.doubleValue());
                        }else{
                            po.setOrderPrice(limitVal);
                            super.commitEdit(limitVal);
                        }
                    }else{
                        // Other limit modes store the typed price on the instruction directly.
                        po.setOrderPrice(newValue.doubleValue());
                    }
                    initControl(true);
                }
            }
        }
        @Override
        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);
        }
    }
    /**
     * Quantity editor that caps the typed quantity at the instruction's total expected quantity.
     */
    private class QtyCell extends EditTableCell<Instruction> {
        QtyCell(int i) {
            super(i);
        }
        @Override
        public void commitEdit(Number newValue) {
            Instruction po = getTableRow().getItem();
            if(po == null){
                alert.alert(Alert.AlertType.ERROR, "获取行记录为空");
                return;
            }
            long totalQty=po.getTotalExpectationQty();
            // Changed values are capped at totalQty: with 1000 expected, typing 600 commits 600
            // and typing 1500 commits 1000.
            if (!newValue.equals(getItem())) {
                TableView<Instruction> table = getTableView();
                if(table != null){
                    // 值发生变化
                    if(totalQty >=newValue.longValue()){
                            po.setOrderQty(newValue.longValue());
                            super.commitEdit(newValue.longValue());
                    }else{
                        po.setOrderQty(totalQty);
                        super.commitEdit(totalQty);
                    }
                }
            }
            // Unlike PriceCell, totals are recomputed even when the value did not change.
            initControl(true);
        }
        @Override
        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);
        }
    }
}
