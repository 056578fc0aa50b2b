/*
 * Turns a futures order form into orders and order advices for the chosen accounts. init wires the
 * form's properties to the injected account-distribution model and fills in the option nodes for
 * price type, limit sub-type, quote level, hedge flag, open/close flag, count strategy and
 * distribution strategy. Listeners keep the price, hedge flag, distribution strategy and displayed
 * name in step with the user's choices. getPreOrderList or getMarketPreOrderList must run first:
 * each builds the entrusts, splits them through the shared split model, and stores them in
 * orderList. submit, getOrderAdvices, submitAdvice and submitApprove then all work from that
 * stored list.
 */
package cms.tmx.futures.instructions.models;

import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxDict;
import cms.tmx.entity.AccntStepAttribute;
import cms.tmx.entity.CtpSecAccount;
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

import cmx.tmx.data.IMarketDataMng;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javafx.beans.InvalidationListener;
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

@Creatable
public class InstructionFuturesBaseModel
{
    private StringProperty security = new SimpleStringProperty("");
    /**
     * Not read by the order-building code; prices and contract data come from mktItem instead.
     */
    private ObjectProperty<MarketItem> item = new SimpleObjectProperty<MarketItem>();
    private StringProperty name = new SimpleStringProperty("");
    private DoubleProperty price = new SimpleDoubleProperty();
    private LongProperty count = new SimpleLongProperty();
    private DoubleProperty money = new SimpleDoubleProperty();
    private ObjectProperty<MxNode> priceStg = new SimpleObjectProperty<MxNode>();
    private ObjectProperty<MxNode> countStg = new SimpleObjectProperty<MxNode>();

    private ObjectProperty<MxNode> distStg = new SimpleObjectProperty<MxNode>();
    private ObjectProperty<MxNode> hedgeType = new SimpleObjectProperty<MxNode>();
    private ObjectProperty<MxNode> ocFlag = new SimpleObjectProperty<MxNode>();

    private ObjectProperty<Instruction> instruction = new SimpleObjectProperty<Instruction>(new Instruction());
    private ObjectProperty<MxNode> priceTypeLimitedStg = new SimpleObjectProperty<MxNode>();
    private ObjectProperty<MxNode> priceTypeBidAskStg = new SimpleObjectProperty<MxNode>();

    /**
     * The market item that receives quotes for the selected contract; all price and contract
     * lookups in this model read from it.
     */
    private MarketItem mktItem;

    @Inject
    private InstrFuturesAccountDistributionModel accModel;                // DI

    @Inject
    private IMarketDataMng mktMng;                                        // DI

    @Inject
    private EntrustFactory ef;                                            // DI

    /**
     * Passed to the split model as its "today" flag before every split; it only changes through
     * setCloseToday.
     */
    private boolean closeToday;
    // 订单拆分模型
    @Inject
    protected CtpEntrustSplitModel entrustSplit;

    @Inject
    private ResourceModel resModel;                                       // DI

    // 用户消息生成信息
    @Inject
    private MessagePromptMng messageMng;
    @Inject
    protected IAccountService accountService;
    @Inject
    protected InstructionAccountModel instrAccModel;

    // 指令模型
    @Inject
    private InstructionModel instructionModel;

    @Inject
    private MObjFactory of;
    // 订单集合
    private List<FutureSingleEntrust> orderList;

