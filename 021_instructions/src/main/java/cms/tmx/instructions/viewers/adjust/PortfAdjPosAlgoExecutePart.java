/*
 * Fills the adjust form from an order-step instruction published on the event bus and executes
 * that instruction as an order. The handler subscribed in init keeps only instructions of raw type
 * "17" whose getIsOrderStep is true, stores them and calls doFill. doFill waits until both FXML
 * initialize has run and an instruction is stored. Filling copies the advice and the instruction's
 * resource reference and id into the model, then loads the component items and runs a trial on the
 * executor. order refuses an empty adjust list; otherwise it executes the stored instruction and
 * returns to the adjust query part.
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
import cms.tmx.entity.trade.basket.BasketAlgoItem;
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
import java.util.List;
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
 * 执行指令,可以进行试算
 * 
 */
public class PortfAdjPosAlgoExecutePart extends PortfAdjPosAlgoPart {
    private static final Logger logger = LogManager.getLogger(PortfAdjPosAlgoExecutePart.class);

    @Inject
    private PortfAdjPosAlgoInstructModel model;

    /**
     * Instruction being executed; null until an event passes validOrderFill.
     */
    protected Instruction instruction;
    /**
     * Guards doFill against touching controls before initialize has injected them.
     */
    protected AtomicBoolean initFinished = new AtomicBoolean(false);

    @Override
    @PostConstruct
    public void init() {
        super.init();
        instruction = null;
        es.subscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCodeApp);
    }

    @Override
    @FXML
    public void initialize() {
        super.initialize();
        initFinished.set(true);
        // Fills the form now if the instruction event came before the controls were ready.
        doFill();
    }

    @PreDestroy
    private void dispose() {
        es.unSubscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCodeApp);
    }

    /**
     * Events that fail validOrderFill are ignored and keep the instruction already shown.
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
     * Mirror of the approve panel's check: the same raw type "17", but here only order-step
     * instructions pass.
     */
    private boolean validOrderFill(final Instruction inst) {
        if (inst == null)
            return false;
        String type = inst.getType().getRaw();
        if (!"17".equals(type)) {
            return false;
        }
        return inst.getIsOrderStep();
    }

    private void doFill() {
        if (!initFinished.get() || instruction == null) {
            return;
        }
        Platform.runLater(() -> {
            final AdjustPosAdvice advice = instruction.getAdjustPosAdvice();

            setPortfolio(instruction);
            cmbAdjType.getSelectionModel().select(advice.getAdjType());

            setBasket(instruction);
            cmbAdjWay.getSelectionModel().select(advice.getAdjWay());
            // The raw adjust way picks which amount field is filled. "1" fills the basket count,
            // "2" the money amount, and "7" the percentage together with the buy and sell radios.
            // Other ways leave these fields unchanged.
            if ("1".equals(advice.getAdjWay().getRaw())) {
                txtCount.setText(String.valueOf(advice.getCountBsk()));
            } else if ("2".equals(advice.getAdjWay().getRaw())) {
                BigDecimal big = new BigDecimal(advice.getMoneyStg());

                txtMoney.setText(big.toString());
            } else if ("7".equals(advice.getAdjWay().getRaw())) {
                spnStgPct.getEditor().setText(StringUtils.toThousands(Double.valueOf(advice.getPctStg())));
                rdoBuy.setSelected(advice.isPtcStgBuy());
                rdoSell.setSelected(!advice.isPtcStgBuy());
            }

            // Unlike the approve panel, this panel passes the instruction's resource reference and
            // resource id to the model.
            getModel().setReference(instruction.getResource().getReference());
            getModel().setResource(instruction.getResource().getId());

            cbxAdjMoney.setSelected(advice.isControlMoney());
            txtAdjMoney.setText(String.valueOf(advice.getMoney()));
            cbxControlImpact.setSelected(advice.isControlImpact());
            txtControlPercent.setText(String.valueOf(advice.getPercent()));
            // Algorithm parameters go through setInstAlgoParam here, where the approve panel uses
            // setAlgoParam.
            getModel().setInstAlgoParam(advice.getAlgoParam());
            btnParam.setText("篮子调仓算法");

            // fillAdjItems runs before trial on the same executor task, so the trial starts only
            // after the items are loaded. A failure of either step is logged with the instruction
            // id and reported on the FX thread as a backfill failure.
            exe.execute(() -> {
                try {
                    model.fillAdjItems(instruction);
                    getModel().trial(advice);
                } catch (MException e) {
                    logger.error(new StringBuilder(String.valueOf(instruction.getId())).append("回填成分股信息失败:").toString(),
                            e);
                    Platform.runLater(() -> alert.alert(AlertType.ERROR, new StringBuilder("回填成分股信息失败:")
                            .append(e.getMessage()).toString()));
                }
            });
        });
    }

    /**
     * Restores the capital selection from the advice ids. The portfolio and sub fund account are
     * looked up under "CCS", and securities accounts for XSHG and XSHE. Only the portfolio name is
     * shown, as prompt text.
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
     * The destination combo gets one selected basket built from the advice id and name, so
     * execution stays on the instruction's basket.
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
        // Execution needs at least one adjust item; this is checked before the confirmation
        // dialog.
        final List<BasketAlgoItem> list = getModel().getAdjustItems();
        if (list.isEmpty()) {
            alert.alert(AlertType.WARNING, "无可调仓品种");
            return;
        }
        if (entrustConfirm("4", "")) {
            try {
                // Executes the stored instruction. On success the form is reset and the new order
                // id is shown; on failure the form stays filled.
                String id = model.execute(instruction);
                clearParam();
                btnParam.setText("请设置算法参数");
                cmbCapital.setPromptText("");
                showPart();
                alert.alert(AlertType.INFORMATION, new StringBuilder("下单成功：").append(id).toString());
            } catch (MException e) {
                alert.alert(AlertType.ERROR, e.getMessage());
                logger.error(e);
            }
        }
    }

    /**
     * Applies the same checks as approval: a destination basket must be selected and, with impact
     * control on, the percent must not be 0.0. It clears the previous rows before the new trial.
     * The trial uses the stored instruction's advice and, unlike doFill, does not reload items
     * through fillAdjItems.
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
    protected String getBtnOrderTxt() {
        return "调仓下单";
    }

    @Override
    protected AdjPosAlgoModel getModel() {
        return model;
    }

    /**
     * The cast assumes the instruction model holds a PortfAdjPosAlgoCapitalModel.
     */
    @Override
    protected PortfAdjPosAlgoCapitalModel getCapitalModel() {
        return (PortfAdjPosAlgoCapitalModel) model.getCapitalModel();
    }

    @Override
    protected String getInstructionPanelType() {
        return "4";
    }

    @Override
    protected void showPart() {
        uiService.showPart(MxConf.PTFADJUST_QUERY_PART);
    }

}
