/*
 * Fills an order-entry panel from a trading instruction received as an event, locks most of its
 * fields, and then lets the user submit orders against that instruction. hSetCode stores the
 * instruction and calls doSetCode. doSetCode resets the panel through initPanel, selects the
 * normal or the algorithm tab by the instruction's type, and passes the security to
 * doSecurityChange. That method fills the normal panel through doOrderFill for type "2", or the
 * algorithm panel through doAlgoOrderFill for type "8", and does so once per loaded instruction.
 * After a submit, the panel is either cleared or refreshed a second later with the instruction's
 * remaining quantity, while valid() and the focus listeners read the shared instruction, advice
 * and inApprove state.
 */
package cms.tmx.instructions.viewers.regular;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MException;
import cms.tmx.data.utils.Gears;
import cms.tmx.define.BsDict;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.AlgoParam;
import cms.tmx.entity.trade.Algorithm;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.OrderAdvice;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.query.current.models.portfolio.AlgoFuncControl;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IMarketDataMng;

import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import javax.inject.Inject;

public class InstructionCcsPassivePart extends InstructionCcsBasePart {

    @FXML
    private StackPane stkPaneCommon;
    @FXML
    private HBox hBoxDistStg;
    @FXML
    private HBox hboxCanBS;
    /**
     * Order advice of the loaded type "2" instruction; a null value makes the focus listeners and
     * modifyQuantity do nothing.
     */
    protected OrderAdvice advice;
    /**
     * Algorithm parameters of the loaded type "8" instruction, used by doSecurityChange to decide
     * whether the algorithm fill runs.
     */
    protected AlgoParam algoAdvice;
    protected Instruction instruction;

    protected MEvent instructEvent = new MEvent();
    /**
     * Set by initPanel and cleared by doSecurityChange just before a fill, so each loaded
     * instruction fills the panel at most once, even if the security changes again later.
     */
    protected boolean isInstructionEvent = false;
    /**
     * True between initPanel and clearPanel; valid() refuses to order while it is false, so only a
     * panel filled from an instruction can submit.
     */
    private boolean inApprove = false;

    public boolean isInApprove() {
        return inApprove;
    }

    public void setInApprove(boolean inApprove) {
        this.inApprove = inApprove;
    }

    @Inject
    private IMarketDataMng mktMng;

    @Inject
    protected AlgoFuncControl algoFunc;

    @FXML
    private Label lbUpDownPrice;

    @Inject
    private LoadPartModel load;

    /**
     * Set at the end of initialize; doSetCode does nothing until then, because the controls it
     * fills would not yet be ready.
     */
    protected boolean initFinished = false;

    /**
     * 收到指令事件时，若允许填单则载入该指令
     */
    protected MEventHandler hSetCode = event -> Platform.runLater(() -> {
        // Runs on the FX thread through Platform.runLater, since it touches controls; the
        // instruction is taken only when the event carries an Instruction and validOrderFill
        // returns true.
        instructEvent = event;
        if (instructEvent.get("instruction") != null //$NON-NLS-1$
                && instructEvent.get("instruction") instanceof Instruction) { //$NON-NLS-1$
            if (!validOrderFill()) {
                return;
            }
            instruction = (Instruction) instructEvent.get("instruction"); //$NON-NLS-1$
            // The algorithm node keeps its own reference, so both tabs work on the same
            // instruction.
            algoNode.instruction = instruction;
            doSetCode();
        }
    });

    /**
     * 获取fxml文件地址
     *
     * @return fxml文件地址
     */
    @Override
    protected URL getFXMLLocation() {
        // Uses the superclass lookup first. When that gives null, it loads a resource named after
        // the grandparent class's simple name, resolved relative to the LoadPartModel class; for a
        // grandparent named X, that is "X.fxml".
        URL url = super.getFXMLLocation();

        // 如果ccs的fxml为null，则去Instruction的resource中获取fxml。
        if (url == null)
            url = load.getClass().getResource(this.getClass().getSuperclass().getSuperclass().getSimpleName() + ".fxml"); //$NON-NLS-1$
        return url;
    }

    @Inject
    public InstructionCcsPassivePart() {
    }

