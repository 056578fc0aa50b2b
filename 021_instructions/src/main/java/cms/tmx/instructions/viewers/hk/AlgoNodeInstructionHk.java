/*
 * Controller for the Hong Kong algo instruction panel, backed by InstructionHkAlgoModel.
 * initialize assigns the base model and then runs the group setup, the control setup and the
 * validation setup in that order. doChange records the chosen security and adjusts unit and price
 * scale. order walks a chain of checks, pushes the parameters into the model, shows a confirmation
 * dialog and then sends by instructionType. Types "3" and "4" call the model on the executor and
 * return to the FX thread through Platform.runLater to show the outcome.
 */
package cms.tmx.instructions.viewers.hk;

import cms.tmx.control.dialog.MxDialog;
import cms.tmx.core.MException;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.Algorithm;
import cms.tmx.entity.trade.instruction.RespResult;
import cms.tmx.instructions.models.regular.InstructionHkAlgoModel;
import cms.tmx.instructions.models.regular.InstructionHkBaseModel;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.neeq.view.NeeqEntrustConfirmDialog;
import cms.tmx.query.utils.QueryUtils;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.api.settings.UserPreOrderTips;

import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class AlgoNodeInstructionHk extends AlgoNodeInstruction {

    @Inject
    public InstructionHkAlgoModel model;

    @Inject
    private UserPreOrderTips setTips;

    @FXML
    public void initialize() {
        // The base model is assigned before the setup steps; checks comes last because it
        // registers bindings on controls set up by the earlier steps.
        model.baseModel = of.create(InstructionHkBaseModel.class);

        initAlgo();
        initControl();
        checks();
    }

    @Override
    public void initControl() {
        super.initControl();

        // Keeps the quantity editor text linked to the model's algo count, so the model follows
        // what the user types.
        MxBindings.bindSI(spnQty.getEditor().textProperty(), model.countAlgoProperty());
    }

    /**
     * User data that is not a RefItem, including null, is handled as no security.
     */
    public void onSecurityChange(TextField txtCode) {
        RefItem refItem = null;
        Object obj = txtCode.getUserData();
        if (obj instanceof RefItem) {
            refItem = RefItem.class.cast(obj);
        }
        doChange(refItem);
    }

    public void doChange(RefItem refItem) {
        // The name label updates before the null return, so clearing the security still refreshes
        // it.
        lbName.setText(model.baseModel.getName());

        // Moves the caret to the end and leaves no text selected.
        txtCode.selectEnd();
        txtCode.deselect();

        // Stored even when null; order reads this field for its code check.
        this.refItem = refItem;

        if (refItem == null) {
            return;
        }
        int scale = 0;
        String unit = "";
        if (refItem != null) {
            String type = refItem.getType();
            String market = refItem.getMarket();
            unit = QueryUtils.getUnit(type, market);

            scale = refItem.getScale();
            ctrlCount.setUnit(refItem.getBuyUnit());
        }
        lbUnit.setText(unit);
        ctrlPrice.setScale(scale);
        clear(false);
    }


    // 确认窗内容
    protected String confirmSymbol = "";

    public void order() {
        txtCode.requestFocus();

        // refItem is set through doChange; when it is null, the board check is skipped and validation reports the problem.
        if (refItem != null && refItem.getCode().startsWith("688")) {
            alert.alert(Alert.AlertType.ERROR, "科创板暂不支持算法交易！");
            return;
        }

        // Each failed check returns before submitParam, so the model only gets parameters after
        // validation, suspension, account and workflow checks pass.
        if (!valid()) {
            alert.alert(Alert.AlertType.WARNING, "参数设置错误！");
            return;
        }
        if (model.baseModel.getMI() != null && model.baseModel.getMI().getStop().getValue()) {
            alert.alert(Alert.AlertType.WARNING, "证券停牌");
            return;
        }

        String tip4 = "未选择证券账号";
        if (!alert.check(model.baseModel.getAccDisModel().getSelectedNum() >= 1, Alert.AlertType.WARNING, tip4)) {
            return;
        }
        if (!model.baseModel.setWorkFlow()) {
            return;
        }

        // Parameters go into the model before the dialog is filled from model.getEntrustList().
        submitParam();

        model.baseModel.getInsExpiredMap().clear();

        NeeqEntrustConfirmDialog obj = of.create(NeeqEntrustConfirmDialog.class);
        // Types "0" and "4" mark the dialog as an execution.
        if ("0".equals(model.baseModel.getAccDisModel().getInstructType()) || "4".equals(model.baseModel.getAccDisModel().getInstructType())) {
            obj.setExecution(true);
        }
        obj.setBuySymbol(buySymbol);
        obj.setSellSymbol(sellSymbol);
        obj.setUnit(lbUnit.getText());
        obj.setBuy(buyRadio.isSelected());
        obj.setHk(true);
        obj.setList(model.getEntrustList());
        MxDialog dialog = df.create(obj, StringUtils.isEmpty(confirmSymbol) ? "下单确认" : new StringBuilder(confirmSymbol).append("确认").toString());
        obj.setDialog(dialog);

        // Any result other than OK aborts, and nothing is submitted.
        if (dialog.launch() != ButtonType.OK) {
            return;
        }

        RespResult result = null;
        String operation = "";
        try {
            // Types "0" to "2" submit on this thread and report at the shared alert below; "3" and
            // "4" work in the background and return early, so that alert is not reached for them.
            switch (instructionType) {
                case "0":
                    result = model.submitAdvice();
                    operation = "指令提交";
                    break;
                case "1":
                    result = model.submitAdvice();
                    operation = "建议提交";
                    break;
                case "2":
                    result = model.submitApprove(instruction);
                    operation = "审批提交";
                    clearPanel();
                    break;
                case "3":
                    // 校验是否可执行
                    String status = instruction.getStatus();
                    // Status "61" and "4" are rejected before any background work is started.
                    if ("61".equals(status)) {
                        alert.alert(Alert.AlertType.ERROR, "指令已撤销，执行失败");
                        return;
                    }
                    if ("4".equals(status)) {
                        alert.alert(Alert.AlertType.ERROR, "指令已完成，执行失败");
                        return;
                    }
                    // model.execute runs off the FX thread; clearing the panel and showing the
                    // alert happen back on it.
                    exe.execute(() -> {
                        RespResult respOrder = model.execute(instruction);
                        Platform.runLater(() -> {
                            clearPanel();
                            respResultAlert(respOrder, "下单提交", "cms.tmx.instructions.part.regular.algo.query");
                        });
                    });
                    return;
                case "4":
                    exe.execute(() -> {
                        RespResult respOrder = model.submitOrder();
                        Platform.runLater(() -> {
                            respResultAlert(respOrder, "下单提交", "cms.tmx.stock.cp.hk.order");
                        });
                    });
                    return;
            }
            respResultAlert(result, operation, "cms.tmx.instructions.part.regular.instruct.query");
        } catch (MException e) {
            // An MException message goes through alert.check with the negated order-tips
            // preference as the condition; other exceptions always raise an error alert.
            alert.check(!setTips.getOrderTips(), Alert.AlertType.ERROR, e.getMessage());
            logger.error("算法指令下达失败", e);
        } catch (Exception e) {
            alert.alert(Alert.AlertType.ERROR, e.toString());
            logger.error("算法指令下达失败", e);
        }
    }


    /**
     * Clears the form with clear(true) first; the alert is an error when the result reports
     * failure and information otherwise.
     */
    private void respResultAlert(RespResult respResult, String operation, String part) {
        clear(true);
        Alert.AlertType aType = respResult.hasFailed() ? Alert.AlertType.ERROR : Alert.AlertType.INFORMATION;
        alert.check(!setTips.getOrderTips(), aType, respResult.getDesc(operation));
    }

    /**
     * Removes the account tree and makes the account model active again, ready for the next
     * instruction.
     */
    private void clearPanel() {
        model.baseModel.getAccDisModel().removeTree();
        model.baseModel.getAccDisModel().setActive(true);
    }

    /**
     * On focus loss (val false), a 6-character code for a suspended security shows its status text
     * in place of the name.
     */
    protected void loseFocus(Boolean val) {
        // 编码失焦回调
        if (!val) {
            if (txtCode.getText().length() == 6 && model.baseModel.getMI().getStop().getValue()) {
                lbName.setText(model.baseModel.getMI().getStatus());
                return;
            }
        }
    }

    protected void submitParam() {
        // Takes the security from the base model's market info rather than the field.
        RefItem refItem = model.baseModel.getMI().getRefItem();
        model.setParam(super.submitParam(refItem));
    }

    /**
     * Replacing the base model also re-runs the model's algo setup, so both stay consistent.
     */
    public void setBaseModel(InstructionHkBaseModel baseModel) {
        model.baseModel = baseModel;
        model.initAlgo();
    }

    @Override
    public IntegerProperty minuteProperty() {
        // The end-time check in the parent class listens to this property.
        return model.minuteProperty();
    }

    /**
     * 获取算法
     */
    public List<Algorithm> getAlgos(String engine, Boolean isBuy) {
        return null;
    }

}
