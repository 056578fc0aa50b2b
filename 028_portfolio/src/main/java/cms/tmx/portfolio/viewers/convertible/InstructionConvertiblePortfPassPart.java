/*
 * Drives a convertible-bond trade panel that is filled from an instruction instead of typed input.
 * hSetCode takes an instruction event on the FX thread, and doSetCode applies it once initialize
 * has finished. For type "3" instructions, doSecurityChange runs doOrderFill once to copy the
 * order advice into the panel. While inApprove is set, valid() lets the order through; afterwards
 * doAction either clears the panel or schedules a refresh of the remaining quantity. The focus
 * listeners and modifyQuantity keep the user's edits within the advice's price and quantity.
 */
package cms.tmx.portfolio.viewers.convertible;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MException;
import cms.tmx.define.BsDict;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.AlgoParam;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.OrderAdvice;
import cms.tmx.portfolio.viewers.LoadPartModel;
import cms.tmx.query.current.models.portfolio.AlgoFuncControl;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IMarketDataMng;

import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 转债持仓指令模块
 *
 */
public class InstructionConvertiblePortfPassPart extends PortfolioConvertibleBondTradePart {

    private static final Logger logger = LogManager.getLogger(InstructionConvertiblePortfPassPart.class);

    /**
     * Order advice of the current instruction; the focus listeners and modifyQuantity use it as
     * the limit for price and quantity.
     */
    protected OrderAdvice advice;

    protected AlgoParam algoAdvice;

    protected Instruction instruction;

    protected MEvent instructEvent = new MEvent();
    /**
     * Set by initPanel and cleared by doSecurityChange after the first fill, so later security
     * changes do not refill the panel.
     */
    protected boolean isInstructionEvent = false;

    /**
     * True between initPanel and clearPanel; valid() refuses to order while it is false.
     */
    private boolean inApprove = false;

    @Inject
    private IMarketDataMng mktMng;
    @Inject
    protected AlgoFuncControl algoFunc;
    @Inject
    private LoadPartModel load;

    public boolean isInApprove() {
        return inApprove;
    }

    public void setInApprove(boolean inApprove) {
        this.inApprove = inApprove;
    }

    @Inject
    public InstructionConvertiblePortfPassPart() {
        this.path = "PortfolioConvertibleBondTradePart.fxml";
    }

    /**
     * Ignores events whose "instruction" entry is missing or not an Instruction, and events for
     * which validOrderFill returns false.
     */
    protected MEventHandler hSetCode = event -> {
        Platform.runLater(() -> {
            this.instructEvent = event;
            if (this.instructEvent.get("instruction") == null || !(this.instructEvent.get("instruction") instanceof Instruction))
                return;
            if (!validOrderFill()) return;
            this.instruction = Instruction.class.cast(this.instructEvent.get("instruction"));
            doSetCode();
        });
    };

    /**
     * doSetCode returns early until this is set, and the runLater at the end of initialize applies
     * an instruction that arrived earlier.
     */
    protected boolean initFinished = false;

    @Override
    protected URL getFXMLLocation() {
        URL url = super.getFXMLLocation();
        // Fallback FXML is named after the class two levels above the runtime class and is
        // resolved relative to LoadPartModel's class.
        if (url == null) url = load.getClass().getResource(this.getClass().getSuperclass().getSuperclass().getSimpleName() + ".fxml");
        return url;
    }

    @Override
    @FXML
    public void initialize() {
        super.initialize();
        // set option
        this.buyRadio.setDisable(true);
        this.sellRadio.setDisable(true);
        this.cmbPriceType.setDisable(true);
        this.countStg.setDisable(true);

        this.priceSpn.getEditor().focusedProperty().addListener(lstnFocusPrice);
        this.quantitySpn.getEditor().focusedProperty().addListener(lstnFocusQuantity);

        this.initFinished = true;
        Platform.runLater(() -> doSetCode());
    }

