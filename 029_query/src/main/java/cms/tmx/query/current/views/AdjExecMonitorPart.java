/*
 * Lists the adjustment instructions from the shared instruction model in a combo box and shows
 * execution-monitor rows for the chosen one, with a text filter and summary labels. Changes to the
 * instruction list pass through lstnInst into listInst, the combo box's items. Picking an
 * instruction calls model.query. When the model's changed property is invalidated, lstnModel
 * rebuilds mlist with the filter pd and recomputes the totals. Both lstnSearch and lstnModel lock
 * on model.getItems(). The listeners are added in initialize and must be removed in close.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.table.ZeroDoubleTableCell;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.entity.trade.instruction.AdjustPosAdvice;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.InstructionExecMonitor;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.query.current.models.AdjExecMonitorModel;
import cms.tmx.query.current.models.InstructionModel;
import cms.tmx.utils.StringUtils;

import java.util.List;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.util.StringConverter;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

/**
 * 配仓监视器
 */
public class AdjExecMonitorPart extends MxPart {
    @FXML
    protected TableView<InstructionExecMonitor> tableMonitor; // 监控列表
    // 成员列表
    @FXML
    private TableColumn<InstructionExecMonitor, String> colSelected;
    @FXML
    private TableColumn<InstructionExecMonitor, String> colSecId;
    @FXML
    private TableColumn<InstructionExecMonitor, String> colSecName;
    @FXML
    private TableColumn<InstructionExecMonitor, Number> colDestWeight;
    @FXML
    private TableColumn<InstructionExecMonitor, Number> colDestCapital;
    @FXML
    private TableColumn<InstructionExecMonitor, Number> colDestPos;
    @FXML
    private TableColumn<InstructionExecMonitor, Number> colNowCapital;
    @FXML
    private TableColumn<InstructionExecMonitor, Number> colNowPos;
    @FXML
    private TableColumn<InstructionExecMonitor, Number> colDiffAmount;
    @FXML
    private TableColumn<InstructionExecMonitor, Number> colDiffCount;
    @FXML
    private TableColumn<InstructionExecMonitor, Number> colExecPct; // 执行百分比
    @FXML
    private TableColumn<InstructionExecMonitor, MxNode> colSide;
    @FXML
    private TableColumn<InstructionExecMonitor, Number> colDealAmount;
    @FXML
    private TableColumn<InstructionExecMonitor, Number> colDealQty;
    @FXML
    private TableColumn<InstructionExecMonitor, Number> colDealPrice;
    @FXML
    private TableColumn<InstructionExecMonitor, Number> colDealAvg;
    @FXML
    private TableColumn<InstructionExecMonitor, String> colOrderErr;
    @FXML
    private TableColumn<InstructionExecMonitor, String> colInvestorId;
    @FXML
    private TableColumn<InstructionExecMonitor, String> colInvestotSecId;
    // 工具栏
    @FXML
    private ComboBox<Instruction> cmbInst;
    @FXML
    private TextField txtSearch;
    @FXML
    private Label lbSum; // 笔数合计
    @FXML
    private Label lbDestWeight; // 目标权重
    @FXML
    private Label lbDesCapital; // 目标市值
    @FXML
    private Label lbNowCapital; // 实际市值
    @FXML
    private Label lbBuyDiffAmount; // 买入差额
    @FXML
    private Label lbSellDiffAmount; // 卖出差额
    @FXML
    private Label lbBuyDealAmount; // 买入成交额
    @FXML
    private Label lbSellDealAmount; // 卖出成交额
    // end
    // 注入
    @Inject
    private AdjExecMonitorModel model; // 模型
    @Inject
    protected InstructionModel instModel;
    @Inject
    protected MxAlert alert;
    // end

    private ObservableList<Instruction> listInst = FxUtils.newList(); // 指令列表
    /**
     * Holds the rows the table shows; createTable binds tableMonitor to mlist.getList(), so every
     * filter or update of mlist changes the table.
     */
    private MxList<InstructionExecMonitor> mlist = new MxList(); // 成员列表

