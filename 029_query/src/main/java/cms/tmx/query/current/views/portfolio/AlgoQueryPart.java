/*
 * Shows the day's algorithm orders in a table and lets the user act on each row. A listener on the
 * trade model merges its order list and mise list, filters them through predicate, sorts them
 * newest start time first and puts them into the table on the FX thread. initialize runs
 * checkRight before createTable because the per-row operation cell reads the cancel and update
 * permission flags when it builds its buttons. Row buttons lead to the cancel, update, parameter,
 * detail and evaluation handlers, while reOrder turns a finished basket algorithm's unfilled
 * quantities into a temporary basket sent through the event service. close removes the model
 * listener.
 */
package cms.tmx.query.current.views.portfolio;

import cms.tmx.app.parts.SettingDialog;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.dialog.MxWebDialog;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.trade.AlgoBaseOrder;
import cms.tmx.entity.trade.CcsDeal;
import cms.tmx.entity.trade.Order;
import cms.tmx.entity.trade.basket.AlgoStrategyDetails;
import cms.tmx.entity.trade.basket.Basket;
import cms.tmx.entity.trade.basket.BasketItem;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.manage.models.FundAccountMngServiceImpl;
import cms.tmx.query.current.mng.AlgoMiseMng;
import cms.tmx.query.current.models.AlgoStrategyQueryModel;
import cms.tmx.query.current.models.CcsUnfinishedOrderModel;
import cms.tmx.query.current.models.portfolio.AlgoQueryModel;
import cms.tmx.query.current.views.AdjPositionParamDialog;
import cms.tmx.query.utils.QueryUtils;
import cms.tmx.query.utils.SideCell;
import cms.tmx.rights.IUiRightService;
import cms.tmx.utils.DateTimeUtils;
import cms.tmx.utils.StringUtils;

import cn.hutool.core.lang.UUID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 算法当日委托组件
 */
@Creatable
public class AlgoQueryPart extends MxPart {

    private static final Logger logger = LogManager.getLogger(AlgoQueryPart.class);

    /**
     * Its items are mxList's backing list, set in createTable, so sorting or updating that list
     * changes the rows directly.
     */
    @FXML
    protected TableView<AlgoBaseOrder> tableBase;

    @FXML
    private TableColumn<AlgoBaseOrder, MxNode> status;
    @FXML
    private TableColumn<AlgoBaseOrder, Object> type;
    @FXML
    private TableColumn<AlgoBaseOrder, Object> operation;
    @FXML
    private TableColumn<AlgoBaseOrder, Number> count;
    @FXML
    private TableColumn<AlgoBaseOrder, Number> dealCount;
    @FXML
    private TableColumn<AlgoBaseOrder, Number> dealAmount;
    @FXML
    private TableColumn<AlgoBaseOrder, MxNode> side;

    /**
     * Each cell gets a reference back to this part when the factory creates it.
     */
    @FXML
    private TableColumn<AlgoBaseOrder, String> orderErrInfo;

    @Inject
    protected DialogFactory df;
    @Inject
    protected MObjFactory of;
    @Inject
    private MxAlert alert;
    @Inject
    private MEventService es;
    @Inject
    protected AlgoQueryModel tradeModel;
    @Inject
    protected FundAccountMngServiceImpl faccService;
    @Inject
    protected CcsUnfinishedOrderModel orderModel;
    @Inject
    private AlgoStrategyQueryModel am;

    // 可以重下的状态
    private List<String> CAN_REORDER_STATUS = Arrays.asList("2", "4", "5", "3");

    // 可以重下的算法类型
    private List<String> CAN_REORDER_TYPE = Arrays.asList("14", "15", "16", "17", "19", "20");

    /**
     * Holds the rows left after filtering; lstnModel rebuilds it on every model change.
     */
    protected MxList<AlgoBaseOrder> mxList = new MxList<>();

    Map<String, List<CcsDeal>> mapNormal;

    Map<String, List<CcsDeal>> mapPortf;

    // create table data
    protected InvalidationListener lstnModel = ob -> Platform.runLater(() -> {

        // A fresh list is built on each change, so entries from an earlier refresh do not pile up.
        List<AlgoBaseOrder> list = new ArrayList<>();

        // 普通算法
        list.addAll(tradeModel.getOrderList());
        // Normal and mise orders share one table and are told apart only by their own data.
        list.addAll(tradeModel.getMiseList());

        // 过滤
        mxList.update(list, order -> predicate(order));

        // 排序
        mxList.getList().sort((a, b) -> b.getOrderStartTime().compareTo(a.getOrderStartTime()));

        // If the user has set a column sort order, sort applies it on top of the newest-first
        // order. refresh rebuilds every cell, so the operation buttons match the new status.
        tableBase.sort();
        tableBase.refresh();
    });