    protected void doSetCode() {
        if (!this.initFinished || this.instruction == null) return;
        // init panel
        this.initPanel();

        // Only type "3" instructions carry an order advice to fill; other types just reset the
        // panel and refresh the layout.
        if (this.instruction.getType().getRaw().equals("3")) {
            this.advice = this.instruction.getOrderAdvice();
            // The model's instruction is set before the null check, so it is set even when there
            // is no advice.
            this.model.setInstruction(this.instruction);
            if (this.advice == null) return;
            RefItem refItem = this.refMng.getItem(this.advice.getSecType(), this.advice.getMarket(), this.advice.getSec());
            this.txtCode.setUserData(refItem);
            doSecurityChange(refItem, this.advice.getSec());
        }
        this.portfolioTreeTable.refresh();
        this.layout();
    }

    private void doSecurityChange(RefItem refItem, String secCode) {
        super.doChange(refItem, secCode);
        // The fill happens only for the first security change after initPanel, and only when the
        // security resolved to a valid reference.
        if (isInstructionEvent && this.advice != null && getValidRef() != null && this.instruction.getType().getRaw().equals("3")) {
            isInstructionEvent = false;
            doOrderFill();
        }
    }

    protected boolean validOrderFill() {
        return false;
    }

    public void doOrderFill() {
        if (this.getValidRef() == null) return;
        // quantity
        long effectiveQuantity = instruction.getIsOrderStep() ? this.advice.getOrderAvailableQuantity() : this.advice.getOrderQty();
        this.quantitySpn.getEditor().setText(Long.toString(effectiveQuantity));
        // 账户
        this.model.getAccDisModel().fillPorfolio(this.instruction);
        // price type
        this.cmbPriceType.getSelectionModel().select(this.model.getPriceStg().getNode(Integer.toString(this.advice.getOrdType())));
        // side
        if (this.advice.getSide() == BsDict.SELL || this.advice.getSide() == BsDict.SIDE_LEND) {
            this.sellRadio.setSelected(true);
        } else {
            this.buyRadio.setSelected(true);
        }

        // For step orders at a limit price, a specified price takes the advice price, otherwise
        // the price field is left empty.
        if (instruction.getIsOrderStep() && this.model.isLimitPrice()) {
            if (this.model.isSpecify()) {
                this.model.setPrice((this.advice.getPrice()));
            } else {
                this.priceSpn.getEditor().clear();
            }
        }

        if (!instruction.getIsOrderStep() && this.model.isLimitPrice()) {
            this.model.setPrice(this.advice.getPrice());
        }

        // An order type of 99 copies the advice price whatever the checks above decided.
        if (this.instruction.getOrderAdvice().getOrdType() == 99) {
            this.model.setPrice((this.advice.getPrice()));
        }

        //  科创板 保护限价填入
        if (instruction.getSecurityCode().startsWith("688")) {
            model.setPriceProtected(advice.getProtectedLimitPrice());
        }

        // Makes the code field read-only so the filled security cannot be changed.
        onApprove(true);
    }

    /**
     * When StringUtils.patternCheck accepts the text against "[0-9]?", a "0" is inserted at the
     * start of the field.
     */
    protected void sliceCheck(TextField tf) {
        String slice = tf.getText();
        if (StringUtils.patternCheck("[0-9]?", slice)) {
            tf.insertText(0, "0");
        }
    }

    /**
     * On focus loss, an up-limit price above the advice price, or a down-limit price below it, is
     * reset to the advice price and selected again; e.g. advice 120.5, typed 121 under an up
     * limit, gives 120.5.
     */
    protected ChangeListener<Boolean> lstnFocusPrice = (ob, old, newV) -> {
        if (this.advice == null) return;
        if (model.isUpLimit() && !newV) {
            if (model.getPrice() > this.advice.getPrice()) {
                model.setPrice(this.advice.getPrice());
                priceSpn.getEditor().requestFocus();
                priceSpn.getEditor().selectAll();
            }
        }
        if (model.isDownLimit() && !newV) {
            if (model.getPrice() < this.advice.getPrice()) {
                model.setPrice(this.advice.getPrice());
                priceSpn.getEditor().requestFocus();
                priceSpn.getEditor().selectAll();
            }
        }
    };

