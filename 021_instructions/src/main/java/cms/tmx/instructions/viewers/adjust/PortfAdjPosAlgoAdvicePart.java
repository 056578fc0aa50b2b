/*
 * Submits a portfolio adjustment as advice, using the base part's validation, confirmation and
 * parameter flow. order validates, asks for confirmation with panel type "2", then submits through
 * the injected instruction model. On success it resets the form and algorithm button, switches to
 * the query part, sends a message with the new id and shows it. On MException it sends the
 * exception as the message, logs it and shows the error. getModel and getCapitalModel give the
 * base class access to the injected model.
 */
package cms.tmx.instructions.viewers.adjust;

import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.instructions.models.adjust.AdjPosAlgoModel;
import cms.tmx.instructions.models.adjust.PortfAdjPosAlgoCapitalModel;
import cms.tmx.instructions.models.adjust.PortfAdjPosAlgoInstructModel;
import cms.tmx.trade.message.MessagePromptMng;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 组合调仓-组合调仓下达建议
 *
 */
public class PortfAdjPosAlgoAdvicePart extends PortfAdjPosAlgoPart {
    private static final Logger logger = LogManager.getLogger(PortfAdjPosAlgoAdvicePart.class);

    @Inject
    private PortfAdjPosAlgoInstructModel model;

    @Inject
    private MessagePromptMng msg;

    @Override
    @FXML
    public void initialize() {
        super.initialize();
        setParam();
    }

    @Override
    @FXML
    protected void order() {
        // 校验下单条件
        if (!valid()) {
            return;
        }

        if (entrustConfirm("2", "建议")) {

            try {
                // 生成组合调仓指令
                String id = model.submit();
                // Runs only after submit returned an id; a thrown MException skips every reset
                // step.
                clearThenTrial();
                // 提交成功后，算法面板按钮恢复默认值
                btnParam.setText("请设置算法参数");
                showPart();
                sendMsg(id);
                alert.alert(Alert.AlertType.INFORMATION, "下达建议成功:" + id);
            } catch (MException e) {
                // The exception itself is sent as message data, so receivers get either the new id
                // or the failure.
                sendMsg(e);
                logger.error(e);
                alert.alert(Alert.AlertType.ERROR, e.getMessage());
            }
        }
    }

    /**
     * 发送调仓建议消息，附带所选组合信息
     *
     * @param data
     */
    private void sendMsg(Object data) {
        // Copies the selected portfolio's id and name into the model before sending, so the
        // message carries them; other capital models send the model as it is.
        if (model.getCapitalModel() instanceof PortfAdjPosAlgoCapitalModel) {
            model.setPortfolioId(((PortfAdjPosAlgoCapitalModel) model.getCapitalModel()).getSelectedPortf().getId());
            model.setPortfolioName(((PortfAdjPosAlgoCapitalModel) model.getCapitalModel()).getSelectedPortf().getName());
        }
        msg.algoMise(model, "2", data);
    }

    @Override
    protected boolean valid() {
        if (!super.valid()) {
            return false;
        }

        // 账号是否存在调仓指令
        if (this.model.isRunningStatusInst()) {
            // Stops a second adjustment while the account still has a running instruction; the
            // base checks run first.
            alert.alert(Alert.AlertType.WARNING, "该账号存在调仓指令！");
            return false;
        }

        return true;
    }

    @Override
    protected AdjPosAlgoModel getModel() {
        return this.model;
    }

    @Override
    protected PortfAdjPosAlgoCapitalModel getCapitalModel() {
        // Assumes the injected model's capital model is a PortfAdjPosAlgoCapitalModel; any other
        // type makes this cast throw ClassCastException.
        return (PortfAdjPosAlgoCapitalModel) this.model.getCapitalModel();
    }

    @Override
    protected String getInstructionPanelType() {

        return "2";
    }

    @Override
    protected String getBtnOrderTxt() {
        return "建议调仓";
    }

    @Override
    protected void showPart() {
        this.uiService.showPart(MxConf.PTFADJUST_INSTRUCTION_QUERY_PART);
    }

}