    // 是否有撤单权限
    private boolean cancelAuthorized = false;

    // 是否有改单权限
    private boolean updateAuthorized = false;

    @Inject
    private IUiRightService rightModel;

    @Inject
    private AlgoMiseMng miseMng;

    /**
     * 模型表过滤接口，自己实现
     *
     * @param order 列表项
     * @return 是否显示
     */
    protected boolean predicate(AlgoBaseOrder order) {
        // The default shows every row; subclasses narrow the table by overriding this method,
        // which lstnModel calls for each merged order.
        return true;
    }

    AlgoQueryPart() {
        super();

    }

    @PreDestroy
    public void close() {
        // Without this the model would keep queueing runLater updates into a table that no longer
        // exists.
        tradeModel.changedProperty().removeListener(lstnModel);
    }

    @FXML
    public void initialize() {
        // Must come first so that cancelAuthorized and updateAuthorized are set before any
        // operation cell is built.
        checkRight();
        tradeModel.startQuery();
        // The listener is added before refresh, so the first query result reaches the table.
        tradeModel.changedProperty().addListener(lstnModel);
        createTable();
        refresh();
    }

    /**
     * 根据权限初始化按钮状态
     */
    protected void checkRight() {
        // Takes the id two levels up from p and turns its dashes into dots so it can be matched
        // against the dotted ids below.
        String parentId = p.getParent().getParent().getId().replaceAll("-", ".");
        String cancel = "";
        String update = "";
        // For a listed id the permission keys are that id plus a suffix. For example,
        // "cms.tmx.instructions.part.basket.algo.query" gives
        // "cms.tmx.instructions.part.basket.algo.query_cancel".
        switch (parentId) {
            case "cms.tmx.instructions.part.regular.algo.query.zy":
            case "cms.tmx.instructions.part.regular.algo.query":
            case "cms.tmx.instructions.part.regular.instruct.query":
            case "cms.tmx.instructions.part.shortcut.instruct.query":
            case "cms.tmx.instructions.part.portfolio.algo.query":
            case "cms.tmx.instructions.part.portfolio.repo.algo.query":
            case "cms.tmx.instructions.part.portfolio.hkwolun.algo.query":
            case "cms.tmx.instructions.part.portfolio.basket.algorithm.query":
            case "cms.tmx.instructions.part.basket.algo.query":
            case "cms.tmx.instructions.part.hkwolun.algo.query":
                cancel = parentId + "_cancel";
                update = parentId + "_update";
                break;
            default:
                break;
        }
        // The flags only go from false to true and are checked once, so a rights change after
        // initialisation is not seen by this part.
        if (rightModel.registerCheck(new String[]{cancel})) {
            cancelAuthorized = true;
        }
        if (rightModel.registerCheck(new String[]{update})) {
            updateAuthorized = true;
        }
    }

    /**
     * init table view
     */
    protected void createTable() {
        TableUtils.initValueFactory(tableBase);

        // setOperate runs for each row's value, so every row gets its own freshly built button
        // box.
        operation.setCellValueFactory(data -> setOperate(data.getValue()));
        count.setCellFactory(cell -> new NumberTableCell<>());
        dealCount.setCellFactory(cell -> new NumberTableCell<>());
        // Bound to the order's property so the cell follows later changes to the deal amount.
        dealAmount.setCellValueFactory(data -> data.getValue().dealAmountProperty());
        dealAmount.setCellFactory(cell -> new DoubleTableCell<>());
        tableBase.setItems(mxList.getList());
        // An empty label leaves the table blank when there are no rows.
        tableBase.setPlaceholder(new Label());

        // Status text is shown as a styled label by the inner StatusCell.
        status.setCellFactory(cell -> new StatusCell<>());

        // 成交方向
        side.setCellFactory(cell -> new SideCell<>());
        // 委托失败原因
        orderErrInfo.setCellFactory(data -> new AlgoQueryPartErrInfoCell(this));
    }

    /**
     * Refresh table data.
     *
     */
    @FXML
    public void refresh() {
        // The result is not returned here; it reaches the table through lstnModel when the model
        // signals a change.
        tradeModel.query();
    }