    /**
     * Runs only when the quantity editor loses focus, and only while an advice is loaded.
     */
    protected ChangeListener<Boolean> lstnFocusQuantity = (ob, old, newV) -> {
        if (this.advice == null) return;
        if (newV) return;
        modifyQuantity();
    };

    @Override
    @FXML
    public void order() {
        super.order();
        // 报单后清空面板
        clearPanel();
    }

    /**
     * Returns the panel to its empty state and makes the account model active again, which
     * disables price and quantity through the bindings below.
     */
    protected void clearPanel() {
        this.setInApprove(false);
        this.advice = null;
        this.instruction = null;
        this.txtCode.requestFocus();
        this.txtCode.clear();
        // Triggers the security change with the now empty code so that the security-dependent
        // state resets.
        onSecurityChange(this.txtCode.getText());
        this.buyRadio.setSelected(true);
        this.cmbPriceType.getSelectionModel().select(0);
        this.quantitySpn.getEditor().clear();
        this.priceSpn.getEditor().clear();
        this.model.getAccDisModel().removeTree();
        this.countStg.getSelectionModel().select(0);
        this.model.setInstruction(new Instruction());
        onApprove(false);
        this.model.getAccDisModel().setActive(true);
    }

    /**
     * Prepares for a new instruction: arms the one-time fill, clears inputs and deactivates the
     * account model so that price and quantity can be edited.
     */
    private void initPanel() {
        this.setInApprove(true);
        this.isInstructionEvent = true;
        this.txtCode.clear();
        this.quantitySpn.getEditor().clear();
        this.priceSpn.getEditor().clear();
        this.countStg.getSelectionModel().select(0);
        this.model.setInstruction(new Instruction());
        onApprove(true);
        this.model.getAccDisModel().setActive(false);
        this.buyRadio.setSelected(true);
    }

    protected void onApprove(boolean disable) {
        this.txtCode.setEditable(!disable);
    }

    @Override
    protected String doAction() {
        String doAction = "";
        // A failure from the parent is logged and shown. The panel is left as it was, and an
        // empty string is returned.
        try {
            doAction = super.doAction();
        } catch (MException e) {
            logger.error("可转债申购指令失败" + e.getMessage(), e);
            alert.alert(Alert.AlertType.ERROR, "可转债申购指令失败" + e.getMessage());
            return doAction;
        }
        // Instructions of type "3" are done after one order; others stay loaded for continued
        // ordering.
        if ("3".equals(this.model.getAccDisModel().getInstructType())) {
            clearPanel();
        } else {
            // 连续下单 + 下单后清空
            if (preModel.isClearAfterOrder()) {
                // With clear-after-order, the count is zeroed and the refresh does not refill the
                // quantity; otherwise the refresh writes the remaining quantity back.
                clearCountCheck();
                updateInstruction(false);
            } else updateInstruction(true);
        }

        return doAction;
    }

    private void updateInstruction(boolean updateCount) {
        // The refresh waits 1000 ms so the order just placed is reflected in the instruction's
        // resources. The Timer thread is a daemon and is cancelled once the task runs.
        Timer timer = new Timer(true);
        TimerTask task = new TimerTask() {
            public void run() {
                timer.cancel();
                Platform.runLater(() -> {
                    try {
                        model.getInstructionModel().refreshResource(instruction);
                    } catch (MException e) {
                        alert.alert(Alert.AlertType.ERROR, "自动填入剩余数量异常，请手动再次执行填单");
                    }
                    // Nothing left to order: the count is zeroed when clear-after-order is set,
                    // and the panel is left as it is.
                    if (instruction.getResource().getAvailOrderQty() <= 0) {
                        clearCountCheckForce();
                        return;
                    }
                    model.getAccDisModel().fillPorfolio(instruction);
                    advice = instruction.getOrderAdvice();
                    // 行情更新
                    model.onSecChange();
                    // 剩余量更新
                    if (updateCount) {
                        quantitySpn.getEditor().setText(StringUtils.toStr(instruction.getResource().getAvailOrderQty(), 0));
                    }
                });
            }
        };
        timer.schedule(task, 1000);
    }