    @Override
    @FXML
    public void initialize() {
        // These two are hidden before super.initialize, so they start hidden whatever the base
        // setup does with them; doOrderFill shows lbUpDownPrice only for limit-up or limit-down
        // cases.
        hboxCanBS.setVisible(false);
        lbUpDownPrice.setVisible(false);
        super.initialize();
        // Side, price-type and distribution controls are locked because doOrderFill sets them from
        // the instruction's advice; only the two tabs stay enabled.
        buyRadio.setDisable(true);
        sellRadio.setDisable(true);

        cmbPriceTypeAfterHours.setDisable(true);
        protectedPriceSpn.setDisable(true);
        cmbPriceType.setDisable(true);
        cmbPriceTypeLimited.setDisable(true);
        lbUpDownPrice.setDisable(true);
        cmbPriceTypeMkt.setDisable(true);
        cmbPriceTypeBidAsk.setDisable(true);
        countStg.setDisable(true);
        stkPaneCommon.setDisable(true);
        hBoxDistStg.setDisable(true);
        tabNormal.setDisable(false);
        tabAlgo.setDisable(false);

        // The focus listeners clamp price and quantity to the advice when the user leaves those
        // editors.
        priceSpn.getEditor().focusedProperty().addListener(lstnFocusPrice);
        quantitySpn.getEditor().focusedProperty().addListener(lstnFocusQuantity);
        initFinished = true;
        // Deferred call covers an instruction that arrived through hSetCode before initialization
        // finished, when doSetCode returned early.
        Platform.runLater(()->doSetCode());

    }

    protected void doSetCode() {
        // Both guards are needed: hSetCode may fire before initialize, and initialize calls this
        // even when no instruction has been loaded yet.
        if (!initFinished || instruction == null)
            return;
        initPanel();

        // Type "2" carries an order advice for the normal tab; type "8" carries algorithm
        // parameters for the algorithm tab. Any other type leaves the panel in the reset state
        // from initPanel.
        if (instruction.getType().getRaw().equals("2")) { //$NON-NLS-1$
            tabNormal.getTabPane().getSelectionModel().select(tabNormal);
            advice = instruction.getOrderAdvice();
            ccsModel.setInstruction(instruction);
            if (advice == null) {
                return;
            }
            // The shared common pane is unlocked only for order-step instructions; initPanel
            // disabled it again just before.
            if (instruction.getIsOrderStep()) {
                stkPaneCommon.setDisable(false);
            }
            // The security is looked up by the advice's type, market and code, and stored as user
            // data on both code fields, so both tabs refer to the same reference item.
            RefItem refItem = refMng.getItem(advice.getSecType(), advice.getMarket(), advice.getSec());

            txtCode.setUserData(refItem);
            algoNode.txtCode.setUserData(refItem);

            Algorithm old = algoNode.cmbAlgo.getSelectionModel().getSelectedItem();
            // The algorithm currently selected keeps its parameter fields enabled when the
            // instruction may be modified.
            if (instruction.isCanModify()) { //可修改
                if (old != null) {
                    algoNode.disable(old.getType(), false, false);
                }
            }

            doSecurityChange(refItem, advice.getSec());
        } else if (instruction.getType().getRaw().equals("8")) { //$NON-NLS-1$
            tabAlgo.getTabPane().getSelectionModel().select(tabAlgo);

            algoAdvice = instruction.getAlgoParam();
            ccsModel.setInstruction(instruction);
            if (algoAdvice == null) {
                return;
            }
            RefItem refItem = refMng.getItem(algoAdvice.getType(), algoAdvice.getMarket(), algoAdvice.getCode());
            txtCode.setUserData(refItem);
            algoNode.txtCode.setUserData(refItem);

            doSecurityChange(refItem, algoAdvice.getCode());
        }
    }

    /**
     * 切换证券后，若由指令触发则填充面板
     *
     * @param refItem 证券
     * @param secCode 证券代码
     */
    private void doSecurityChange(RefItem refItem, String secCode) {
        // The base change runs first, so getValidRef reflects the new security before either fill
        // is attempted.
        super.doChange(refItem, secCode);

        // Both conditions also require a valid reference, so if the lookup found no security, the
        // flag stays set and no fill happens.
        if (isInstructionEvent && advice != null && getValidRef() != null && instruction.getType().getRaw().equals("2")) { //$NON-NLS-1$
            isInstructionEvent = false;
            doOrderFill();
        }
        if (isInstructionEvent && algoAdvice != null && getValidRef() != null
                && instruction.getType().getRaw().equals("8")) { //$NON-NLS-1$
            isInstructionEvent = false;
            doAlgoOrderFill();
        }
    }

    /**
     * 收到的指令事件是否可以填单
     */
    protected boolean validOrderFill() {
        boolean isValid = false;
        return isValid;
    }