    /**
     * 搜索过滤器
     */
    protected Predicate<InstructionExecMonitor> pd = en -> {
        // Trimmed text that is empty is contained in every string, so an empty search box lets all
        // rows through.
        String text = txtSearch.getText().trim();
        // A row passes when either its code or its name contains the text, with case kept. For
        // example, "600" matches a code "600519" whatever the name is.
        if (!en.getAdjItem().getCode().contains(text) && !en.getAdjItem().getName().contains(text)) return false;
        return true;
    };
    /**
     * 搜索变化监听
     */
    protected InvalidationListener lstnSearch = ob -> {
        // Runs on each invalidation of the search text. It re-derives the shown rows from the
        // model items with pd, then sorts and refreshes. The totals are then taken from the
        // filtered list only, so the labels describe the visible rows.
        synchronized (model.getItems()) {
            mlist.filter(model.getItems(), pd); // 过滤成员
            tableMonitor.sort(); // 表格排序
            tableMonitor.refresh(); // 刷新表格
            lstnExtendOperation(mlist.getList());
        }
    };
    /**
     * 指令列表变化监听
     */
    private InvalidationListener lstnInst = ob -> {
        // Locks the shared instruction list while it is read, so the filter sees one consistent
        // list.
        synchronized (instModel.getList().getList()) {
            // 只保留类型为16且调仓方式为2的指令
            List<Instruction> list = instModel.getList().getList().filtered(inst -> {
                if("16".equals(inst.getType().getRaw())) {
                    AdjustPosAdvice adj = inst.getAdjustPosAdvice();
                    if("2".equals(adj.getAdjWay().getRaw())) {
                        return true;
                    }
                }
                return false;
            });
            // setAll copies the matching instructions into listInst at this moment. Because
            // listInst is the combo's item list, the combo follows each change of the instruction
            // model.
            listInst.setAll(list);
        }
    };
    /**
     * Fires when the model's changed property is invalidated.
     */
    private InvalidationListener lstnModel = ob -> {
        synchronized (model.getItems()) {
            // Platform.runLater moves the update onto the JavaFX application thread, which the
            // table and labels need. The lock here is held only while the task is queued, not
            // while it later runs.
            Platform.runLater(() -> {
                mlist.update(model.getItems(), pd);
                tableMonitor.sort();
                tableMonitor.refresh();
                lstnExtendOperation(mlist.getList());
            });
        }
    };
    // end

    @FXML
    private void initialize() {
        // createTable must run before any listener can touch mlist or the labels, and the three
        // listeners are added only after both setup steps.
        initControls();
        createTable();
        txtSearch.textProperty().addListener(lstnSearch); // 搜索变化监听
        instModel.getList().getList().addListener(lstnInst);
        model.changedProperty().addListener(lstnModel);
    }

    @PreDestroy
    public void close() {
        // Removes the three listeners added in initialize; otherwise the injected models would
        // keep calling back into this part after it is closed.
        txtSearch.textProperty().removeListener(lstnSearch); // 搜索变化监听
        model.changedProperty().removeListener(lstnModel);
        instModel.getList().getList().removeListener(lstnInst);
    }

    private void initControls() {
        // set instruction list
        lstnInst.invalidated(null);
        cmbInst.setItems(listInst);
        cmbInst.getSelectionModel().selectedItemProperty().addListener((ChangeListener<Instruction>)(ob, old, now)->{
            // Old rows are cleared first, so the table stays empty until the query for the new
            // instruction changes the model. A null selection is still passed to model.query.
            mlist.clear();
            model.query(now); // update list
        });

        cmbInst.setConverter(new StringConverter<Instruction>() {
            @Override
            public String toString(Instruction object) {
                if(object !=null){
                    // The combo shows each instruction by its id, and a null item shows as an
                    // empty string.
                    return object.getId();
                }
                return "";
            }

            @Override
            public Instruction fromString(String string) {
                // Typed text never maps back to an instruction; entries can only be picked from
                // the list.
                return null;
            }
        });

        // end
        if (instModel.getList().getList().isEmpty()) { // 如果指令列表为空
            // When the list is empty, the query's later change reaches lstnInst through the
            // listener added in initialize. Otherwise the filter is run again on the list as it
            // is.
            instModel.query(); // 刷新指令列表
        } else lstnInst.invalidated(null);
    }

    public void lstnExtendOperation(List<InstructionExecMonitor> list) {

        // The row count is kept as a double so it goes through the same toThousands call as the
        // amounts.
        double sum = list.size();
        double destWeight = 0d,  desCapital = 0d, nowCapital=0.0, buyDiffAmount=0.0, sellDiffAmount=0.0, buyDealAmount=0.0, sellDealAmount=0.0;
        // An empty list leaves every total at zero. For example, a buy row with diff 1000 and deal
        // 400 plus a sell row with diff 500 and deal 200 gives count 2, buyDiffAmount 1000,
        // buyDealAmount 400, sellDiffAmount 500 and sellDealAmount 200.
        for(InstructionExecMonitor monitor: list){
            // Weight and both market values are summed over all rows whatever their side; only
            // diff and deal amounts are split into buy and sell.
            destWeight = destWeight + monitor.getAdjItem().getDestWeight();
            desCapital = desCapital + monitor.getAdjItem().getTargetMktValue();
            nowCapital = nowCapital + monitor.getAdjItem().getCapitalization();
            if(monitor.getAdjItem().isBs()){ // true for buy
                buyDiffAmount = buyDiffAmount + monitor.getDiffAmount();
                buyDealAmount = buyDealAmount + monitor.getExecItem().getCumAmount();
            }else{
                sellDiffAmount = sellDiffAmount + monitor.getDiffAmount();
                sellDealAmount = sellDealAmount + monitor.getExecItem().getCumAmount();
            }
        }
        lbSum.setText(StringUtils.toThousands(sum));
        lbDestWeight.setText(StringUtils.toThousands(destWeight, 2));
        lbDesCapital.setText(StringUtils.toThousands(desCapital, 2));
        lbNowCapital.setText(StringUtils.toThousands(nowCapital, 2));
        lbBuyDiffAmount.setText(StringUtils.toThousands(buyDiffAmount, 2));
        lbSellDiffAmount.setText(StringUtils.toThousands(sellDiffAmount, 2));
        lbBuyDealAmount.setText(StringUtils.toThousands(buyDealAmount, 3));
        lbSellDealAmount.setText(StringUtils.toThousands(sellDealAmount, 3));

    }

