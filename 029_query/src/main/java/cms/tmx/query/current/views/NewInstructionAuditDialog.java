/*
 * Shows an audit prompt whose pass, detail and cancel buttons drive the ok and cancel buttons
 * handed in by the dialog's owner. setOk, setCancel and setInstruction must be called before those
 * buttons are pressed. Detail first sends the instruction to a panel, opening a part for
 * FundDetail instructions, then closes the dialog as a cancel. isOK always accepts.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.define.MxConf;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.instruction.ObInstruction;
import cms.tmx.query.current.models.NewInstructionModel;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;

import javax.inject.Inject;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class NewInstructionAuditDialog extends DialogObj {
    @FXML
    private Button passBtn;
    @FXML
    private Button detailBtn;
    @FXML
    private Button cancelBtn;

    @Inject
    private EPartService eps;

    @Inject
    private MEventService es;

    private ObInstruction instruction;

    @Inject
    protected NewInstructionModel model;

    private Button ok;
    private Button cancel;


    @FXML
    public void initialize() {
        initialValues();
    }

    protected boolean isOK(ButtonType bt) {
        return true;
    }

    private void initialValues() {

        passBtn.setOnAction(e -> pass());
        detailBtn.setOnAction(e -> detail());
        cancelBtn.setOnAction(e -> cancel());

        // Deferred with runLater because initialize runs while the FXML loads, before the dialog
        // is showing.
        Platform.runLater(() -> passBtn.requestFocus());


    }

    private void cancel() {
        cancel.fire();
    }

    private void detail() {
        sendEvent(instruction);
        // After sending the instruction, the dialog is closed through the cancel path rather than
        // as a pass.
        cancel.fire();
    }

    private void pass() {
        ok.fire();
    }

    /**
     * Finished instructions send nothing. A FundDetail instruction opens the confirm part at its
     * order step or the approve part at its approve step, and sends no event at any other step.
     * Other instruction types send the event without switching parts.
     */
    private void sendEvent(ObInstruction instruction) {
        if (instruction.isFinished()) {
            return;
        }
        MEvent eCall = new MEvent();
        if ("FundDetail".equals(instruction.getType())) {
            MPart newPart = null;
            if (instruction.getIsOrderStep()) {
                //下单
                newPart = eps.findPart(MxConf.NEW_INSTRUCTION_OTC_CONFIRM_PART);
            } else if (instruction.isIsApproveStep()) {
                //审批
                newPart = eps.findPart(MxConf.NEW_INSTRUCTION_OTC_APPROVE_PART);
            } else {
                return;
            }
            eps.showPart(newPart, EPartService.PartState.ACTIVATE);
        }
        eCall.put("instruction", instruction);
        es.sendEvent(MxDict.INSTRUCTION_SET_ON_PANEL, eCall);
    }

    public Button getOk() {
        return ok;
    }

    public void setOk(Button ok) {
        this.ok = ok;
    }

    public Button getCancel() {
        return cancel;
    }

    public void setCancel(Button cancel) {
        this.cancel = cancel;
    }

    public void setInstruction(ObInstruction instruction) {
        this.instruction = instruction;
    }
}