    @PostConstruct
    public void init()
    {
        // The account model's security and price are bound one-way to this model, so the account
        // model must never set them directly.
        mktItem = mktMng.createItem(5); // 初始化交易对象
        accModel.securityProperty().bind(security);
        accModel.priceProperty().bind(price);
        // 价格窗口
        MxNode node = MxNodeFactory.create(MxDict.CSTR_PRICE_TYPE, "50");

        // 价格类型初始化
        initPriceType(node);
        // The listener is added after the initial value is set, so building the node does not
        // reset the price.
        setPriceStg(node);
        // Switching to the "0" strategy fills in a quote price; any other strategy resets the
        // price to 0.
        priceStg.addListener((InvalidationListener)ob -> onPriceStgChange());

        // 限价类型
        node = MxNodeFactory.createNew(MxDict.CSTR_PRICE_TYPE_LIMITED, "2");
        initPriceTypeLimit(node);
        setPriceTypeLimitedStg(node);

        // 五档报价
        node = MxNodeFactory.create("instr_handicap", "-1");
        initPriceTypeGear(node);
        setPriceTypeBidAskStg(node);
        // Changing the quote level reuses the price-strategy handler, so the price is recalculated
        // from the new level.
        priceTypeBidAskStg.addListener((InvalidationListener)ob -> onPriceStgChange());

        // 初始化期货投保标志设置
        node = MxNodeFactory.create("sh_flag", "1");
        // The listener is added before the value is set, so the initial hedge flag is already
        // passed on to the account model.
        hedgeType.addListener((InvalidationListener)ob -> onHedgeChange());
        setHedgeType(node);

        // 仓位标志
        node = MxNodeFactory.createNew("position_effect", "70");
        ocFlag(node);
        setOcFlag(node);

        // 数量窗口
        node = MxNodeFactory.create("futures_count_stg", "1");
        setCountStg(node);
        // 账户配比方案
        node = MxNodeFactory.create("acc_dist_mode", "1");
        // As with the hedge flag, the listener comes first, so the initial distribution strategy
        // reaches the account model. distStg then trims the node before it is stored.
        distStg.addListener((InvalidationListener)ob -> onDistStgChange());
        distStg(node);
        setDistStg(node);
        accModel.permissionProperty().addListener((observable, oldValue, newValue)
            -> onPermissionChange(newValue));
        // The account model's total count follows this model's count property, one way.
        getAccDis().countProperty().bind(countProperty());
    }

    /**
     * Call after the security changes. getValidRef returns null unless the item is a CtpRefItem of
     * type FUT, so a non-futures code clears both reference items and the displayed name. The
     * account filter is then rerun for the new contract.
     */
    public void onSecChange()
    {
        mktItem.setRefItem(getValidRef());
        getAccDis().setRefItem(getValidRef());
        mktMng.dye(mktItem);
        setName(isValidRef() ? getValidRef().getName() : "");
        accModel.filterAcc();
    }

    //************************************
    // 创建初始化流程
    // @param instructType 指令类型
    //************************************
    public void create(String instructType)
    {
        // The panel type must be set before create, because the account model uses it later, for
        // example in getOrderAdvices and the split model.
        getAccDis().setInstructPanelType(instructType);

        try
        {
            getAccDis().create();
        }
        catch (MException e)
        {
            // An MException during creation is only printed and never reaches the caller.
            e.printStackTrace();
        }
    }

    /**
     * Clears any existing account selection, then selects the security account for the given
     * market.
     */
    public void setPstAcct(String secAcc, String mkt)
    {
        getAccDis().clearSelect();
        getAccDis().selectSecAcc(secAcc, mkt);
    }

    public final MarketItem getMI()
    {
        return mktItem;
    }

    public StringProperty securityProperty()
    {
        return this.security;
    }

    public String getSecurity()
    {
        return this.securityProperty().get();
    }

    public void setSecurity(String security)
    {
        this.securityProperty().set(security);
    }

    public StringProperty nameProperty()
    {
        return this.name;
    }

    public String getName()
    {
        return this.nameProperty().get();
    }

    public void setName(String name)
    {
        this.nameProperty().set(name);
    }

    public ObjectProperty<MarketItem> itemProperty()
    {
        return this.item;
    }

    public MarketItem getItem()
    {
        return this.itemProperty().get();
    }

    public void setItem(MarketItem item)
    {
        this.itemProperty().set(item);
    }

    public DoubleProperty priceProperty()
    {
        return this.price;
    }

    public double getPrice()
    {
        return this.priceProperty().get();
    }

    public void setPrice(double price)
    {
        this.priceProperty().set(price);
    }

    /**
     * Runs the instruction through the instruction model's execute workflow, with an empty third
     * argument.
     */
    public void execute(Instruction instruction) throws MException
    {
        instructionModel.execute(instruction, MxDict.WORKFLOW_EXECUTE, "");
    }

    public LongProperty countProperty()
    {
        return this.count;
    }

    public long getCount()
    {
        return this.countProperty().get();
    }

    public void setCount(long count)
    {
        this.countProperty().set(count);
    }

    public ObjectProperty<MxNode> priceStgProperty()
    {
        return this.priceStg;
    }

