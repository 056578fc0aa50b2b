/*
 * Places a basket adjustment order directly through PortfAdjPosAlgoModel, with no instruction
 * step. After the base initialize, it calls setParam. order checks valid, asks for confirmation
 * and submits. It then clears and re-runs the trial, resets the algorithm button and switches to
 * the adjust query part, showing the new order id.
 */
package cms.tmx.instructions.viewers.adjust;

import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.instructions.models.adjust.AdjPosAlgoModel;
import cms.tmx.instructions.models.adjust.PortfAdjPosAlgoCapitalModel;
import cms.tmx.instructions.models.adjust.PortfAdjPosAlgoModel;

import javafx.fxml.FXML;
import javafx.scene.control.Alert.AlertType;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 直接下单
 * 
 */
public class PortfAdjPosAlgoEntrustPart extends PortfAdjPosAlgoPart {
    private static final Logger logger = LogManager.getLogger(PortfAdjPosAlgoEntrustPart.class);

    @Inject
    protected PortfAdjPosAlgoModel model;

    @Override
    @FXML
    public void initialize() {
        super.initialize();
        setParam();
    }

    @Override
    @FXML
    protected void order() {
        // Invalid input stops the order before any confirmation dialog appears.
        if (!valid())
            return;

        if (entrustConfirm("0", "")) {
            try {
                String id = model.submit();
                clearThenTrial();
                btnParam.setText("请设置算法参数");
                showPart();
                alert.alert(AlertType.INFORMATION, new StringBuilder("下单成功：").append(id).toString());
            } catch (MException e) {
                // On failure nothing is cleared, so the user can correct the input and submit
                // again.
                logger.error(e, e);
                alert.alert(AlertType.ERROR, e.getMessage());
            }
        }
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
        return "0";
    }

    @Override
    protected String getBtnOrderTxt() {
        return "调仓下单";
    }

    @Override
    protected void showPart() {
        uiService.showPart(MxConf.PTFADJUST_QUERY_PART);
    }
}