    /**
     * 根据指令的委托建议填充普通委托面板
     */
    private void doOrderFill() {
        lbUpDownPrice.setVisible(false);
        if (getValidRef() == null)
            return;

        // Order-step instructions fill only what is still available to order; others fill the full
        // advised quantity. For example, with order quantity 1000 and 400 available, an order-step
        // instruction fills 400.
        long effectiveQuantity = (instruction.getIsOrderStep()) ? advice.getOrderAvailableQuantity()
                : advice.getOrderQty();
        quantitySpn.getEditor().setText(Long.toString(effectiveQuantity));

        // Index 1 of the distribution combo is chosen before fillAccount places the instruction's
        // accounts into the distribution model.
        cmbDist.getSelectionModel().select(1);
        ccsModel.getAccDisModel().fillAccount(instruction);

        // The label text is set even while hidden; it becomes visible further down only for
        // limit-up or limit-down cases.
        lbUpDownPrice.setText(StringUtils.toPriceStr(advice.getPrice(), getValidRef().getPriceUnit()));

        // 设置下拉框选中的值，priceType类型
        cmbPriceType.getSelectionModel().select(ccsModel.getPriceStg().getNode(Integer.toString(advice.getOrdType())));

        //设置買入賣出選中的值
        if (advice.getSide() == BsDict.SELL || advice.getSide() == BsDict.SIDE_LEND) {
            sellRadio.setSelected(true);
        } else {
            buyRadio.setSelected(true);
        }
        // A price limit of 0 and an empty market-price limit mean no selection, so the combo keeps
        // its current value.
        if (ccsModel.getPriceTypeLimitedStg() != null && advice.getPriceLimit() != 0) {
            cmbPriceTypeLimited.getSelectionModel()
                    .select(ccsModel.getPriceTypeLimitedStg().getNode(Integer.toString(advice.getPriceLimit())));
        }
        if (ccsModel.getPriceTypeMktStg() != null && !advice.getMarketPriceLimit().isEmpty()) {
            cmbPriceTypeMkt.getSelectionModel()
                    .select(ccsModel.getPriceTypeMktStg().getNode(advice.getMarketPriceLimit()));
            ccsModel.setMktPrice();
        }
        if (ccsModel.getPriceTypeBidAskStg() != null) {
            cmbPriceTypeBidAsk.getSelectionModel()
                    .select(ccsModel.getPriceTypeBidAskStg().getNode(Integer.toString(advice.getPriceTypeBidAsk())));
            ccsModel.setBidAskPrice();
        }

        // For order-step limit orders, the advice price is used only when the price is specified;
        // otherwise the price box is cleared for the user to enter. Non-step limit orders always
        // take the advice price.
        if (instruction.getIsOrderStep() && ccsModel.isLimitPrice()) {
            if (ccsModel.isSpecify()) {
                ccsModel.setPrice(advice.getPrice());
            } else {
                priceSpn.getEditor().clear();
            }
        }
        if (!instruction.getIsOrderStep() && ccsModel.isLimitPrice()) {
            ccsModel.setPrice(advice.getPrice());
        }

        // Order type 99 takes the advice price whatever the price strategy is.
        if (instruction.getOrderAdvice().getOrdType() == 99) {
            ccsModel.setPrice(advice.getPrice());
        }
        // Securities whose code starts with "688" also get the advice's protected limit price.
        if(instruction.getSecurityCode().startsWith("688")){
            ccsModel.setPriceProtected(advice.getProtectedLimitPrice());
        }

        if (ccsModel.isUpLimit()) {
            lbUpDownPrice.setVisible(true);
        }
        if (ccsModel.isDownLimit()) {
            lbUpDownPrice.setVisible(true);
        }

        // Reset so getAlgoList decides the side: it sets true or false only for non-limit cases
        // and leaves null for limit-up or limit-down.
        algoNode.isBuy = null;
        if (instruction.isCanModify()) { //可修改
            algoNode.cmbAlgo.setItems(getAlgoList());
            algoNode.cmbAlgo.getSelectionModel().select(0);
            algoNode.txtCode.setText(instruction.getOrderAdvice().getSec());
            algoNode.txtCode.setEditable(false);
            algoNode.buyRadio.setDisable(true);
            algoNode.sellRadio.setDisable(true);
            algoNode.buyRadio.setSelected(buyRadio.isSelected());
            algoNode.sellRadio.setSelected(sellRadio.isSelected());
            algoNode.spnQty.getEditor().setText(Long.toString(effectiveQuantity));
            algoNode.model.setCountAlgo(effectiveQuantity);

            algoNode.priceUpLimit = 0;
            algoNode.priceDownLimit = 0;
            // For limit-up, the algorithm price range runs from the day's lower limit, fetched
            // from market data, up to the advice price. Limit-down is the mirror case, from the
            // advice price up to the day's upper limit.
            if (ccsModel.isUpLimit()) {
                algoNode.spnPriceUp.getEditor().setText(StringUtils.toPriceStr(advice.getPrice(), getValidRef().getPriceUnit()));
                List<RefItem> list = new ArrayList<RefItem>();
                list.add(ccsModel.getMI().getRefItem());
                // Market data is queried before getInfo is read, so the limit price comes from the
                // queried item.
                mktMng.query(list, new Gears());
                algoNode.spnPriceLow.getEditor().setText(StringUtils.toPriceStr(mktMng.getInfo(ccsModel.getMI().getRefItem()).getDownLimitPrice(), getValidRef().getPriceUnit()));
                algoNode.priceUpLimit = advice.getPrice();
            }
            if (ccsModel.isDownLimit()) {
                List<RefItem> list = new ArrayList<RefItem>();
                list.add(ccsModel.getMI().getRefItem());
                mktMng.query(list, new Gears());

                algoNode.spnPriceUp.getEditor().setText(StringUtils.toPriceStr(mktMng.getInfo(ccsModel.getMI().getRefItem()).getUpLimitPrice(), getValidRef().getPriceUnit()));
                algoNode.spnPriceLow.getEditor().setText(StringUtils.toPriceStr(advice.getPrice(), getValidRef().getPriceUnit()));
                algoNode.priceDownLimit = advice.getPrice();
            }
            checkBoxModify.setVisible(true);
            checkBoxModify.setSelected(true);
            checkBoxModify.setDisable(true);
        } else {
            checkBoxModify.setSelected(false);
            algoNode.priceUpLimit = 0;
            algoNode.priceDownLimit = 0;
        }
        // Scale comes from the valid reference, which the guard at the top of the method ensures
        // is non-null here.
        algoNode.scale = getValidRef().getScale();
        // For limit-up, limit-down or unlimited prices, the modify box stays visible but locked;
        // otherwise it is hidden, even if the branch above just showed it.
        if (ccsModel.isUpLimit() || ccsModel.isDownLimit() || ccsModel.isUnlimited()) {
            checkBoxModify.setVisible(true);
            checkBoxModify.setDisable(true);
        } else {
            checkBoxModify.setVisible(false);
        }
        // Locks the security code field so the filled instruction's code cannot be changed.
        onApprove(true);
    }

