/*
 * Approval-stage trade model bound to its own basket info singleton. submitApprove sends one
 * instruction through the inherited instruction model's approve step and reports the outcome in a
 * BasketSubmitResult. Item disabling is switched off, and counts come straight from target counts.
 */
package cms.tmx.margin.models.basket;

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
public class MarginBasketApproveModel extends MarginBasketTradeModel {

	@Inject
	private MarginBasketInfoApprove bi;
	private List<BasketSecurityInst> insBasketItem;

	public List<BasketSecurityInst> getInsBasketItem() {
		return insBasketItem;
	}

	public void setInsBasketItem(List<BasketSecurityInst> insBasketItem) {
		this.insBasketItem = insBasketItem;
	}

	@PostConstruct
	@Override
	public void init() {
		this.setBi(bi);
		super.init();
	}

	/**
	 * An MException does not propagate; it becomes one failed count. Any other outcome of approve
	 * is one success.
	 */
	public BasketSubmitResult submitApprove(Instruction instruction) {
		BasketSubmitResult result = new BasketSubmitResult();
		try {
			this.insModel.approve(instruction, MxDict.WORKFLOW_APPROVE, "");
			result.getSuccessedTimes().getAndIncrement();
		} catch (MException e) {
			result.getFailedTimes().getAndIncrement();
			// The newline goes before the previous text, not between it and the new message.
			result.setDesc("\n" + result.getDesc() + e.getMessage());
		}
		return result;
	}

	/**
	 * Empty on purpose for this stage, so no item is disabled during approval.
	 */
	@Override
	protected void checkItemDisable(BasketTradeItem item, String filterFlag) {
	}

	@Override
	protected void calCount() {
		for (BasketTradeItem item : this.getItems().filtered(item1 -> item1.isSelected())) {
			// Side "49" copies the target into the buy count; every other side copies it into the
			// sell count.
			if (item.getBsTrade().getRaw().equals("49")) {
				item.setBuyCount(item.getTargetCount());
			} else {
				item.setSellCount(item.getTargetCount());
			}
		}
	}
}
