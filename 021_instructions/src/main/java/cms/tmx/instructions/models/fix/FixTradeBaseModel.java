/*
 * Backs an order-entry panel: JavaFX properties hold the security, side, price, protected price,
 * count and money, and option nodes hold the chosen strategies; changes to them drive account
 * allocation on an injected FixTradeAccountDistributionModel. init binds the tree's security,
 * side, money and percent to these properties and adds listeners, so a change runs the matching
 * on…Change handler, most of which end in calCountDistribution, where allocateCount spreads the
 * count and, under some strategies, writes the total back. onSecChange is the entry point after a
 * new security is loaded into mktItem. getEntrustList feeds the two submit methods, and
 * getOrderAdvices feeds submitAdvice, which also needs a template per investor in
 * workFlowAccountMap. Two event-bus handlers, subscribed in init, cancel or replace lists of
 * orders and report counts back on the event.
 */
package cms.tmx.instructions.models.fix;

import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.data.websocket.MarketDataModel;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.Result;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.entity.trade.NewCcsSingleEntrust;
import cms.tmx.entity.trade.instruction.InstructionSubmitResult;
import cms.tmx.entity.trade.instruction.ObSimpleInstruction;
import cms.tmx.entity.web.workflow.Node;
import cms.tmx.entity.web.workflow.TaskLog;
import cms.tmx.entity.web.workflow.WorkflowOptEnum;
import cms.tmx.entity.web.workflow.WorkflowTask;
import cms.tmx.entity.web.workflow.WorkflowTemplate;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.OpStatus;
import cms.tmx.http.api.strategy.api.TradeServiceNewApi;
import cms.tmx.http.api.strategy.dto.MatchType;
import cms.tmx.http.api.strategy.dto.NewOrderCancelRequest;
import cms.tmx.http.api.strategy.dto.OrdType;
import cms.tmx.http.api.strategy.dto.Order;
import cms.tmx.http.api.strategy.dto.Side;
import cms.tmx.http.base.AccntLevel;
import cms.tmx.http.base.AccountId;
import cms.tmx.http.instruction.api.InstructionServiceApi;
import cms.tmx.http.instruction.dto.AccntSecInfo;
import cms.tmx.http.instruction.dto.ExecTask;
import cms.tmx.http.instruction.dto.ExecuteTaskReq;
import cms.tmx.http.instruction.dto.Instruction;
import cms.tmx.http.instruction.dto.NewInstructionReq;
import cms.tmx.http.instruction.dto.SimpleDetail;
import cms.tmx.http.instruction.dto.TaskArgument;
import cms.tmx.http.query.TimeInForce;
import cms.tmx.javafx.MxNode;
import cms.tmx.manage.IAccountService;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.trade.models.CcsEntrustSplitModel;
import cms.tmx.utils.MarketUtils;
import cms.tmx.web.api.workflow.WorkflowTemplateApi;