    public MxNode getPriceStg()
    {
        return this.priceStgProperty().get();
    }

    public void setPriceStg(MxNode priceStg)
    {
        this.priceStgProperty().set(priceStg);
    }

    public ObjectProperty<MxNode> countStgProperty()
    {
        return this.countStg;
    }

    public MxNode getCountStg()
    {
        return this.countStgProperty().get();
    }

    public void setCountStg(MxNode countStg)
    {
        this.countStgProperty().set(countStg);
    }

    public ObjectProperty<MxNode> distStgProperty()
    {
        return this.distStg;
    }

    public MxNode getDistStg()
    {
        return this.distStgProperty().get();
    }

    public void setDistStg(MxNode distStg)
    {
        this.distStgProperty().set(distStg);
    }

    public ObjectProperty<MxNode> hedgeTypeProperty()
    {
        return this.hedgeType;
    }

    public MxNode getHedgeType()
    {
        return this.hedgeTypeProperty().get();
    }

    public void setHedgeType(MxNode hedgeType)
    {
        this.hedgeTypeProperty().set(hedgeType);
    }

    public InstrFuturesAccountDistributionModel getAccDis()
    {
        return this.accModel;
    }

    public DoubleProperty moneyProperty()
    {
        return this.money;
    }

    public double getMoney()
    {
        return this.moneyProperty().get();
    }

    public void setMoney(double money)
    {
        this.moneyProperty().set(money);
    }

    // 移除其它价格类型节点
    private void initPriceType(MxNode node)
    {
        removeOthers(node, "50");
        node.addNode("0");
    }

    // 限价类型：指定价、反向限价、涨跌停
    private void initPriceTypeLimit(MxNode node)
    {
        removeOthers(node, "2");
        node.addNode("3");
        node.addNode("5");
    }

    /**
     * 初始化五档行情默认
     */
    private void initPriceTypeGear(MxNode node)
    {
        // -5~-1：卖五~卖一；0：最新价；1~5：买一~买五
        node.removeOthers("-5");
        // The remaining entries are added in order from -4 to 5, so the choices run from the
        // deepest sell level to the deepest buy level.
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

    }

    /**
     * 是否最优五档
     * @return {@link boolean}
     */
    public boolean isBidAskPrice()
    {
        // Compares against the price-strategy node, which init always sets; calling this before
        // init throws.
        return getPriceStg().is("0");
    }

    /**
     * 价格策略发生改变
     */
    private void onPriceStgChange()
    {
        // Runs when either the price strategy or the quote level changes.
        if (isBidAskPrice())
        {
            setBidAskPrice();
        }
        else
        {
            setPrice(0);
        }
    }

    /**
     * 设置最优价格
     */
    public void setBidAskPrice()
    {
        // The guard lets callers, such as a quote update, call this at any time without
        // overwriting a limit price.
        if (!isBidAskPrice())
        {
            return;
        }
        // The level's raw value sets both the side and how deep to start. The loop walks toward
        // level 1 until it finds a positive price.
        int raw = Integer.parseInt(getPriceTypeBidAskStg().getRaw());
        double price = 0;
        // 买价
        if (raw > 0)
        {
            // For example, raw 3 tries buy level index 2, then 1, then 0, and stops at the first
            // price above 0. The raw <= 5 check means no lookup happens above level 5.
            while (price <= 0 && raw > 0 && raw <= 5)
            {
                price = mktItem.getBuyPrice(raw - 1);
                raw--;
            }
        }
        // 卖价
        if (raw < 0)
        {
            // For example, raw -2 becomes 2, then tries sell level index 1, then 0.
            raw = Math.abs(raw);
            while (price <= 0 && raw > 0 && raw <= 5)
            {
                price = mktItem.getSellPrice(raw - 1);
                raw--;
            }
        }
        // Raw 0, or a book with no positive price, falls back to the latest price. If the latest
        // price is exactly 0, the close price is used.
        if (price <= 0)
        {
            price = mktItem.getNowPrice() == 0 ? mktItem.getClosePrice() : mktItem.getNowPrice();
        }
        setPrice(price);
    }

    /**
     * 是否是限价
     * @return {@link boolean}
     */
    public boolean isLimitPrice()
    {
        return getPriceStg().is(Integer.toString(50));
    }

