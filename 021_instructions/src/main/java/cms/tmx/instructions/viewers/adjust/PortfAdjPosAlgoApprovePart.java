/*
 * Fills the adjust form from an instruction published on the event bus, so that the instruction
 * can be reviewed and approved. init subscribes hSetCodeApp to INSTRUCTION_SET_ON_PANEL, and
 * dispose unsubscribes it. The handler keeps only instructions of raw type "17" that are not order
 * steps, stores the instruction and calls doFill. doFill needs both a stored instruction and a
 * finished FXML initialize, so whichever of the two comes last fills the form. Filling happens on
 * the FX thread and then starts a trial on the executor; order sends the approval and returns to
 * the instruction query part.
 */
package cms.tmx.instructions.viewers.adjust;

import cms.tmx.core.MEventHandler;
import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.define.MxDict;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.trade.basket.Basket;
import cms.tmx.entity.trade.instruction.AdjustPosAdvice;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.instructions.models.adjust.AdjPosAlgoModel;
import cms.tmx.instructions.models.adjust.PortfAdjPosAlgoCapitalModel;
import cms.tmx.instructions.models.adjust.PortfAdjPosAlgoInstructModel;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.trade.models.basket.BasketMngModel;
import cms.tmx.utils.StringUtils;

import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert.AlertType;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 指令审批
 * 
 */
public class PortfAdjPosAlgoApprovePart extends PortfAdjPosAlgoPart {
    private static final Logger logger = LogManager.getLogger(PortfAdjPosAlgoApprovePart.class);

    @Inject
    private PortfAdjPosAlgoInstructModel model;

    /**
     * Last accepted instruction. It is null until an event passes validOrderFill, and doFill,
     * calculate and order all read it.
     */
    protected Instruction instruction;
    /**
     * Set once initialize has run, so that doFill does not touch FXML controls before they are
     * injected.
     */
    protected AtomicBoolean initFinished = new AtomicBoolean(false);