    /**
     * 获取算法
     *
     * @return 可选的算法列表
     */
    private ObservableList<Algorithm> getAlgoList() {
        // Returns copies made with update, so changes to the listed items do not reach the
        // engine's own Algorithm objects.
        ObservableList<Algorithm> list = FxUtils.newList();
        algoNode.cmbEngine.getSelectionModel().select("Apama引擎");
        // Limit-up or limit-down advice offers only the limit-order algorithms: types 12 and 13
        // from the Apama engine, or types 19 and 20 from Mise when Apama has none. The result is
        // empty when neither engine lists any.
        if (ccsModel.isUpLimit() || ccsModel.isDownLimit()) {
            //打板算法
            List<Algorithm> listApama = algoNode.getAlgos("Apama引擎");
            if (!listApama.isEmpty()) {
                for (Algorithm algo : listApama) {
                    if (algo.getType() == 12 || algo.getType() == 13) {
                        Algorithm copy = new Algorithm();
                        copy.update(algo);
                        list.add(copy);
                    }
                }
                return list;
            }
            List<Algorithm> listMise = algoNode.getAlgos("Mise引擎");
            if (!listMise.isEmpty()) {
                for (Algorithm algo : algoNode.getAlgos("Mise引擎")) {
                    if (algo.getType() == 19 || algo.getType() == 20) {
                        Algorithm copy = new Algorithm();
                        copy.update(algo);
                        list.add(copy);
                    }
                }
                return list;
            }
            return list;
        } else {
            algoNode.cmbEngine.setDisable(false);
            // Outside limit cases, sell advice drops Apama type 10 and buy advice drops type 11,
            // and algoNode.isBuy records the side.
            if (advice.getSide() == BsDict.SELL || advice.getSide() == BsDict.SIDE_LEND) {
                //卖
                algoNode.isBuy = false;
                for (Algorithm algo : algoNode.getAlgos("Apama引擎")) {
                    if (algo.getType() != 10) {
                        Algorithm copy = new Algorithm();
                        copy.update(algo);
                        list.add(copy);
                    }
                }
                return list;
            } else {
                //买入
                algoNode.isBuy = true;
                for (Algorithm algo : algoNode.getAlgos("Apama引擎")) {
                    if (algo.getType() != 11) {
                        Algorithm copy = new Algorithm();
                        copy.update(algo);
                        list.add(copy);
                    }
                }

            }
        }
        return list;
    }

