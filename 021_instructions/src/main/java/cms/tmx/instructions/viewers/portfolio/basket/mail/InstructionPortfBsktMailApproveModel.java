/*
 * Backs the mail approval basket panel; init flags its basket info as mail before handing it to
 * the base model. submitApprove sends one approval through insModel and records exactly one
 * success or one failure in a new result. calCount copies each selected item's target count into
 * its buy or sell count. checkItemDisable is overridden to do nothing, so no item is disabled by
 * this model.
 */
package cms.tmx.instructions.viewers.portfolio.basket.mail;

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
@SuppressWarnings("restriction")
public class InstructionPortfBsktMailApproveModel extends InstructionPortfBsktMailTradeModel {

	@Inject
	private InstructionPortfBsktInfoMailApprove bi;

	/**
	 * Only stored and returned by this class.
	 */
	private List<BasketSecurityInst> insBasketItem;

	public List<BasketSecurityInst> getInsBasketItem() { return insBasketItem; }

	public void setInsBasketItem(List<BasketSecurityInst> insBasketItem) { this.insBasketItem = insBasketItem; }

	@PostConstruct
	@Override
	public void init() {
		// The mail flag and basket info are set before super.init runs.
		bi.setMail(true);
		setBi(bi);
		super.init();
	}

	public BasketSubmitResult submitApprove(Instruction instruction) throws MException {
		BasketSubmitResult result = new BasketSubmitResult();

		try {
			insModel.approve(instruction, MxDict.WORKFLOW_APPROVE, "");
			result.getSuccessedTimes().getAndIncrement();
		} catch (MException e) {
			result.getFailedTimes().getAndIncrement();
			// On failure, desc becomes a newline, then the previous desc, then the exception
			// message; e.g. one failed call gives failed 1, succeeded 0.
			result.setDesc(new StringBuilder("\n").append(result.getDesc()).append(e.getMessage()).toString());
		}

		return result;
	}

	@Override
	protected void calCount() {
		for (BasketTradeItem item : getItems()
				.filtered(item -> item.isSelected())) {
			// Items whose raw bsTrade is "49" get a buy count; every other selected item gets a
			// sell count.
			if (item.getBsTrade().getRaw().equals("49"))
				item.setBuyCount(item.getTargetCount());
			else
				item.setSellCount(item.getTargetCount());
		}
	}

	@Override
	protected void checkItemDisable(BasketTradeItem item, String filterFlag) {}

}
