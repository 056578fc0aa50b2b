/*
 * Execution variant of the basket trade model: it installs its own injected query object before
 * the parent's init and overrides how counts are derived. execute first stores the instruction on
 * the model, then hands it to insModel.execute with the workflow-execute code. Any MException from
 * that call propagates to the caller.
 */
package cms.tmx.instructions.models.portfolio.basket;

import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.basket.BasketTradeItem;
import cms.tmx.entity.trade.instruction.Instruction;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 组合指令-篮子-（代理）执行model
 */
@Creatable
public class InstructionPortfBsktExecutionModel extends InstructionPortfBsktTradeModel {

    @Inject
    private InstructionPortfBsktInfoExecution bi;

    @Override
    @PostConstruct
    public void init() {
        setBi(bi);
        super.init();
    }

    public void execute(Instruction instruction) throws MException {
        setInstruction(instruction);
        insModel.execute(instruction, MxDict.WORKFLOW_EXECUTE, "");
    }

    @Override
    protected void calCount() {
        for (BasketTradeItem item : getItems().filtered(item -> item.isSelected())) {
            // For each selected item: when bsTrade is "50" and the execution ratio is exactly
            // 100.0, the count is set to the full available quantity, converted to int. For
            // example, at ratio 50.0 the item goes to setDownCount instead.
            if ("50".equals(item.getBsTrade().getRaw()) && getExeRatio() == 100.0) {
                item.setCount(false, Long.valueOf(item.getAvailableQty()).intValue());
            } else {
                setDownCount(item, getExeRatio());
            }
        }
    }

    @Override
    protected void checkItemDisable(BasketTradeItem item, String filterFlag) {
        //建议中未选的条目不做检测
        if (item.isUnPickInAdvice()) {
            return;
        } else {
            super.checkItemDisable(item, filterFlag);
        }
    }

    @Override
    protected void checkAllItemDisable(BasketTradeItem item){
        //建议中未选的条目不做检测
        if (item.isUnPickInAdvice()) {
            return;
        } else {
            super.checkAllItemDisable(item);
        }
    }

}