    /**
     * 根据指令的算法参数填充算法交易面板
     */
    private void doAlgoOrderFill() {
        if (getValidRef() == null)
            return;

        cmbDist.getSelectionModel().select(1);
        ccsModel.getAccDisModel().fillAccount(instruction);

        AlgoParam algo = instruction.getAlgoParam();
        // Types 15, 16, 19 and 20 run on the Mise engine; every other type uses Apama. The engine
        // is selected before the algorithm is searched for.
        int type = algo.getAlgorithm().getType();
        String engine = "Apama引擎";
        switch (type) {
            case 15:
            case 16:
            case 19:
            case 20:
                engine = "Mise引擎";
                break;
            default:
                break;
        }
        algoNode.cmbEngine.getSelectionModel().select(engine);
        // Buy side passes true; sell side passes null rather than false. The first algorithm whose
        // type matches is selected, and if none matches the selection is left as it was.
        List<Algorithm> listAlgo = algoFunc.getRegularAlgo(engine, algo.isBuy() ? true : null);
        for (Algorithm al : listAlgo) {
            if (al.getType() == type) {
                algoNode.cmbAlgo.getSelectionModel().select(al);
                break;
            }
        }
        algoNode.buyRadio.setSelected(algo.isBuy());
        algoNode.sellRadio.setSelected(!algo.isBuy());

        // Same rule as the normal fill: order-step instructions use the quantity still available
        // to order.
        int effectiveQuantity = (instruction.getIsOrderStep()) ? algo.getOrderAvailableQuantity() : algo.getCount();
        algoNode.spnQty.getEditor().setText(String.valueOf(effectiveQuantity));

        algoNode.priceUpLimit = 0;
        algoNode.priceDownLimit = 0;
        RefItem item = refMng.getItem(algo.getType(), algo.getMarket(), algo.getCode());
        // A scale of 3 decimal places is used when the security cannot be found.
        int scale = item == null ? 3 : item.getScale();

        switch (type) {
            case 10:
            case 11:
                algoNode.cmbDepth.getSelectionModel().select(algoNode.nodeDepth.getNode(String.valueOf(instruction.getAlgoParam().getDepth())));
                // Percent depth is stored as a fraction and shown as a whole percent, so 0.25
                // becomes 25; movePointRight and intValue drop any further decimals.
                algoNode.txtPercent.setText(String.valueOf(BigDecimal.valueOf(instruction.getAlgoParam().getPercentDepth()).movePointRight(2).intValue()));
                algoNode.txtDelay.setText(String.valueOf(instruction.getAlgoParam().getDelay()));
                // A base price of "0" means a fixed maximum price is filled. Otherwise the rise
                // percentage and the base-price node are used, and the rise is shown times 100
                // with two decimals, so 0.055 becomes "5.50".
                if (String.valueOf(instruction.getAlgoParam().getBasePrice()).equals("0")) {
                    double price = algo.getPriceMost();
                    algoNode.spnPriceMost.getEditor().setText(StringUtils.toStr(price, scale));
                } else {
                    algoNode.cboxRise.setSelected(true);
                    if (algo.getPercentRise() == 1) {
                        algoNode.txtRise.setText("100");
                    } else {
                        algoNode.txtRise.setText(String.format("%1$,.2f", algo.getPercentRise() * 100));
                    }

                    //设置基准价
                    algoNode.cmbPriceBase.getSelectionModel().select(algoNode.cmbPriceBase.getValue().getNode(String.valueOf(instruction.getAlgoParam().getBasePrice())));
                }

                break;

            case 5:
            case 6:
            case 15:
            case 16:
                algoNode.txtStartHour.setText(String.valueOf(instruction.getAlgoParam().getStartHour()));
                algoNode.txtStartMinute.setText(String.valueOf(instruction.getAlgoParam().getStartMinute()));
                algoNode.txtEndHour.setText(String.valueOf(instruction.getAlgoParam().getEndHour()));
                algoNode.txtEndMinute.setText(String.valueOf(instruction.getAlgoParam().getEndMinute()));

                algoNode.cmbAggress.getSelectionModel().select(algoNode.nodeAggress.getNode(String.valueOf(instruction.getAlgoParam().getAggress())));
                // Pads the hour and minute fields after they are set, so 9 is shown as 09.
                sliceCheck(algoNode.txtStartHour);
                sliceCheck(algoNode.txtStartMinute);
                sliceCheck(algoNode.txtEndHour);
                sliceCheck(algoNode.txtEndMinute);
                algoNode.spnTimeSlice.getEditor().setText(String.valueOf(instruction.getAlgoParam().getSlice()));
                break;

            case 7:
                algoNode.spnPriceUp.getEditor().setText(StringUtils.toStr(instruction.getAlgoParam().getPriceUp(), scale));
                algoNode.spnPriceLow.getEditor().setText(StringUtils.toStr(instruction.getAlgoParam().getPriceLow(), scale));

                algoNode.cmbDepth.getSelectionModel().select(algoNode.nodeDepth.getNode(String.valueOf(instruction.getAlgoParam().getDepth())));
                algoNode.cmbTimeSlice.getSelectionModel().select(algoNode.nodeInterval.getNode(String.valueOf(instruction.getAlgoParam().getSlice())));

                break;
            case 12:
            case 13:
            case 19:
            case 20:

                algoNode.spnPriceUp.getEditor().setText(StringUtils.toStr(instruction.getAlgoParam().getPriceUp(), scale));
                algoNode.spnPriceLow.getEditor().setText(StringUtils.toStr(instruction.getAlgoParam().getPriceLow(), scale));

                algoNode.txtStartHour.setText(String.valueOf(instruction.getAlgoParam().getStartHour()));
                algoNode.txtStartMinute.setText(String.valueOf(instruction.getAlgoParam().getStartMinute()));
                algoNode.txtEndHour.setText(String.valueOf(instruction.getAlgoParam().getEndHour()));
                algoNode.txtEndMinute.setText(String.valueOf(instruction.getAlgoParam().getEndMinute()));

                algoNode.cmbAggress.getSelectionModel().select(algoNode.nodeAggress.getNode(String.valueOf(instruction.getAlgoParam().getAggress())));
                sliceCheck(algoNode.txtStartHour);
                sliceCheck(algoNode.txtStartMinute);
                sliceCheck(algoNode.txtEndHour);
                sliceCheck(algoNode.txtEndMinute);
                algoNode.spnTimeSlice.getEditor().setText(String.valueOf(instruction.getAlgoParam().getSlice()));
                break;
            default:
                break;
        }
        // Locks the algorithm parameter fields for the instruction's algorithm type.
        disable(true);
    }

