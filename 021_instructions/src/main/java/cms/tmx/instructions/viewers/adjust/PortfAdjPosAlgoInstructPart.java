/*
 * Issues a basket adjustment instruction through PortfAdjPosAlgoInstructModel instead of ordering
 * directly. order runs the base validation plus a check for a running instruction on the account,
 * then asks for confirmation and submits. After submitting, it resets the form and switches to the
 * instruction query part. Both success and failure are also sent as a message through
 * MessagePromptMng.
 */
package cms.tmx.instructions.viewers.adjust;

import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.instructions.models.adjust.AdjPosAlgoModel;
import cms.tmx.instructions.models.adjust.PortfAdjPosAlgoCapitalModel;
import cms.tmx.instructions.models.adjust.PortfAdjPosAlgoInstructModel;
import cms.tmx.trade.message.MessagePromptMng;

import javafx.fxml.FXML;
import javafx.scene.control.Alert.AlertType;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 下发调仓指令
 * 
 */
public class PortfAdjPosAlgoInstructPart extends PortfAdjPosAlgoPart {
    private static final Logger logger = LogManager.getLogger(PortfAdjPosAlgoInstructPart.class);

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

        // Validation happens before the confirmation dialog, so the user is not asked when the
        // input is invalid.
        if (!valid())
            return;

        if (entrustConfirm("1", "指令")) {
            try {
                String id = model.submit();
                clearThenTrial();
                btnParam.setText("请设置算法参数");
                showPart();
                sendMsg(id);
                alert.alert(AlertType.INFORMATION, new StringBuilder("下达指令成功:").append(id).toString());
            } catch (MException e) {
                // Failures are reported as a message too, passing the exception in place of an id.
                sendMsg(e);
                logger.error(e);
                alert.alert(AlertType.ERROR, e.getMessage());

            }
        }
    }

    /**
     * When the capital model is a PortfAdjPosAlgoCapitalModel, copies the selected portfolio's id
     * and name into the model. It then passes the model, "2" and t to algoMise, where t is either
     * the new id or the exception.
     */
    private void sendMsg(Object t) {// 发送指令消息
        if (model.getCapitalModel() instanceof PortfAdjPosAlgoCapitalModel) {
            this.model.setPortfolioId(
                    PortfAdjPosAlgoCapitalModel.class.cast(this.model.getCapitalModel())
                            .getSelectedPortf().getId());
            this.model.setPortfolioName(
                    PortfAdjPosAlgoCapitalModel.class.cast(this.model.getCapitalModel())
                            .getSelectedPortf().getName());
        }

        msg.algoMise(this.model, "2", t);
    }

    @Override
    protected boolean valid() {
        if (!super.valid()) {
            return false;
        } else if (model.isRunningStatusInst()) {
            alert.alert(javafx.scene.control.Alert.AlertType.WARNING, "该账号存在调仓指令！");
            return false;
        }
        return true;
    }

    @Override
    protected AdjPosAlgoModel getModel() {
        return model;
    }

    @Override
    protected PortfAdjPosAlgoCapitalModel getCapitalModel() {
        return (PortfAdjPosAlgoCapitalModel) model.getCapitalModel();
    }

    @Override
    protected String getInstructionPanelType() {
        return "1";
    }

    @Override
    protected String getBtnOrderTxt() {
        return "指令调仓";
    }

    @Override
    protected void showPart() {
        uiService.showPart(MxConf.PTFADJUST_INSTRUCTION_QUERY_PART);
    }
}