    /**
     * 算法重下:生成临时篮子
     *
     */
    @FXML
    public void reOrder() {

        // Works on the row that is currently selected, not on a row passed in.
        AlgoBaseOrder baseOrder = tableBase.getSelectionModel().getSelectedItem();
        if (baseOrder == null) {
            alert.alert(AlertType.ERROR, "\u672a\u9009\u4e2d\u7b97\u6cd5");
            return;
        }
        // The raw status must be one of CAN_REORDER_STATUS.
        if (!CAN_REORDER_STATUS.contains(baseOrder.getStatus().getRaw())) {
            alert.alert(AlertType.ERROR, "\u53ea\u6709\u5b8c\u7ed3\u72b6\u6001\u7684\u7b97\u6cd5\u53ef\u4ee5\u8fdb\u884c\u91cd\u4e0b");
            return;
        }
        // Passes only when both the portfolio id and the portfolio name are empty; if either is
        // filled in, the order is rejected.
        if (!(StringUtils.isEmpty(baseOrder.getPortfolioId()) && StringUtils.isEmpty(baseOrder.getPortfolioName()))) {
            alert.alert(AlertType.ERROR, "\u6295\u7ec4\u7b97\u6cd5\u6682\u4e0d\u652f\u6301\u91cd\u4e0b");
            return;
        }
        // Only raw types listed in CAN_REORDER_TYPE can be reordered.
        if (!CAN_REORDER_TYPE.contains(baseOrder.getType().getRaw())) {
            alert.alert(AlertType.ERROR, "\u53ea\u6709\u7bee\u5b50\u7b97\u6cd5\u53ef\u4ee5\u8fdb\u884c\u91cd\u4e0b");
            return;
        }

        // 查询资金账户
        List<FundAccount> fundList = faccService.getFundAccountList("CCS");
        // 查询资金账户对应的未完成委托中是否有该算法委托
        for (FundAccount fund : fundList) {
            // Only accounts whose invest id equals the order's investor id are searched.
            if (!fund.getInvestId().equals(baseOrder.getInvestorId())) {
                continue;
            }
            // A null result for an account is skipped rather than treated as an error.
            Set<Order> setQuery = orderModel.queryUnfinishedOrder(fund);
            if (setQuery == null) {
                continue;
            }
            for (Order order : setQuery) {
                // Any still-cancellable order with the same base id blocks the basket, so the user
                // must first cancel that order by hand.
                if (baseOrder.getBaseId().equals(order.getBaseId()) && order.isCanCancel()) {
                    // 有数据 不允许生成临时篮子
                    logger.info(order.getOrderId() + "\u72b6\u6001\u4e3a:" + order.getOrdStatus().getRaw() + ",\u65e0\u6cd5\u751f\u6210\u4e34\u65f6\u7bee\u5b50");
                    alert.alert(AlertType.ERROR, "\u4e34\u65f6\u7bee\u5b50\u751f\u6210\u5931\u8d25\uff0c\u8bf7\u5148\u624b\u5de5\u64a4\u56de\u539f\u6709\u672a\u5b8c\u6210\u59d4\u6258\u5355" + order.getOrderId());
                    return;
                }
            }
        }

        // 可以生成临时篮子，查询最新的算法数据
        String date = DateTimeUtils.getDate();
        try {
            // Today's date is both the start and the end of the detail query.
            List<AlgoStrategyDetails> listTemp = am.queryAlgoDetail(baseOrder.getInvestorId(), date, date, baseOrder.getBaseId());
            Basket basket = new Basket();
            basket.setDirection(true);
            // 生成一个临时篮子ID
            basket.setId(baseOrder.getBaseId() + UUID.randomUUID().toString().substring(0, 10));
            basket.setName(baseOrder.getBaseId() + "\u4e34\u65f6\u7bee\u5b50");
            basket.setUnModified(true);

            List<BasketItem> items = new ArrayList<>();
            basket.setList(items);
            // Item ids are numbered from 1 and go up only for kept items. With three details where
            // the second is fully dealt, the ids are 1 and 2.
            int i=1;
            for (AlgoStrategyDetails algoStrategyDetails : listTemp) {
                logger.info(algoStrategyDetails.getSecId()+"|"+algoStrategyDetails.getOrderVol()+"|"+algoStrategyDetails.getDeal());
                // Remaining volume is order volume minus dealt volume. With 1000 ordered and 1000
                // dealt the line is skipped; with 1000 ordered and 300 dealt the item count
                // becomes 700.
                if (algoStrategyDetails.getOrderVol() - algoStrategyDetails.getDeal() <= 0) {
                    continue;
                }
                BasketItem item = new BasketItem();
                item.setUnit(QueryUtils.getUnit(algoStrategyDetails.getSecType(), algoStrategyDetails.getMarket()));
                item.setId(i++);
                item.setSecurityId(algoStrategyDetails.getSecId());
                item.setSecurityName(algoStrategyDetails.getSecName());
                // Every item gets the same weight of 1.0.
                item.setWeight(1.0);
                item.getMarket().setRaw(algoStrategyDetails.getMarket());
                // The buy flag chooses one of two raw side codes.
                item.getBs().setRaw(algoStrategyDetails.isBuy() ? "49" : "50");
                item.setCount((long) (algoStrategyDetails.getOrderVol() - algoStrategyDetails.getDeal()));
                item.setPrice(algoStrategyDetails.getPriceLmt());
                item.setSecurityType(algoStrategyDetails.getSecType());
                items.add(item);
            }

            // 没有未成交的成分股时不生成临时篮子
            if (items.isEmpty()) {
                alert.alert(AlertType.WARNING, "\u8be5\u7bee\u5b50\u5df2\u5168\u90e8\u6210\u4ea4");
                return;
            }
            // 构建并发送对象
            MEvent mEvent = new MEvent();
            mEvent.setObj(basket);
            // The basket is handed off through the event service; whoever subscribes to
            // ADD_TEMP_BASKET takes it from here.
            es.sendEvent(MxTopic.ADD_TEMP_BASKET, mEvent);
            // 成功提示
            alert.alert(AlertType.INFORMATION, "\u751f\u6210\u7bee\u5b50" + basket.getName() + "\u6210\u529f");
        } catch (MException e) {
            // Only MException is caught here, which covers a failed detail query.
            alert.alert(AlertType.ERROR, "\u67e5\u8be2\u7b97\u6cd5\u6267\u884c\u8fdb\u5ea6\u51fa\u9519" + e);
        }
    }

