/*
 * Backs a JavaFX panel that spreads one security's order quantity over a tree of fund accounts and
 * their securities accounts. It then turns the selected rows into order advices or single
 * entrusts. init binds the injected NewStockAcctDistModel to this model's security, side, price,
 * count, money and percentage properties and adds invalidation listeners, so editing any of them
 * recalculates buyable amounts or per-account counts in the tree. The reference item must pass
 * isValidRef before units, conversion or counts are applied, and resetForNewRef and onSecChange
 * re-derive them when it changes. Submission walks only selected accounts and selected
 * sub-accounts with a non-zero count, and returns one Boolean per attempt.
 */
package cms.tmx.stock.models;

import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxDict;
import cms.tmx.entity.AccntStepAttribute;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.entity.trade.instruction.AccntSecInfo;
import cms.tmx.entity.trade.instruction.AppointedTraderSetting;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.InstructionSubmitResult;
import cms.tmx.entity.trade.instruction.OrderAdvice;
import cms.tmx.entity.trade.instruction.Resource;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.IAccountService;
import cms.tmx.query.current.models.InstructionAccountModel;
import cms.tmx.query.current.models.InstructionModel;
import cms.tmx.query.current.models.ResourceModel;
import cms.tmx.stock.entrust.StockEntrustFactory;
import cms.tmx.stock.entrust.StockSingleEntrust;
import cms.tmx.trade.entrust.CcsSingleEntrust;
import cms.tmx.trade.message.MessagePromptMng;
import cms.tmx.trade.models.CcsTradeModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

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
import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class InstructionNewStockModel extends MxModel {
    private StringProperty security = new SimpleStringProperty("");
    private StringProperty name = new SimpleStringProperty("");

    /**
     * Defaults to the buy side, and init binds the tree model's side to it.
     */
    private BooleanProperty buy = new SimpleBooleanProperty(true);

    private DoubleProperty price = new SimpleDoubleProperty();
    private LongProperty count = new SimpleLongProperty();
    /**
     * priceStg's raw value "50" is what getOrderAdvices and getEntrustList test before filling
     * market-order fields.
     */
    private ObjectProperty<MxNode> priceStg = new SimpleObjectProperty<>();
    private ObjectProperty<MxNode> distStg = new SimpleObjectProperty<>();
    private ObjectProperty<MxNode> accFilterStg = new SimpleObjectProperty<>();

    /**
     * A percentage: init binds the tree's percent to countPer × 0.01, so 50 becomes 0.5.
     */
    private DoubleProperty countPer = new SimpleDoubleProperty();
    /**
     * Setting money derives count through onMoneyChange. Money is not recomputed from count.
     */
    protected DoubleProperty money = new SimpleDoubleProperty();

    /**
     * init sets "OIS". isValidRef and getValidRef accept any non-empty item type under "OIS", and
     * otherwise demand an exact type match.
     */
    private StringProperty tradeType = new SimpleStringProperty();

    /**
     * Quantity unit that changeQuantityUnit gives the tree when there is no valid reference item.
     */
    private final int INIT_UNIT = 100;
    protected static final Logger logger = LogManager.getLogger(CcsTradeModel.class);

    /**
     * May be null. resetForNewRef replaces it with getValidRef(), so after a reset it is either
     * null or valid for the current trade type.
     */
    protected RefItem refItem;

    @PostConstruct
    public void init() {
        // Set before any listener is wired, because every validity check reads the trade type.
        setTradeType("OIS");
        accTreeModel.securityProperty().bind(security);
        accTreeModel.buyProperty().bind(buy);
        accTreeModel.setCountStg("1");

        // Distribution mode "1" is applied both to this model's node and to the tree model.
        MxNode node = MxNodeFactory.createNew("acc_dist_mode", "1");
        setDistStg(node);
        accTreeModel.setDistStg("1");

        // The node is pruned to its "50" child before it is published through priceStg.
        node = MxNodeFactory.create("price_type", "50");
        initPriceType(node);
        setPriceStg(node);

        node = MxNodeFactory.create("acc_count_filter", "1");
        // The listener is registered before the first setAccFilterStg, so the initial filter
        // reaches the tree model and seeds its custom securities-account count.
        accFilterStg.addListener(ob -> onAccFilterStgChange());
        setAccFilterStg(node);

        // The tree root's count is bound one way to this count, so it can only change through
        // setCount here.
        count.addListener(ob -> onCountChange());
        accTreeModel.getRoot().getValue().countProperty().bind(count);

        price.addListener(ob -> onPriceChange());
        accTreeModel.priceProperty().bind(price);

        accTreeModel.moneyProperty().bind(money);
        money.addListener(ob -> onMoneyChange());

        // Example: countPer 25 makes the tree's percent 0.25, and the listener below then
        // redistributes.
        accTreeModel.percentProperty().bind(Bindings.multiply(0.01, countPer));
        countPer.addListener(ob -> onCountPerChange());

        // Any change reported by the tree model triggers a redistribution.
        accTreeModel.changedProperty().addListener(ob -> calCountDistribution());
    }

    public RefItem getRefItem() {
        return refItem;
    }

    public void setRefItem(RefItem refItem) {
        this.refItem = refItem;
    }

    /**
     * Count and price are zeroed first, so their listeners clear the tree's counts before the new
     * item is applied. A property already at 0 sends no notification, so nothing is recleared
     * then. The current item is then dropped to null if it fails the type check, and accounts are
     * re-filtered for it. Finally the quantity unit is reset to match.
     */
    public void resetForNewRef() {
        setCount(0);
        setPrice(0d);
        setRefItem(getValidRef());
        filterAcc();
        changeMarketPriceType();
        changeQuantityUnit();

    }

    private void onCountChange() {
        // A zero count clears every count under the root instead of allocating zero.
        if (getCount() == 0) {
            getAccDisModel().clearCount(getAccDisModel().getRoot());
            return;
        }
        calCountDistribution();
    }

    /**
     * Derives count from money. The cast applies only to money/price, and the long divisions then
     * round down to a whole unit before dividing by the conversion. Example: money 10000, price
     * 9.5, unit 100, conversion 1 gives 1052 → 10 → 1000 → 1000. With unit 10, conversion 10 and
     * price 100, the steps give 100 → 100 → 10. A zero price skips the update, and a zero unit or
     * conversion would throw ArithmeticException. The resulting setCount fires onCountChange.
     */
    private void onMoneyChange() {
        if (getPrice() != 0d) {
            setCount((long) (getMoney() / getPrice()) / getUnit() * getUnit() / getCvt());
        }
    }

    private void onCountPerChange() {
        calCountDistribution();
    }

    /**
     * Pushes the filter's raw value to the tree model, then resets the custom securities-account
     * count to the tree's effective count.
     */
    private void onAccFilterStgChange() {
        getAccDisModel().setAccFilterStg(getAccFilterStg().getRaw());
        getAccDisModel().setCustomSecAccCount(getAccDisModel().getEffectiveSecAccCount());
    }

    /**
     * Without a valid item, counts are cleared. Otherwise allocateCount spreads the quantity over
     * the tree and returns the total, which replaces count only when setCaledCount returns true.
     */
    protected void calCountDistribution() {
        if (!isValidRef()) {
            getAccDisModel().clearCount(getAccDisModel().getRoot());
            return;
        }
        long total = getAccDisModel().allocateCount();
        if (setCaledCount()) {
            setCount(total);
        }
    }

    /**
     * A valid item supplies its buy unit and the bond conversion through setCvt. Without one, the
     * unit falls back to 100 and the conversion is left as it was; onSecChange resets it
     * afterwards.
     */
    protected void changeQuantityUnit() {
        if (isValidRef()) {
            getAccDisModel().setUnit(getRefItem().getBuyUnit());
            setCvt();
        } else {
            getAccDisModel().setUnit(INIT_UNIT);
        }
    }

    public BooleanProperty buyProperty() {
        return buy;
    }

    public boolean isBuy() {
        return buyProperty().get();
    }

    public void setBuy(boolean buy) {
        this.buyProperty().set(buy);
    }

    public final ObjectProperty<MxNode> distStgProperty() {
        return this.distStg;
    }

    public final MxNode getDistStg() {
        return this.distStgProperty().get();
    }

    public final void setDistStg(final MxNode distStg) {
        this.distStgProperty().set(distStg);
    }

    /**
     * Picks the label from the buy flag.
     */
    public String getDirection() {
        return isBuy() ? "买入" : "卖出";
    }

    /**
     * isLimitPrice returns false in this class, so this always yields the second label.
     */
    public String getLimitOrMarket() {
        return isLimitPrice() ? "限价" : "市价";
    }

    public final StringProperty tradeTypeProperty() {
        return this.tradeType;
    }

    public final String getTradeType() {
        return this.tradeTypeProperty().get();
    }

    public final void setTradeType(final String tradeType) {
        this.tradeTypeProperty().set(tradeType);
    }

    private void initPriceType(MxNode node) {
        removeOthers(node, "50");
    }

    /**
     * Handles a distribution-mode node when buying. For mode "3" its children are reduced to "1"
     * and then "2" is added. For any other mode the existing options stay and only child "3" is
     * removed; distStgSell adds "3" back.
     */
    protected void distStgBuy(MxNode node) {
        if (node.getRaw().equals("3")) {
            // 只保留类型 1，并加上类型 2
            removeOthers(node, "1");
            node.addNode("2");

        } else {
            node.removeNode("3");
        }

    }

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
     * Same decision as isValidRef, but "CCS" is the trade type that accepts any item. With the
     * "OIS" trade type set by init, it accepts only items whose type is literally "OIS".
     */
    public boolean isValidRefForCcs() {
        if (getRefItem() == null) {
            return false;
        }
        if (getRefItem().getType().isEmpty()) {
            return false;
        }
        if (getTradeType().equals("CCS")) {
            return true;
        }
        if (!getRefItem().getType().equals(getTradeType())) {
            return false;
        }
        return true;
    }

    private int getUnit() {
        return getAccDisModel().getUnit();
    }

    protected int getCvt() {
        return getAccDisModel().getUnitConvert();
    }

    /**
     * Shanghai (XSHG) bonds get a conversion of 10; everything else gets 1.
     */
    private void setCvt() {
        // Applied only for a valid item; changeSHBondCvt also covers the invalid case.
        getAccDisModel().setUnitConvert(isSHbond() ? 10 : 1);
    }

    /**
     * Reads the type through getValidRef and the market through getRefItem. When the item is valid
     * both are the same object, so the result matches isSHbond.
     */
    public boolean isSHbondOfValidRef() {

        if (!isValidRef()) {
            return false;
        }
        if (getValidRef().getType().equals("BOND") && getRefItem().getMarket().equals("XSHG")) {
            return true;
        }

        return false;
    }

    /**
     * Like isStock and isFund, returns false for a null or type-mismatched item before comparing
     * the type name.
     */
    public boolean isBond() {
        if (!isValidRef()) {
            return false;
        }
        if (getValidRef().getType().equals("BOND")) {
            return true;
        }
        return false;
    }

    public boolean isStock() {
        if (!isValidRef()) {
            return false;
        }
        if (getValidRef().getType().equals("STOCK")) {
            return true;
        }
        return false;
    }

    public boolean isFund() {
        if (!isValidRef()) {
            return false;
        }
        if (getValidRef().getType().equals("FUND")) {
            return true;
        }
        return false;
    }

    /**
     * Gate for writing the allocated total back in calCountDistribution. It is false here, so
     * count keeps the value the user or money entry set.
     */
    private boolean setCaledCount() {
        return false;
    }

    /**
     * True in this class, so onPriceChange only recomputes buyable amounts and never
     * redistributes.
     */
    protected boolean isCountOrSell() {
        return true;
    }

    /**
     * Keeps only children whose raw value equals raw; if none match, the node ends with no
     * children. Removal goes through the iterator so the list can shrink during traversal without
     * ConcurrentModificationException.
     */
    public void removeOthers(MxNode rowNode, String raw) {
        Iterator<MxNode> it = rowNode.getNodes().iterator();
        while (it.hasNext()) {
            MxNode node = it.next();
            if (!node.getRaw().equals(raw)) {
                it.remove();
            }
        }
    }

    public final StringProperty securityProperty() {
        return this.security;
    }

    public final String getSecurity() {
        return this.securityProperty().get();
    }

    public final void setSecurity(final String security) {
        this.securityProperty().set(security);
    }

    public final StringProperty nameProperty() {
        return this.name;
    }

    public final String getName() {
        return this.nameProperty().get();
    }

    public final void setName(final String name) {
        this.nameProperty().set(name);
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
        return this.accFilterStg;
    }

    public final MxNode getAccFilterStg() {
        return this.accFilterStgProperty().get();
    }

    public final void setAccFilterStg(final MxNode accFilterStg) {
        this.accFilterStgProperty().set(accFilterStg);
    }

    @Inject
    protected StockEntrustFactory ef;

    @Inject
    protected NewStockAcctDistModel accTreeModel;

    @Inject
    private ExecutorService exe;

    @Inject
    private InstructionModel instructionModel;

    @Inject
    private MessagePromptMng mpMng;
    @Inject
    private MObjFactory of;

    public NewStockAcctDistModel getAccDisModel() {
        return accTreeModel;
    }

    /**
     * The panel type must be set before the tree is built, because create() runs after it. Build
     * failures are only logged, so the caller gets no signal.
     */
    public void create(String instructType) {
        getAccDisModel().setInstructPanelType(instructType);
        try {
            getAccDisModel().create();
        } catch (Exception | MException e) {
            logger.error("创建账号树出错", e);
        }
    }

    protected void onPriceChange() {
        // With isCountOrSell true, only buyable amounts are refreshed. Otherwise a zero price
        // clears counts and can-buy figures, and a non-zero price redistributes.
        if (isCountOrSell()) {
            getAccDisModel().calCanBuy();
            return;
        }

        if (getPrice() == 0d) {
            getAccDisModel().clearCount(getAccDisModel().getRoot());
            getAccDisModel().clearCanBuy(getAccDisModel().getRoot());
            return;
        }
        calCountDistribution();

    }

    /**
     * Without a valid item, the tree's reference is cleared along with its can-buy/can-sell
     * figures, and accounts are re-filtered against no item. With one, can-buy is computed before
     * filtering so the filter sees it.
     */
    protected void filterAcc() {
        if (!isValidRef()) {
            getAccDisModel().setRefItem(null);
            getAccDisModel().clearCanBuySell(getAccDisModel().getRoot());
            getAccDisModel().filterAcc();
            changed();
            return;
        }
        getAccDisModel().setRefItem(getValidRef());
        getAccDisModel().calAccountCanBuy();
        getAccDisModel().filterAcc();

        // Can-sell figures are computed asynchronously and may arrive after filterAcc returns.
        exe.execute(() -> getAccDisModel().calAccountCanSell());

    }

    /**
     * getValidRef returns null when there is no usable item, and then the name is cleared.
     * changeSHBondCvt runs after resetForNewRef so the conversion matches the new reference item.
     */
    public void onSecChange() {

        RefItem bond = getValidRef();
        if (bond != null) {

            getAccDisModel().setMarket(bond.getMarket());
            setName(bond.getName());
        } else {
            setName("");
        }

        resetForNewRef();
        // For an invalid item changeQuantityUnit leaves the conversion untouched, so this call is
        // what resets it to 1.
        changeSHBondCvt();
    }

    protected void changeMarketPriceType() {
    }

    private void changeSHBondCvt() {
        accTreeModel.setUnitConvert(isSHbond() ? 10 : 1);
    }

    /**
     * Only a valid bond item in the XSHG market counts here.
     */
    public boolean isSHbond() {
        if (!isValidRef()) {
            return false;
        }
        if ("BOND".equals(getRefItem().getType()) && getRefItem().getMarket().equals("XSHG")) {
            return true;
        }


        return false;
    }

    /**
     * Synchronized with the other submit methods, so submissions on one model run one at a time.
     * The result holds one Boolean per entrust in list order. An MException marks that entrust
     * false and the loop continues, while any other exception stops the remaining submissions.
     */
    public synchronized ObservableList<Boolean> submit(List<CcsSingleEntrust> list) {
        ObservableList<Boolean> returnList = FxUtils.newList();
        for (CcsSingleEntrust en : list) {

            try {
                en.submit();
                returnList.add(true);
            } catch (MException e) {

                returnList.add(false);
            }
        }
        return returnList;
    }

    public synchronized ObservableList<Boolean> submitAdvice() throws MException {
        // getOrderAdvices runs before anything is submitted, so an error while building advices
        // submits nothing. Each outcome is reported to the prompt manager with the instruction id
        // and reason, or with the exception.
        ObservableList<Boolean> returnList = FxUtils.newList();
        for (OrderAdvice oa : getOrderAdvices()) {
            try {
                InstructionSubmitResult submitResult = oa.submit();
                mpMng.regularInst(oa, getAccDisModel().getInstructType(), submitResult.getInstructionId(),
                        submitResult.getReason());
                returnList.add(true);
            } catch (MException e) {
                mpMng.regularInst(oa, getAccDisModel().getInstructType(), e, "");
                returnList.add(false);
            }
        }

        return returnList;
    }

    /**
     * 提交审批
     */
    public ObservableList<Boolean> submitApprove(Instruction instruction) throws MException {
        // The result always has exactly one entry: true if the approval call returned, false if it
        // threw MException.
        ObservableList<Boolean> returnList = FxUtils.newList();

		try {
			instructionModel.approve(instruction, MxDict.WORKFLOW_APPROVE, instruction.getPostil());
			returnList.add(true);
		} catch (MException e) {
			returnList.add(false);
		}

        return returnList;
    }

    /**
     * 执行
     */
    public void execute(Instruction instruction) throws MException {
        // Unlike submitApprove, an MException here reaches the caller.
        instructionModel.execute(instruction, MxDict.WORKFLOW_EXECUTE, instruction.getPostil());
    }

    /**
     * Both maps are keyed by fund account. A missing trader entry leaves the advice's trader ids
     * unset, and a missing expiry entry sets the expiry date to null.
     */
    protected Map<FundAccount, AppointedTraderSetting> fundTraderMap = new HashMap<>();
    protected Map<FundAccount, String> insExpiredMap = new HashMap<>();
    @Inject
    protected IAccountService accountService;
    @Inject
    protected InstructionAccountModel instrAccModel;
    @Inject
    private ResourceModel resModel;

    /**
     * Builds one advice per selected fund account and returns them in tree order. It needs a
     * non-null reference item, whose market, code, type and name are copied into every advice.
     */
    public List<OrderAdvice> getOrderAdvices() throws MException {
        List<OrderAdvice> adviceList = new LinkedList<>();
        for (TreeItem<CcsAccountDistribution> acc : getAccDisModel().getRoot().getChildren()
                .filtered(ad -> ad.getValue().isSelected())) {

            OrderAdvice oa = of.create(OrderAdvice.class);
            AppointedTraderSetting traderSetting = fundTraderMap.get(acc.getValue().getAcc());
            String expiredDate = insExpiredMap.get(acc.getValue().getAcc());
            if (traderSetting != null) {
                oa.setTraderUserIds(traderSetting.getAppointedTraderIds());
            }
            oa.setInsExpiredDate(expiredDate);
            oa.setInstructionPanelType(getAccDisModel().getInstructType());
            // Fixed side 201 and account level 0, the same side used by both entrust builders.
            oa.setSide(201);
            oa.setAccntLevel(0);
            oa.setMarket(getRefItem().getMarket());
            oa.setSec(getRefItem().getCode());
            oa.setSecType(getRefItem().getType());
            oa.setSecName(getRefItem().getName());
            // The product and workflow are looked up through the account's parent id. This happens
            // before the sub-account rows are checked, so it also runs for accounts that are later
            // dropped.
            oa.setProductId(accountService.getAccountById(acc.getValue().getAcc().getParentId()).getProductId());
            List<AccntStepAttribute> stepList =
                    instrAccModel.getWorkflow(acc.getValue().getAcc().getParentId()).getSteps();
            // Only the step with id 1 supplies the flow and step attribute ids. If the workflow
            // has none, both stay unset.
            if (stepList != null && !stepList.isEmpty()) {
                // 取流程中的第 1 步
                for (AccntStepAttribute step : stepList) {
                    if (1 == step.getStepId()) {
                        oa.setFlowAttriId(step.getFlowAttriId());
                        oa.setStepAttrId(step.getStepAttriId());
                        break;
                    }
                }
            }
            oa.setInstructionType(2);

            // Order type, price limit and price are filled only under price strategy "50".
            // Otherwise the advice keeps its own price, which getMoney then uses.
            if ("50"
                    .equals(getPriceStg().getRaw())) {// 市价
                oa.setOrdType(50);
                oa.setPriceLimit(2);
                oa.setPrice(getPrice());
            }

            List<AccntSecInfo> accntSecList = new ArrayList<>();
            long orderQty = 0;
            for (TreeItem<CcsAccountDistribution> secAcc : acc.getChildren().filtered(ad -> ad.getValue().isSelected())
                    .filtered(ad -> ad.getValue().getCount() != 0)) {
                AccntSecInfo accntSec = new AccntSecInfo();
                accntSec.setAccntId(acc.getValue().getAcc().getExtAccntId());
                accntSec.setInvestorId(acc.getValue().getAcc().getInvestId());
                accntSec.setSecAccntId(secAcc.getValue().getSecAcc().getExtSecAccntId());
                accntSec.setParentId(acc.getValue().getAcc().getParentId());
                accntSec.setOrderQty(secAcc.getValue().getCount());
                accntSec.setMarket(getRefItem().getMarket());
                accntSec.setOrderQty(secAcc.getValue().getCount());
 
                // Example: sub-account counts 300 and 200 give an order quantity of 500.
                orderQty += secAcc.getValue().getCount();
                accntSecList.add(accntSec);
            }
            oa.setAccSecInfoList(accntSecList);
            oa.setOrderQty(orderQty);
            oa.setPostil(postil);
            // Computed after the order quantity and price are set, because getMoney reads both
            // from the advice.
            oa.setAmount(getMoney(oa));
            // A fund account with no selected, non-zero sub-account produces no advice.
            if (!accntSecList.isEmpty()) {
                adviceList.add(oa);
            }

        }
        return adviceList;
    }

    /**
     * Example: 500 at price 10 gives 5000. For an XSHG bond, 10 at price 100 gives 10 × 100 × 10 =
     * 10000.
     */
    private double getMoney(OrderAdvice item) {
        if ("XSHG".equals(item.getMarket())
                && "BOND".equals(item.getSecType())) {
            // 上交所债券数量按 10 倍折算
            return item.getOrderQty() * item.getPrice() * 10;
        }
        return item.getOrderQty() * item.getPrice();
    }

    /**
     * Walks the given root, which need not be the tree model's root. Every entrust is built with
     * side 201, order type 50 and the current price before any is submitted.
     */
    public synchronized ObservableList<Boolean> submit(
            TreeItem<CcsAccountDistribution> root) {

        ObservableList<Boolean> returnList = FxUtils.newList();

        List<CcsSingleEntrust> enList = new LinkedList<>();

        for (TreeItem<CcsAccountDistribution> acc : root.getChildren()
                .filtered(ad -> ad.getValue().isSelected())) {
            for (TreeItem<CcsAccountDistribution> secAcc : acc.getChildren().filtered(ad -> ad.getValue().isSelected())
                    .filtered(ad -> ad.getValue().getCount() != 0)) {

                CcsSingleEntrust en = createEntrust(acc.getValue().getAcc().getExtAccntId(), secAcc.getValue().getSecAcc().getExtSecAccntId());
                en.setSide(201);
                en.setQuantity(secAcc.getValue().getCount());
                en.setMarket(getRefItem().getMarket());
                en.setSecType(getRefItem().getType());
                en.setOrderType(50);
                en.setPrice(getPrice());
                en.setSec(getRefItem().getCode());
                en.setAppID("130");
                enList.add(en);
            }
        }

        for (CcsSingleEntrust en : enList) {
            try {
                // With a linked instruction, each entrust gets its id. A non-empty id also
                // requires a resource: without one the entrust is marked false and not submitted,
                // and with one its resource id and the instruction's advised quantity are
                // attached.
                if(instruction.get() != null) {
                	en.setInstructionId(instruction.get().getId());

	                if(!instruction.get().getId().isEmpty()) {
	                	Resource resource = resModel.getResource(instruction.get());
	                	if(resource == null) {
	                		returnList.add(false);
	                		continue;
	                	}
	                	en.setResourceId(resource.getId());
	                	en.setOrdQuantityCapacity(instruction.get().getOrderAdvice().getOrderQty());
	                }
                }

                en.submit();
                returnList.add(true);
            } catch (MException e) {

                returnList.add(false);
            }
        }

        return returnList;
    }

    /**
     * Result of the last getEntrustList call: true if any row asked for more than its can-sell
     * figure.
     */
    public boolean overLimit = false;
    /**
     * Copied into every order advice built by getOrderAdvices.
     */
    private String postil = "";

    /**
     * Builds entrusts without submitting them, and clears overLimit first so a stale flag from an
     * earlier call is dropped. Example: count 1000 against can-sell 500 sets overLimit. The tip is
     * added only for instruct types "0", "1" and "2", but the flag is raised for every type.
     */
    public List<CcsSingleEntrust> getEntrustList() {
        overLimit = false;
        List<CcsSingleEntrust> enList = new LinkedList<>();
        for (TreeItem<CcsAccountDistribution> acc : getAccDisModel().getRoot().getChildren()
                .filtered(ad -> ad.getValue().isSelected())) {

            for (TreeItem<CcsAccountDistribution> secAcc : acc.getChildren().filtered(ad -> ad.getValue().isSelected())
                    .filtered(ad -> ad.getValue().getCount() != 0)) {

                CcsSingleEntrust en = createEntrust(acc.getValue().getAcc().getExtAccntId(),
                        secAcc.getValue().getSecAcc().getExtSecAccntId());
                en.setFundAccount(acc.getValue().getAcc());
                en.setSecAccount(secAcc.getValue().getSecAcc());
                en.setInvestorId(acc.getValue().getAcc().getInvestId());
                en.setInvestorSecId(secAcc.getValue().getSecAcc().getInverstorSecId());
                en.setSide(201);
                en.setQuantity(secAcc.getValue().getCount());
                en.setCanSell(secAcc.getValue().getCanSell());
                en.setMarket(getRefItem().getMarket());
                en.setSecType(getRefItem().getType());
                en.setPrice(getPrice());
                if (secAcc.getValue().getCount() > secAcc.getValue().getCanSell()) {
                    if ("1".equals(getAccDisModel().getInstructType())
                            || "2".equals(getAccDisModel().getInstructType())
                            || "0".equals(getAccDisModel().getInstructType())) {

                        en.setTip("超过可申购额度");
                    }
                    overLimit = true;
                }

                // Order type 50 is set only under price strategy "50"; otherwise the entrust keeps
                // the factory's order type.
                if (getPriceStg().getRaw().equals("50")) {
                    en.setOrderType(50);
                }
                en.setSec(getRefItem().getCode());
                en.setSecName(getRefItem().getName());
                en.setAppID("010");

                enList.add(en);
            }
        }
        return enList;
    }

    /**
     * The factory returns a StockSingleEntrust, which both builders use wherever a
     * CcsSingleEntrust is expected.
     */
    public StockSingleEntrust createEntrust(String acc, String secAcc) {
        return ef.createStockSingle(acc, secAcc);
    }

    /**
     * An empty item type is always rejected. Example: under trade type "OIS" a "BOND" item is
     * valid, while under trade type "STOCK" only a "STOCK" item is.
     */
    public boolean isValidRef() {
        if (getRefItem() == null) {
            return false;
        }
        if (getRefItem().getType().isEmpty()) {
            return false;
        }
        if (getTradeType().equals("OIS")) {
            return true;
        }
        if (!getRefItem().getType().equals(getTradeType())) {
            return false;
        }
        return true;
    }

    /**
     * Same decision as isValidRef, but it returns the item itself, or null.
     */
    public RefItem getValidRef() {
        RefItem item = getRefItem();
        if (item == null || item.getType().isEmpty()) {
            return null;
        }
        if (getTradeType().equals("OIS")) {
            return item;
        }
        if (item.getType().equals(getTradeType())) {
            return item;
        }
        return null;
    }

    public boolean isLimitPrice() {

        return false;

    }

    /**
     * Starts as a new Instruction rather than null, so submit(root) links entrusts to it unless
     * another instruction, or null, is set.
     */
    private ObjectProperty<Instruction> instruction
            = new SimpleObjectProperty<>(new Instruction());

    public final ObjectProperty<Instruction> instructionProperty() {
        return this.instruction;
    }

    public final cms.tmx.entity.trade.instruction.Instruction getInstruction() {
        return this.instructionProperty().get();
    }

    public final void setInstruction(final cms.tmx.entity.trade.instruction.Instruction instruction) {
        this.instructionProperty().set(instruction);
    }

    public String getPostil() {
        return postil;
    }

    public void setPostil(final String postil) {
        this.postil = postil;
    }
}