    @Override
    @PostConstruct
    public void init() {
        super.init();
        // Starts with no instruction, so doFill does nothing until an event supplies one.
        instruction = null;
        es.subscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCodeApp);
    }

    @Override
    @FXML
    public void initialize() {
        super.initialize();
        initFinished.set(true);
        // Covers the case where the instruction event arrived before the controls were ready.
        doFill();
    }

    @PreDestroy
    private void dispose() {
        es.unSubscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCodeApp);
    }

    /**
     * Runs on each INSTRUCTION_SET_ON_PANEL event. A rejected instruction leaves the stored
     * instruction and the form as they were.
     */
    protected MEventHandler hSetCodeApp = ev -> {
        Instruction inst = ev.get(Instruction.class, "instruction");

        if (!validOrderFill(inst)) {
            return;
        }

        instruction = inst;
        doFill();
    };

    @Inject
    protected PortfolioAccountModel portfolioModel;

    @Inject
    protected BasketMngModel basketModel;

    /**
     * Accepts only a non-null instruction of raw type "17" whose getIsOrderStep is false. The
     * execute panel applies the opposite order-step test.
     */
    private boolean validOrderFill(final Instruction inst) {
        if (inst == null)
            return false;
        String type = inst.getType().getRaw();
        if (!"17".equals(type)) {
            return false;
        }
        if (!(!inst.getIsOrderStep()))
            return false;
        return true;
    }

    private void doFill() {
        if (!initFinished.get() || instruction == null) {
            return;
        }
        // Control updates are queued onto the FX thread, because the caller may be on another
        // thread.
        Platform.runLater(() -> {
            final AdjustPosAdvice advice = instruction.getAdjustPosAdvice();

            setPortfolio(instruction);

            cmbAdjType.getSelectionModel().select(advice.getAdjType());

            setBasket(instruction);

            cmbAdjWay.getSelectionModel().select(advice.getAdjWay());
            // Only one amount field is filled, chosen by the raw adjust way. "1" fills the basket
            // count, "2" the money amount, and "7" the percentage together with buy or sell. Any
            // other way leaves these fields unchanged.
            if ("1".equals(advice.getAdjWay().getRaw())) {
                txtCount.setText(String.valueOf(advice.getCountBsk()));
            } else if ("2".equals(advice.getAdjWay().getRaw())) {
                BigDecimal big = new BigDecimal(advice.getMoneyStg());

                txtMoney.setText(big.toString());
            } else if ("7".equals(advice.getAdjWay().getRaw())) {
                spnStgPct.getEditor().setText(StringUtils.toThousands(Double.valueOf(advice.getPctStg())));
                // Buy and sell are set from the same flag, so exactly one of the two is selected.
                rdoBuy.setSelected(advice.isPtcStgBuy());
                rdoSell.setSelected(!advice.isPtcStgBuy());
            }
            cbxAdjMoney.setSelected(advice.isControlMoney());
            txtAdjMoney.setText(String.valueOf(advice.getMoney()));
            cbxControlImpact.setSelected(advice.isControlImpact());
            txtControlPercent.setText(String.valueOf(advice.getPercent()));
            getModel().setAlgoParam(advice.getAlgoParam());
            btnParam.setText("篮子调仓算法");

            // The trial runs off the FX thread. A failure is logged, and the error alert is posted
            // back to the FX thread because alerts are UI work.
            exe.execute(() -> {
                try {
                    getModel().trial(advice);
                } catch (MException e) {
                    logger.error(e, e);
                    Platform.runLater(() -> alert.alert(AlertType.ERROR, e.getMessage()));
                }
            });
        });
    }

    /**
     * Rebuilds the capital selection from ids stored in the advice. The portfolio and the sub fund
     * account are looked up under "CCS", and the securities accounts for the XSHG and XSHE markets
     * are also looked up; all four go to the capital model. The capital combo only gets the
     * portfolio name as prompt text, not a selected item.
     */
    private void setPortfolio(final Instruction inst) {
        final AdjustPosAdvice advice = inst.getAdjustPosAdvice();
        final Portfolio portf = portfolioModel.getPortfolio(inst.getPortfolioId(), "CCS");
        final String subFundAccntId = advice.getInvestorId();
        final CcsSubFundAccount subFund = portfolioModel.getFundAccount(subFundAccntId, "CCS");

        final SecAccount xshg = portfolioModel.getSubSecAccountByIdAndMarket(advice.getSecIdXshg(), "XSHG");
        final SecAccount xshe = portfolioModel.getSubSecAccountByIdAndMarket(advice.getSecIdXshe(), "XSHE");

        getCapitalModel().selectedCapital(portf, subFund, xshg, xshe);
        cmbCapital.setPromptText(portf.getName());
    }

    /**
     * Creates a basket holding only the id and name from the advice and makes it the only,
     * selected item of the destination combo, so the basket stays tied to the instruction.
     */
    private void setBasket(Instruction inst) {
        final Basket basket = new Basket();
        basket.setId(inst.getAdjustPosAdvice().getBasketId());
        basket.setName(inst.getAdjustPosAdvice().getBasketName());
        getModel().setBasket(basket);

        ObservableList<Basket> list = FxUtils.newList();
        list.add(basket);
        cmbDestBasket.setItems(list);
        cmbDestBasket.getSelectionModel().select(basket);
    }

    @Override
    @FXML
    protected void order() {
        // Nothing is sent unless the user confirms. On success the parameters, the button text and
        // the capital prompt are reset before switching to the instruction query part. On failure
        // the form stays filled for another try.
        if (entrustConfirm("3", "指令审批")) {
            try {
                model.approve(instruction);
                clearParam();
                btnParam.setText("请设置算法参数");
                cmbCapital.setPromptText("");
                showPart();
                alert.alert(AlertType.INFORMATION, "指令审批成功！");
            } catch (MException e) {
                alert.alert(AlertType.ERROR, e.getMessage());
                logger.error(e);
            }
        }
    }

    /**
     * Checks that a destination basket is selected and that, when impact control is checked, the
     * control percent is not 0.0. It then clears the table, getMlist and the model items before a
     * new trial, which is given the stored instruction's advice.
     */
    @Override
    @FXML
    public void calculate() {
        Basket bsk = cmbDestBasket.getSelectionModel().getSelectedItem();
        if (bsk == null) {
            alert.alert(AlertType.WARNING, "请选择目标篮子");
            return;
        }

        if (cbxControlImpact.isSelected() && getDouble(txtControlPercent.getText()) == 0.0) {
            alert.alert(AlertType.WARNING, "冲击控制不能为空或0");
            return;
        }

        tableBasket.getItems().clear();
        getMlist().clear();
        getModel().getItems().clear();

        exe.execute(() -> {
            try {
                AdjustPosAdvice advice = instruction.getAdjustPosAdvice();
                getModel().trial(advice);

            } catch (MException e) {
                logger.error(e, e);
                Platform.runLater(() -> alert.alert(AlertType.ERROR, e.getMessage()));
            }
        });
    }

    @Override
    protected AdjPosAlgoModel getModel() {
        return model;
    }

    /**
     * Assumes the instruction model's capital model is a PortfAdjPosAlgoCapitalModel; the cast
     * throws otherwise.
     */
    @Override
    protected PortfAdjPosAlgoCapitalModel getCapitalModel() {
        return (PortfAdjPosAlgoCapitalModel) model.getCapitalModel();
    }

    @Override
    protected String getInstructionPanelType() {
        return "3";
    }

    @Override
    protected String getBtnOrderTxt() {
        return "审批通过";
    }

    @Override
    protected void showPart() {
        uiService.showPart(MxConf.PTFADJUST_INSTRUCTION_QUERY_PART);
    }

}