    /**
     * 是否是指定价格
     * @return {@link boolean}
     */
    public boolean isSpecify()
    {
        if (getPriceTypeLimitedStg() == null)
        {
            return false;
        }

        // The limit sub-type counts only while the main strategy is "50"; under "0" this returns
        // false whatever the sub-node holds.
        return isLimitPrice() ? getPriceTypeLimitedStg().is("2") : false;
    }

    /**
     * 是否是涨跌停
     * @return {@link boolean}
     */
    public boolean isLimit()
    {
        if (getPriceTypeLimitedStg() == null)
        {
            return false;
        }
        return isLimitPrice() ? getPriceTypeLimitedStg().is("5") : false;
    }

    /**
     * 是否是反向限价
     * @return {@link boolean}
     */
    public boolean isUnlimited()
    {
        if (getPriceTypeLimitedStg() == null)
        {
            return false;
        }
        return isLimitPrice() ? getPriceTypeLimitedStg().is("3") : false;
    }

    // 账户配比策略(移除部分)
    private void distStg(MxNode node)
    {
        // Drops the "3" choice from the distribution-strategy node and leaves the others.
        node.removeNode("3");
    }

    // 期货特用仓位标志
    private void ocFlag(MxNode node)
    {
        // Keeps "70" as the only entry, then adds "79" and "67".
        node.removeOthersAndAddThis("70");
        node.addNode("79");
        node.addNode("67");
    }

    /**
     * 向渠道提交订单
     */
    public synchronized ObservableList<Boolean> submit() throws Exception
    {
        // Results are added one per entrust, in the order of orderList, so index i gives the
        // outcome of the i-th planned order.
        ObservableList<Boolean> returnList = FxUtils.newList();

        for (FutureSingleEntrust en : orderList)
        {
            try
            {
                // The current instruction's id is copied onto every entrust. Only a non-empty id
                // triggers the resource lookup and the quantity-capacity setting.
                if (instruction.get() != null)
                {
                    en.setInstructionId(instruction.get().getId());
                    if (!instruction.get().getId().isEmpty())
                    {
                        Resource resource = resModel.getResource(instruction.get());
                        if (resource == null)
                        {
                            // With no resource, the entrust is skipped and marked false, but the
                            // remaining entrusts are still tried.
                            returnList.add(false);
                            continue;
                        }
                        en.setResourceId(resource.getId());
                        en.setOrdQuantityCapacity(instruction.get().getOrderAdvice().getOrderQty());
                    }
                }
                // 分拆后的单子向渠道提交
                en.submit();
                returnList.add(true);
            }
            catch (MException e)
            {
                // Only MException is caught per order; any other exception stops the loop and
                // propagates to the caller.
                returnList.add(false);
            }
        }

        return returnList;
    }

    /**
     * 提交订单建议
     */
    public synchronized ObservableList<Boolean> submitAdvice(String type) throws MException
    {
        // Advices are rebuilt from orderList through getOrderAdvices, so one of the order-list
        // builders must have run first.
        ObservableList<Boolean> returnList = FxUtils.newList();

        for (OrderAdvice oa : getOrderAdvices(type))
        {
            try
            {
                InstructionSubmitResult submitResult = oa.submit();
                // The user message is recorded on both outcomes: on success it carries the
                // returned instruction id and reason, on failure the exception.
                messageMng.regularInst(oa, getAccDis().getInstructType(), submitResult.getInstructionId(),
                        submitResult.getReason());
                returnList.add(true);
            }
            catch (MException e)
            {
                messageMng.regularInst(oa, getAccDis().getInstructType(), e, "");
                returnList.add(false);
            }
        }

        return returnList;
    }

    public ObservableList<Boolean> submitApprove(Instruction instruction, String type) throws MException
    {
        ObservableList<Boolean> returnList = FxUtils.newList();
        // One approval attempt is made per advice, each on the same instruction passed in, and
        // each result is added to the list.
        for (OrderAdvice advice : getOrderAdvices(type))
        {
            try
            {
                instructionModel.approve(instruction, MxDict.WORKFLOW_APPROVE, "");
                returnList.add(true);
            }
            catch (MException e)
            {
                returnList.add(false);
            }
        }
        return returnList;
    }