    /**
     * Zeroes the field for the current count strategy: "1" is the count, "5" is the money amount,
     * and any other value is the percentage.
     */
    protected void clearCountCheckForce() {
        if (preModel.isClearAfterOrder()) {
            switch (model.getCountStg().getRaw()) {
                // 数量
                case "1":
                    model.setCount(Long.valueOf("0"));
                    break;
                // 资金（元）
                case "5":
                    model.setMoney(Double.valueOf("0"));
                    break;
                // 比例
                default:
                    model.setCountPer(Double.valueOf("0"));
            }
        }
    }

    @Override
    public boolean valid() {
        final String tip1 = "请从指令列表中填入指令";
        // Blocks orders unless the panel was filled from the instruction list.
        if (!alert.check(isInApprove(), Alert.AlertType.WARNING, tip1)) return false;
        return super.valid();
    }

    @Override
    protected void priceDisableBind() {
        // Recomputed only when the price strategy, the limited-price strategy or the account
        // model's active flag changes.
        priceSpn.disableProperty().bind(Bindings.createBooleanBinding(() ->
                        ((!model.isLimitPrice() && !model.isAfterHoursPrice()) || model.isUnlimited() || model.isSpecify() || model.getAccDisModel().isActive()), model.priceStgProperty(),
                model.priceTypeLimitedStgProperty(), model.getAccDisModel().activeProperty()));
    }

    @Override
    protected void quantityDisableBind() {
        // Quantity is editable only with count strategy "1" and an inactive account model.
        quantitySpn.disableProperty().bind(Bindings.createBooleanBinding(() -> (!model.getCountStg().is("1") || model.getAccDisModel().isActive()),
                model.countStgProperty(), model.getAccDisModel().activeProperty()));
    }

    @Override
    public void setPrice(double price) {
        // Ignores non-positive prices (NaN included, through !(price > 0)) and prices the current
        // price type or the disabled spinner cannot take.
        if ((!model.isLimitPrice() && !model.isAfterHoursPrice()) || !(price > 0) || model.isUnlimited() || priceSpn.isDisabled())
            return;
        priceSpn.getValueFactory().setValue(price);
    }

    protected void checkRepo() {
        return;
    }

    @Override
    protected void quantityKeyPress(KeyEvent key) {
        if (KeyCode.TAB == key.getCode()) {
            this.txtCode.requestFocus();
            this.txtCode.selectAll();
            key.consume();
        } else if (KeyCode.ENTER == key.getCode()) {
            this.priceSpn.requestFocus();
            // Caps the quantity before ordering, so an oversized entry is reduced rather than
            // sent.
            modifyQuantity();
            order();
            this.preModel.selectTwoOrAllPriceDecimal();
            key.consume();
        }
    }

    private void modifyQuantity() {
        // The quantity is capped at the same limit doOrderFill used, and only once both the
        // advice and the instruction are set.
        if (this.instruction == null || this.advice == null) return;
        long effectiveQuantity = instruction.getIsOrderStep() ? this.advice.getOrderAvailableQuantity() : this.advice.getOrderQty();
        // E.g. a step order with 400 available and a count of 1500 is reset to 400, and the field
        // is selected for correction.
        if (model.getCount() > effectiveQuantity) {
            model.setCount(effectiveQuantity);
            this.quantitySpn.getEditor().requestFocus();
            this.quantitySpn.getEditor().selectAll();
        }
    }

}