    /**
     * 时间输入框不足两位时在前面补0。
     *
     * @param tf 时间输入框
     */
    protected void sliceCheck(TextField tf) {
        String slice = tf.getText();
        // Prepends a 0 when the text matches the one-digit pattern, so "5" becomes "05" and
        // two-digit values are left alone.
        if (StringUtils.patternCheck("[0-9]?", slice)) {
            tf.insertText(0, "0");
        }
    }

    /**
     * 设置算法参数是否可编辑
     *
     * @param disable 是否禁用
     */
    protected void disable(boolean disable) {
        // Reads the type from the instruction's algorithm parameters, so it needs a loaded type
        // "8" instruction.
        algoNode.disable(instruction.getAlgoParam().getAlgorithm().getType(), disable, true);
    }

    /**
     * 提交委托
     */
    @Override
    @FXML
    public void order() {
        super.order();
    }

    private void clearPanel() {
        // Clearing inApprove makes valid() refuse orders until another instruction is filled, and
        // onApprove(false) below makes the code field editable again.
        setInApprove(false);
        advice = null;
        instruction = null;
        algoNode.instruction = null;

        lbUpDownPrice.setVisible(false);
        txtCode.requestFocus();
        txtCode.clear();
        // Empty security code resets the security-dependent state in the base part.
        onSecurityChange(txtCode, "");
        buyRadio.setSelected(true);
        cmbPriceType.getSelectionModel().select(0);
        cmbPriceTypeLimited.getSelectionModel().select(0);
        quantitySpn.getEditor().clear();
        priceSpn.getEditor().clear();
        protectedPriceSpn.getEditor().clear();
        // The account tree is removed and distribution set active again; initPanel is what sets it
        // inactive for an instruction.
        ccsModel.getAccDisModel().removeTree();
        ccsModel.getAccDisModel().setActive(true);

        countStg.getSelectionModel().select(0);
        ccsModel.setInstruction(new Instruction());
        onApprove(false);
        ccsModel.getAccDisModel().setActive(true);

        tabNormal.setDisable(false);
        tabAlgo.setDisable(false);
        stkPaneCommon.setDisable(true);

    }