    /**
     * 获取配置预览订单计划
     */
    public List<FutureSingleEntrust> getPreOrderList(Instruction instruction, String type) throws Exception
    {
        List<FutureSingleEntrust> enList = new LinkedList<FutureSingleEntrust>();
        // orderList is swapped for the new list before the loop, so if a later account throws,
        // orderList still holds the entrusts built before the failure.
        orderList = enList;
        // Only accounts the user has selected and given a positive count take part; each one
        // becomes one or more entrusts.
        for (CtpAccountDistribution accDis : accModel.getAccList()
                .filtered(each -> each.isSelected() && each.getCount() > 0))
        {
            CtpSecAccount secAcc = accModel.getSecAcc(accDis.getCtpAcc(), getMI().getRefItem().getMarket());
            // An account with no security account on the contract's market stops the whole build.
            if (secAcc == null) throw new Exception("无证券账号");
            FutureSingleEntrust en = ef.createSingle(accDis.getCtpAcc().getExtAccntId(), secAcc.getExtSecAccntId());
            en.setQuantity(accDis.getCount());
            // 持仓信息
            en.setCanCloseLong(accDis.getCanCloseLong());
            en.setCanCloseShort(accDis.getCanCloseShort());
            en.setCanOpenLong(accDis.getLongCount());
            en.setCanOpenShort(accDis.getShortCount());

            en.setCanCloseYdLong(accDis.getCanCloseYdLong());
            en.setCanCloseTdLong(accDis.getCanCloseTdLong());
            en.setCanCloseYdShort(accDis.getCanCloseYdShort());
            en.setCanCloseTdShort(accDis.getCanCloseTdShort());

            en.setMarket(getMI().getRefItem().getMarket());
            en.setMarketGrp(MarketUtils.getMarketGroup(en.getMarket()));
            en.setSecType("FUT");
            // Only strategies "50" and "0" set an order type; any other raw value leaves the
            // entrust's default.
            if ("50".equals(getPriceStg().getRaw())) // 限价
            {
                en.setOrderType(Integer.valueOf(getPriceStg().getRaw()));
            }
            else if ("0".equals(getPriceStg().getRaw()))
            {
                en.setOrderType(0);
            }

            en.setPrice(getPrice());

            // The price override applies when the panel type is neither "0" nor "4", the limit
            // sub-type is "3", and the contract is a valid futures item. Buy-side types get the
            // up-limit price and sell-side types the down-limit price; any other type keeps
            // getPrice().
            if (!"0".equals(getAccDis().getInstructType())
                    && !"4".equals(getAccDis().getInstructType())
                    && "3".equals(getPriceTypeLimitedStg().getRaw())
                    && isValidRef()) // 按买卖方向取涨跌停价
            {
                switch (type)
                {
                case "order_open_buy":
                case "order_close_buy":
                case "order_buy":
                    en.setPrice(mktItem.getUpLimitPrice()); // 设置涨停价;
                    break;

                case "order_open_sell":
                case "order_close_sell":
                case "order_sell":
                    en.setPrice(mktItem.getDownLimitPrice()); // 设置跌停价
                    break;
                default:
                }
            }

            en.setSec(mktItem.getRefItem().getCode());
            en.setSecName(mktItem.getRefItem().getName());

            // The hedge node's raw value must parse as an int, otherwise NumberFormatException
            // ends the build.
            en.setHedgeFlag(Integer.parseInt(getHedgeType().getRaw()));
            en.setBrokerId(accDis.getCtpAcc().getBrokerId());
            en.setInvestorId(secAcc.getInverstorId());
            en.setInvestorSecId(secAcc.getInverstorSecId());

            // 订单关联账户填入
            en.setSecAccount(secAcc);
            en.setFundAccount(accDis.getCtpAcc());

            // The split model is shared, so these four setters must come before split on every
            // iteration; otherwise an account would be split with the previous account's settings.
            entrustSplit.setRefItem(getValidRef());
            entrustSplit.setToday(closeToday);
            entrustSplit.setInstructionType(getAccDis().getInstructType()); // 指令类型
            entrustSplit.setAccDis(accDis);
            // 单平今单平昨
            List<FutureSingleEntrust> splitList = entrustSplit.split(en, type, instruction);
            enList.addAll(splitList); // 分拆成多个订单
        }
        return enList;
    }

