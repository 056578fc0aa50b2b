/*
 * Holds the state behind an order-entry form for exchange-traded precious-metal contracts: code,
 * name, price, count, amount, and MxNode choices for price type, limit subtype, bid/ask level,
 * open/close flag, count mode and account distribution mode. init binds the security, price and
 * count into the injected account-distribution model and adds listeners that reset the price or
 * pass the distribution mode on. Orders flow in two steps: getPreOrderList turns each selected
 * account with a positive count into one or more split entrusts and stores them in orderList.
 * submit then sends those entrusts straight through TradeServiceApi, while submitAdvice and
 * submitApprove first turn the same list into OrderAdvice objects. Because of this,
 * getPreOrderList must run before submit, submitAdvice, submitApprove or getOrderAdvices, and the
 * market item's reference must point at the intended contract when it does.
 */
package cms.tmx.futures.instructions.models;

import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.data.websocket.MarketDataModel;
import cms.tmx.define.MxDict;
import cms.tmx.entity.AccntStepAttribute;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.CtpRefItem;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.instruction.AccntSecInfo;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.InstructionSubmitResult;
import cms.tmx.entity.trade.instruction.OrderAdvice;
import cms.tmx.entity.trade.instruction.Resource;
import cms.tmx.futures.entrust.EntrustFactory;
import cms.tmx.futures.models.CtpAccountDistribution;
import cms.tmx.futures.models.CtpEntrustSplitModel;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.strategy.api.TradeServiceApi;
import cms.tmx.http.api.strategy.dto.NewOrderSingle;
import cms.tmx.http.api.strategy.dto.OrdType;
import cms.tmx.http.api.strategy.dto.Side;
import cms.tmx.http.query.TimeInForce;
import cms.tmx.http.secaccnt.dto.SecAccnt;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.IAccountService;
import cms.tmx.query.current.models.InstructionAccountModel;
import cms.tmx.query.current.models.InstructionModel;
import cms.tmx.query.current.models.ResourceModel;
import cms.tmx.trade.entrust.FutureSingleEntrust;
import cms.tmx.trade.message.MessagePromptMng;
import cms.tmx.utils.MarketUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 贵金属指令Model
 */
@Creatable
public class PreciousMetalsBaseModel {

    // 证券 StringProperty
    private StringProperty security = new SimpleStringProperty("");
    // 证券 行情
    private ObjectProperty<MarketItem> item = new SimpleObjectProperty<>();

    // 名称 StringProperty
    private StringProperty name = new SimpleStringProperty("");

    // 价格
    private DoubleProperty price = new SimpleDoubleProperty();
    // 数量
    private LongProperty count = new SimpleLongProperty();
    // 金额
    private DoubleProperty money = new SimpleDoubleProperty();
    // 委托价格策略
    private ObjectProperty<MxNode> priceStg = new SimpleObjectProperty<>();
    // 委托数量策略
    private ObjectProperty<MxNode> countStg = new SimpleObjectProperty<>();
    // 账户分配策略
    private ObjectProperty<MxNode> distStg = new SimpleObjectProperty<>();
    // 开平标志
    private ObjectProperty<MxNode> ocFlag = new SimpleObjectProperty<>();

    // 指令
    private ObjectProperty<Instruction> instruction = new SimpleObjectProperty<>(new Instruction());

    // 限价类型
    private ObjectProperty<MxNode> priceTypeLimitedStg = new SimpleObjectProperty<>();
    // 盘口类型
    private ObjectProperty<MxNode> priceTypeBidAskStg = new SimpleObjectProperty<>();

    // 行情
    private MarketItem mktItem;
    /**
     * Account list and per-account counts; its security, price and count are bound one way from
     * this model in init, so calling set on those bound properties of accModel directly throws.
     */
    @Inject
    private PreciousMetalsAccountDistributionModel accModel;
    /**
     * Creates the market item used for quotes and recolours it in onSecChange.
     */
    @Inject
    private MarketDataModel mktMng;
    @Inject
    private EntrustFactory ef;

    private UserPreCtrlPreMetals preModel;

    /*平今标志*/
    private boolean closeToday;

    /**
     * One splitter shared by all accounts; getPreOrderList overwrites its ref item, close-today
     * flag, instruction type and distribution before each split call.
     */
    @Inject
    protected CtpEntrustSplitModel entrustSplit;