    /**
     * Builds a new box on each call. The buttons capture this row's order, so their actions always
     * act on that row.
     */
    private ReadOnlyObjectWrapper<Object> setOperate(AlgoBaseOrder order) {
        HBox box = new HBox();
        box.setSpacing(10);
        box.setAlignment(Pos.CENTER);
        Button cancel = new Button("\u64a4\u5355");
        Button update = new Button("\u64a4\u6539");
        Button param = new Button("\u7b97\u6cd5\u53c2\u6570");
        Button detail = new Button("\u7b97\u6cd5\u8be6\u60c5");
        Button evaluate = new Button("\u7b97\u6cd5\u8bc4\u4ef7");
        // This tests whether the raw status is a substring of "235", so "2", "3" and "5" count as
        // matches. For those statuses cancel and update are hidden and get no action.
        if (!"235".contains(order.getStatus().getRaw())) {
            cancel.setOnAction(evt -> cancel(order));
            update.setOnAction(evt -> update(order));
            // Update stays visible only when StringUtils.isApama accepts the raw type.
            if (!StringUtils.isApama(order.getType().getRaw())) {
                update.setVisible(false);
            }
        } else {
            cancel.setVisible(false);
            update.setVisible(false);
        }
        cancel.getStyleClass().add("btnOperation");
        update.getStyleClass().add("btnOperation");
        param.getStyleClass().add("btnOperation");
        detail.getStyleClass().add("btnOperation");
        evaluate.getStyleClass().add("btnOperation");

        // The cancel and update buttons get the "short" pseudo class on top of the shared style
        // class.
        cancel.pseudoClassStateChanged(PseudoClass.getPseudoClass("short"), true);
        update.pseudoClassStateChanged(PseudoClass.getPseudoClass("short"), true);

        param.setOnAction(evt -> lookOver(order));
        detail.setOnAction(evt -> algoDetail(order));
        evaluate.setOnAction(evt -> algoEvaluate(order));
        // Cancel and update are added only with the matching permission, but they are still added
        // while hidden. The child order is cancel, update, parameters, detail, evaluation.
        if (cancelAuthorized) {
            box.getChildren().add(cancel);
        }

        if (updateAuthorized) {
            box.getChildren().add(update);
        }

        box.getChildren().addAll(param, detail);

        // 类型17不显示算法评价
        String raw = order.getType().getRaw();
        // Type 17 also sends the parameter button to the position-adjustment dialog in
        // isStartegyDialog.
        if (!"17".equals(raw)) {
            box.getChildren().add(evaluate);
        }
        return new ReadOnlyObjectWrapper<>(box);
    }