    /**
     * 预提交之后的订单计划
     */
    public List<FutureSingleEntrust> getMarketPreOrderList(Instruction instruction, String type, String investorId) throws Exception
    {
        // Builds the plan for a single fund account, found by investor id.
        CtpAccountDistribution accDis = accModel.getFundAcc(investorId);
        List<FutureSingleEntrust> enList = new LinkedList<FutureSingleEntrust>();
        orderList = enList;
        // Unlike getPreOrderList, no selection or count filter is applied.
        CtpSecAccount secAcc = accModel.getSecAcc(accDis.getCtpAcc(), getMI().getRefItem().getMarket());
        if (secAcc == null)
        {
            throw new Exception("无证券账号");
        }

        FutureSingleEntrust en = ef.createSingle(accDis.getCtpAcc().getExtAccntId(), secAcc.getExtSecAccntId());
        // The quantity is this model's total count, not the account's allocated count.
        en.setQuantity(getCount());
        // 持仓信息
        en.setCanCloseLong(accDis.getCanCloseLong());
        en.setCanCloseShort(accDis.getCanCloseShort());
        en.setCanOpenLong(accDis.getLongCount());
        en.setCanOpenShort(accDis.getShortCount());

        en.setCanCloseYdLong(accDis.getCanCloseYdLong());
        en.setCanCloseTdLong(accDis.getCanCloseTdLong());
        en.setCanCloseYdShort(accDis.getCanCloseYdShort());
        en.setCanCloseTdShort(accDis.getCanCloseTdShort());

        en.setMarket(getMI().getRefItem().getMarket());
        en.setMarketGrp(MarketUtils.getMarketGroup(en.getMarket()));
        en.setSecType("FUT");
        if ("50".equals(getPriceStg().getRaw())) // 限价
        {
            en.setOrderType(Integer.valueOf(getPriceStg().getRaw()));
        }
        else if ("0".equals(getPriceStg().getRaw()))
        {
            en.setOrderType(0);
        }

        // This path never replaces the price with the up-limit or down-limit price, whatever the
        // limit sub-type.
        en.setPrice(getPrice());

        en.setSec(mktItem.getRefItem().getCode());
        en.setSecName(mktItem.getRefItem().getName());

        en.setHedgeFlag(Integer.parseInt(getHedgeType().getRaw()));
        en.setBrokerId(accDis.getCtpAcc().getBrokerId());
        en.setInvestorId(secAcc.getInverstorId());
        en.setInvestorSecId(secAcc.getInverstorSecId());

        // 订单关联账户填入
        en.setSecAccount(secAcc);
        en.setFundAccount(accDis.getCtpAcc());

        entrustSplit.setRefItem(getValidRef());
        entrustSplit.setToday(closeToday);
        entrustSplit.setInstructionType(getAccDis().getInstructType()); // 指令类型
        entrustSplit.setAccDis(accDis);
        // 单平今单平昨
        List<FutureSingleEntrust> splitList = entrustSplit.split(en, type, instruction);
        enList.addAll(splitList); // 分拆成多个订单
        return enList;
    }

