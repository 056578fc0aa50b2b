/*
 * Backs an algorithmic instruction panel on top of an account tree held by a base model. It keeps
 * that tree's price and total quantity in step with the live quote and the algorithmic quantity,
 * and turns the selected fund and security accounts into orders. initAlgo wires listeners so that
 * mode switches and quantity changes redistribute the tree's counts. getEntrustList builds
 * per-security-account entrusts and records the price that getOrderAdvice later reuses, so
 * entrusts are expected to be built before advice. submitAdvice sends one advice per selected fund
 * account, while submitOrder sends one algorithmic order per security account in parallel and
 * waits for all of them.
 */
package cms.tmx.instructions.models.regular;

import cms.tmx.algorithm.models.AlgoModel;
import cms.tmx.algorithm.models.AlgoTradeModel;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxDict;
import cms.tmx.entity.AccntStepAttribute;
import cms.tmx.entity.trade.AlgoParam;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.entity.trade.instruction.AccntSecInfo;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.InstructionSubmitResult;
import cms.tmx.entity.trade.instruction.RespResult;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.query.current.models.InstructionModel;
import cms.tmx.query.current.views.portfolio.AlgoQueryPart;
import cms.tmx.trade.entrust.CcsSingleEntrust;
import cms.tmx.trade.message.MessagePromptMng;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class InstructionCcsAlgoModel {

    /**
     * Not injected: it must be assigned before initAlgo or any other method runs, because they all
     * dereference it.
     */
    public InstructionCcsBaseModel baseModel;

    @Inject
    private AlgoModel param;

    @Inject
    private MObjFactory of;

    @Inject
    private InstructionModel instructionModel;

    @Inject
    private AlgoTradeModel tradeModel;

    @Inject
    private MEventService es;

    /**
     * Total quantity entered in algorithmic (non-normal) mode; the listener installed by initAlgo
     * pushes each change into the account tree's root.
     */
    private LongProperty countAlgo = new SimpleLongProperty();

    private static final Logger logger = LogManager.getLogger(InstructionCcsAlgoModel.class);

    @Inject
    private MessagePromptMng mpMng;

    @Inject
    protected ExecutorService exe;

    /**
     * Price of the last entrust built by getEntrustList; getOrderAdvice reads it, so it stays 0
     * until entrusts have been built once.
     */
    private double priceAmount;

    /**
     * Base par value; getParValue multiplies it by 10 for the XSHG market, giving 1000 there and
     * 100 elsewhere.
     */
    private static int PAR_VALUE = 100;

    /**
     * Call once, after baseModel is set; calling it again would add a second copy of every
     * listener.
     */
    public void initAlgo() {
        countAlgo.addListener(ob -> onCountAlgoChange());
        baseModel.getMI().nowPriceProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {

            // The tree update is deferred to the JavaFX application thread, so quote changes only
            // touch the tree there, and only in algorithmic mode.
            Platform.runLater(() -> {
                if (!baseModel.isNormal()) {
                    baseModel.getAccDisModel().setPrice(baseModel.getMI().getNowPrice());
                    // A zero live price clears the buyable amounts instead of filtering accounts
                    // against a price of 0.
                    if (baseModel.getMI().getNowPrice() == 0) {
                        baseModel.getAccDisModel().clearCanBuy(baseModel.getAccDisModel().getRoot());
                    } else {
                        baseModel.filterAcc();
                    }
                }
            });
        });

        baseModel.normal.addListener((InvalidationListener) ob -> onNormalChange());
    }

    /**
     * Switching mode swaps the sources of the tree's price and root count: normal mode uses the
     * base model's own price and count, algorithmic mode uses the live price and countAlgo. The
     * tree is then refiltered and the counts redistributed.
     */
    private void onNormalChange() {
        if (baseModel.isNormal()) {
            baseModel.getAccDisModel().setPrice(baseModel.getPrice());
            baseModel.getAccDisModel().getRoot().getValue().setCount(baseModel.getCount());
        } else {
            baseModel.getAccDisModel().setPrice(baseModel.getMI().getNowPrice());
            baseModel.getAccDisModel().getRoot().getValue().setCount(getCountAlgo());
        }
        baseModel.filterAcc();
        baseModel.calCountDistribution();
    }

    private void onCountAlgoChange() {
        // Ignored in normal mode, where the root count comes from the base model instead.
        if (!baseModel.isNormal()) {
            baseModel.getAccDisModel().getRoot().getValue().setCount(getCountAlgo());
            // A zero quantity clears the counts throughout the tree rather than distributing
            // nothing.
            if (getCountAlgo() == 0) {
                baseModel.getAccDisModel().clearCount(baseModel.getAccDisModel().getRoot());
            } else {
                baseModel.calCountDistribution();
                // With instruct type "4" and an inactive distribution model, counts are also
                // allocated automatically after distributing.
                if (!baseModel.getAccDisModel().isActive() && baseModel.getAccDisModel().getInstructType().equals("4")) {
                    baseModel.getAccDisModel().allocateCount();
                }
            }
        }
    }

    /**
     * Submit a single instruction.
     *
     * @return Reply result
     * @throws MException
     */
    public synchronized RespResult submitAdvice() throws MException {

        RespResult respResult = new RespResult();
        // getOrderAdvice is called outside the try block, so an MException from building the
        // advice escapes before anything is submitted. A failure on one advice is counted and
        // reported, and the loop goes on with the rest.
        for (AlgoParam oa : getOrderAdvice()) {
            try {
                InstructionSubmitResult submitResult = oa.submit();
                respResult.incrementSuccessed();
                //algo compact messages
                mpMng.algoInst(oa, baseModel.getAccDisModel().getInstructType(), submitResult.getInstructionId(), submitResult.getReason());
            } catch (MException e) {
                respResult.incrementFailed(e.getMessage());
                mpMng.algoInst(oa, baseModel.getAccDisModel().getInstructType(), e, "");
            }
        }
        return respResult;
    }

    /**
     * An approval failure is recorded in the result rather than thrown.
     */
    public RespResult submitApprove(Instruction instruction) throws MException {
        RespResult respResult = new RespResult();
        try {
            instructionModel.approve(instruction, MxDict.WORKFLOW_APPROVE, instruction.getPostil());
            respResult.incrementSuccessed();
        } catch (MException e) {
            respResult.incrementFailed(e.getMessage());
        }
        return respResult;
    }

    /**
     * Unlike submitApprove, any MException from the workflow call reaches the caller.
     */
    public void execute(Instruction instruction) throws MException {
        instructionModel.execute(instruction, MxDict.WORKFLOW_EXECUTE, instruction.getPostil());
    }


    public synchronized RespResult submitOrder(final String instructionId, final String resourceId) {
        ObservableList<AlgoParam> list = FxUtils.newList();

        //选中的资金账户
        for (TreeItem<CcsAccountDistribution> acc : baseModel.getAccDisModel().getRoot().getChildren().filtered(ad -> ad.getValue().isSelected())) {
            for (TreeItem<CcsAccountDistribution> secAcc : acc.getChildren().filtered(ad -> ad.getValue().isSelected() && ad.getValue().getCount() != 0)) {
                AlgoParam param = of.create(AlgoParam.class);
                param.update(this.param);
                param.setFundAccId(acc.getValue().getAcc().getExtAccntId());
                param.setSecAccId(secAcc.getValue().getSecAcc().getExtSecAccntId());
                param.setCount((int) secAcc.getValue().getCount());
                param.setReference(instructionId);
                param.setResourceId(resourceId);
                list.add(param);
            }
        }

        RespResult result = new RespResult();

        // For algorithm type 18 nothing is submitted here; only the refresh event below is sent,
        // and the result stays empty.
        if (this.param.getAlgorithm().getType() != 18) {
            // The latch lets this method wait until every task has finished; with an empty list it
            // starts at zero and await returns at once.
            CountDownLatch latch = new CountDownLatch(list.size());
            // Allows at most five submissions to run at the same time on the executor.
            Semaphore sema = new Semaphore(5);

            for (AlgoParam param : list) {
                exe.execute(() -> {
                    try {
                        sema.acquire();
                        //以下的委托用submitMise()，其他用submit()
                        switch (param.getAlgorithm().getType()) {
                            case 15:
                            case 16:
                            case 19:
                            case 20:
                            case 21:
                            case 22:
                            case 23:
                                tradeModel.submitMise(param);
                                break;
                            default:
                                tradeModel.submit(param);

                        }
                        result.incrementSuccessed();
                    } catch (MException | InterruptedException e1) {
                        logger.error(e1, e1);
                        result.incrementFailed(e1.getMessage());
                    } finally {
                        // Released and counted down in finally, so a failed task neither holds a
                        // permit nor leaves the caller waiting.
                        sema.release();
                        latch.countDown();
                    }
                });
            }

            try {
                latch.await();
            } catch (InterruptedException e) {
                logger.error(e, e);
            }

        }
        // Sent whether or not anything was submitted, so the algo query view gets the event on
        // every call.
        es.sendEvent(AlgoQueryPart.class.getName(), null);

        return result;
    }

    /**
     * Get entrusts for the selected accounts.
     *
     * @return List collection of entrusts.
     * @throws MException
     */
    public List<CcsSingleEntrust> getEntrustList() throws MException {
        List<CcsSingleEntrust> enList = new LinkedList<>();

        //选中的资金账户
        for (TreeItem<CcsAccountDistribution> acc : baseModel.getAccDisModel().getRoot().getChildren().filtered(ad -> ad.getValue().isSelected())) {
            //选中的证券账户
            for (TreeItem<CcsAccountDistribution> secAcc : acc.getChildren().filtered(ad -> ad.getValue().isSelected() && ad.getValue().getCount() != 0)) {
                CcsSingleEntrust en = baseModel.createEntrust(acc.getValue().getAcc().getExtAccntId(), secAcc.getValue().getSecAcc().getExtSecAccntId());
                en.setFundAccount(acc.getValue().getAcc());
                en.setSecAccount(secAcc.getValue().getSecAcc());
                en.setInvestorId(acc.getValue().getAcc().getInvestId());
                en.setInvestorSecId(secAcc.getValue().getSecAcc().getInverstorSecId());

                if (baseModel.isReverseRepo()) {
                    en.setSide(param.isBuy() ? 'G' : '\u0046');
                } else {
                    en.setSide(param.isBuy() ? '1' : '2');
                }
                en.setQuantity(secAcc.getValue().getCount());
                en.setSec(param.getCode());
                en.setSecName(param.getName());
                en.setMarket(param.getMarket());
                en.setSecType(param.getType());
                double price = baseModel.getMI().getNowPrice();
                // Falls back to the close price when there is no live price; for example, a now
                // price of 0 and a close of 9.8 gives 9.8.
                price = price == 0 ? baseModel.getMI().getClosePrice() : price;
                en.setPrice(price);
                // Overwritten for each entrust, so only the last entrust's price is left for
                // getOrderAdvice.
                priceAmount = en.getPrice();
                en.setCanSell(secAcc.getValue().getCanSell());
                en.setOrderType('2');
                en.setAppID(baseModel.isReverseRepo() ? "110" : "010");
                enList.add(en);
            }
        }

        return enList;
    }

    /**
     * Get orders based on advice algorithm.
     *
     * @return List of orders.
     * @throws MException
     */
    public List<AlgoParam> getOrderAdvice() throws MException {
        List<AlgoParam> adviceList = new LinkedList<>();

        //选中的资金账户
        for (TreeItem<CcsAccountDistribution> acc : baseModel.getAccDisModel().getRoot().getChildren().filtered(ad -> ad.getValue().isSelected())) {
            AlgoParam orderAdvice = of.create(AlgoParam.class);
            orderAdvice.update(param);
            if (baseModel.isReverseRepo()) {
                orderAdvice.setSide(param.isBuy() ? 'G' : '\u0046');
            } else {
                orderAdvice.setSide(param.isBuy() ? '1' : '2');
            }
            orderAdvice.setInstructionPanelType(baseModel.getAccDisModel().getInstructType());
            orderAdvice.setAccntLevel(0);
            // Each advice covers one selected fund account and carries that account's expiry,
            // product and workflow.
            orderAdvice.setInsExpiredDate(baseModel.getInsExpiredMap().get(acc.getValue().getAcc()));
            orderAdvice.setProductId(baseModel.accountService.getAccountFromCache(acc.getValue().getAcc().getParentId()).getProductId());
            List<AccntStepAttribute> stepList = baseModel.instrAccModel.getWorkflow(acc.getValue().getAcc().getParentId()).getSteps();
            // Flow and step attribute ids come from the first step whose id is 1; if none matches
            // or the list is null or empty, they stay as copied from param.
            if (stepList != null && !stepList.isEmpty()) {

                for (AccntStepAttribute step : stepList) {
                    if (1 == step.getStepId()) {
                        orderAdvice.setFlowAttriId(step.getFlowAttriId());
                        orderAdvice.setStepAttrId(step.getStepAttriId());
                        break;
                    }
                }
            }
            orderAdvice.setInstructionType(8);
            List<AccntSecInfo> accntSecList = new ArrayList<>();

            //计算辅助属性
            long orderQty = 0;

            for (TreeItem<CcsAccountDistribution> secAcc : acc.getChildren().filtered(ad -> ad.getValue().isSelected() && ad.getValue().getCount() != 0)) {
                AccntSecInfo accntSec = new AccntSecInfo();
                accntSec.setAccntId(acc.getValue().getAcc().getExtAccntId());
                accntSec.setInvestorId(acc.getValue().getAcc().getInvestId());
                accntSec.setSecAccntId(secAcc.getValue().getSecAcc().getExtSecAccntId());
                accntSec.setOrderQty(secAcc.getValue().getCount());
                accntSec.setMarket(baseModel.mktItem.getRefItem().getMarket());
                accntSec.setOrderQty(secAcc.getValue().getCount());
                // Summed as a long and narrowed to int when set as the advice count; for example,
                // 300 and 200 give a count of 500.
                orderQty += secAcc.getValue().getCount();
                accntSec.setParentId(acc.getValue().getAcc().getParentId());
                accntSecList.add(accntSec);
            }
            orderAdvice.setAccSecInfoList(accntSecList);
            orderAdvice.setCount((int) orderQty);
            // Reuses priceAmount from the last getEntrustList call instead of reading the quote
            // again.
            orderAdvice.setPrice(priceAmount);
            orderAdvice.setAmount(getMoney(orderAdvice));
            // A fund account with no selected security account holding a nonzero count produces no
            // advice.
            if (!accntSecList.isEmpty())
                adviceList.add(orderAdvice);
        }
        return adviceList;
    }

    private int getParValue(final AlgoParam item) {

        return item.getMarket().equals("XSHG") ? 10 * PAR_VALUE : PAR_VALUE;
    }

    /**
     * Repo sides are priced at par: 50 on XSHG gives 50 × 1000 = 50000, elsewhere 5000. Other
     * sides use count × price, and XSHG bonds are scaled by 10: 200 at 10.5 gives 2100, or 21000
     * for an XSHG bond.
     */
    private double getMoney(final AlgoParam item) {
        switch (item.getSide()) {
            case 'G':
            case '\u0046':
                return item.getCount() * getParValue(item);
            default:
                if ("XSHG".equals(item.getMarket()) && "BOND".equals(item.getType())) {
                    return item.getCount() * item.getPrice() * 10;
                }

                return item.getCount() * item.getPrice();
        }
    }

    /**
     * The reference item is set on the injected model's MI before the given values are copied in.
     */
    public void setParam(AlgoParam param) {
        this.param.getMI().setRefItem(baseModel.getMI().getRefItem());
        this.param.update(param);
    }

    public AlgoParam getParam() {
        return param;
    }

    /**
     * for the bindBidirectional.
     *
     * @return IntegerProperty.
     */
    public IntegerProperty minuteProperty() {
        // Hands back the injected model's own property, so a view can bind it in both directions.
        return param.minuteProperty();
    }

    public final LongProperty countAlgoProperty() {
        return countAlgo;
    }

    public final long getCountAlgo() {
        return countAlgoProperty().get();
    }

    /**
     * Setting a new value fires onCountAlgoChange through the listener added in initAlgo.
     */
    public final void setCountAlgo(final long countAlgo) {
        countAlgoProperty().set(countAlgo);
    }

}