    private void cancel(AlgoBaseOrder order) {
        // Selecting the row first keeps the highlighted row in step with the confirmation the user
        // sees.
        tableBase.getSelectionModel().select(order);
        if (alert.alert(AlertType.CONFIRMATION, "\u7ec8\u6b62\u7b97\u6cd5\uff0c\u5e76\u64a4\u9500\u8be5\u7b97\u6cd5\u7684\u672a\u5b8c\u6210\u59d4\u6258\uff1f")) {
            try {
                // Mise types are cancelled through miseMng by sub account and base id; all other
                // types go through the trade model.
                if (AlgoMiseMng.isMise(order.getType().getRaw())) {
                    miseMng.miseCancelOrder(order.getSubAcct(), order.getBaseId());
                } else {
                    tradeModel.cancelOrder(order);
                }
                alert.alert(AlertType.INFORMATION, "\u7b97\u6cd5\u8ba2\u5355[" + order.getId() + "]\uff0c\u64a4\u9500\u6210\u529f\uff01");
            } catch (MException e) {
                String msg = e.getMessage();
                // One known server message is swapped for a longer text before it is shown; any
                // other message is shown unchanged.
                if ("\u4f20\u5165\u7684\u8ba2\u5355\u7f16\u53f7\u65e0\u6548".equals(msg)) {
                    msg = "\u4f20\u5165\u7684\u8ba2\u5355\u7f16\u53f7\u65e0\u6548\uff01\uff08\u5982\u5df2\u63d0\u4ea4\uff0c\u8bf7\u7b49\u5f85\u7ed3\u679c\uff09";
                }
                alert.alert(AlertType.ERROR, msg);
                logger.error(e, e);
            }
            // Runs after success or failure, but only when the user confirmed.
            refresh();
        }
    }

    private void update(AlgoBaseOrder order) {
        tableBase.getSelectionModel().select(order);
        MEvent event = new MEvent();
        try {
            // Loads details into the order. The ALGO_UPDATE event is sent with the order even when
            // this call throws.
            tradeModel.getOrderDetails(order);
        } catch (MException e) {
            e.printStackTrace();
            logger.error(e.getMessage(), e);
            alert.alert(AlertType.ERROR, e.getMessage());
        }
        event.setObj(order);
        es.sendEvent(MxTopic.ALGO_UPDATE, event);
    }

    /**
     * 部件参数查看
     *
     * @param order
     */
    private void lookOver(AlgoBaseOrder order) {
        // Type 17 orders get their own dialog and stop here.
        if (isStartegyDialog(order)) { return; }
        tableBase.getSelectionModel().select(order);
        MEvent event = new MEvent();
        try {
            // Unlike update, the dialog event is sent only if loading the details succeeds.
            tradeModel.getOrderDetails(order);
            event.setObj(order);
            es.sendEvent(MxTopic.ALGO_DIALOG, event);
        } catch (MException e) {
            logger.error(e.getMessage(), e);
            alert.alert(AlertType.ERROR, e.getMessage());
        }
    }

    /**
     * 调仓策略对话框
     */
    private boolean isStartegyDialog(AlgoBaseOrder order) {
        // Returns false for any type other than 17. For 17 it shows the parameter dialog with its
        // OK button relabelled, then returns true.
        String type = order.getType().getRaw();
        if (!type.equals("17")) { return false; }
        AdjPositionParamDialog adj = of.create(AdjPositionParamDialog.class);
        adj.setStrategy(order);
        MxDialog dialog = df.create(adj, "\u53c2\u6570");
        dialog.setBtnText(ButtonType.OK, "\u5173\u95ed");
        dialog.launch();
        ButtonType type2 = ButtonType.OK;
        return true;
    }

    /**
     * 算法详情按钮.
     *
     * @param order
     */
    protected void algoDetail(AlgoBaseOrder order) {
        tableBase.getSelectionModel().select(order);

        // The order is passed in through a static setter before the dialog instance is created.
        AlgoDetailDialog.setBase(order);
        AlgoDetailDialog query = of.create(AlgoDetailDialog.class);
        MxDialog dialog = df.create(query, "\u7b97\u6cd5\u8be6\u60c5");
        dialog.launch();
    }

