/*
 * Extends the NEEQ instruction query view by hiding the security subtype column after a table
 * restore, and by routing an instruction to a FIX panel. sendEvent ignores null instructions and
 * those whose market is neither XSHE nor XSHG, and warns when an instruction is in neither the
 * order step nor the approval step. Otherwise it refreshes the available order quantity through
 * the model, shows the execute or approve part for "SimpleDetail" instructions, and publishes
 * INSTRUCTION_SET_ON_PANEL with the instruction under the key "instruction".
 */
package cms.tmx.instructions.viewers.fix;

import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.instruction.ObSimpleInstruction;
import cms.tmx.query.current.views.NeeqInstructionQueryPart;

import javafx.scene.control.Alert;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class FixInstructionQueryPart extends NeeqInstructionQueryPart {

    /**
     * 重写父类
     */
    @Override
    public void initialize() {
        super.initialize();
    }

	@Override
	protected void afterTableRestore() {

		super.afterTableRestore();
		// Removing the column after the parent restore keeps it out of the restored layout.
		tableNewInstruction.getColumns().remove(colSecuritySubType);
    }

    protected void sendEvent(ObSimpleInstruction instruction) {

        if (instruction == null
                || !("XSHE".equals(instruction.getSecMarket())
                || ("XSHG".equals(instruction.getSecMarket())))) {
            return;
        }

        if (!instruction.getIsOrderStep() && !instruction.isIsApproveStep()) {
            alert.alert(Alert.AlertType.WARNING, "双击操作无效，请确认指令状态");
            return;
        }

        if (instruction.getIsOrderStep() || instruction.isIsApproveStep()) {

            // A failed update ends the event with an error alert, so no panel is shown and no
            // event is sent.
            try {
                //更新资源面板信息
                model.udpateAvailableOrderQty(instruction);

            } catch (MException e) {
                alert.alert(Alert.AlertType.ERROR,"更新资源详情出错");
                logger.error("更新资源详情出错",e);
                return ;
            }
        }

        MEvent eCall = new MEvent();

        //在下单或审批阶段显示对应页面
        if ("SimpleDetail".equals(instruction.getType())) {

            //查找对应part
            MPart newPart = null;

            // When both step flags are set, the order step wins and the execute part is shown.
            if (instruction.getIsOrderStep()) {
                newPart = eps.findPart(MxConf.NEW_INSTRUCTION_FIX_EXECUTE_PART);
            } else if (instruction.isIsApproveStep()) {
                newPart = eps.findPart(MxConf.NEW_INSTRUCTION_FIX_APPROVE_PART);
            } else {
                return ;
            }

            //只显示
            eps.showPart(newPart, EPartService.PartState.ACTIVATE);
        }

        eCall.put("instruction", instruction);

        //将指令传送到页面
        es.sendEvent(MxDict.INSTRUCTION_SET_ON_PANEL, eCall);
    }
}