    @Inject
    private ResourceModel resModel;

    @Inject
    private MessagePromptMng messageMng;

    /**
     * 总账户信息
     */
    @Inject
    protected IAccountService accountService;

    @Inject
    protected InstructionAccountModel instrAccModel;

    @Inject
    private InstructionModel instructionModel;

    @Inject
    private MObjFactory of;

    /**
     * Set by getPreOrderList to the new list before filling it, then read by submit and
     * getOrderAdvices; it stays null until the first getPreOrderList call, and holds a partial
     * list if that call throws partway.
     */
    private List<FutureSingleEntrust> orderList;

    @Inject
    private HttpBaseApi baseApi;

    /**
     * Used only by orderSubmit to send each order.
     */
    @Inject
    private TradeServiceApi api;

    /**
     * Listener order is deliberate: the price-type and bid/ask listeners are added after their
     * first set, so setup does not zero the price. The distribution listener is added before
     * setDistStg, so the initial mode reaches accModel.
     */
    @PostConstruct
    public void init() {
        // Five levels matches the bound of 5 that setBidAskPrice uses when walking buy and sell
        // levels with indexes 0 to 4.
        mktItem = mktMng.createItem(5);
        accModel.securityProperty().bind(security);
        // 价格与账户分配模型的价格绑定
        accModel.priceProperty().bind(price);
        // 委托类型
        MxNode node = MxNodeFactory.createNew(MxDict.CSTR_PRICE_TYPE, "50");
        initPriceType(node);
        setPriceStg(node);
        priceStg.addListener(e -> onPriceStgChange());
        node.clear();
        // 限价
        node = MxNodeFactory.createNew(MxDict.CSTR_PRICE_TYPE_LIMITED, "2");
        initPriceTypeLimit(node);
        setPriceTypeLimitedStg(node);
        node.clear();
        // 市价
        node = MxNodeFactory.createNew("sge_market_str", "48");
        initPriceTypeGear(node);
        setPriceTypeBidAskStg(node);
        priceTypeBidAskStg.addListener(e -> onPriceStgChange());
        node.clear();
        // 开平标志
        node = MxNodeFactory.createNew("position_effect", "70");
        ocFlag(node);
        setOcFlag(node);
        // 交易数量
        node = MxNodeFactory.createNew("futures_count_stg", "1");
        setCountStg(node);
        // 账户策略
        node = MxNodeFactory.createNew("acc_dist_mode", "1");
        distStg.addListener(e -> onDistStgChange());
        distStg(node);
        setDistStg(node);
        // Keeps the displayed name in step with the account permission flag held by accModel.
        accModel.permissionProperty().addListener((observable, oldValue, newValue) -> onPermissionChange(newValue));
        // One-way binding: the distribution's count follows this model's count, not the reverse.
        getAccDis().countProperty().bind(countProperty());
    }

    /*证券代码变化后 刷新行情与名称 并重新过滤账户*/
    public void onSecChange() {
        // Replaces the market item's reference with the filtered form of its current one, so any
        // reference that is not a futures CtpRefItem becomes null and later isValidRef calls
        // return false.
        mktItem.setRefItem(getValidRef());
        getAccDis().setRefItem(getValidRef());
        mktMng.dye(mktItem);
        setName(isValidRef() ? getValidRef().getName() : "");
        // Re-filter the accounts after the reference changes.
        accModel.filterAcc();
    }

