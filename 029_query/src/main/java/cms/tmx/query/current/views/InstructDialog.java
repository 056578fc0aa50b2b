/*
 * Builds and drives the detail dialog for one trading instruction, with tabs for orders, block
 * orders, execution progress, a log, an algo view and unfinished orders. initialize hands the
 * instruction to four injected models and prunes tabs and columns by instruction type, part id and
 * desc id. It then wires the table columns and issues the first query on each model. Each model's
 * changed property fires an invalidation listener that copies the model list under its lock and
 * then, on the JavaFX thread, recomputes counters, updates a label and pushes the rows into the
 * MxList behind the table. The setters must run before the FXML loader calls initialize;
 * onDlgClosed detaches the listeners and onFinished closes the embedded parts.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.table.ZeroDoubleTableCell;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.BlockOrder;
import cms.tmx.entity.trade.CtpOrder;
import cms.tmx.entity.trade.Order;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.InstructionExec;
import cms.tmx.entity.trade.instruction.InstructionLog;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.query.current.models.CcsUnfinishedOrderModel;
import cms.tmx.query.current.models.CtpUnfinishedOrderModel;
import cms.tmx.query.current.models.InstructExecModel;
import cms.tmx.query.current.models.InstructLogModel;
import cms.tmx.query.current.models.InstructionBlockOrderModel;
import cms.tmx.query.current.models.InstructionOrderModel;
import cms.tmx.query.current.views.portfolio.InstructionAlgoQueryPart;
import cms.tmx.query.utils.SideCell;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.AnchorPane;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The FXML loader calls initialize, which reads instruction, type, instructionPartId and
 * selectTabOrder, so callers must set all of them beforehand.
 */
public class InstructDialog extends DialogObj {
    /**
     * Instruction being displayed. initialize dereferences it on its first line, so it must be
     * non-null before loading.
     */
    protected Instruction instruction;
    /**
     * Id of the part that opened the dialog. The empty default matches none of the ids accepted in
     * checkTab, so the unfinished tab is dropped unless one of those ids is set. A null value
     * drops the tab as well.
     */
    private String instructionPartId = "";
    /**
     * Passed to every model. The order and block listeners compare it with 1: only then, and only
     * with resource status "61", do they show the manual-cancel hint.
     */
    protected int type;
    private String marketGrp;
    @FXML
    protected TabPane tabPaneIns;
    @FXML
    private Tab tabBlockOrder;
    @FXML
    protected Tab tabOrder, tabUnfinished, tabExecution, tabAlgo;
    /**
     * Order table, backed by orderMxList and sorted by order time descending, as set up in
     * createOrderTable.
     */
    @FXML
    protected TableView<Order> tableOrder;
    @FXML
    private TableColumn<Order, String> coloSecId, coloSecName;
    @FXML
    private TableColumn<Order, MxNode> coloSide;
    @FXML
    private TableColumn<CtpOrder, MxNode> coloOcFlag;
    @FXML
    private TableColumn<Order, String> coloOrdTime;
    @FXML
    private TableColumn<Order, String> coloOrdDate;
    @FXML
    private TableColumn<Order, MxNode> coloOrdStatus;
    @FXML
    private TableColumn<Order, MxNode> coloMarket;
    @FXML
    private TableColumn<Order, String> coloUnit;
    @FXML
    private TableColumn<Order, String> coloOrderId;
    @FXML
    private TableColumn<Order, String> coloAccId;
    @FXML
    private TableColumn<Order, String> coloSecAcc;
    @FXML
    private TableColumn<Order, Number> coloPrice;
    @FXML
    private TableColumn<Order, Number> coloOrderQty;
    @FXML
    private TableColumn<Order, Number> colFrozenAmt;
    @FXML
    private TableColumn<Order, Number> coloOrderAmt;
    @FXML
    private TableColumn<Order, Number> coloDoneVol;
    @FXML
    private TableColumn<Order, Number> coloPercent;
    @FXML
    private TableColumn<Order, Number> coloAvgPrice;
    @FXML
    private TableColumn<Order, String> coloInfo;
    @FXML
    private TableColumn<Order, String> coloUser;
    @FXML
    private TableColumn<Order, String> colPortfolioId;
    @FXML
    private TableColumn<Order, String> colPortfolioName;
    @FXML
    private TableColumn<Order, String> colReference;
    /**
     * Execution-progress table. checkTab may remove many of its columns for desc id 8, and
     * createExecutionTable removes three more when isRS is set.
     */
    @FXML
    protected TableView<InstructionExec> tableExecution;
    @FXML
    private TableColumn<InstructionExec, String> coleInstructNo;
    @FXML
    private TableColumn<InstructionExec, String> coleSecId, coleSecName;
    @FXML
    private TableColumn<InstructionExec, MxNode> coleMarket;
    @FXML
    private TableColumn<InstructionExec, MxNode> coleType;
    @FXML
    private TableColumn<InstructionExec, MxNode> coleSide;
    @FXML
    private TableColumn<InstructionExec, Number> coleOrderAmount;
    @FXML
    protected TableColumn<InstructionExec, Number> coleOrdAmount;
    @FXML
    protected TableColumn<InstructionExec, Number> coleOrdRate;
    @FXML
    private TableColumn<InstructionExec, Number> coleExpectQty;
    @FXML
    private TableColumn<InstructionExec, Number> colePriceLmt;
    @FXML
    private TableColumn<InstructionExec, Number> coleDoneQty;
    @FXML
    private TableColumn<InstructionExec, Number> colePercent;
    @FXML
    private TableColumn<InstructionExec, String> coleRiskInfo;
    @FXML
    private TableColumn<InstructionExec, String> coleFrozenInfo;
    @FXML
    private TableColumn<InstructionExec, Number> coleCumAmount;
    @FXML
    private TableColumn<InstructionExec, Number> coleAvgPx;
    @FXML
    private TableView<InstructionLog> tableLog;
    @FXML
    private TableColumn<InstructionLog, String> colgInstructNo;
    @FXML
    private TableColumn<InstructionLog, String> colDescName;
    @FXML
    private TableColumn<InstructionLog, String> colRole;
    @FXML
    private TableColumn<InstructionLog, String> colUserName;
    @FXML
    private TableColumn<InstructionLog, String> colOperateType;
    @FXML
    private TableColumn<InstructionLog, String> colTime;
    @FXML
    private TableColumn<InstructionLog, String> colIp;
    @FXML
    private TableColumn<InstructionLog, String> colMac;
    @FXML
    private TableColumn<InstructionLog, String> colgInfo;
    /**
     * Shown only for raw instruction types "32" and "34". checkTab removes its tab for every other
     * type, and removes it in any case when desc id is 8.
     */
    @FXML
    protected TableView<BlockOrder> tableBlockOrder;
    @FXML
    protected TableColumn<BlockOrder, String> colBlockSecId, colBlockSecName;
    @FXML
    protected TableColumn<BlockOrder, MxNode> colBlockSide;
    @FXML
    protected TableColumn<BlockOrder, MxNode> colBlockType;
    @FXML
    protected TableColumn<BlockOrder, Number> colBlockPrice;
    @FXML
    protected TableColumn<BlockOrder, Number> colBlockOrderQty;
    @FXML
    protected TableColumn<BlockOrder, String> colBlockUnit;
    @FXML
    protected TableColumn<BlockOrder, Number> colBlockDoneVol;
    @FXML
    protected TableColumn<BlockOrder, MxNode> colBlockOrdStatus;
    @FXML
    protected TableColumn<BlockOrder, String> colBlockOrderId;
    @FXML
    protected TableColumn<BlockOrder, String> colBlockOrdTime;
    @FXML
    protected TableColumn<BlockOrder, MxNode> colBlockMarket;
    @FXML
    protected TableColumn<BlockOrder, String> colBlockAccId;
    @FXML
    protected TableColumn<BlockOrder, String> colBlockSecAcc;
    @FXML
    protected TableColumn<BlockOrder, String> colBlockSysTrader;
    @FXML
    protected TableColumn<BlockOrder, String> colBlockOurTrader;
    @FXML
    protected TableColumn<BlockOrder, String> colBlockContractNo;
    @FXML
    protected TableColumn<BlockOrder, String> colBlockOppositeTradingUnit;
    @FXML
    protected TableColumn<BlockOrder, String> colBlockOppositeTrader;
    @FXML
    protected TableColumn<BlockOrder, String> colBlockContact;
    @FXML
    protected TableColumn<BlockOrder, String> colBlockRemark;
    /**
     * Block-order model. setExecOrdAmt also reads its list directly for "32"/"34" execution rows,
     * always copying the list under a lock on it.
     */
    @Inject
    private InstructionBlockOrderModel blockModel;
    @FXML
    protected Label labCount, labExecution;
    @FXML
    private Label labBlockCount;
    @Inject
    protected CcsUnfinishedOrderModel ccsUnfinishedOodel;
    @Inject
    protected CtpUnfinishedOrderModel ctpUnfinishedOodel;
    @Inject
    private IRefDataMng refMng;
    @Inject
    protected InstructionOrderModel orderModel;
    @Inject
    protected InstructExecModel executionModel;
    @Inject
    private InstructLogModel logModel;
    /**
     * Cancellable orders counted on the last order update. It is reset to 0 and recounted on the
     * JavaFX thread each time.
     */
    protected int count;
    private int blockCount;
    /**
     * Fields rather than locals because the summing lambdas in lstnProgressModel and lstnProgress
     * assign to them, which a lambda cannot do to a local variable.
     */
    protected long qty;
    protected double amount;
    /**
     * Observable lists given to the tables once. The listeners replace their contents through
     * update instead of swapping the table items.
     */
    protected MxList<Order> orderMxList = new MxList<>();
    private MxList<BlockOrder> blockOrderMxList = new MxList<>();
    protected MxList<InstructionExec> execuMxList = new MxList<>();
    private MxList<InstructionLog> logMxList = new MxList<>();
    /**
     * Read only by checkTab during initialize, so setting it after loading has no effect.
     */
    private boolean selectTabOrder = false;
    private boolean mail = false;
    /**
     * Set in initialize before createOrderTable and createExecutionTable read it to drop
     * amount-related columns.
     */
    private boolean isRS = false;