    /**
     * 配置表格
     */
    private void createTable() {
        TableUtils.isAuto(colSelected);
        // Most value factories return the entities' own properties, so the cells follow later
        // changes to those values.
        colSecId.setCellValueFactory(data -> data.getValue().getAdjItem().codeProperty());
        colSecName.setCellValueFactory(data -> data.getValue().getAdjItem().nameProperty());
        colDestWeight.setCellValueFactory(data -> data.getValue().getAdjItem().destWeightProperty());
        colDestCapital.setCellValueFactory(data -> data.getValue().getAdjItem().targetMktValueProperty());
        colDestCapital.setCellFactory(column -> new DoubleTableCell(2));
        // Target position comes from the exec item's expected quantity, while current position
        // comes from the adjustment item.
        colDestPos.setCellValueFactory(data -> data.getValue().getExecItem().expectQtyProperty());
        colDestPos.setCellFactory(column -> new NumberTableCell());
        colNowCapital.setCellValueFactory(data -> data.getValue().getAdjItem().capitalizationProperty());
        colNowCapital.setCellFactory(column -> new DoubleTableCell(2));
        colNowPos.setCellValueFactory(data -> data.getValue().getAdjItem().nowPosProperty());
        colNowPos.setCellFactory(column -> new NumberTableCell());
        colDiffAmount.setCellValueFactory(data -> data.getValue().diffAmountProperty());
        colDiffAmount.setCellFactory(column -> new DoubleTableCell(2));
        colDiffCount.setCellValueFactory(data -> data.getValue().diffCountProperty());
        colDiffCount.setCellFactory(column -> new NumberTableCell());
        colExecPct.setCellValueFactory(data ->data.getValue().getExecItem().executePercentProperty());
        colExecPct.setCellFactory(column -> new DoubleTableCell(2));
        colSide.setCellValueFactory(data -> data.getValue().getExecItem().sideProperty());
        colDealAmount.setCellValueFactory(data -> data.getValue().getExecItem().cumAmountProperty());
        colDealAmount.setCellFactory(cell -> new ZeroDoubleTableCell());
        colDealQty.setCellValueFactory(data -> data.getValue().getExecItem().cumQtyProperty());
        colDealQty.setCellFactory(cell -> new NumberTableCell());
        colDealPrice.setCellValueFactory(data -> data.getValue().getExecItem().lastDealPxProperty());
        colDealAvg.setCellValueFactory(data -> data.getValue().getExecItem().avgPxProperty());
        colDealAvg.setCellFactory(cell -> new ZeroDoubleTableCell());
        // Unlike the other columns, this one wraps the error text in a new property read when the
        // value is fetched. It therefore changes only when the table refreshes, as lstnSearch and
        // lstnModel do.
        colOrderErr.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getOrder().getErrInfo()));
        colInvestorId.setCellValueFactory(data -> data.getValue().getAdjItem().investorIdProperty());
        colInvestotSecId.setCellValueFactory(data -> data.getValue().getAdjItem().investorSecIdProperty());
        tableMonitor.setItems(mlist.getList()); // 给表格数据源赋值
        // An empty Label replaces the default placeholder, so an empty table shows nothing.
        tableMonitor.setPlaceholder(new Label()); // 不再出现'No content in table'
    }

    /**
     * 刷新
     */
    @FXML
    private void refresh() {
        // Re-queries the model for the selected instruction; with nothing selected it does
        // nothing. New rows reach the table through lstnModel.
        Instruction now = cmbInst.getSelectionModel().getSelectedItem();
        if(now!=null) model.query(now);
    }

    /**
     * 复制
     */
    @FXML
    private void copy() {
        // Copies the table content together with its column headers.
        TableUtils.copyContentWithHead(tableMonitor);
    }

    /**
     * 导出EXCEL
     */
    @FXML
    private void exportExcel() {
        try {
            // Any exception from the export is logged and shown to the user as an error alert with
            // its message, so the part keeps running.
            ExcelUtils.writeExcel(tableMonitor,"指令进度监控");
        } catch (Exception e) {
            logger.error("导出EXCEL异常", e);
            alert.alert(Alert.AlertType.ERROR, e.getMessage());
        }
    }

}
