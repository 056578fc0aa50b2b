/*
 * Basket model for the approval step: it plugs in the approval basket-info singleton, fills buy or
 * sell counts for selected items from their target counts, and submits an instruction for
 * approval, reporting the result as success and failure counters.
 */
package cms.tmx.instructions.models.basket;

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

@Creatable
public class InstructionBasketApproveModel extends InstructionBasketTradeModel {
	@Inject
	private InstructionBasketInfoApprove bi;

	private List<BasketSecurityInst> insBasketItem;

	@Override
	@PostConstruct
	public void init() {
		// Set before super.init() runs, so the parent initialisation already has this model's own
		// basket info.
		setBi(bi);
		super.init();
	}

	public List<BasketSecurityInst> getInsBasketItem() {
		return insBasketItem;
	}

	public void setInsBasketItem(List<BasketSecurityInst> insBasketItem) {
		this.insBasketItem = insBasketItem;
	}

	/**
	 * Empty, so during approval this per-item check disables no item.
	 */
	@Override
	protected void checkItemDisable(BasketTradeItem item, String bsTrade) {

	}

	@Override
	protected void calCount() {
		// Only selected items change: raw trade side "49" copies the target count into the buy
		// count, and any other value copies it into the sell count.
		for (BasketTradeItem item : getItems().filtered(item-> item.isSelected())) {
			if (item.getBsTrade().getRaw().equals("49")) {
				item.setBuyCount(item.getTargetCount());
			} else {
				item.setSellCount(item.getTargetCount());
			}
		}
	}
	
	public BasketSubmitResult submitApprove(Instruction instruction) {
		BasketSubmitResult result = new BasketSubmitResult();
		try {
			// An MException is counted in failedTimes and its message is appended to desc after a
			// newline, so no exception leaves this method.
			insModel.approve(instruction, MxDict.WORKFLOW_APPROVE,"");
			result.getSuccessedTimes().getAndIncrement();
		}catch (MException e) {
			result.getFailedTimes().getAndIncrement();
			result.setDesc("\n" + result.getDesc() + e.getMessage());
		}
		return result;
	}
}