    /**
     * 初始化
     */
    private void initPanel() {
        setInApprove(true);
        // Arms the one-time fill that doSecurityChange runs after the security of this instruction
        // is resolved.
        isInstructionEvent = true;
        onApprove(true);
        lbUpDownPrice.setVisible(false);
        txtCode.clear();
        quantitySpn.getEditor().clear();
        priceSpn.getEditor().clear();
        protectedPriceSpn.getEditor().clear();

        countStg.getSelectionModel().select(0);
        ccsModel.setInstruction(new Instruction());
        // Distribution inactive leaves price and quantity editable through the disable bindings,
        // subject to their other conditions.
        ccsModel.getAccDisModel().setActive(false);
        buyRadio.setSelected(true);

        tabNormal.setDisable(false);
        tabAlgo.setDisable(false);
        stkPaneCommon.setDisable(true);
    }

    /**
     * onApprove,
     *
     * @param disable 是否禁止编辑证券代码
     */
    protected void onApprove(boolean disable) {
        txtCode.setEditable(!disable);
    }

    /**
     * 下单后清空面板或刷新指令可用数量
     */
    @Override
    protected void submitOrder() {
        super.submitOrder();

        // Instruct type "3" clears the whole panel after a submit. Otherwise the instruction stays
        // loaded and its remaining quantity is refreshed, and the quantity box is refilled only
        // when the preference does not clear it after ordering.
        if ("3".equals(ccsModel.getAccDisModel().getInstructType())) {
            clearPanel();
        } else if (preModel.isClearAfterOrder()) {
            clearCountCheck();
            updateInstruction(false);
        } else {
            updateInstruction(true);
        }
    }

