/*
 * Basket model for the execution step: it plugs in the execution basket-info singleton, sends an
 * instruction for execution, and sizes selected items from the execution ratio, leaving items
 * unpicked in advice out of the disable checks.
 */
package cms.tmx.instructions.models.basket;

import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.basket.BasketTradeItem;
import cms.tmx.entity.trade.instruction.Instruction;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class InstructionBasketExecutionModel extends InstructionBasketTradeModel{

	@Inject
	private InstructionBasketInfoExecution bi;

	@Override
	@PostConstruct
	public void init() {
		setBi(bi);
		super.init();
	}

	public void execute(Instruction instruction) throws MException {
		// The instruction is stored before the call, so the model holds it even when execute
		// throws; MException goes to the caller.
		setInstruction(instruction);
		insModel.execute(instruction, MxDict.WORKFLOW_EXECUTE,"");
	}

	@Override
	protected void calCount() {
		for (BasketTradeItem item : getItems().filtered(item-> item.isSelected())) {
			// Raw side "50" at a ratio of exactly 100 takes the full available quantity, narrowed
			// to int. Every other case, including "50" at 99, goes through setDownCount with the
			// ratio.
			if ("50".equals(item.getBsTrade().getRaw()) && getExeRatio() == 100) {
				item.setCount(false, Long.valueOf(item.getAvailableQty()).intValue());
			} else {
				this.setDownCount(item, this.getExeRatio());
			}
		}
	}

	@Override
	protected void checkItemDisable(BasketTradeItem item, String bsTrade) {
		// Items unpicked in advice return early and keep their current state.
		if (item.isUnPickInAdvice()) return;
		super.checkItemDisable(item, bsTrade);
	}

	@Override
	protected void checkAllItemDisable(BasketTradeItem item) {
		// 计算执行数量的时候,判断未能拾取的券不能参与
		if (item.isUnPickInAdvice()) return;
		super.checkAllItemDisable(item);
	}

}