    /**
     * Returns an empty array of button types.
     */
    public ButtonType[] getTypes() {
        return new ButtonType[0];
    }

    /**
     * Closes the algo and unfinished parts that initAlgo and initUnfinished embedded. Listener
     * removal happens separately in onDlgClosed.
     */
    public void onFinished(ButtonType bt) {
        algoQueryPart.close();
        unfinishedPart.close();
    }

    private static final Logger logger = LogManager.getLogger(InstructDialog.class);

    @FXML
    protected AnchorPane paneAlgo, paneUnfinished;
    /**
     * Embedded only when the unfinished tab survives checkTab; see initUnfinished.
     */
    @Inject
    private InstructionUnfinishedOrderPart unfinishedPart;
    @Inject
    protected MxAlert alert;
    @Inject
    private InstructionAlgoQueryPart algoQueryPart;
    /**
     * Preferred width forced onto each embedded part's root by limitWidth.
     */
    private static final double WIDTH = 1000;

    /**
     * The order of steps matters. The models receive the instruction before any query runs.
     * checkTab prunes tabs before initUnfinished tests for tabUnfinished. setRS runs before the
     * table builders read isRS. Listeners attach before the first refresh calls, so the results
     * those queries report reach the handlers.
     */
    @FXML
    public void initialize() {
        orderModel.setInstruction(instruction, type, instruction.getMarketGrp());
        blockModel.setInstruction(instruction, type, instruction.getMarketGrp());
        executionModel.setInstruction(instruction, type);
        logModel.setInstruction(instruction, type);
        // Binding on typeProperty keeps the open/close flag column visible only while the
        // instruction type is "64", even if the type changes later.
        coloOcFlag.visibleProperty().bind(Bindings.createBooleanBinding(() -> instruction.getType().is("64"), instruction.typeProperty()));
        checkTab();
        listener();

        // The side text is compared literally, so any other side, including a differently spaced
        // string, leaves isRS false.
        setRS(instruction.getSide().equals("配股配债申购"));

        createOrderTable();
        createBlockOrderTable();// 大宗交易
        createExecutionTable();
        createLogTable();
        // Initial queries; each refresh method except refreshLog skips its query when the resource
        // id is empty.
        refreshOrder();
        refreshBlockOrder();// 大宗交易
        refreshExecution();
        refreshLog();
        initValue();

        // Run after checkTab, which has already decided whether the unfinished tab stays.
        initAlgo();
        initUnfinished();
        checkBasketPriceLmt(instruction);
    }