    /**
     * Passes the panel type to the distribution model before building it; an MException is only
     * printed, so callers get no sign of failure.
     */
    public void create(String s) {
        getAccDis().setInstructPanelType(s);
        try {
            getAccDis().create();
        } catch (MException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing first leaves only the given account/security pair selected.
     */
    public void setPstAcct(String acc, String sec) {
        getAccDis().clearSelect();
        getAccDis().selectSecAcc(acc, sec);
    }

    public final MarketItem getMI() {
        return mktItem;
    }

    public StringProperty securityProperty() {
        return security;
    }

    public String getSecurity() {
        return securityProperty().get();
    }

    public void setSecurity(String security) {
        securityProperty().set(security);
    }

    public StringProperty nameProperty() {
        return name;
    }

    public String getName() {
        return nameProperty().get();
    }

    public void setName(String name) {
        nameProperty().set(name);
    }

    public ObjectProperty<MarketItem> itemProperty() {
        return item;
    }

    public MarketItem getItem() {
        return itemProperty().get();
    }

    public void setItem(MarketItem item) {
        itemProperty().set(item);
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

    /**
     * Sends the instruction through the workflow execute step with an empty remark.
     */
    public void execute(Instruction instruction) throws MException {
        instructionModel.execute(instruction, MxDict.WORKFLOW_EXECUTE, "");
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

    public ObjectProperty<MxNode> priceStgProperty() {
        return priceStg;
    }

    public MxNode getPriceStg() {
        return priceStgProperty().get();
    }

    public void setPriceStg(MxNode priceStg) {
        priceStgProperty().set(priceStg);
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

    public ObjectProperty<MxNode> distStgProperty() {
        return distStg;
    }

    public MxNode getDistStg() {
        return distStgProperty().get();
    }

    public void setDistStg(MxNode distStg) {
        distStgProperty().set(distStg);
    }

    public PreciousMetalsAccountDistributionModel getAccDis() {
        return accModel;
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
     * Removes every price-type child except raw "50", then appends "49" and "50".
     */
    private void initPriceType(MxNode node) {
        removeOthers(node, "50");
        node.addNode("49");
        node.addNode("50");
    }

    /**
     * Leaves only the raw "2" limit subtype.
     */
    private void initPriceTypeLimit(MxNode node) {
        removeOthers(node, "2");
    }

    /**
     * Removes every bid/ask child except raw "48", then appends "51" and "52".
     */
    private void initPriceTypeGear(MxNode node) {
        removeOthers(node, "48");
        node.addNode("51");
        node.addNode("52");
    }

    /**
     * True only when the selected price type has raw "0".
     */
    public boolean isBidAskPrice() {
        return getPriceStg().is("0");
    }

    /**
     * Zeroing the price when the price type or bid/ask level changes makes the user or
     * setBidAskPrice supply a new price.
     */
    private void onPriceStgChange() {
        setPrice(0);
    }

    /**
     * The bid/ask level sign picks the side: a positive level walks buy levels down toward level 1
     * until a positive price is found, and a negative level does the same on sell levels. For
     * example, level 3 with buy prices 0, 0 and 10.5 at indexes 2, 1 and 0 gives 10.5. A level of
     * 0 or above 5 skips both loops and uses the fallback.
     */
    public void setBidAskPrice() {
        if (!isBidAskPrice()) {
            return;
        }
        // A non-numeric raw value throws NumberFormatException here.
        int raw = Integer.parseInt(getPriceTypeBidAskStg().getRaw());
        double price = 0;

        // 正数取买盘档位，负数取卖盘档位，逐档向前查找有效价格
        if (raw > 0) {
            // The decrement runs after each read, so a level of 3 reads indexes 2, 1 and 0 and
            // stops at the first positive price.
            for (; price <= 0 && raw > 0 && raw <= 5; raw--) {
                price = mktItem.getBuyPrice(raw - 1);
            }
        }

        // The buy loop never drives raw below zero, so this branch only runs for a level that
        // started negative.
        if (raw < 0) {
            raw = Math.abs(raw);
            for (; price <= 0 && raw > 0 && raw <= 5; raw--) {
                price = mktItem.getSellPrice(raw - 1);
            }
        }

        // Fallback when no level has a positive price: the last price, or the close price when the
        // last price is 0.
        if (price <= 0) {
            price = mktItem.getNowPrice() == 0 ? mktItem.getClosePrice() : mktItem.getNowPrice();
        }
        setPrice(price);
    }

    public boolean isLimitPrice() {
        return getPriceStg().is(Integer.toString(50));
    }

    /**
     * True only when the limit price type is selected and its subtype is raw "3"; a null subtype
     * gives false.
     */
    public boolean isUnlimited() {
        if (getPriceTypeLimitedStg() == null || !isLimitPrice()) {
            return false;
        }
        return getPriceTypeLimitedStg().is("3");
    }

    /**
     * Drops the raw "3" distribution option from the choices.
     */
    private void distStg(MxNode node) {
        node.removeNode("3");
    }

    /**
     * Keeps only raw "70" and then adds "79" and "67" as open/close choices.
     */
    private void ocFlag(MxNode node) {
        node.removeOthersAndAddThis("70");
        node.addNode("79");
        node.addNode("67");
    }

    /**
     * Submits the entries built by the last getPreOrderList call, one result per entry in the same
     * order. A missing resource for a non-empty instruction id gives false for that entry without
     * sending it. A failed send in orderSubmit gives false for that entry. Calling this before
     * getPreOrderList fails because orderList is still null.
     */
    public synchronized ObservableList<Boolean> submit() throws Exception {
        // 提交结果
        ObservableList<Boolean> returnList = FxUtils.newList();
        for (FutureSingleEntrust en : orderList) {
            try {
                // With no instruction, the entry is sent without an instruction id or resource.
                if (instruction.get() != null) {
                    en.setInstructionId(instruction.get().getId());
                    // An empty id skips the resource lookup and sends the entry as is.
                    if (!instruction.get().getId().isEmpty()) {
                        Resource resource = resModel.getResource(instruction.get());
                        if (resource == null) {
                            returnList.add(false);
                            continue;
                        }
                        en.setResourceId(resource.getId());
                        // Quantity capacity comes from the instruction's advice quantity, not from
                        // the entry.
                        en.setOrdQuantityCapacity(instruction.get().getOrderAdvice().getOrderQty());
                    }
                }
                orderSubmit(en);
                returnList.add(true);
            } catch (MException e) {
                returnList.add(false);
            }
        }
        return returnList;
    }

    /**
     * Builds one order from the entry's accounts, side and quantity. The instrument, price and
     * time in force come from the current market item and the form, not from the entry's own
     * price.
     */
    private void orderSubmit(FutureSingleEntrust en) throws MException {
        NewOrderSingle order = new NewOrderSingle();
        order.setOpUser(baseApi.getHttpOpUser());
        Instrument security = new Instrument();
        if (mktItem.getRefItem() != null) {
            security.setSecurityId(mktItem.getRefItem().getCode());
            security.setSymbol(mktItem.getRefItem().getName());
            security.setMarket(mktItem.getRefItem().getMarket());
            // The market group is fixed, and the indicator depends on whether the contract has
            // delayed delivery.
            security.setMarketGroup("SGE");
            security.setSecurityType(mktItem.getRefItem().getType());
            security.setMarketIndicator(mktItem.getRefItem().isDelayedDelivery() ? "Deferred" : "Spot");
        }
        order.setInstrument(security);
        order.setAccount(en.getAcc());
        order.setExtCashAccntId(en.getExtCashAccntId());
        order.setExtSecAccntId(en.getSecAcc());
        order.setOrdType(OrdType.get(getPriceStg().getRaw()));
        // The side is converted to text before looking up the Side value.
        order.setSide(Side.get(en.getSide()+""));
        order.setOrderQty(en.getQuantity().longValue());
        // For price type raw "49", the time in force comes from the bid/ask level and the price
        // from the last price; every other type uses the form price.
        if ("49".equals(getPriceStg().getRaw())) {
            order.setTif(TimeInForce.getValue(Integer.valueOf(getPriceTypeBidAskStg().getRaw())));
            order.setPrice(mktItem.getNowPrice());
        } else {
            order.setPrice(getPrice());
        }
        // Position effect is only sent for delayed-delivery contracts.
        if (mktItem.getRefItem().isDelayedDelivery()) {
            order.setPositionEffect(en.getOffsetFlag().getRaw());
        }
        order.setPurpose(1);
        // The exception is rethrown after printing so submit records false for this entry.
        try {
            api.newSgeOrderSingle(order, "sge");
        } catch (MException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Each advice is submitted on its own and reported through messageMng, with the returned id
     * and reason on success or the exception on failure. An MException from getOrderAdvices itself
     * is not caught and leaves this method with no results.
     */
    public synchronized ObservableList<Boolean> submitAdvice(String instructPosition) throws MException {
        ObservableList<Boolean> returnList = FxUtils.newList();
        for (OrderAdvice oa : getOrderAdvices(instructPosition)) {
            try {
                InstructionSubmitResult submitResult = oa.submit();
                messageMng.regularInst(oa, getAccDis().getInstructType(), submitResult.getInstructionId(), submitResult.getReason());
                returnList.add(true);
            } catch (MException e) {
                messageMng.regularInst(oa, getAccDis().getInstructType(), e, "");
                returnList.add(false);
            }
        }
        return returnList;
    }

    /**
     * Calls approve on the given instruction once for each advice built from orderList, and adds
     * one result per call.
     */
    public ObservableList<Boolean> submitApprove(Instruction instruction, String instructPosition) throws MException {
        ObservableList<Boolean> returnList = FxUtils.newList();
        for (OrderAdvice oa : getOrderAdvices(instructPosition)) {
            try {
                instructionModel.approve(instruction, MxDict.WORKFLOW_APPROVE, "");
                returnList.add(true);
            } catch (MException e) {
                returnList.add(false);
            }
        }
        return returnList;
    }

    /**
     * Builds entrusts for the current form state from each selected account whose count is above
     * 0, fills in limits, price, security and accounts, then appends what the splitter returns for
     * it. One account can produce several entrusts.
     */
    public List<FutureSingleEntrust> getPreOrderList(Instruction instruction, String instructPosition) throws Exception {
        List<FutureSingleEntrust> enList = new LinkedList<>();
        orderList = enList;
        for (CtpAccountDistribution accDis : accModel.getAccList().filtered(each -> each.isSelected() && each.getCount() > 0)) {
            // Each account needs a security account on SGEX; if one is missing, the whole build
            // stops with an exception.
            SecAccnt secAcc = accModel.getSecAcc(accDis.getCtpAcc(), "SGEX");
            if (secAcc == null) {
                throw new Exception("无证券账号");
            }
            FutureSingleEntrust en = ef.createSingle(accDis.getCtpAcc().getExtAccntId(), secAcc.getSecAccntId());
            en.setQuantity(accDis.getCount());
            en.setCanCloseLong(accDis.getCanCloseLong());
            en.setCanCloseShort(accDis.getCanCloseShort());
            en.setCanOpenLong(accDis.getLongCount());
            en.setCanOpenShort(accDis.getShortCount());
            en.setCanCloseYdLong(accDis.getCanCloseYdLong());
            en.setCanCloseTdLong(accDis.getCanCloseTdLong());
            en.setCanCloseYdShort(accDis.getCanCloseYdShort());
            en.setCanCloseTdShort(accDis.getCanCloseTdShort());
            en.setMarket("SGEX");
            en.setMarketGrp(MarketUtils.getMarketGroup(en.getMarket()));
            en.setSecType("FUT");
            // Raw "50" takes the form price and raw "49" takes the last price; any other type also
            // takes the form price but leaves the order type unset.
            if ("50".equals(getPriceStg().getRaw())) {
                en.setOrderType(50);
                en.setPrice(getPrice());
            } else if ("49".equals(getPriceStg().getRaw())) {
                en.setOrderType(49);
                en.setPrice(mktItem.getNowPrice());
            } else {
                en.setPrice(getPrice());
            }
            // Instruction types "0" and "4" keep the price chosen above, even when the limit
            // subtype is "3".
            if (!"0".equals(getAccDis().getInstructType())&&!"4".equals(getAccDis().getInstructType())) {
                // With subtype "3" and a valid reference, buy positions use the upper limit price
                // and sell positions the lower one; any other position keeps its price.
                if ("3".equals(getPriceTypeLimitedStg().getRaw()) && isValidRef()) {// 涨跌停价
                    switch (instructPosition) {
                        case "order_open_buy":
                        case "order_close_buy":
                        case "order_buy":
                            en.setPrice(mktItem.getUpLimitPrice());
                            break;
                        case "order_open_sell":
                        case "order_sell":
                        case "order_close_sell":
                            en.setPrice(mktItem.getDownLimitPrice());
                            break;
                        default:
                    }
                }
            }
            // This assumes the market item has a reference; a null reference throws here.
            en.setSec(mktItem.getRefItem().getCode());
            en.setSecName(mktItem.getRefItem().getName());
            en.setBrokerId(accDis.getCtpAcc().getBrokerId());
            en.setInvestorId(secAcc.getInvestorId());
            en.setInvestorSecId(secAcc.getInvestorSecId());
            SecAccount acc = of.create(SecAccount.class);
            acc.update(secAcc);
            en.setSecAccount(acc);
            en.setFundAccount(accDis.getCtpAcc());
            en.setExtCashAccntId(accDis.getCtpAcc().getNewCashAccntId());
            // The splitter's state is set again for every account before split, since the same
            // instance is reused.
            entrustSplit.setRefItem(getValidRef());
            entrustSplit.setToday(closeToday);
            entrustSplit.setInstructionType(getAccDis().getInstructType());
            entrustSplit.setAccDis(accDis);
            List<FutureSingleEntrust> splitList = entrustSplit.split(en, instructPosition, instruction);
            enList.addAll(splitList);
        }
        return enList;
    }

    /**
     * Turns each entrust in orderList into one advice. Entrusts with zero quantity are built and
     * then dropped, so the list can be shorter than orderList.
     */
    public List<OrderAdvice> getOrderAdvices(String instructPosition) throws MException {
        List<OrderAdvice> adviceList = new LinkedList<>();
        for (FutureSingleEntrust en : orderList) {
            OrderAdvice oa = of.create(OrderAdvice.class);
            oa.setInstructionPanelType(getAccDis().getInstructType());
            oa.setSide(en.getSide());
            oa.setOcFlag(Integer.parseInt(en.getOffsetFlag().getRaw()));
            oa.setAccntLevel(0);
            oa.setMarket(mktItem.getRefItem().getMarket());
            oa.setSec(mktItem.getRefItem().getCode());
            oa.setSecType(mktItem.getRefItem().getType());
            oa.setSecName(mktItem.getRefItem().getName());
            // The product comes from the cached parent account of the entry's fund account.
            oa.setProductId(accountService.getAccountFromCache(en.getFundAccount().getParentId()).getProductId());
            // Uses the first workflow step whose id is 1; with no steps, the flow and step ids
            // stay unset.
            List<AccntStepAttribute> stepList = instrAccModel.getWorkflow( en.getFundAccount().getParentId()).getSteps();
            if (stepList != null &&!stepList.isEmpty()) {
                for (AccntStepAttribute step : stepList) {
                    if(1 == step.getStepId()){
                        oa.setFlowAttriId(step.getFlowAttriId());
                        oa.setStepAttrId(step.getStepAttriId());
                        break;
                    }
                }
            }
            oa.setInstructionType(64);
            // For limit type "50", a subtype of "5" maps to price limit 1 for buy positions and 4
            // for sell positions. Any other subtype is parsed as the limit itself, so "2" gives
            // setPriceLimit(2).
            if ("50".equals(getPriceStg().getRaw())) {
                oa.setOrdType(50);
                if (("5").equals(getPriceTypeLimitedStg().getRaw())) {
                    switch (instructPosition) {
                        case "order_open_buy":
                        case "order_buy":
                        case "order_close_buy":
                            oa.setPriceLimit(1);
                            break;
                        case "order_open_sell":
                        case "order_sell":
                        case "order_close_sell":
                            oa.setPriceLimit(4);
                            break;
                        default:
                    }
                } else {
                    oa.setPriceLimit(Integer.valueOf(getPriceTypeLimitedStg().getRaw()));
                }
                oa.setPrice(getPrice());
                // Subtype "3" with a valid reference replaces the form price with the upper limit
                // for buys or the lower limit for sells.
                if ("3".equals(getPriceTypeLimitedStg().getRaw()) && isValidRef()) {// 涨跌停价
                    switch (instructPosition) {
                        case "order_open_buy":
                        case "order_buy":
                        case "order_close_buy":
                            oa.setPrice(mktItem.getUpLimitPrice());
                            break;
                        case "order_open_sell":
                        case "order_sell":
                        case "order_close_sell":
                            oa.setPrice(mktItem.getDownLimitPrice());
                            break;
                        default:
                    }
                }
            } else if ("0".equals(getPriceStg().getRaw())) {
                oa.setOrdType(0);
                oa.setPriceTypeBidAsk(Integer.valueOf(getPriceTypeBidAskStg().getRaw()));
                oa.setPrice(getPrice());
            }
            List<AccntSecInfo> accntSecList = new ArrayList<>();
            long orderQty = 0;
            // A zero quantity leaves the account list empty, and the advice is then skipped below.
            if (en.getQuantity() != 0) {
                AccntSecInfo accntSec = new AccntSecInfo();
                accntSec.setAccntId(en.getFundAccount().getExtAccntId());
                accntSec.setInvestorId(en.getFundAccount().getInvestId());
                accntSec.setSecAccntId(en.getSecAccount().getExtSecAccntId());
                accntSec.setParentId(en.getFundAccount().getParentId());
                accntSec.setMarket(mktItem.getRefItem().getMarket());
                accntSec.setOrderQty(en.getQuantity());
                orderQty = en.getQuantity();
                accntSecList.add(accntSec);
            }
            oa.setAccSecInfoList(accntSecList);
            oa.setOrderQty(orderQty);
            oa.setAmount(en.getAmt());
            if (accntSecList.isEmpty()) {
                continue;
            }
            adviceList.add(oa);
        }
        return adviceList;
    }

    /**
     * Without permission the name shows a warning; with permission it goes back to the contract
     * name, or empty when the reference is not valid.
     */
    private void onPermissionChange(boolean per) {
        if (!per) {
            setName("账号无权限");
        } else {
            setName(isValidRef() ? getValidRef().getName() : "");
        }
    }

    /**
     * True only for a valid futures reference in the XINE or XSGE market.
     */
    public Boolean isXSGE() {
        if (!isValidRef()) {
            return false;
        } else if (("XINE".equals(mktItem.getRefItem().getMarket()) || mktItem.getRefItem().getMarket().equals("XSGE"))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Requires a non-null reference of type "FUT" but, unlike getValidRef, does not require a
     * CtpRefItem, so the two can disagree.
     */
    public boolean isValidRef() {
        if (mktItem.getRefItem() == null) {
            return false;
        }
        if (!mktItem.getRefItem().getType().equals("FUT")) {
            return false;
        }
        return true;
    }

    /**
     * Passes the raw distribution mode to the account model whenever the choice changes.
     */
    private void onDistStgChange() {
        getAccDis().setDistStg(getDistStg().getRaw());
    }

    /**
     * Removing through the iterator lets children be dropped while walking the list returned by
     * getNodes.
     */
    public void removeOthers(MxNode rowNode, String rawId) {
        Iterator<MxNode> it = rowNode.getNodes().iterator();
        while (it.hasNext()) {
            MxNode node = it.next();
            if (!node.getRaw().equals(rawId)) {
                it.remove();
            }
        }
    }

    /**
     * Returns the reference only when it is a CtpRefItem of type "FUT", otherwise null.
     */
    public CtpRefItem getValidRef() {
        RefItem item = mktItem.getRefItem();
        if (item == null || !(item instanceof CtpRefItem) || !item.getType().equals("FUT")) {
            return null;
        }
        return CtpRefItem.class.cast(item);
    }

    public UserPreCtrlPreMetals getPreModel() {
        return preModel;
    }

    public void setPreModel(UserPreCtrlPreMetals preModel) {
        this.preModel = preModel;
    }

    /**
     * Read by getPreOrderList and handed to the splitter, so it must be set before that call.
     */
    public boolean isCloseToday() {
        return closeToday;
    }

    public void setCloseToday(boolean closeToday) {
        this.closeToday = closeToday;
    }

    public final ObjectProperty<MxNode> priceTypeLimitedStgProperty() {
        return priceTypeLimitedStg;
    }

    public final MxNode getPriceTypeLimitedStg() {
        return priceTypeLimitedStgProperty().get();
    }

    public final void setPriceTypeLimitedStg(MxNode priceTypeLimitedStg) {
        priceTypeLimitedStgProperty().set(priceTypeLimitedStg);
    }

    public final ObjectProperty<MxNode> priceTypeBidAskStgProperty() {
        return priceTypeBidAskStg;
    }

    public final MxNode getPriceTypeBidAskStg() {
        return priceTypeBidAskStgProperty().get();
    }

    public final void setPriceTypeBidAskStg(MxNode priceTypeBidAskStg) {
        priceTypeBidAskStgProperty().set(priceTypeBidAskStg);
    }

    public final ObjectProperty<Instruction> instructionProperty() {
        return instruction;
    }

    public final Instruction getInstruction() {
        return instructionProperty().get();
    }

    public final void setInstruction(Instruction instruction) {
        instructionProperty().set(instruction);
    }

    public InstructionModel getInstructionModel() {
        return instructionModel;
    }

    public void setInstructionModel(InstructionModel instructionModel) {
        this.instructionModel = instructionModel;
    }

    public final ObjectProperty<MxNode> ocFlagProperty() {
        return ocFlag;
    }

    public final MxNode getOcFlag() {
        return ocFlagProperty().get();
    }

    public final void setOcFlag(MxNode ocFlag) {
        ocFlagProperty().set(ocFlag);
    }

}
