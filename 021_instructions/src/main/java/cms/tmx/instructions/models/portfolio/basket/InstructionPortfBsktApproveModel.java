/*
 * Approval variant of the basket trade model: it installs its own injected query object before the
 * parent's init. It also overrides the quantity calculation and turns off item disable checks.
 */
package cms.tmx.instructions.models.portfolio.basket;

import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.basket.BasketSubmitResult;
import cms.tmx.entity.trade.basket.BasketTradeItem;
import cms.tmx.entity.trade.instruction.BasketSecurityInst;
import cms.tmx.entity.trade.instruction.Instruction;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 组合指令-篮子-复核model
 */
@Creatable
public class InstructionPortfBsktApproveModel extends InstructionPortfBsktTradeModel {

    @Inject
    private InstructionPortfBsktInfoApprove bi;
    private List<BasketSecurityInst> insBasketItem;

    public List<BasketSecurityInst> getInsBasketItem() {
        return insBasketItem;
    }

    public void setInsBasketItem(List<BasketSecurityInst> insBasketItem) {
        this.insBasketItem = insBasketItem;
    }

    @Override
    @PostConstruct
    public void init() {
        setBi(bi);
        super.init();
    }

    /**
     * Calls insModel.approve with the workflow-approve code and records the outcome in a new
     * result. On MException, the failure count is incremented instead of the exception being
     * rethrown. The result's description then becomes a newline, followed by its prior text,
     * followed by the exception message.
     */
    public BasketSubmitResult submitApprove(Instruction instruction) throws MException {
        BasketSubmitResult result = new BasketSubmitResult();
        try {
            insModel.approve(instruction, MxDict.WORKFLOW_APPROVE, "");
            result.getSuccessedTimes().getAndIncrement();
        } catch (MException e) {
            result.getFailedTimes().getAndIncrement();
            result.setDesc(new StringBuilder("\n").append(result.getDesc()).append(e.getMessage()).toString());
        }
        return result;
    }

    @Override
    protected void calCount(){
        // Only selected items are changed. A bsTrade raw value of "49" copies the target count
        // into the buy count, and any other value copies it into the sell count.
        for (BasketTradeItem item : getItems().filtered(item -> item.isSelected())) {
            if (item.getBsTrade().getRaw().equals("49"))
                item.setBuyCount(item.getTargetCount());
            else
                item.setSellCount(item.getTargetCount());
        }
    }

	/**
	 * Left empty, so no item is disabled during approval.
	 */
	@Override
	protected void checkItemDisable(BasketTradeItem item, String filterFlag) {
		//复核时不做禁用检测
	}

}