import cmx.tmx.data.IRefDataMng;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.TreeItem;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class FixTradeBaseModel {

    private StringProperty security = new SimpleStringProperty("");
    private StringProperty name = new SimpleStringProperty("");
    /**
     * Setting this flips the side and, through the listener added in init, runs onBsChange;
     * getEntrustList and getOrderAdvices also read it directly.
     */
    public BooleanProperty buy = new SimpleBooleanProperty(true);
    /**
     * Order price for the limit, bid-ask and after-hours types; under the market type (priceStg
     * raw "49") the count formulas use priceProtected instead.
     */
    private DoubleProperty price = new SimpleDoubleProperty();
    /**
     * Price used under the market type: onPriceChange, onMoneyChange and count strategy "5" divide
     * by it when isMktPrice is true, and getEntrustList sends it as the market order's price.
     */
    private DoubleProperty priceProtected = new SimpleDoubleProperty();
    /**
     * Total quantity; a write fires onCountChange only when the value differs, which ends the
     * count → allocate → setCount cycle once allocation returns the same total.
     */
    private LongProperty count = new SimpleLongProperty();
    private ObjectProperty<MxNode> priceStg = new SimpleObjectProperty<>();
    private ObjectProperty<MxNode> countStg = new SimpleObjectProperty<>();
    private ObjectProperty<MxNode> distStg = new SimpleObjectProperty<>();
    private ObjectProperty<MxNode> accFilterStg = new SimpleObjectProperty<>();
    /**
     * Percentage entered for the table; init binds the tree's percent to one hundredth of it, e.g.
     * 25 becomes 0.25.
     */
    private DoubleProperty countPer = new SimpleDoubleProperty();
    /**
     * Amount turned into a count by (long)(money / price) / unit * unit / conversion, used by
     * count strategy "5" and by onMoneyChange.
     */
    private DoubleProperty money = new SimpleDoubleProperty();
    private BooleanProperty autoSlice = new SimpleBooleanProperty(false);
    private LongProperty sliceSize = new SimpleLongProperty();
    /**
     * Read by the second submit for the side of each task argument; it is replaced only through
     * setInstruction.
     */
    private ObSimpleInstruction instruction = new ObSimpleInstruction();
    private ObjectProperty<MxNode> priceTypeLimitedStg = new SimpleObjectProperty<>();
    private ObjectProperty<MxNode> priceTypeMktStg = new SimpleObjectProperty<>();
    // 盘口价格
    private ObjectProperty<MxNode> priceTypeBidAskStg = new SimpleObjectProperty<>();
    // 盘后交易
    private ObjectProperty<MxNode> priceTypeAfterHours = new SimpleObjectProperty<>();
    // 是否可更改
    private SimpleBooleanProperty canModify = new SimpleBooleanProperty(false);
    // 初始数量单位
    private final int INIT_UNIT =100;


    private static final Logger logger =
            LogManager.getLogger(FixTradeBaseModel.class);


    /**
     * Creates the MxNode option sets in init and each NewCcsSingleEntrust in createEntrust.
     */
    @Inject
    private MObjFactory of;

    /* model */
    /** 市场信息 */
    protected MarketItem mktItem;

    @Inject
    private MarketDataModel mktMng;

    @Inject
    protected IRefDataMng refMng;

    /**
     * Used by submitAdvice and newInstruction to create instructions; insApi, of the same type,
     * executes tasks in the second submit.
     */
    @Inject
    private InstructionServiceApi newInsApi;

    /**
     * Searched by cancel for the fund account whose cash account id matches the reported order.
     */
    @Inject
    private CcsAccountMap accntMap;
    /**
     * Tree holding the per-account counts, can-buy and can-sell figures, unit and conversion; most
     * logic here delegates to it.
     */
    @Inject
    protected FixTradeAccountDistributionModel accTreeModel;
    @Inject
    protected CcsEntrustSplitModel entrustSplit;
    @Inject
    protected IAccountService accountService;

    @Inject
    private TradeServiceNewApi apiNew;
    @Inject
    private InstructionServiceApi insApi;

    @Inject
    private MEventService es;
    @Inject
    private HttpBaseApi baseApi;

    /**
     * Builds a cancel request from a reported order. The order's own Instrument object receives
     * its market group and is reused in the request. The quantity goes through BigDecimal and
     * intValue, so any fraction is dropped. Because the report lacks parent and counter ids, the
     * fund account is found by matching getNewCashAccntId against the order's cash account id; if
     * no key matches, parentId and counterId are read from a new, empty CcsFundAccount.
     */
    public void cancel(Order singleOrder) throws MException {
        NewOrderCancelRequest order = new NewOrderCancelRequest();
        order.setOpUser(baseApi.getHttpOpUser());
        Instrument instrument = singleOrder.getInstrument();
        instrument.setMarketGroup(MarketUtils.getMarketGroup(instrument.getMarket()));
        order.setInstrument(instrument);
        order.setOrderId(singleOrder.getOrderId());
        order.setOrderQty(new BigDecimal(singleOrder.getOrderQty()).intValue());
        CcsFundAccount account = new CcsFundAccount();
        for(CcsFundAccount acc :accntMap.getAccountMap().keySet()) {
            if (acc.getNewCashAccntId().equals(singleOrder.getExtAccntId().getCashAccntId())) {
                // 获取子母信息，回报中无该信息
                account = acc;
                break;
            }
        }
        order.setAccount(account.getParentId());
        order.setTradePlatformId(account.getCounterId());
        apiNew.newCancelOrder(order);
    }

    public void cancelReplaceOrderSingle(Order order) throws MException {

    }

    /**
     * Handles FIX_CANCEL_AND_ORDER events whose payload is a List; other payloads are ignored, as
     * are non-Order elements. Each Order goes to cancelReplaceOrderSingle, except one with a new
     * price of zero or less and ord type value "50", which fails with code 999997. Counts and
     * failure text are put on the event after each Order, so after the loop they cover the whole
     * list; a list without any Order puts no keys at all.
     */
    private MEventHandler cancelAndOrder = event -> {
        Object object = event.getObj();
        if (!(object instanceof List<?>)) return;
        List<?> list = (List<?>) event.getObj();
        int countSuc = 0;
        int countFailed = 0;
        StringBuilder failMessage = new StringBuilder();
        for (Object obj : list) {
            if (obj instanceof Order) {
                Order order = Order.class.cast(obj);
                try {
                    if (order.getNewPrice() <= 0 && ("50".equals(order.getOrdType().getValue()))) {
                        throw new MException(999997, "动态行情为空");
                    }

                    cancelReplaceOrderSingle(order);
                    countSuc++;
                } catch (Exception | MException e) {
                    countFailed++;
                    logger.error("撤单失败", e);
                    failMessage.append(order.getOrderId() + e.getMessage() + "\n");
                }
                event.put(MxDict.SUC_COUNT, countSuc);
                event.put(MxDict.FAIL_COUNT, countFailed);
                event.put(MxDict.FAIL_MESSAGE, failMessage);
            }
        }
    };
    /**
     * Same shape as cancelAndOrder but calls cancel for each Order. Only MException is caught, so
     * a runtime exception from one order ends the handler, leaving the keys as they were put for
     * the earlier orders.
     */
    private MEventHandler cancelOrder = event -> {
        Object object = event.getObj();
        if (!(object instanceof List<?>)) return;
        List<?> list = (List<?>) event.getObj();
        int countSuc = 0;
        int countFailed = 0;
        StringBuilder failMessage = new StringBuilder();
        for (Object obj : list) {
            if (obj instanceof Order) {
                Order order = Order.class.cast(obj);
                try {
                    cancel(order);
                    countSuc++;
                } catch (MException e) {
                    countFailed++;
                    logger.error("撤单失败", e);
                    failMessage.append(order.getOrderId() + e.getMessage() + "\n");
                }
                event.put(MxDict.SUC_COUNT, countSuc);
                event.put(MxDict.FAIL_COUNT, countFailed);
                event.put(MxDict.FAIL_MESSAGE, failMessage);
            }
        }
    };

    @Inject
    private WorkflowTemplateApi workflowApi;
    private void initAfterHoursType(MxNode node) {
            setPriceTypeAfterHours(node);
    }

    /**
     * True when the security has a valid ref item whose code starts with "688".
     */
    public boolean isStar() {
        if (mktItem.isValidRef() && mktItem.getRefItem().getCode().startsWith("688")) {
            return true;
        }
        return false;
    }

    /**
     * Refreshes everything that depends on the security in mktItem. Repo status goes to the tree
     * first. The name is updated only if the ref item is not marked stopped, so a stopped security
     * keeps the previous name. Accounts are refiltered, then the price, market-price and unit
     * settings are adjusted before the price is recomputed, so that the counts the price listener
     * derives use the new unit.
     */
    public void onSecChange() {
        accTreeModel.setRepo(isReverseRepo());

        mktMng.dye(mktItem);
        if(!mktItem.getRefItem().isStopFlag())
        setName(mktItem.getRefItem().getName());

        filterAcc();
        // changePriceStg sets back the same node object, and JavaFX fires no listener when the
        // reference is unchanged; that is why setMktPrice and setBidAskPrice are called directly
        // below.
        changePriceStg();
        changeMarketPriceType();
        changeQuantityUnit();//修改单位
        setMktPrice();
        setBidAskPrice();
    }

    public final MarketItem getMI() {
        return mktItem;
    }

    /**
     * Passes the selected distribution mode to the tree and reallocates the current count under
     * it.
     */
    private void onDistStgChange() {
        accTreeModel.setDistStg(getDistStg().getRaw());
        calCountDistribution();
    }

    /**
     * Strategy "5" derives the count from money instead of allocating, and a zero price gives 0.
     * Example with unit 100 and conversion 1: money 10000 at price 30 gives (long)333.33 = 333,
     * then 333 / 100 * 100 = 300, so the count is 300. Every other strategy reallocates the
     * existing count.
     */
    private void onCountStgChange() {
        accTreeModel.setCountStg(getCountStg().getRaw());
        if (getCountStg().getRaw().equals("5")) {
            if (isMktPrice()) {
                setCount(getPriceProtected() != 0 ? (long) (getMoney() / getPriceProtected()) / getUnit() * getUnit() / getCvt() : 0);
            }else {
                setCount(getPrice() != 0 ? (long) (getMoney() / getPrice()) / getUnit() * getUnit() / getCvt() : 0);
            }
            return;
        }
        calCountDistribution();
    }

    /**
     * The root row gets the new total first. A count of 0 clears every row's count and skips
     * allocation. Otherwise the count is allocated, and when the tree is not active and its
     * instruct type is "3", allocateCount runs a second time.
     */
    private void onCountChange() {
        accTreeModel.getRoot().getValue().setCount(getCount());
        if (getCount() == 0) {
            accTreeModel.clearCount(accTreeModel.getRoot());
            return;
        }
        calCountDistribution();
        if (!accTreeModel.isActive() && accTreeModel.getInstructType().equals("3"))
            accTreeModel.allocateCount();
    }

    /**
     * Acts only under the bid-ask type. A positive gear n reads getBuyPrice(n-1) and walks down
     * toward index 0 until a positive price appears; a negative gear does the same with
     * getSellPrice at |n|. Example: gear 3 with buy prices 0.0, 0.0 and 10.5 at indexes 2, 1 and 0
     * gives 10.5. Gear 0, a gear beyond 10, or no positive level falls back to getNowPrice, or to
     * getClosePrice when that is 0.
     */
    public void setBidAskPrice() {
        if(!isBidAskPrice())
            return;
        int raw = Integer.parseInt(getPriceTypeBidAskStg().getRaw());
        double price = 0;
        if(raw >0){
            while(price <= 0 && raw >0 && raw <=10){
                 price = mktItem.getBuyPrice(raw-1);
                 raw--;
            }
        }

        // Reached only for negative gears, because the positive loop leaves raw at 0 or above.
        if(raw <0){
           raw  = Math.abs(raw);
            while(price <= 0 && raw >0 && raw <=10){
                price = mktItem.getSellPrice(raw-1);
                raw--;
            }
        }
        if(price <=0){
            price= mktItem.getNowPrice() == 0?mktItem.getClosePrice():mktItem.getNowPrice();
        }

        setPrice(price);
    }

    /**
     * Does nothing unless the market type is selected; then the price ends equal to
     * priceProtected, after first being set to the up or down limit by side when the ref is valid.
     */
    public void setMktPrice() {
        if (isMktPrice() && isValidRef())
            setPrice(isBuy() ? mktItem.getUpLimitPrice() : mktItem.getDownLimitPrice());
        if(isMktPrice())
        setPrice(getPriceProtected());
    }
    /**
     * Picks the price for the new price type: market with a valid ref uses setMktPrice, bid-ask
     * uses setBidAskPrice, and every other case, including market without a valid ref, resets the
     * price to 0. It first passes the count strategy to the tree.
     */
    private void onPriceStgChange() {
        accTreeModel.setCountStg(getCountStg().getRaw());
        if (isMktPrice() && isValidRef())
            setMktPrice();
        else if (isBidAskPrice()) {
            setBidAskPrice();
        } else {
            setPrice(0.0);
        }

    }

    /**
     * Posts its work to the JavaFX thread with Platform.runLater, so it runs after the setter
     * returns and reads the values current at that time. The tree gets the protected price under
     * the market type and the plain price otherwise.
     */
    public void onPriceChange() {
        Platform.runLater(() -> {

            if (isMktPrice())
                accTreeModel.setPrice(getPriceProtected());
            else
                accTreeModel.setPrice(getPrice());
            filterAcc();
            // Strategies "4" and "1" keep their counts; only the can-buy figures are refreshed for
            // the new price.
            if (isCountOrSell()) {
                accTreeModel.calCanBuy();
                return;
            }

            // 买入清除价格
            boolean clear = false;
            // Decides whether counts and can-buy figures are wiped: the market type tests the
            // protected price, the others test the plain price.
            if (isMktPrice())
                clear = getPriceProtected() == 0.0;
            else
                clear = getPrice() == 0.0 && !isUnlimited();

            if (clear) {
                accTreeModel.clearCount(accTreeModel.getRoot());
                accTreeModel.clearCanBuy(accTreeModel.getRoot());
                return;
            }
            if (getCountStg().getRaw().equals("5")) {
                // This divides by accTreeModel's price, which was set just above to either the
                // protected or the plain price. A zero price passes the clear check only under
                // limit type "3" and gives a count of 0.
                setCount(accTreeModel.getPrice() != 0 ? (long) (getMoney() / accTreeModel.getPrice()) / getUnit() * getUnit() / getCvt() : 0);
                return;
            }
            calCountDistribution();
        });
    }

    /**
     * Applies the same money-to-count formula as strategy "5" on every money change, whatever the
     * strategy; when the price in use is 0 the count is left as it was rather than set to 0.
     */
    private void onMoneyChange() {
        if (isMktPrice()) {
            if (getPriceProtected() != 0)
                setCount((long) (getMoney() / getPriceProtected()) / getUnit() * getUnit() / getCvt());
        } else {
            if (getPrice() != 0)
                setCount((long) (getMoney() / getPrice()) / getUnit() * getUnit() / getCvt());
        }

    }

    /**
     * The tree's percent is bound to countPer, so it already yields the new fraction when this
     * reallocates.
     */
    private void onCountPerChange() {
        calCountDistribution();
    }

    /**
     * Applies the filter mode, then resets the tree's custom securities-account count to its
     * effective count under that filter.
     */
    private void onAccFilterStgChange() {
        accTreeModel.setAccFilterStg(getAccFilterStg().getRaw());
        accTreeModel.setCustomSecAccCount(accTreeModel.getEffectiveSecAccCount());
    }

    /**
     * Without a valid ref all counts are cleared. Otherwise allocateCount spreads the count and
     * returns the allocated total; under strategies "2", "3" and "4" that total becomes the count,
     * and if it differs, onCountChange allocates again until the totals agree.
     */
    protected void calCountDistribution() {
        if (!isValidRef()) {
            accTreeModel.clearCount(accTreeModel.getRoot());
            return;
        }
        long total = accTreeModel.allocateCount();
        if (setCaledCount())
            setCount(total);
    }

    /**
     * @Description 过滤账户
     */
    public void filterAcc() {
        // Without a valid ref the tree loses its ref item and its can-buy and can-sell figures
        // before filtering, so no account keeps figures from the previous security.
        if (!isValidRef()) {
            // 证券信息不齐全
            accTreeModel.setRefItem(null);
            accTreeModel.clearCanBuySell(accTreeModel.getRoot());
            accTreeModel.filterAcc();
            return;
        }
        accTreeModel.setRefItem(getValidRef());
        // 过滤账户
        accTreeModel.calAccountCanBuy();
        accTreeModel.calAccountCanSell();
        accTreeModel.filterAcc();
    }

    /**
     * @Description 将股票的最小交易单位设为数量最小单位
     **/
    protected void changeQuantityUnit() {
        // A valid ref takes the security's buy unit and resets the conversion; otherwise the unit
        // falls back to INIT_UNIT (100) and the conversion keeps its previous value.
        if (isValidRef()) {
            int unit = mktItem.getRefItem().getBuyUnit();
            accTreeModel.setUnit(unit);
            setCvt();
        } else {
           accTreeModel.setUnit(INIT_UNIT);
        }
    }

    public BooleanProperty buyProperty() {
        return buy;
    }

    public boolean isBuy() {
        return buyProperty().get();
    }

    public void setBuy(boolean buy) {
        buyProperty().set(buy);
    }

    public ObjectProperty<MxNode> countStgProperty() {
        return countStg;
    }

    public MxNode getCountStg() {
        return countStgProperty().get();
    }

    public void setCountStg(MxNode countStg) {
        countStgProperty().set(countStg);
    }

    /**
     * Sends one new single order per entrust from getEntrustList; each outcome is counted in the
     * Result, and each failure adds its code and message to the reason text without stopping the
     * rest. synchronized keeps two submissions on this model from interleaving.
     */
    public synchronized Result submit(TreeItem<CcsAccountDistribution> root) {
        Result result = new Result();
        List<NewCcsSingleEntrust> enList = getEntrustList(true);
        for (NewCcsSingleEntrust en : enList) {
            try {
                en.newOrderSingle();
                result.operate(true);
            } catch (MException e) {
                result.operate(false);
                result.getReason().append("\n提交错误：" + e.getCode() + "：" + e.getMessage());
                logger.error("新三板委托提交出错" + e.getCode() + e.getMessage(), e);
            }
        }
        return result;

    }

    /**
     * Executes ins once per entrust, each in its own ExecuteTaskReq with one task and one argument
     * built from the entrust's accounts, quantity and price and the instruction's instrument. The
     * log is recorded after each successful execution, so n entrusts record n logs; an MException
     * from recordLog counts that entrust as failed even though its task was sent.
     */
    public synchronized Result submit(TreeItem<CcsAccountDistribution> root, ObSimpleInstruction ins)   {
        Result result = new Result();
        List<NewCcsSingleEntrust> enList = getEntrustList(true);
        for (NewCcsSingleEntrust en : enList) {
            try {
                ExecuteTaskReq req = new ExecuteTaskReq();
                ExecTask execTask = new ExecTask();
                req.setInstructionId(ins.getId());
                execTask.setInstructionId(ins.getId());
                TaskArgument taskArg=new TaskArgument();
                taskArg.setAccntLevel(AccntLevel.ACCNT_LEVEL_EXT);
                taskArg.setType("type.googleapis.com/proto.instruction.TaskArgument");
                AccountId accountId=new AccountId();
                accountId.setCashAccntId(en.getAcc());
                accountId.setSecAccntId(en.getSecAccount().getNewSecAccntId());
                taskArg.setAccountId(accountId);
                Instrument instrument=ins.getOrderDetail().getInstrument();
                taskArg.setInstrument(instrument);
                taskArg.setOrderQty(en.getQuantity());
                taskArg.setPrice(en.getPrice());
                execTask.setArgument(Arrays.asList(taskArg));
                // Setting the side after the argument is wrapped still reaches the request,
                // because the list holds this same TaskArgument; the side is read from the
                // instruction field, not from ins.
                taskArg.setSide(Side.get(instruction.getSide()));
                req.getTask().add(execTask);
                insApi.execInstructionTask(req);

                recordLog(ins);

                result.operate(true);
            }  catch (MException e) {
                result.operate(false);
                result.getReason().append("\n执行错误：" + e.getCode() + "：" + e.getMessage());
                logger.error("新三板指令执行出错" + e.getCode() + e.getMessage(), e);
            }
        }
        return result;
    }

    // 执行指令后记录日志
    private void recordLog(ObSimpleInstruction ins) throws MException {
        // Looks only at the first workflow task: if its node permits neither execute action,
        // nothing is logged; otherwise its node id and name go into the log. With no workflow
        // tasks the log is still recorded, without node fields.
        TaskLog log = new TaskLog();
        for (WorkflowTask workflowTask : ins.getWorkflowTasks()) {
            Node node = workflowTask.getNode();
            if(!node.getPermissibleList().contains(WorkflowOptEnum.NEW_WORKFLOW_EXECUTE.actionId)
                    && !node.getPermissibleList().contains(WorkflowOptEnum.NEW_WORKFLOW_COMMON_EXECUTE.actionId)){
                return;
            }
            log.setNodeId(node.getNodeId());
            log.setNodeName(node.getNodeName());
            break;
        }
        // 实例id
        log.setWorkflowId(ins.getEntryId());
        log.setOpUser(baseApi.getHttpOpUser().getUserId());
        log.setOperate(WorkflowOptEnum.NEW_WORKFLOW_EXECUTE.actionId);
        workflowApi.recordTaskLog(log);
    }
    /**
     * 按账户提交指令
     */
    public synchronized Result submitAdvice() throws MException {
        // Sends one new instruction per request from getOrderAdvices and counts each outcome;
        // failures add no reason text. The template map is cleared afterwards, so a later call
        // made without refilling it skips every account. Since setWorkFlowAccountMap stores the
        // caller's map, this clears the caller's map too.
        Result result = new Result();
        List<NewInstructionReq> enList = getOrderAdvices();
        for (NewInstructionReq en : enList) {
            try {
                //   提交   如果投资者设置了工作流类型 则使用指定的工作流类型
                OpStatus status = newInsApi.newInstruction(en);
                InstructionSubmitResult submitResult = new InstructionSubmitResult();
                submitResult.setInstructionId(status.getData());
                submitResult.setReason(status.getReason());
                result.operate(true);
            } catch (MException e) {
                result.operate(false);
            }
        }
        workFlowAccountMap.clear();
        return result;
    }

    /**
     * Sends one prepared request directly, without the tree or the template map.
     */
    public void newInstruction(NewInstructionReq en) throws MException {
        newInsApi.newInstruction(en);
    }

    /* 是否为盘后定价 */
    public boolean isAfterHoursPrice() {
        // Raw "99" marks after-hours pricing; isAfterHours performs the same test.
        if (getPriceStg() == null)
            return false;
        else
            return getPriceStg().is("99");
    }

    public final ObjectProperty<MxNode> distStgProperty() {
        return distStg;
    }

    public final MxNode getDistStg() {
        return distStgProperty().get();
    }

    public final void setDistStg(MxNode distStg) {
        distStgProperty().set(distStg);
    }

    public String getDirection() {
        return isBuy()?"买入" : "卖出";
    }

    public boolean isLimitPrice() {
        // Limit type is raw "50", which is also the default loaded in init.
        if (getPriceStg() == null) return false;
        return getPriceStg().is(Integer.toString(50));
    }

    /*切换市场时 新三板使用专用的市价类型*/
    protected void changeMarketPriceType(){
        // Market "NEEQ" gets the SH1 to SH4 market types with SH1 selected; every other market
        // gets the single option "0". Does nothing until init has set the market-price node.
        MxNode node = getPriceTypeMktStg();
        if(node == null)
            return;
        if(mktItem.getRefItem().getMarket().equals("NEEQ") ){
            neeqMarket(node);
        }else {
            initMarketType(node);
        }

    }

    /* 价格类型 根据连续竞价发生转化*/
    private void changePriceStg() {
        // Without continuous matching, including with an invalid ref, the options are rebuilt from
        // limit "50" plus bid-ask "0" and limit is selected. With continuous matching, market "49"
        // is added and after-hours "99" removed; if "99" was selected, the selection moves to
        // "50".
        MxNode node = getPriceStg();
        if (node == null) return;
        String old = node.getRaw();
        if (!isContinuousMatching()) {
            node.removeOthers("50");
            node.addNode("0");
            node.setRaw("50");
        } else {
            getPriceStg().addNode("49");
            node.removeNode("99");
            if(old.equals("99"))
                node.setRaw("50");

        }
        setPriceStg(node);
    }

    /**
     * Rebuilds the buy-side count strategies from "1" plus "3", "5" and "2", keeping the
     * selection, except that "4", which this set lacks, becomes "3".
     */
    protected void countStgBuy(MxNode node) {
        if (node == null) return;
        String oldNodeRaw = node.getRaw();
        node.removeOthers("1");
        node.addNode("3");
        node.addNode("5");
        node.addNode("2");
        node.setRaw(oldNodeRaw.equals("4") ? "3" : oldNodeRaw);
        setCountStg(node);
    }

    /**
     * Mirror of countStgBuy: the sell set has "4" in place of "3", and a selected "3" becomes "4".
     * Example: switching to sell with "3" selected leaves "4" selected.
     */
    protected void countStgSell(MxNode node) {
        if (node == null) return;
        String oldNodeRaw = node.getRaw();
        node.removeOthers("1");
        node.addNode("4");
        node.addNode("5");
        node.addNode("2");
        node.setRaw(oldNodeRaw.equals("3") ? "4" : oldNodeRaw);
        setCountStg(node);
    }

    /**
     * A selected "3" rebuilds the options from "1" plus "2"; otherwise "3" is only removed.
     * Neither path sets distStg, so no listener fires here.
     */
    protected void distStgBuy(MxNode node) {
        if (node.getRaw().equals("3")) {
            node.removeOthers("1");
            node.addNode("2");
        } else
            node.removeNode("3");
    }

    /**
     * Selling puts mode "3" back as an option without changing the selection.
     */
    protected void distStgSell(MxNode node) {
        node.addNode("3");
    }

    public DoubleProperty countPerProperty() {
        return countPer;
    }

    public double getCountPer() {
        return countPerProperty().get();
    }

    public void setCountPer(double countPer) {
        countPerProperty().set(countPer);
    }

    public DoubleProperty moneyProperty() {
        return money;
    }

    public double getMoney() {
        return moneyProperty().get();
    }

    public void setMoney(double money) {
        moneyProperty().set(money);
    }

    /**
     * Requires a ref item with a non-empty type; an empty type counts as not loaded.
     */
    public boolean isValidRef() {
        if (mktItem.getRefItem() == null) return false;
        if (mktItem.getRefItem().getType().isEmpty()) return false;
        return true;
    }

    /**
     * Same test as isValidRef, returning the item itself or null.
     */
    public RefItem getValidRef() {
        RefItem item = mktItem.getRefItem();
        if (item != null && !item.getType().isEmpty())
            return item;
        return null;
    }

    /**
     * @Description 数量最小单元
     * @return int
     **/
    private int getUnit() {
        // Quantities from money are rounded down to a multiple of this unit.
        return accTreeModel.getUnit();
    }
    /**
     * @Description 数量最小换算单元
     * @return int
     **/
    protected int getCvt() {
        // Divides the rounded quantity in the money-to-count formula. Example with unit 10 and
        // conversion 10: money 10000 at 99.5 gives 100, 100 / 10 * 10 = 100, then 100 / 10 = 10.
        return accTreeModel.getUnitConvert();
    }

    /**
     * 重新设置换算比例
     */
    private void setCvt() {
        // Conversion is 10 for a Shanghai bond and 1 otherwise.
        accTreeModel.setUnitConvert(isSHbond()?10:1);
    }
    /**
     * 判断是否是上海债券， 是的话1手为10个
     */
    public boolean isSHbond(){
        // True for a valid BOND or REPO type in market "XSHG", because isBond counts REPO too.
        if (!isValidRef()) return false;
        if (isBond()&&mktItem.getRefItem().getMarket().equals("XSHG"))return true;
        return false;
    }

    /**
     * True only for type "REPO"; onSecChange hands this to the tree before anything else.
     */
    public boolean isReverseRepo() {
        if (!isValidRef()) return false;
        if (getValidRef().getType().equals("REPO")) return true;
        return false;
    }

    /**
     * Requires level info to be present and the transfer method code to equal MatchType's
     * continuous matching key; an invalid ref gives false, which changePriceStg treats as
     * non-continuous.
     */
    public boolean isContinuousMatching() {
        if (!isValidRef()) return false;
        if (getValidRef().getLevelInfo() != null && MatchType.CONTINUOUS_MATCHING.getRefKey().equals(getValidRef().getTransferMethodCode()))
            return true;
        return false;
    }

    // 比较的时候 通过type
    public boolean isBond() {
        if (!isValidRef()) return false;
        if ((getValidRef().getType().equals("BOND")
                || getValidRef().getType().equals("REPO")))
            return true;
        return false;
    }
    // 比较的时候 通过type
    public boolean isStock() {
        if (!isValidRef()) return false;
        if (getValidRef().getType().equals("STOCK"))
            return true;
        return false;
    }

    /**
     * 是否为基金
     */
    public boolean isFund() {
        if (!isValidRef()) return false;

        if (getValidRef().getType().equals("FUND"))
            return true;
        return false;
    }

    /**
     * Strategies "2", "3" and "4" take the allocated total as the count; others, such as "1" and
     * "5", keep the count they have.
     */
    private boolean setCaledCount() {
        if (getCountStg().getRaw().equals("4")
                || getCountStg().getRaw().equals("3")
                || getCountStg().getRaw().equals("2"))
            return true;

        return false;
    }

    /**
     * Strategies "1" and "4" are those for which onPriceChange only refreshes can-buy figures.
     */
    protected boolean isCountOrSell() {
        if (getCountStg().getRaw().equals("4") ||
                getCountStg().getRaw().equals("1"))
            return true;

        return false;
    }

    // EVENT
    protected void onBsChange() {

        // Runs when the side flips: count, limit and distribution options are rebuilt for the new
        // side, the market type resets the price to the protected price, and accounts are
        // refiltered only while the tree is active.
        MxNode nodeCountStg = getCountStg();
        MxNode nodeDistStg = getDistStg();

        if (isBuy()) {
            countStgBuy(nodeCountStg);
            limitStgBuy(getPriceTypeLimitedStg());
            distStgBuy(nodeDistStg);
        } else {
            countStgSell(nodeCountStg);
            limitStgSell(getPriceTypeLimitedStg());
            distStgSell(nodeDistStg);
        }
        if (isMktPrice())
            setPrice(getPriceProtected());
        if (accTreeModel.isActive()) {
            filterAcc();
        }
    }

    // MODEL
    public NewCcsSingleEntrust createEntrust(String acc, String secAcc) {
        // The factory builds the entrust; only the cash and securities accounts are set here, and
        // getEntrustList fills the rest.
        NewCcsSingleEntrust entrust = of.create(NewCcsSingleEntrust.class);
        entrust.setAcc(acc);
        entrust.setSecAcc(secAcc);
        return entrust;
    }

    /**
     * Order matters. countStg, distStg and accFilterStg get their listeners before their first
     * set, so those sets run the handlers at startup; priceStg and the bid-ask node get theirs
     * only after, so their initial values trigger no price reset. Each option node is loaded with
     * a key and a default raw.
     */
    @PostConstruct
    public void init() {
        // 证券
        accTreeModel.securityProperty().bind(security);
        // Must exist before the count-strategy listener first fires below, since its handlers read
        // mktItem through isValidRef; it is not reassigned anywhere else here.
        mktItem = mktMng.createItem(10);

        // 买卖状态
        accTreeModel.buyProperty().bind(buy);
        buy.addListener((o) -> onBsChange());

        // 下单方式
        /*获取本地配置*/
        MxNode node = of.create(MxNode.class).load("trade_count_stg", "1");
        countStg.addListener((o) -> onCountStgChange());
        countStgBuy(node);

        /*默认的配置*/
        node = of.create(MxNode.class).load("acc_dist_mode", "1");
        distStgBuy(node);
        distStg.addListener(o -> onDistStgChange());
        setDistStg(node);

        /*限价？动态价？*/
        node = of.create(MxNode.class).load(MxDict.CSTR_PRICE_TYPE, "50");
        // After-hours "99" is left out of the first price option set.
        node.removeNode("99");
        setPriceStg(node);
        priceStg.addListener((o) -> onPriceStgChange());

        /*涨停价 ？ 跌停价？*/
        node = of.create(MxNode.class).load(MxDict.CSTR_PRICE_TYPE_LIMITED, "1");
        setPriceTypeLimitedStg(node);
        // limitStgBuy selects "2" whatever value was loaded.
        limitStgBuy(node);

        /*委买委卖*/
        node = of.create(MxNode.class).load("instr_handicap", "-1");
        // initPriceGear adds gears -10 to 10 to the loaded node.
        initPriceGear(node);
        setPriceTypeBidAskStg(node);
        priceTypeBidAskStg.addListener((o) -> onPriceStgChange());

        /*市价到金额 5档即成 剩余撤销  本方最优*/
        node = of.create(MxNode.class).load(MxDict.CSTR_PRICE_TYPE_MKT, "0");
        initMarketType(node);
        setPriceTypeMktStg(node);

        /*收盘价？*/
        node = of.create(MxNode.class).load(MxDict.CSTR_PRICE_TYPE_AFTER_HOURS, "1");
        // The after-hours node is stored without any listener.
        initAfterHoursType(node);

        /*是否只显示可买*/
        node = of.create(MxNode.class).load("acc_count_filter", "1");
        accFilterStg.addListener((o) -> onAccFilterStgChange());
        setAccFilterStg(node);

        // 数量
        count.addListener((o) -> onCountChange());
        // 价格
        price.addListener((o) -> onPriceChange());
        // Both price and protected price feed onPriceChange, since either may be the one in use.
        priceProtected.addListener((o) -> onPriceChange());

        // 金额
        accTreeModel.moneyProperty().bind(money);
        money.addListener((o) -> onMoneyChange());

        // 表格相关
        accTreeModel.percentProperty().bind(Bindings.multiply(0.01, countPer));
        countPer.addListener((o) -> onCountPerChange());
        // Any change the tree reports reallocates the count.
        accTreeModel.changedProperty().addListener((o) -> calCountDistribution());

        // 订阅事件
        es.subscribe(MxTopic.FIX_CANCEL_ORDER, cancelOrder);
        es.subscribe(MxTopic.FIX_CANCEL_AND_ORDER, cancelAndOrder);
    }

    // PROPERTY
    public final StringProperty securityProperty() {
        return security;
    }

    public final String getSecurity() {
        return securityProperty().get();
    }

    public final void setSecurity(String security) {
        securityProperty().set(security);
    }

    public final StringProperty nameProperty() {
        return name;
    }

    public final String getName() {
        return nameProperty().get();
    }

    public final void setName(String name) {
        nameProperty().set(name);
    }

    public DoubleProperty priceProperty() {
        return price;
    }

    public double getPrice() {
        return priceProperty().get();
    }

    public void setPrice(double price) {
        priceProperty().set(price);
    }

    public ObjectProperty<MxNode> priceStgProperty() {
        return priceStg;
    }

    public MxNode getPriceStg() {
        return priceStgProperty().get();
    }

    public void setPriceStg(MxNode priceStg) {
        priceStgProperty().set(priceStg);
    }

    public LongProperty countProperty() {
        return count;
    }

    public long getCount() {
        return countProperty().get();
    }

    public void setCount(long count) {
        countProperty().set(count);
    }

    public final ObjectProperty<MxNode> accFilterStgProperty() {
        return accFilterStg;
    }

    public final MxNode getAccFilterStg() {
        return accFilterStgProperty().get();
    }

    public final void setAccFilterStg(MxNode accFilterStg) {
        accFilterStgProperty().set(accFilterStg);
    }

    /**
     * Replaces the selection with the given securities account; setPresetPstAcct adds it without
     * clearing.
     */
    public void setPstAcct(String secAcc, String mkt) {
        accTreeModel.clearSelect();
        accTreeModel.selectSecAcc(secAcc, mkt);
    }

    public void setPresetPstAcct(String secAcc, String mkt) {
        accTreeModel.selectSecAcc(secAcc, mkt);
    }

    /**
     * Builds one entrust per selected securities account with a non-zero count under a selected
     * cash account; unselected or zero rows yield nothing, so an empty tree gives an empty list.
     * Side is "49" for buy and "50" for sell, and the security fields come from mktItem's ref
     * item.
     */
    public List<NewCcsSingleEntrust> getEntrustList(boolean isOrder) {
        List<NewCcsSingleEntrust> enList = new LinkedList<>();

        for (TreeItem<CcsAccountDistribution> acc : accTreeModel.getRoot().getChildren()
                .filtered(ad -> ad.getValue().isSelected())) {
            for (TreeItem<CcsAccountDistribution> secAcc : acc.getChildren()
                    .filtered(ad -> ad.getValue().isSelected() && ad.getValue().getCount() != 0)) {
                NewCcsSingleEntrust en = createEntrust(acc.getValue().getAcc().getNewCashAccntId(), secAcc.getValue().getSecAcc().getExtSecAccntId());
                en.setFundAccount(acc.getValue().getAcc());
                en.setSecAccount(secAcc.getValue().getSecAcc());
                en.setInvestorId(acc.getValue().getAcc().getInvestId());
                en.setInvestorSecId(secAcc.getValue().getSecAcc().getInverstorSecId());
                en.setSide(buy.get() ? "49" : "50");
                en.setQuantity(secAcc.getValue().getCount());
                en.setCanSell(secAcc.getValue().getCanSell());
                en.setMarket(mktItem.getRefItem().getMarket());
                en.setSecType(mktItem.getRefItem().getType());
                en.setLevelInfo(mktItem.getRefItem().getLevelInfo());
                en.setMatchType(mktItem.getRefItem().getTransferMethodCode());
                en.setSecSubType(mktItem.getRefItem().getSubSecurityType());
                //重新初始化价格
                en.setPrice(getPrice());
                en.setMarketIndicate("COMMON_STOCK");
                en.setApplId("800");
                en.setMarketGroup("CCS");
                // Limit "50" sends the price, replaced by the up or down limit when limit type "3"
                // is chosen and the ref is valid; bid-ask "0" is sent as type 50 with the price;
                // after-hours "99" as type 99; anything else as type 49 with the protected price
                // plus levels and time in force for SH1 to SH4.
                if ("50".equals(getPriceStg().getRaw())) {
                    en.setOrderType(50);
                    en.setPrice(getPrice());
                    if ("3".equals(this.getPriceTypeLimitedStg().getRaw())
                            && isValidRef()) {
                        en.setPrice(isBuy() ? mktItem.getUpLimitPrice() : mktItem.getDownLimitPrice());
                    }
                } else if ("0".equals(getPriceStg().getRaw())) {
                    en.setOrderType(50);
                    en.setPrice(getPrice());

                } else if ("99".equals(getPriceStg().getRaw())) {
                    en.setOrderType(99);
                    en.setPrice(getPrice());

                } else {
                    en.setOrderType(49);
                    en.setPrice(getPriceProtected());
                    // Market types other than SH1 to SH4, such as "0", set no levels or time in
                    // force here.
                    switch (getPriceTypeMktStg().getRaw()) {
                        case "SH1":
                           en.setMaxLevels(5);
                           en.setTif(66);
                           break;
                        case "SH2":
                            en.setTif(51);
                            en.setMaxLevels(5);
                            break;
                        case "SH3":
                            en.setMaxLevels(1);
                            en.setTif(48);
                            break;
                        case "SH4":
                            en.setMaxLevels(0);
                            en.setTif(48);
                            break;
                        default:
                            break;
                    }
                }
                en.setSec(mktItem.getRefItem().getCode());
                en.setSecName(mktItem.getRefItem().getName());
                enList.add(en);
            }
        }
        return enList;
    }
    /**
     * Builds one instruction request per selected cash account whose investor id has a template in
     * workFlowAccountMap; accounts without one are skipped. Each request carries the instrument
     * and one AccntSecInfo per selected securities account with a non-zero count.
     */
    public List<NewInstructionReq> getOrderAdvices() throws MException {
        List<NewInstructionReq> adviceList = new LinkedList<>();
        for (TreeItem<CcsAccountDistribution> acc : accTreeModel.getRoot().getChildren()
                .filtered(ad -> ad.getValue().isSelected())) {

            WorkflowTemplate workflowTemplate = workFlowAccountMap.get(acc.getValue().getAcc().getInvestId());
            if(workflowTemplate == null)//无法指定工作流类型 委托单即弃之
                continue;
            NewInstructionReq req = new NewInstructionReq();
            Instruction<SimpleDetail> ins = new Instruction<>();
            Instrument instrument = new Instrument();
            SimpleDetail detail = new SimpleDetail();
            // ins
            ins.setName(mktItem.getRefItem().getName());
            ins.setType("SimpleDetail");
            ins.setFlowAttrId(workflowTemplate.getInstanceId());
            ins.setProductId(acc.getValue().getAcc().getProductId());
            detail.setType("type.googleapis.com/proto.instruction.SimpleDetail");
            detail.setAccntLevel(AccntLevel.ACCNT_LEVEL_EXT);
            // instrument
            instrument.setSecurityId(mktItem.getRefItem().getCode());
            instrument.setSymbol(mktItem.getRefItem().getName());
            instrument.setMarketGroup(MarketUtils.findMarketGrp(mktItem.getRefItem().getMarket()));
            instrument.setMarket(mktItem.getRefItem().getMarket());
            instrument.setApplId("800");
            instrument.setMarketIndicator("COMMON_STOCK");
            instrument.setSecurityType(mktItem.getRefItem().getType());
            instrument.setCurrencyId("CNY");
            instrument.setSecurityGroup(mktItem.getRefItem().getLevelInfo());
            instrument.setSecuritySubType(mktItem.getRefItem().getSubSecurityType());
            // SimpleDetail
            detail.setInstrument(instrument);
            detail.setSide(buy.get() ? Side.SIDE_BUY : Side.SIDE_SELL);
            detail.setPrice(price.get());

            // Limit sends the limited raw as the price restriction, e.g. "2" gives 2, and the up
            // or down limit price under "3"; bid-ask sends the gear as plate levels, e.g. "-1"
            // gives -1; after-hours sets no order type and keeps the price set above; market uses
            // the plain price with the SH1 to SH4 settings.
            if ("50".equals(getPriceStg().getRaw())) {
                detail.setOrdType(OrdType.ORD_TYPE_LIMIT);
                detail.setPriceRestriction(Integer.valueOf(getPriceTypeLimitedStg().getRaw()));
                detail.setPrice(getPrice());
                if ("3".equals(this.getPriceTypeLimitedStg().getRaw())
                        && isValidRef()) {
                    detail.setPrice(isBuy() ? mktItem.getUpLimitPrice() : mktItem.getDownLimitPrice());
                }
            } else if ("0".equals(getPriceStg().getRaw())) {
                detail.setOrdType(OrdType.ORD_TYPE_UNDEFINED);
                detail.setPlateLevels(Integer.valueOf(getPriceTypeBidAskStg().getRaw()));
                detail.setPrice(getPrice());
            } else if (!"99".equals(getPriceStg().getRaw())) {
                detail.setOrdType(OrdType.ORD_TYPE_MARKET);
                detail.setPrice(getPrice());
                switch (getPriceTypeMktStg().getRaw()) {
                    case "SH1":
                        detail.setMaxPriceLevels(5);
                        detail.setTif(TimeInForce.TIF_GFD);
                        break;
                    case "SH2":
                        detail.setTif(TimeInForce.TIF_IOC);
                        detail.setMaxPriceLevels(5);
                        break;
                    case "SH3":
                        detail.setMaxPriceLevels(1);
                        detail.setTif(TimeInForce.TIF_DAY);
                        break;
                    case "SH4":
                        detail.setMaxPriceLevels(0);
                        detail.setTif(TimeInForce.TIF_DAY);
                        break;
                    default:
                        break;
                }
            }

            List<AccntSecInfo> list = new ArrayList<>();
            long orderQty = 0;
            for (TreeItem<CcsAccountDistribution> secAcc : acc.getChildren()
                    .filtered(ad -> ad.getValue().isSelected() && ad.getValue().getCount() != 0)) {
                AccntSecInfo accntSecInfo = new AccntSecInfo();
                AccountId accountID = new AccountId();
                accountID.setCashAccntId(acc.getValue().getAcc().getNewCashAccntId());
                accountID.setSecAccntId(secAcc.getValue().getSecAcc().getExtSecAccntId());
                // Each AccntSecInfo carries the count of its own securities account. With counts
                // 300 and 200 the entries get 300 and 200.
                orderQty = secAcc.getValue().getCount();
                accntSecInfo.setAccountId(accountID);
                accntSecInfo.setOrderQty(orderQty);
                // Amount is the quantity times the detail's final price, e.g. 300 at 12.5 gives
                // 3750.0.
                accntSecInfo.setOrderAmount(orderQty * detail.getPrice());
                list.add(accntSecInfo);
            }
            detail.setAccntSecInfo(list);
            ins.setDetail(detail);
            req.setInstruction(ins);
            adviceList.add(req);
        }
        return adviceList;
    }

    public BooleanProperty autoSliceProperty() {
        return autoSlice;
    }

    public boolean isAutoSlice() {
        return autoSliceProperty().get();
    }

    public void setAutoSlice(boolean autoSlice) {
        autoSliceProperty().set(autoSlice);
    }

    public LongProperty sliceSizeProperty() {
        return sliceSize;
    }

    public long getSliceSize() {
        return sliceSizeProperty().get();
    }

    public void setSliceSize(long sliceSize) {
        sliceSizeProperty().set(sliceSize);
    }

    /**
     * Returns a FilteredList view over the children rather than a copy.
     */
    public List<TreeItem<CcsAccountDistribution>> getSelectedItems(TreeItem<CcsAccountDistribution> tree) {
        return tree.getChildren().filtered(ad -> ad.getValue().isSelected());
    }

    /**
     * Same kind of view as getSelectedItems, also dropping rows whose count is 0.
     */
    public List<TreeItem<CcsAccountDistribution>> getNoZeroItems(TreeItem<CcsAccountDistribution> tree) {
        return tree.getChildren().filtered(ad -> ad.getValue().isSelected() && ad.getValue().getCount() != 0);
    }

    /**
     * The panel type is set before the tree is built; any failure while building is logged and not
     * rethrown.
     */
    public void create(String instructType) {
        accTreeModel.setInstructPanelType(instructType);
        try {
            accTreeModel.create();
        } catch (Exception | MException e) {
            logger.error("创建账号树出错", e);
        }
    }

    public void hide() {
        accTreeModel.removeTree();
    }

    public ObjectProperty<MxNode>  priceTypeLimitedStgProperty() {
        return priceTypeLimitedStg;
    }

    public MxNode getPriceTypeLimitedStg() {
        return priceTypeLimitedStgProperty().get();
    }

    public void setPriceTypeLimitedStg(MxNode priceTypeLimitedStg) {
        priceTypeLimitedStgProperty().set(priceTypeLimitedStg);
    }

    public ObjectProperty<MxNode> priceTypeMktStgProperty() {
        return priceTypeMktStg;
    }

    public MxNode getPriceTypeMktStg() {
        return priceTypeMktStgProperty().get();
    }

    public void setPriceTypeMktStg(MxNode priceTypeMktStg) {
        priceTypeMktStgProperty().set(priceTypeMktStg);
    }


    public ObjectProperty<MxNode> priceTypeBidAskStgProperty() {
        return priceTypeBidAskStg;
    }

    public MxNode getPriceTypeBidAskStg() {
        return priceTypeBidAskStgProperty().get();
    }

    public void setPriceTypeBidAskStg(MxNode priceTypeBidAskStg) {
        priceTypeBidAskStgProperty().set(priceTypeBidAskStg);
    }

    /**
     * Limit sub-options count only while the price type is limit; under any other type
     * isUnlimited, isSpecify, isUpLimit and isDownLimit return false.
     */
    public boolean isUnlimited() {
        if (getPriceTypeLimitedStg() == null || !isLimitPrice()) return false;
        return getPriceTypeLimitedStg().is("3");
    }

    public boolean isSpecify() {
        if (getPriceTypeLimitedStg() == null || !isLimitPrice()) return false;
        return getPriceTypeLimitedStg().is("2");
    }

    public boolean isAfterHours() {
        if (getPriceStg() == null)
            return false;
        else
            return getPriceStg().is("99");
    }

    public boolean isUpLimit() {
        if (getPriceTypeLimitedStg() == null || !isLimitPrice()) return false;
        return getPriceTypeLimitedStg().is("1");
    }
    public boolean isDownLimit() {
        if (getPriceTypeLimitedStg() == null || !isLimitPrice()) return false;
        return getPriceTypeLimitedStg().is("4");
    }

    /**
     * Buying always selects "2" from the options "2", "1" and "3", dropping any earlier choice.
     */
    private void limitStgBuy(MxNode node) {
        if (node == null) return;
        node.removeOthers("2");
        node.addNode("1");
        node.addNode("3");
        node.setRaw("2");
        setPriceTypeLimitedStg(node);
    }

    /**
     * Selling offers "2", "4" and "3" and keeps the choice, except that "1" becomes "4".
     */
    private void limitStgSell(MxNode node) {
        if (node == null) return;
        String oldNodeRaw = node.getRaw();
        node.removeOthers("2");
        node.addNode("4");
        node.addNode("3");
        node.setRaw(oldNodeRaw.equals("1") ? "4" : oldNodeRaw);
        setPriceTypeLimitedStg(node);
    }

    /** 设定盘口价格 委买委卖 */
    private void initPriceGear(MxNode node) {
        // Gives 21 gears from -10 to 10; setBidAskPrice reads positive gears as buy levels,
        // negative gears as sell levels, and 0 as the last-price fallback.
        node.removeOthers("-10");
        node.addNode("-9");
        node.addNode("-8");
        node.addNode("-7");
        node.addNode("-6");
        node.addNode("-5");
        node.addNode("-4");
        node.addNode("-3");
        node.addNode("-2");
        node.addNode("-1");
        node.addNode("0");
        node.addNode("1");
        node.addNode("2");
        node.addNode("3");
        node.addNode("4");
        node.addNode("5");
        node.addNode("6");
        node.addNode("7");
        node.addNode("8");
        node.addNode("9");
        node.addNode("10");
    }

    /**切换市场   初始化收盘价到金额市价类型*/
    private MxNode initMarketType(MxNode node) {
        // Leaves "0" as the option and the selection.
        node.addNode("0");
        node.removeOthers("0");
        node.setRaw("0");
        setPriceTypeMktStg(node);
        return node;
    }
    /** 新三板 */
    private MxNode neeqMarket(MxNode node) {
        // Ends with SH1 to SH4 as options and SH1 selected; "0" serves only as the anchor for
        // removeOthers and is then removed.
        node.addNode("0");
        node.removeOthers("0");
        node.addNode("SH1");
        node.addNode("SH2");
        node.addNode("SH3");
        node.addNode("SH4");
        node.removeNode("0");
        node.setRaw("SH1");
        setPriceTypeMktStg(node);
        return node;
    }
    /** 判断是否为市价 */
    public boolean isMktPrice() {
        // Market type is raw "49"; changePriceStg offers it only under continuous matching.
        if(getPriceStg() == null) return false;
        return getPriceStg().is("49");
    }

    /** 判断是否为盘口价格 */
    public boolean isBidAskPrice() {
        // Bid-ask type is raw "0".
        if(getPriceStg() == null) return false;
        return getPriceStg().is("0");
    }



    public final SimpleBooleanProperty canModifyProperty() {
        return canModify;
    }

    public final boolean isCanModify() {
        return canModifyProperty().get();
    }

    public final void setCanModify(final boolean canModify) {
        canModifyProperty().set(canModify);
    }

    public ObjectProperty<MxNode> priceTypeAfterHoursProperty() {
        return priceTypeAfterHours;
    }

    public MxNode getPriceTypeAfterHours() {
        return priceTypeAfterHoursProperty().get();
    }

    public void setPriceTypeAfterHours(MxNode priceTypeAfterHours) {
        this.priceTypeAfterHoursProperty().set(priceTypeAfterHours);
    }


    public DoubleProperty priceProtectedProperty() {
        return priceProtected;
    }

    public double getPriceProtected() {
        return priceProtectedProperty().get();
    }

    public void setPriceProtected(double priceProtected) {
        this.priceProtectedProperty().set(priceProtected);
    }


    public FixTradeAccountDistributionModel getAccDisModel(){
        return  accTreeModel;
    }

    /**
     * 投资者对应的工作流模板
     */
    private Map<String, WorkflowTemplate> workFlowAccountMap = new HashMap<>();

    /**
     * Keyed by investor id, as getOrderAdvices looks up getInvestId; submitAdvice clears it after
     * each run.
     */
    public Map<String, WorkflowTemplate> getWorkFlowAccountMap() {
        return workFlowAccountMap;
    }

    /**
     * Stores the reference itself, so later lookups and clears act on the caller's map.
     */
    public void setWorkFlowAccountMap(Map<String, WorkflowTemplate> workFlowAccountMap) {
        this.workFlowAccountMap = workFlowAccountMap;
    }

    public ObSimpleInstruction getInstruction() {
        return instruction;
    }

    public void setInstruction(ObSimpleInstruction instruction) {
        this.instruction = instruction;
    }
}