    /**
     * 获取定单计划
     */
    public List<OrderAdvice> getOrderAdvices(String type) throws MException
    {
        List<OrderAdvice> adviceList = new LinkedList<>();

        // Builds one advice per entrust in orderList, which throws NullPointerException if no
        // order list has been built yet.
        for (FutureSingleEntrust en : orderList)
        {
            OrderAdvice oa = of.create(OrderAdvice.class);
            oa.setInstructionPanelType(getAccDis().getInstructType());
            oa.setSide(en.getSide());
            oa.setOcFlag(Integer.parseInt(en.getOffsetFlag().getRaw()));
            oa.setShFlag(Integer.parseInt(getHedgeType().getRaw()));
            oa.setAccntLevel(0);
            oa.setMarket(mktItem.getRefItem().getMarket());
            oa.setSec(mktItem.getRefItem().getCode());
            oa.setSecType(mktItem.getRefItem().getType());
            oa.setSecName(mktItem.getRefItem().getName());
            // The product id comes from the cached parent account of the entrust's fund account.
            oa.setProductId(accountService.getAccountFromCache(en.getFundAccount().getParentId()).getProductId()); // 产品号
            List<AccntStepAttribute> stepList = instrAccModel.getWorkflow(en.getFundAccount().getParentId()).getSteps();
            // Only the first workflow step whose id is 1 supplies the flow and step attribute ids.
            // If there is no such step, both are left unset.
            if (stepList != null && !stepList.isEmpty())
            {
                for (AccntStepAttribute step : stepList)
                {
                    if (1 == step.getStepId())
                    {
                        oa.setFlowAttriId(step.getFlowAttriId());
                        oa.setStepAttrId(step.getStepAttriId());
                        break;
                    }
                }
            }

            oa.setInstructionType(64);
            // 价格信息
            if ("50".equals(getPriceStg().getRaw()))// 限价
            {
                oa.setOrdType(Integer.valueOf(getPriceStg().getRaw()));
                // Sub-type "5" is encoded by direction: 1 for buy-side types, 4 for sell-side
                // types. Any other type leaves priceLimit unset.
                if ("5".equals(getPriceTypeLimitedStg().getRaw())) // 涨跌停
                {
                    switch (type)
                    {
                    case "order_open_buy":
                    case "order_close_buy":
                    case "order_buy":
                        oa.setPriceLimit(1);
                        break;
                    case "order_open_sell":
                    case "order_close_sell":
                    case "order_sell":
                        oa.setPriceLimit(4); // 跌停价
                        break;
                    default:
                    }
                }
                else // 指定价、反向限价
                {
                    // Sub-types "2" and "3" are passed through as their integer value.
                    oa.setPriceLimit(Integer.valueOf(getPriceTypeLimitedStg().getRaw()));
                }
                oa.setPrice(getPrice());
                // Same direction rule as in getPreOrderList. Here, though, the panel type is not
                // checked, so the limit price applies for every panel type.
                if ("3".equals(getPriceTypeLimitedStg().getRaw()) && isValidRef()) // 按买卖方向取涨跌停价
                {
                    switch (type)
                    {
                    case "order_open_buy":
                    case "order_close_buy":
                    case "order_buy":
                        oa.setPrice(mktItem.getUpLimitPrice()); // 设置涨停价;
                        break;

                    case "order_open_sell":
                    case "order_close_sell":
                    case "order_sell":
                        oa.setPrice(mktItem.getDownLimitPrice()); // 设置跌停价
                        break;
                    default:
                    }

                }
            }
            else if ("0".equals(getPriceStg().getRaw()))
            {
                oa.setOrdType(0);
                // 五档报价
                oa.setPriceTypeBidAsk(Integer.valueOf(getPriceTypeBidAskStg().getRaw()));
                oa.setPrice(getPrice());
            }

            // 账户信息
            List<AccntSecInfo> accntSecList = new ArrayList<>();
            long orderQty = 0L;
            // An entrust with zero quantity gets no account entry and orderQty stays 0. Such an
            // advice is then dropped at the end, so the returned list can be shorter than
            // orderList.
            if (en.getQuantity() != 0)
            {
                AccntSecInfo accntSec = new AccntSecInfo();
                accntSec.setAccntId(en.getFundAccount().getExtAccntId()); // 资金账号
                accntSec.setInvestorId(en.getFundAccount().getInvestId());
                accntSec.setSecAccntId(en.getSecAccount().getExtSecAccntId()); // 证券账号
                accntSec.setParentId(en.getFundAccount().getParentId());
                accntSec.setMarket(getMI().getRefItem().getMarket()); // 交易市场
                accntSec.setOrderQty(en.getQuantity());
                orderQty = en.getQuantity();
                accntSecList.add(accntSec);
            }
            oa.setAccSecInfoList(accntSecList);
            oa.setOrderQty(orderQty);
            oa.setAmount(en.getAmt());
            if (!accntSecList.isEmpty()) adviceList.add(oa);
        }
        return adviceList;
    }

    private void onHedgeChange()
    {
        // Passes the raw hedge flag on to the account model.
        accModel.setHedgeType(getHedgeType().getRaw());
    }