    /**
     * Applies only to basket or algo-basket instructions. It makes the price-limit column visible
     * and picks its header from the advice's fixed-price-limit code. Non-basket instructions leave
     * the column as the FXML defines it.
     */
    private void checkBasketPriceLmt(Instruction ins) {
        if (ins.isBasketOrAlgoBasket()) {
            this.colePriceLmt.setVisible(true);
            String price = ins.getBasketOrderAdvice().getFixedPriceLimit();
            // A switch on a null String throws NullPointerException, so the advice must carry a
            // non-null code. Unknown codes keep the FXML header.
            switch (price) {
                case "1":
                    this.colePriceLmt.setText("上限价");
                    break;
                case "2":
                    this.colePriceLmt.setText("价格");
                    break;
                // Code "3" hides the column again after it was made visible above.
                case "3":
                    this.colePriceLmt.setVisible(false);
                    this.colePriceLmt.setText("价格");
                    break;
                case "4":
                    this.colePriceLmt.setText("下限价");
                    break;
                case "5":
                    this.colePriceLmt.setText("上/下限价");
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Removes tabs that do not apply. Raw types "32"/"34" keep the block tab and lose the order
     * tab, and every other type does the reverse. Removing a tab that is already gone is a no-op,
     * so the overlapping removals below are harmless.
     */
    private void checkTab() {
        if ("32".equals(instruction.getType().getRaw()) || "34".equals(instruction.getType().getRaw())) {
            tabPaneIns.getTabs().remove(tabOrder);
        } else {
            tabPaneIns.getTabs().remove(tabBlockOrder);
            // The order tab is selected only in the non-block branch, where it still exists.
            if (selectTabOrder) {
                tabPaneIns.getSelectionModel().select(tabOrder);
            }
        }

        // A null part id removes the unfinished tab and returns at once, so the type-based and
        // desc-id pruning below does not run.
        if (instructionPartId == null) {
            tabPaneIns.getTabs().remove(tabUnfinished);
            return;
        }
        // The unfinished tab survives only for these four part ids.
        switch (instructionPartId) {
            case "CMS-TMX-INSTRUCTIONS-PART-REGULAR-INSTRUCT-QUERY":
            case "CMS-TMX-INSTRUCTIONS-PART-BASKET-INSTRUCTION-QUERY":
            case "CMS-TMX-INSTRUCTIONS-PART-PORTFOLIO-INSTRUCT-QUERY":
            case "CMS-TMX-INSTRUCTIONS-PART-PORTFOLIO-BASKET-INSTRUCTION-QUERY":
                break;
            default:
                tabPaneIns.getTabs().remove(tabUnfinished);
                break;
        }
        // It also needs one of these raw instruction types. Both switches must pass; for example,
        // a listed part id with type "7" still loses the tab.
        switch (instruction.getType().getRaw()) {
            case "2":
            case "3":
            case "4":
            case "5":
            case "8":
            case "9":
            case "12":
            case "13":
                break;
            default:
                tabPaneIns.getTabs().remove(tabUnfinished);
                break;
        }

        // Desc id 8 keeps only the execution and log views: four tabs go, and the execution table
        // loses nine columns.
        if (instruction.getDescId() == 8) {
            tabPaneIns.getTabs().remove(tabUnfinished);
            tabPaneIns.getTabs().remove(tabOrder);
            tabPaneIns.getTabs().remove(tabBlockOrder);
            tabPaneIns.getTabs().remove(tabAlgo);
            tableExecution.getColumns().remove(coleOrderAmount);
            tableExecution.getColumns().remove(coleOrdAmount);
            tableExecution.getColumns().remove(coleType);
            tableExecution.getColumns().remove(coleOrdRate);
            tableExecution.getColumns().remove(coleDoneQty);
            tableExecution.getColumns().remove(colePercent);
            tableExecution.getColumns().remove(coleCumAmount);
            tableExecution.getColumns().remove(coleAvgPx);
            tableExecution.getColumns().remove(colePriceLmt);
        }

    }

    // 大宗交易
    private void createBlockOrderTable() {
        // Binds block-order columns to the order's live properties, so edits to a BlockOrder show
        // without a table refresh. Price uses the fixed three-decimal BlockPriceCell.
        colBlockSecId.setCellValueFactory(data -> data.getValue().getInstrument().secIdProperty());
        colBlockSecName.setCellValueFactory(data -> data.getValue().getInstrument().symbolProperty());
        colBlockSide.setCellValueFactory(data -> data.getValue().sideProperty());
        colBlockSide.setCellFactory(column -> new SideCell<>());
        colBlockType.setCellValueFactory(data -> data.getValue().typeProperty());
        colBlockPrice.setCellValueFactory(data -> data.getValue().priceProperty());
        colBlockPrice.setCellFactory(column -> new BlockPriceCell());
        colBlockOrderQty.setCellValueFactory(data -> data.getValue().orderQtyProperty());
        colBlockOrderQty.setCellFactory(column -> new NumberTableCell());
        colBlockUnit.setCellValueFactory(data -> data.getValue().unitProperty());
        colBlockDoneVol.setCellValueFactory(data -> data.getValue().dealQtyProperty());
        colBlockDoneVol.setCellFactory(column -> new NumberTableCell());
        colBlockOrdStatus.setCellValueFactory(data -> data.getValue().statusProperty());
        colBlockOrderId.setCellValueFactory(data -> data.getValue().orderIdProperty());
        colBlockOrdTime.setCellValueFactory(data -> data.getValue().timeProperty());
        colBlockMarket.setCellValueFactory(data -> data.getValue().getInstrument().marketProperty());
        colBlockAccId.setCellValueFactory(data -> data.getValue().investorIdProperty());
        colBlockSecAcc.setCellValueFactory(data -> data.getValue().inverstorSecIdProperty());
        colBlockSysTrader.setCellValueFactory(data -> data.getValue().sysTraderProperty());
        colBlockContractNo.setCellValueFactory(data -> data.getValue().contractNoProperty());
        colBlockOppositeTradingUnit.setCellValueFactory(data -> data.getValue().oppositeTradingUnitProperty());
        colBlockOppositeTrader.setCellValueFactory(data -> data.getValue().oppositeTraderProperty());
        colBlockContact.setCellValueFactory(data -> data.getValue().contactProperty());
        colBlockRemark.setCellValueFactory(data -> data.getValue().remarkProperty());
        // The remark cell receives this dialog, giving it access to the dialog's state.
        colBlockRemark.setCellFactory(column -> new InstructDialogBlockRemarkCell(this));

        // The table is bound to the MxList's list once; later updates go through
        // blockOrderMxList.update.
        tableBlockOrder.setItems(blockOrderMxList.getList());
        tableBlockOrder.refresh();
    }

    /**
     * Gives the algo part the instruction, embeds its content at WIDTH and triggers its first
     * refresh.
     */
    protected void initAlgo() {
        algoQueryPart.instruction = instruction;
        paneAlgo.getChildren().add(limitWidth(algoQueryPart.getContent()));
        algoQueryPart.refresh();
    }

    /**
     * Repeats the null check from checkTab, then embeds the unfinished part only if checkTab kept
     * its tab.
     */
    private void initUnfinished() {
        if (instructionPartId == null) {
            tabPaneIns.getTabs().remove(tabUnfinished);
            return;
        }
        // The instruction and part id must be set before checkRights and refresh, which run after
        // the content is embedded.
        if (tabPaneIns.getTabs().contains(tabUnfinished)) {
            unfinishedPart.setInstruction(instruction);
            unfinishedPart.setInstructionPartId(instructionPartId);
            paneUnfinished.getChildren().add(limitWidth(unfinishedPart.getContent()));
            unfinishedPart.checkRights();
            unfinishedPart.isPop();
            unfinishedPart.refresh();
        }
    }

    /**
     * Adds the priceTag style class and the rise styling to the three hint labels; it runs after
     * the first queries are issued.
     */
    protected void initValue() {
        labCount.getStyleClass().add("priceTag");
        CssUtils.makeRise(labCount);
        labExecution.getStyleClass().add("priceTag");
        CssUtils.makeRise(labExecution);
        labBlockCount.getStyleClass().add("priceTag");
        CssUtils.makeRise(labBlockCount);
    }

    /**
     * Casts to AnchorPane, so passing any other Parent throws ClassCastException. Returns the same
     * node for chaining into getChildren().add.
     */
    protected Parent limitWidth(Parent content) {
        ((AnchorPane) content).setPrefWidth(WIDTH);
        return content;
    }

    /**
     * Removes the same listener instances that listener() added. Because they are fields, identity
     * matches and removal succeeds.
     */
    public void onDlgClosed() {
        super.onDlgClosed();
        orderModel.changedProperty().removeListener(lstnOrderModel);
        blockModel.changedProperty().removeListener(lstnBlockModel);
        executionModel.changedProperty().removeListener(lstnProgressModel);
        logModel.changedProperty().removeListener(lstnLogModel);
    }

    /**
     * Delegates to the protected lstnOrder, so a subclass that overrides it changes what order
     * updates do.
     */
    private InvalidationListener lstnOrderModel = ob -> lstnOrder();
    // 大宗交易
    private InvalidationListener lstnBlockModel = ob -> {
        // Copies under the model's list lock so the background thread holding the model is not
        // disturbed while the JavaFX thread iterates the copy.
        List<BlockOrder> newList = new ArrayList<>();
        synchronized (blockModel.getList()) {
            newList.addAll(blockModel.getList());
        }
        // All counting and UI work happens on the JavaFX thread, because labels and table items
        // may only be touched there.
        Platform.runLater(() -> {
            blockCount = 0;
            for (BlockOrder order : newList) {
                if (order.isCanCancel()) {
                    blockCount++;
                }
            }
            StringBuilder sb = new StringBuilder();
            // For example, type 1, status "61" and three cancellable block orders produce a hint
            // containing 3. Any zero count or other type leaves the label empty.
            if (1 == type && "61".equals(instruction.getResource().getStatus()) && blockCount != 0) {
                sb.append("指令已撤销，还有").append(blockCount).append("笔需要手工撤单。");
            }
            labBlockCount.setText(sb.toString());

            // Rows are sorted newest-first by time string, then tableBlockOrder.sort() reapplies
            // any column sort the user chose.
            blockOrderMxList.update(newList);
            Collections.sort(blockOrderMxList.getList(), (o1, o2) -> o2.getTime().compareTo(o1.getTime()));
            tableBlockOrder.sort();
        });
    };
    /**
     * Execution-progress handler: copies the list, then on the JavaFX thread totals expected
     * quantity and order amount, recomputes estimated amounts and rewrites the summary label.
     */
    private InvalidationListener lstnProgressModel = ob -> {
        // 交易进度
        List<InstructionExec> list = new ArrayList<>();
        // The copy is taken under the model's own list lock, and later work uses only the copy.
        synchronized (executionModel.getList()) {
            list.addAll(executionModel.getList());
        }
        Platform.runLater(() -> {
            int size = list.size();
            qty = 0;
            amount = 0;
            // Sums into the fields qty and amount. For example, two rows with expected quantities
            // 1000 and 500 and amounts 12000.0 and 3000.0 give 1500 and 15000.0.
            list.forEach(each -> {
                qty += each.getExpectQty();
                amount += each.getOrderAmount();
            });
            // Mutates each InstructionExec before update, so the table shows the new estimates. It
            // reads the order and block models as they stand at this moment.
            setExecOrdAmt(list);// 预估委托金额
            StringBuilder sb = new StringBuilder();
            // An empty list leaves the label blank. Otherwise the quantity gets thousands
            // separators and the amount two decimals.
            if (size > 0) {
                sb.append("共计").append(size).append("只成分股，总委托数量").append(StringUtils.toThousands(qty)).append("，总预估委托金额为")
                        .append(StringUtils.toThousands(amount, 2));
            }
            labExecution.setText(sb.toString());
            execuMxList.update(list);
            tableExecution.sort();
        });
    };

    /**
     * Attaches one invalidation listener per model. onDlgClosed must remove exactly these to
     * release the dialog.
     */
    protected void listener() {
        orderModel.changedProperty().addListener(lstnOrderModel);
        blockModel.changedProperty().addListener(lstnBlockModel);
        executionModel.changedProperty().addListener(lstnProgressModel);
        logModel.changedProperty().addListener(lstnLogModel);
    }

    /**
     * Same pattern as the block listener, for regular orders, with one difference:
     * tableOrder.refresh() is needed because most order columns hold value snapshots rather than
     * live properties.
     */
    protected void lstnOrder() {
        // A synchronized wrapper is used for the copy; the copy itself is filled under the model
        // list's lock.
        List<Order> newList = Collections.synchronizedList(new ArrayList<>());
        synchronized (orderModel.getList()) {
            newList.addAll(orderModel.getList());
        }
        Platform.runLater(() -> {
            count = 0;
            for (Order order : newList) {
                if (order.isCanCancel()) {
                    count++;
                }
            }
            StringBuilder sb = new StringBuilder();
            // Shows the manual-cancel hint only for type 1, resource status "61" and a non-zero
            // count of cancellable orders.
            if (1 == type && "61".equals(instruction.getResource().getStatus()) && count != 0) {
                sb.append("指令已撤销，还有").append(count).append("笔需要手工撤单。");
            }
            labCount.setText(sb.toString());
            orderMxList.update(newList);
            // Sorts by order time string descending, then reapplies the table's sort order, which
            // createOrderTable seeds with the order time column.
            Collections.sort(orderMxList.getList(), (o1, o2) -> o2.getOrdTime().compareTo(o1.getOrdTime()));
            tableOrder.refresh();
            tableOrder.sort();
        });
    }

    /**
     * Despite the constant's name, the pattern is a day pattern: four-digit year, month and day
     * with no separators. Order dates must match it or LocalDate.parse throws
     * DateTimeParseException.
     */
    private static final String FORMAT_HOUR = "yyyyMMdd";
    private DateTimeFormatter formatHour = DateTimeFormatter.ofPattern(FORMAT_HOUR);

    /**
     * For each execution row, estimates an ordered amount and ordered quantity from the orders of
     * the same security, then stores ordAmount and ordRate on the row. Block types "32"/"34" use
     * block orders; all others use regular orders, which count differently for today and other
     * days.
     */
    public void setExecOrdAmt(List<InstructionExec> list) {// 预估委托金额
        LocalDate now = LocalDate.now();
        LocalDate begin = LocalDate.now();
        for (InstructionExec exec : list) {
            double amt = 0;
            // This local qty shadows the field qty that the progress listener sums, so the field
            // is not touched here.
            double qty = 0;
            // Both model lists are copied again for every execution row, so a list of n rows takes
            // n copies.
            if ("32".equals(exec.getInstructionType().getRaw()) || "34".equals(exec.getInstructionType().getRaw())) {
                List<BlockOrder> blockOrders = new ArrayList<>();
                synchronized (blockModel.getList()) {
                    blockOrders.addAll(blockModel.getList());
                }
                for (BlockOrder ord : blockOrders) {
                    // Block orders with status "3", "5" or "6" add neither amount nor quantity.
                    if ("3".equals(ord.getStatus().getRaw()) || "5".equals(ord.getStatus().getRaw())
                            || "6".equals(ord.getStatus().getRaw())) {
                        continue;
                    }
                    if (ord.getSecId().equals(exec.getSecId())) {
                        // Status "7" still adds quantity below but no amount, and a null
                        // instrument also skips only the amount.
                        if (ord.getInstrument() != null && !"7".equals(ord.getStatus().getRaw())) {
                            amt += calAmountByMarketAndSecType(ord.getInstrument().getMarket().getRaw(),
                                    ord.getInstrument().getSecType(), ord.getOrderQty(), ord.getPrice());
                        }
                        qty += ord.getOrderQty();
                    }
                }
                // Cancelled quantity is subtracted once per row. For example, block quantities 600
                // and 400 with cxlQty 200 give 800.
                qty -= exec.getCxlQty();
            } else {
                List<Order> orders = new ArrayList<>();
                // Copied under the model's lock, the same way the listeners copy it.
                synchronized (orderModel.getList()) {
                    orders.addAll(orderModel.getList());
                }
                for (Order ord : orders) {
                    // Status "56" orders are ignored entirely.
                    if ("56".equals(ord.getOrdStatus().getRaw())) {
                        continue;
                    }
                    if (ord.getSecId().equals(exec.getSecId())) {
                        // The order date decides which branch counts it; only today's orders add
                        // frozen margin to the amount.
                        begin = LocalDate.parse(ord.getOrdDate(), formatHour);
                        if (begin.isEqual(now)) {
                            amt += ord.getFrozenMargin();
                            // For today's orders, statuses "90", "48", "49" and "54" count the
                            // full order quantity, while "50" and "70" count the cumulative
                            // quantity.
                            if ("90".equals(ord.getOrdStatus().getRaw()) || "48".equals(ord.getOrdStatus().getRaw())
                                    || "49".equals(ord.getOrdStatus().getRaw())
                                    || "54".equals(ord.getOrdStatus().getRaw())) {
                                qty += ord.getOrderQty();
                            }
                            if ("50".equals(ord.getOrdStatus().getRaw()) || "70".equals(ord.getOrdStatus().getRaw())) {
                                qty += ord.getCumQty();
                            }
                        } else {
                            // For orders from other days, only statuses "50", "49" and "70" count,
                            // always by cumulative quantity, and no amount is added.
                            if ("50".equals(ord.getOrdStatus().getRaw()) || "49".equals(ord.getOrdStatus().getRaw())
                                    || "70".equals(ord.getOrdStatus().getRaw())) {
                                qty += ord.getCumQty();
                            }
                        }
                    }
                }
            }
            // Estimated amount is the summed amount plus the amount already done. For example,
            // frozen margins 1500.0 and 800.0 with cumAmount 1000.0 give 3300.0.
            exec.setOrdAmount(amt + exec.getCumAmount());
            // For instruction type "64", both amounts are forced to zero after the estimate is
            // stored.
            if ("64".equals(getInstruction().getType().getRaw())) {
                exec.setOrdAmount(0);
                exec.setCumAmount(0);
            }
            // Rate in percent; for example, qty 500 against expectQty 1000 gives 50.0. With
            // expectQty 0, floating division yields Infinity or NaN rather than throwing.
            exec.setOrdRate(qty / exec.getExpectQty() * 100);
        }
    }

    /**
     * Amount rule by security type. STD_BOND ignores price: 5 units give 5000 on market "XSHG" and
     * 500 elsewhere. BOND multiplies by price and by 10 on "XSHG": 10 at 101.5 gives 10150 there
     * and 1015 elsewhere. Any other type is qty times price, for example 200 at 12.5 gives 2500.
     */
    public static double calAmountByMarketAndSecType(String market, String secType, double qty, double price) {
        double amount = 0;
        // secType must be non-null; a switch on a null String throws NullPointerException.
        switch (secType){
            case "STD_BOND":
                amount = qty * ("XSHG".equals(market)?1000:100);
                break;
            case "BOND":
                amount = qty * price * ("XSHG".equals(market)?10:1);
                break;
            default:
                amount = qty * price;
        }
        return amount;
    }

    /**
     * Same totals and label as lstnProgressModel, but it does not call setExecOrdAmt, so ordAmount
     * and ordRate stay as they were.
     */
    protected void lstnProgress() {
        // 交易进度
        List<InstructionExec> list = new ArrayList<>();
        synchronized (executionModel.getList()) {
            list.addAll(executionModel.getList());
        }
        Platform.runLater(() -> {
            int size = list.size();
            qty = 0;
            amount = 0;
            list.forEach(each -> {
                qty += each.getExpectQty();
                amount += each.getOrderAmount();
            });
            StringBuilder sb = new StringBuilder();
            if (size > 0) {
                sb.append("共计").append(size).append("只成分股，总委托数量").append(StringUtils.toThousands(qty)).append("，总预估委托金额为")
                        .append(StringUtils.toThousands(amount, 2));
            }
            labExecution.setText(sb.toString());
            execuMxList.update(list);
            tableExecution.sort();
        });
    }

    /**
     * The log listener passes the model's list straight to update without the copy-under-lock that
     * the other listeners use.
     */
    private InvalidationListener lstnLogModel = ob -> Platform.runLater(() -> {
        logMxList.update(logModel.getList());
        tableLog.sort();
    });

    @FXML
    public void copyExecution() {
        TableUtils.copyContentWithHead(tableExecution);
    }

    /**
     * An empty resource id is turned into an MException that is caught and logged right here, so
     * the query is skipped without any alert. A null id is not equal to "" and proceeds to the
     * query.
     */
    @FXML
    public void refreshExecution() {
        try {
            if ("".equals(instruction.getResource().getId())) {
                throw new MException(999997, instruction.getId() + "资源ID为空");
            }
            executionModel.query();
        } catch (MException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Export failures are logged and shown in an error alert, unlike refresh failures, which are
     * only logged.
     */
    @FXML
    public void exportExecution() {
        try {
            ExcelUtils.writeExcel(tableExecution, "执行进度");
        } catch (Exception e) {
            logger.error("导出EXCEL异常", e);
            alert.alert(Alert.AlertType.ERROR, e.getMessage());
        }
    }

    @FXML
    public void copyLog() {
        TableUtils.copyContentWithHead(tableLog);
    }

    /**
     * Queries with no resource-id check, unlike the order, block and execution refreshes.
     */
    @FXML
    public void refreshLog() {
        logModel.query();
    }

    @FXML
    public void exportLog() {
        try {
            ExcelUtils.writeExcel(tableLog, "审批日志");
        } catch (Exception e) {
            logger.error("导出EXCEL异常", e);
            alert.alert(Alert.AlertType.ERROR, e.getMessage());
        }
    }

    @FXML
    public void copyOrder() {
        TableUtils.copyContentWithHead(tableOrder);
    }

    /**
     * Same empty-resource-id guard as refreshExecution; the results arrive through lstnOrderModel.
     */
    @FXML
    public void refreshOrder() {
        try {
            if ("".equals(instruction.getResource().getId())) {
                throw new MException(999997, instruction.getId() + "资源ID为空");
            }
            orderModel.query();
        } catch (MException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @FXML
    public void exportOrder() {
        try {
            ExcelUtils.writeExcel(tableOrder, "委托明细");
        } catch (Exception e) {
            logger.error("导出EXCEL异常", e);
            alert.alert(Alert.AlertType.ERROR, e.getMessage());
        }
    }

    @FXML
    public void copyBlockOrder() {
        TableUtils.copyContentWithHead(tableBlockOrder);
    }

    /**
     * Same guard, for the block-order model; lstnBlockModel handles the results.
     */
    @FXML
    public void refreshBlockOrder() {
        try {
            if ("".equals(instruction.getResource().getId())) {
                throw new MException(999997, instruction.getId() + "资源ID为空");
            }
            blockModel.query();
        } catch (MException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @FXML
    public void exportBlockOrder() {
        try {
            ExcelUtils.writeExcel(tableBlockOrder, "委托明细");
        } catch (Exception e) {
            logger.error("导出EXCEL异常", e);
            alert.alert(Alert.AlertType.ERROR, e.getMessage());
        }
    }

    /**
     * Most order columns wrap the current value in a new Simple*Property. They therefore show a
     * snapshot and change only when the table re-renders, which lstnOrder forces with refresh().
     * Security id, name and market use the instrument's live properties.
     */
    private void createOrderTable() {
        coloSecId.setCellValueFactory(data -> data.getValue().getInstrument().secIdProperty());
        coloSecName.setCellValueFactory(data -> data.getValue().getInstrument().symbolProperty());
        coloSide.setCellValueFactory(data -> new SimpleObjectProperty<MxNode>(data.getValue().getSide()));
        coloSide.setCellFactory(column -> new SideCell<>());
        coloOcFlag.setCellValueFactory(data -> new SimpleObjectProperty<>(data.getValue().getOcFlag()));
        coloPrice.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getPrice()));
        coloPrice.setCellFactory(column -> new PriceCell());
        coloOrderQty.setCellValueFactory(data -> new SimpleIntegerProperty(data.getValue().getOrderQty()));
        coloOrderQty.setCellFactory(cell -> new NumberTableCell());
        coloOrderAmt.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getOrderAmt()));
        coloOrderAmt.setCellFactory(column -> new PriceCell());
        colFrozenAmt.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getFrozenMargin()));
        colFrozenAmt.setCellFactory(column -> new PriceCell());
        coloDoneVol.setCellValueFactory(data -> new SimpleIntegerProperty(data.getValue().getCumQty()));
        coloDoneVol.setCellFactory(cell -> new NumberTableCell());
        coloPercent.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getDonePercent()));
        coloPercent.setCellFactory(column -> new DoubleTableCell());
        coloAvgPrice.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getAvgPx()));
        coloAvgPrice.setCellFactory(column -> new AvgPriceCell());
        coloOrdTime.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getOrdTime()));
        coloOrdDate.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getOrdDate()));
        coloOrdStatus.setCellValueFactory(data -> new SimpleObjectProperty<>(data.getValue().getOrdStatus()));
        coloMarket.setCellValueFactory(data -> data.getValue().getInstrument().marketProperty());
        coloUnit.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getUnit()));
        coloOrderId.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getOrderId()));
        coloAccId.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getInvestorId()));
        coloSecAcc.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getInverstorSecId()));
        coloInfo.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getErrInfo()));
        coloInfo.setCellFactory(column -> new InstructDialogErrInfoCell(this));
        coloUser.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getUserId()));
        colPortfolioId.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getPortfolioId()));
        colPortfolioName.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getPortfolioName()));
        colReference.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getReference()));
        // For SHSC/SZSC instructions, the four money columns get an HKD suffix appended to their
        // FXML header.
        if (this.isHkwolun()) {
            coloPrice.setText(coloPrice.getText() + "(HKD)");
            coloOrderAmt.setText(coloOrderAmt.getText() + "(HKD)");
            colFrozenAmt.setText(colFrozenAmt.getText() + "(HKD)");
            coloAvgPrice.setText(coloAvgPrice.getText() + "(HKD)");
        }
        // These four columns are removed rather than hidden, so exports and copies that use the
        // table's columns omit them as well.
        if (isRS) {
            tableOrder.getColumns().remove(coloOrderAmt);
            tableOrder.getColumns().remove(colFrozenAmt);
            tableOrder.getColumns().remove(coloPercent);
            tableOrder.getColumns().remove(coloDoneVol);
        }
        tableOrder.setItems(orderMxList.getList());
        // An empty Label replaces the default placeholder text when the table has no rows.
        tableOrder.setPlaceholder(new Label());
        TableUtils.orgnizeClmWidth(tableOrder);
        // Seeds the sort order that tableOrder.sort() reapplies after each update.
        coloOrdTime.setSortType(TableColumn.SortType.DESCENDING);
        tableOrder.getSortOrder().add(coloOrdTime);
    }

    /**
     * Shows the average price with one more decimal than the security's reference scale. For
     * example, scale 2 gives 3 decimals.
     */
    private class AvgPriceCell extends DoubleTableCell<Order> {
        int scale = 3;

        @Override
        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) {
                // An empty item is left to the superclass. A row without an Order keeps the
                // superclass text.
                if ((getTableRow() == null) || (getTableRow().getItem() == null)) {
                    return;
                }
                Order order = Order.class.cast(getTableRow().getItem());
                // Looks up the reference item by security type, raw market and security id.
                RefItem refItem = refMng.getItem(order.getInstrument().getSecType(),
                        order.getInstrument().getMarket().getRaw(), order.getInstrument().getSecId());
                if (refItem != null) {
                    // scale is a field, so when the lookup returns null the cell keeps the scale
                    // from the last row it rendered, or 3 before any.
                    scale = refItem.getScale() + 1;
                }
                setText(StringUtils.toStr(item.doubleValue(), scale));
            }
        }
    }

    /**
     * Block-order price cell with a fixed three-decimal scale and no reference lookup.
     */
    private class BlockPriceCell extends DoubleTableCell<BlockOrder> {
        int scale = 3;

        @Override
        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) {
                if ((getTableRow() == null) || (getTableRow().getItem() == null)) {
                    return;
                }
                setText(StringUtils.toStr(item.doubleValue(), scale));
            }
        }
    }

    /**
     * Binds the execution columns to each InstructionExec's live properties, so values written by
     * setExecOrdAmt appear without a refresh.
     */
    public void createExecutionTable() {// 执行进度
        coleInstructNo.setCellValueFactory(data -> data.getValue().instructIdProperty());
        coleSecId.setCellValueFactory(data -> data.getValue().getInstrument().secIdProperty());
        coleSecName.setCellValueFactory(data -> data.getValue().getInstrument().symbolProperty());
        coleMarket.setCellValueFactory(data -> data.getValue().getInstrument().marketProperty());
        coleType.setCellValueFactory(data -> data.getValue().instructionTypeProperty());
        coleSide.setCellValueFactory(data -> data.getValue().sideProperty());
        coleSide.setCellFactory(column -> new SideCell<>());
        coleExpectQty.setCellValueFactory(data -> data.getValue().expectQtyProperty());
        coleExpectQty.setCellFactory(cell -> new NumberTableCell());
        colePriceLmt.setCellValueFactory(data -> data.getValue().priceLmtProperty());
        colePriceLmt.setCellFactory(cell -> new DoubleTableCell<InstructionExec>());
        coleDoneQty.setCellValueFactory(data -> data.getValue().cumQtyProperty());
        coleDoneQty.setCellFactory(cell -> new NumberTableCell());
        colePercent.setCellValueFactory(data -> data.getValue().executePercentProperty());
        colePercent.setCellFactory(column -> new DoubleTableCell());

        coleOrderAmount.setCellValueFactory(data -> data.getValue().orderAmountProperty());
        coleOrderAmount.setCellFactory(column -> new DoubleTableCell());
        coleOrdAmount.setCellValueFactory(data -> data.getValue().ordAmountProperty());// 预估委托金额
        coleOrdAmount.setCellFactory(column -> new DoubleTableCell());
        coleOrdRate.setCellValueFactory(data -> data.getValue().ordRateProperty());// 委托比例
        coleOrdRate.setCellFactory(column -> new DoubleTableCell());

        coleRiskInfo.setCellValueFactory(data -> data.getValue().riskInfoProperty());
        coleFrozenInfo.setCellValueFactory(data -> data.getValue().frozenInfoProperty());
        coleRiskInfo.setCellFactory(column -> new InstructDialogRiskInfoCell(this));
        coleFrozenInfo.setCellFactory(column -> new InstructDialogFrozenInfoCell(this));

        coleCumAmount.setCellValueFactory(data -> data.getValue().cumAmountProperty());
        // ZeroDoubleTableCell is used for the done amount; the average price uses
        // ExecAvgPriceCell.
        coleCumAmount.setCellFactory(cell -> new ZeroDoubleTableCell<>());
        coleAvgPx.setCellValueFactory(data -> data.getValue().avgPxProperty());
        coleAvgPx.setCellFactory(cell -> new ExecAvgPriceCell());
        if (this.isHkwolun()) {
            coleOrderAmount.setText(coleOrderAmount.getText() + "(HKD)");
            coleCumAmount.setText(coleCumAmount.getText() + "(HKD)");
            coleAvgPx.setText(coleAvgPx.getText() + "(HKD)");
        }
        // In isRS mode, estimated amount, done amount and average price are removed. This is on
        // top of anything checkTab already removed for desc id 8.
        if (isRS) {
            tableExecution.getColumns().remove(coleOrdAmount);
            tableExecution.getColumns().remove(coleCumAmount);
            tableExecution.getColumns().remove(coleAvgPx);
        }
        tableExecution.setItems(execuMxList.getList());
        tableExecution.setPlaceholder(new Label());
        TableUtils.orgnizeClmWidth(tableExecution);
    }

    /**
     * Execution average price with four decimals. A zero value renders blank.
     */
    private class ExecAvgPriceCell extends DoubleTableCell<InstructionExec> {
        int scale = 4;

        @Override
        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) {
                if ((getTableRow() == null) || (getTableRow().getItem() == null)) {
                    return;
                }
                // An exact zero is treated as no average yet and shows an empty cell instead of a
                // zero figure.
                if (item.doubleValue() == 0) {
                    setText(null);
                } else {
                    setText(StringUtils.toStr(item.doubleValue(), scale));
                }
            }
        }
    }

    /**
     * Binds log columns to live InstructionLog properties and gives the info column a custom cell
     * that holds this dialog.
     */
    private void createLogTable() {
        colgInstructNo.setCellValueFactory(data -> data.getValue().instructIdProperty());
        colDescName.setCellValueFactory(data -> data.getValue().workflowDescProperty());
        colRole.setCellValueFactory(data -> data.getValue().postProperty());
        colUserName.setCellValueFactory(data -> data.getValue().userNameProperty());
        colOperateType.setCellValueFactory(data -> data.getValue().stepDescProperty());
        colTime.setCellValueFactory(data -> data.getValue().timeProperty());
        colIp.setCellValueFactory(data -> data.getValue().ipProperty());
        colMac.setCellValueFactory(data -> data.getValue().macProperty());
        colgInfo.setCellValueFactory(data -> data.getValue().infoProperty());
        colgInfo.setCellFactory(column -> new InstructDialogLogInfoCell(this));
        tableLog.setItems(logMxList.getList());
        tableLog.setPlaceholder(new Label());
        TableUtils.orgnizeClmWidth(tableLog);
    }

    /**
     * Shows a price or amount with the security's reference scale. It is also used for the
     * order-amount and frozen-amount columns.
     */
    private class PriceCell extends DoubleTableCell<Order> {
        int scale = 3;

        @Override
        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) {
                if ((getTableRow() == null) || (getTableRow().getItem() == null)) {
                    return;
                }
                Order order = Order.class.cast(getTableRow().getItem());
                RefItem refItem = refMng.getItem(order.getInstrument().getSecType(),
                        order.getInstrument().getMarket().getRaw(), order.getInstrument().getSecId());
                if (refItem != null) {
                    // As in AvgPriceCell, a missing reference item keeps the previously used
                    // scale.
                    scale = refItem.getScale();
                }
                setText(StringUtils.toStr(item.doubleValue(), scale));
            }
        }
    }

    public Instruction getInstruction() {
        return instruction;
    }

    /**
     * Must be called before the FXML loader runs initialize. Replacing the instruction afterwards
     * does not reach the models, which received it there.
     */
    public void setInstruction(Instruction instruction) {
        this.instruction = instruction;
    }

    public String getInstructionPartId() {
        return instructionPartId;
    }

    /**
     * Read by checkTab and initUnfinished during initialize, which decide whether the unfinished
     * tab is kept.
     */
    public void setInstructionPartId(String instructionPartId) {
        this.instructionPartId = instructionPartId;
    }

    public int getType() {
        return type;
    }

    /**
     * Set before loading; initialize passes it to all four models.
     */
    public void setType(int type) {
        this.type = type;
    }

    public String getMarketGrp() {
        return marketGrp;
    }

    public void setMarketGrp(String marketGrp) {
        this.marketGrp = marketGrp;
    }

    /**
     * Only takes effect for non-block instruction types, where the order tab exists.
     */
    public void setSelectedTabOrder(boolean selected) {
        selectTabOrder = selected;
    }

    /**
     * 判断指令市场是否为SHSC或SZSC
     */
    public boolean isHkwolun() {
        // Uses the instruction's market code and is evaluated when the tables are built, so column
        // headers do not follow later market changes.
        String market = instruction.getMarket();
        return "SHSC".equals(market) || "SZSC".equals(market);
    }

    /**
     * Called from initialize; the table builders read the flag only once, when they build the
     * columns.
     */
    public void setRS(boolean rs) {
        isRS = rs;
    }

    public boolean isMail() {
        return mail;
    }

    /**
     * Stored flag, returned by isMail.
     */
    public void setMail(boolean mail) {
        this.mail = mail;
    }

}