    /**
     * 算法评价按钮
     */
    protected void algoEvaluate(AlgoBaseOrder order) {
        // 先查询订单详情，再用结果查询算法评价
        try {
            // A failure is reported, but the method goes on with whatever the order already holds.
            tradeModel.getOrderDetails(order);
        } catch (MException e) {
            e.printStackTrace();
            logger.error(e.getMessage(), e);
            alert.alert(AlertType.ERROR, e.getMessage());
        }

        String code = order.getCode();
        String market = order.getMarket();
        // These defaults come from the order's algorithm parameters. For mise types they are
        // replaced by the constituent the user picks.
        String fundAcctId = order.getAlgoParam().getFundAccId();
        String secAcctId = order.getAlgoParam().getSecAccId();
        String subFundId = "";
        String subSecId = "";

        AlgoStrategyDetails details = null;
        if (AlgoMiseMng.isMise(order.getType().getRaw())) {
            details = basketAlgoEvaluate(order);
            // Leaves without opening the evaluation when the user does not confirm a constituent.
            if (details == null) { return; }

            code = details.getSecId();
            market = details.getMarket();
            fundAcctId = details.getFundAccntId();
            secAcctId = details.getSecAccntId();
            subFundId = details.getSubFundId();
            subSecId = details.getSubSecId();
        }

        // The ten placeholders are filled in order from the arguments below; slot is fixed at 64.
        // For non-mise orders the sub-account values stay empty.
        String format = "/algo-evaluate?algoOid=%s&date=%s&secCode=%s&mkt=%s&slot=64&begin=%s&end=%s&fundAcct=%s&secAcct=%s&subFundAcct=%s&subSecAcct=%s";
        SettingDialog sd = of.create(SettingDialog.class);
        String url = String.format(format, order.getBaseId(), order.getOrderDate(), code,
                market, order.getOrderStartTime(), order.getOrderEndTime(),
                fundAcctId, secAcctId, subFundId, subSecId);
        sd.setUrl(url);
        logger.debug(order.getBaseId() + " : " + url);

        MxWebDialog dialog = df.createWeb(sd, "\u7b97\u6cd5\u8bc4\u4ef7", 1200, 600);
        dialog.launch();
        // The browser is disposed once launch returns.
        dialog.disposeBrowser();
    }


    /**
     * 拆分篮子的算法评价 选择成份股
     */
    private AlgoStrategyDetails basketAlgoEvaluate(AlgoBaseOrder order) {
        // The order is handed over through a static field before the dialog is created.
        BasketAlgoEvaluateDialog.baseOrder = order;
        BasketAlgoEvaluateDialog deatil = of.create(BasketAlgoEvaluateDialog.class);
        MxDialog dialog = df.create(deatil, "\u8bf7\u9009\u62e9\u6210\u5206\u80a1");
        ButtonType btnType = dialog.launch();
        // Only an OK result returns the selected constituent; any other button returns null.
        if (btnType == ButtonType.OK) { return deatil.getSelectedItem(); }
        return null;
    }

    public class StatusCell<T> extends TableCell<T, MxNode> {

        /**
         * One label is reused for every item that this cell shows.
         */
        private Label label = new Label();

        public StatusCell() {
            label.getStyleClass().add("priceTag");
        }

        @Override
        public void updateItem(MxNode node, boolean empty) {
            try {
                // Clears the graphic so a reused cell does not show an old status.
                if (node == null || empty) {
                    setGraphic(null);
                    return;
                }
                String raw = node.getRaw();
                if (raw == null || raw.trim().isEmpty()) {
                    return;
                }
                label.setText(node.getValue());
                // Raw statuses "2", "5" and "999" get the rise style in bold. All others get the
                // even style with the inline style reset, which a reused cell needs.
                if (raw.equals("2") || raw.equals("5") || raw.equals("999")) {
                    CssUtils.makeRise(label);
                    label.setStyle("-fx-font-weight: bold;");
                } else {
                    CssUtils.makeEven(label);
                    label.setStyle("");
                }
                setGraphic(label);
            } catch (Exception e) {
                // Any rendering failure is logged at info level, and the cell keeps its last
                // content.
                logger.info(e.getMessage(), e);
            }
        }

    }

}