    // 账户无权限时名称显示无权限提示
    private void onPermissionChange(boolean isPermit)
    {
        // While the account model reports no permission, the name field shows a fixed notice
        // instead of the contract name. Once permission returns, the name is restored from the
        // valid reference, or cleared.
        if (!isPermit)
        {
            setName("账号无权限");
        }
        else
        {
            setName(isValidRef() ? getValidRef().getName() : "");
        }
    }

    public Boolean isXSGE()
    {
        // Returns true only for a valid futures item whose market is "XINE" or "XSGE".
        if (!isValidRef())
        {
            return false;
        }

        if ("XINE".equals(mktItem.getRefItem().getMarket())
                || mktItem.getRefItem().getMarket().equals("XSGE"))
        {
            return true;
        }
        return false;
    }

    /**
     * 标的是否能用
     */
    public boolean isValidRef()
    {

        // This only requires type FUT; getValidRef also requires a CtpRefItem. So this can be true
        // while getValidRef returns null.
        if (mktItem.getRefItem() == null)
        {
            return false;
        }

        if (!mktItem.getRefItem().getType().equals("FUT"))
        {
            return false;
        }

        return true;

    }

    private void onDistStgChange()
    {
        // Passes the raw distribution strategy on to the account model.
        getAccDis().setDistStg(getDistStg().getRaw());
    }

    //************************************
    // 移除除指定数值外的单选栏
    //************************************
    public void removeOthers(MxNode rowNode, String raw)
    {
        // Removes, through the iterator, every child whose raw value differs from raw. If no child
        // matches, the node ends up empty.
        Iterator<MxNode> it = rowNode.getNodes().iterator();
        while (it.hasNext())
        {
            MxNode node = it.next();
            if (!node.getRaw().equals(raw))
            {
                it.remove();
            }
        }
    }

    public CtpRefItem getValidRef()
    {
        // Returns null for a missing item, a non-Ctp item, or a non-FUT type. Callers such as
        // onSecChange pass that null straight to the models.
        RefItem item = mktItem.getRefItem();
        if (item != null && item instanceof CtpRefItem && item.getType().equals("FUT"))
        {
            return CtpRefItem.class.cast(item);
        }
        return null;
    }

    /**
     * Held here only for other code; nothing in this model reads it.
     */
    private UserPreCtrlFutures preModel;

    public UserPreCtrlFutures getPreModel()
    {
        return preModel;
    }

    public void setPreModel(UserPreCtrlFutures preModel)
    {
        this.preModel = preModel;
    }

    public boolean isCloseToday()
    {
        return closeToday;
    }

    public void setCloseToday(boolean closeToday)
    {
        this.closeToday = closeToday;
    }

    public final ObjectProperty<MxNode> priceTypeLimitedStgProperty()
    {
        return this.priceTypeLimitedStg;
    }

    public final MxNode getPriceTypeLimitedStg()
    {
        return this.priceTypeLimitedStgProperty().get();
    }

    public final void setPriceTypeLimitedStg(MxNode priceTypeLimitedStg)
    {
        this.priceTypeLimitedStgProperty().set(priceTypeLimitedStg);
    }

    public final ObjectProperty<MxNode> priceTypeBidAskStgProperty()
    {
        return this.priceTypeBidAskStg;
    }

    public final MxNode getPriceTypeBidAskStg()
    {
        return this.priceTypeBidAskStgProperty().get();
    }

    public final void setPriceTypeBidAskStg(MxNode priceTypeBidAskStg)
    {
        this.priceTypeBidAskStgProperty().set(priceTypeBidAskStg);
    }

    public final ObjectProperty<Instruction> instructionProperty()
    {
        return this.instruction;
    }

    public final Instruction getInstruction()
    {
        return this.instructionProperty().get();
    }

    public final void setInstruction(Instruction instruction)
    {
        this.instructionProperty().set(instruction);
    }

    public InstructionModel getInstructionModel()
    {
        return instructionModel;
    }

    public void setInstructionModel(InstructionModel instructionModel)
    {
        this.instructionModel = instructionModel;
    }

    public final ObjectProperty<MxNode> ocFlagProperty()
    {
        return this.ocFlag;
    }

    public final MxNode getOcFlag()
    {
        return this.ocFlagProperty().get();
    }

    public final void setOcFlag(MxNode ocFlag)
    {
        this.ocFlagProperty().set(ocFlag);
    }
}