    /**
     * 1秒钟后更新可用数量
     *
     * @param updateCount 是否更新数量
     */
    private void updateInstruction(boolean updateCount) {
        // A daemon timer runs once after 1000 ms; the task cancels its own timer so the timer
        // thread ends, and all control updates go through Platform.runLater.
        Timer timer = new Timer(true);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                Platform.runLater(() -> {
                    try {
                        // On a refresh failure the user is told to fill again by hand, and the
                        // code below still runs with the instruction's current resource.
                        ccsModel.getInstructionModel().refreshResource(instruction);
                    } catch (MException e) {
                        alert.alert(Alert.AlertType.ERROR, "自动填入剩余数量异常，请手动再次执行填单");
                    }
                    // When nothing is left to order, the quantity is force-cleared and no refill
                    // is done.
                    if (instruction.getResource().getAvailOrderQty() <= 0) {
                        clearCountCheckForce();
                        return;
                    }
                    ccsModel.getAccDisModel().fillAccount(instruction);
                    advice = instruction.getOrderAdvice();
                    ccsModel.onSecChange();
                    if (updateCount)
                        quantitySpn.getEditor().setText(StringUtils.toStr(instruction.getResource().getAvailOrderQty(), 0));
                });
            }
        };
        timer.schedule(task, 1000);
    }

    /**
     * 未从指令列表填入指令时不允许下单
     */
    @Override
    public boolean valid() {
        String tip1 = "请从指令列表中填入指令";
        // Without a filled instruction a warning is shown and the base checks are skipped.
        if (!alert.check(isInApprove(), Alert.AlertType.WARNING, tip1)) {
            return false;
        }
        return super.valid();
    }

    /**
     * 不做回购检查
     */
    @Override
    protected void checkRepo() {

    }

    /**
     * 仅限价或盘后定价、非无限制、非指定价且账户分配未激活时价格可编辑
     */
    @Override
    protected void priceDisableBind() {
        // Price is disabled unless the price type is limit or after-hours and the price is neither
        // unlimited nor specified, and it is also disabled while distribution is active. The
        // binding recomputes when the price strategy, limited strategy or distribution-active
        // property changes.
        priceSpn.disableProperty().bind(Bindings.createBooleanBinding(
                () -> ((!ccsModel.isLimitPrice() && !ccsModel.isAfterHoursPrice()) || ccsModel.isUnlimited() || ccsModel.isSpecify() || ccsModel.getAccDisModel().isActive()), ccsModel.priceStgProperty(),
                ccsModel.priceTypeLimitedStgProperty(), ccsModel.getAccDisModel().activeProperty()));

    }

    /**
     * 数量策略为"1"且账户分配未激活时数量可编辑
     */
    @Override
    protected void quantityDisableBind() {
        // Quantity is editable only under count strategy "1" with distribution inactive, and it
        // recomputes on changes to either property.
        quantitySpn.disableProperty().bind(Bindings.createBooleanBinding(
                () -> !ccsModel.getCountStg().is("1") || ccsModel.getAccDisModel().isActive(),
                ccsModel.countStgProperty(),
                ccsModel.getAccDisModel().activeProperty()));

    }

    /**
     * 给价格赋值，会受到无限制属性和价格框是否可用的影响
     *
     * @param price 价格
     */
    @Override
    public void setPrice(double price) {
        // Prices of 0 or below, and prices set while the box is disabled or unlimited, are
        // ignored; for example, a quote pushed while distribution is active leaves the box
        // unchanged.
        if ((ccsModel.isLimitPrice() || ccsModel.isAfterHoursPrice()) && price > 0 && !ccsModel.isUnlimited() && !priceSpn.isDisabled()) {
            priceSpn.getValueFactory().setValue(price);
        }
    }

    /**
     * Overridden empty, so a market item change does not update the panel here.
     */
    @Override
    protected void onMktItemChange() {
    }

    /**
     * Tab按键，光标跳到证券代码输入框；Enter按键，校正数量后下单
     *
     * @param key 按键事件
     */
    @Override
    protected void quantityKeyPress(KeyEvent key) {
        if (KeyCode.TAB == key.getCode()) {
            txtCode.requestFocus();
            txtCode.selectAll();
            key.consume();
        } else if (KeyCode.ENTER == key.getCode()) {
            // Moving focus to the price box makes the quantity editor lose focus, and the quantity
            // is capped explicitly before ordering, so an order never uses more than the
            // instruction allows.
            priceSpn.requestFocus();
            modifyQuantity();
            order();
            preModel.selectTwoOrAllPriceDecimal();
            key.consume();
        }
    }

    /**
     * 数量失去焦点的时候判断一下输入数量是否超过最大值
     */
    private void modifyQuantity() {
        if (instruction == null || advice == null) {
            return;
        }
        // Caps the entered count at the quantity the instruction allows. For example, with 500
        // available and 800 typed, the count becomes 500, and focus returns with the text
        // selected.
        long effectiveQuantity = (instruction.getIsOrderStep()) ? advice.getOrderAvailableQuantity()
                : advice.getOrderQty();
        if (ccsModel.getCount() > effectiveQuantity) {
            ccsModel.setCount(effectiveQuantity);
            quantitySpn.getEditor().requestFocus();
            quantitySpn.getEditor().selectAll();
        }
    }

    /**
     * 价格框失去焦点时，涨停不高于、跌停不低于指令价格。
     */
    protected ChangeListener<Boolean> lstnFocusPrice = (observable, old, newValue) -> {
        if (advice == null)
            return;
        // Acts only on focus loss. On limit-up the price may not exceed the advice price, so 10.60
        // entered against 10.50 is reset to 10.50; on limit-down it may not fall below the advice
        // price.
        if (ccsModel.isUpLimit() && !newValue) {

            if (ccsModel.getPrice() > advice.getPrice()) {
                ccsModel.setPrice(advice.getPrice());
                priceSpn.getEditor().requestFocus();
                priceSpn.getEditor().selectAll();
            }
        }
        if (ccsModel.isDownLimit() && !newValue) {
            if (ccsModel.getPrice() < advice.getPrice()) {
                ccsModel.setPrice(advice.getPrice());
                priceSpn.getEditor().requestFocus();
                priceSpn.getEditor().selectAll();
            }
        }
    };

    /**
     * 数量框失去焦点时校正数量。
     */
    protected ChangeListener<Boolean> lstnFocusQuantity = (observable, old, newValue) -> {
        if (advice == null)
            return;
        // Ignores focus gain; the cap is applied only when the editor loses focus.
        if (newValue) {
            return;
        }
        modifyQuantity();
    };
}
