/*
 * Execution-stage trade model bound to its own basket info; execute stores the instruction, then
 * sends it through the execute step.
 */
package cms.tmx.margin.models.basket;

import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.basket.BasketTradeItem;
import cms.tmx.entity.trade.instruction.Instruction;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class MarginBasketExecutionModel extends MarginBasketTradeModel {
	
	@Inject
	private MarginBasketInfoExecution bi;
	
	@PostConstruct
	@Override
	public void init() {
		
		this.setBi(bi);
		super.init();
	}
	

	public void execute(Instruction instruction) throws MException {
		this.setInstruction(instruction);
		this.insModel.execute(instruction, MxDict.WORKFLOW_EXECUTE, "");
	}
	
	
	@Override
	protected void calCount() {
		for (BasketTradeItem item : this.getItems().filtered(item1 -> item1.isSelected())) {
			// Side "50" at ratio 100 takes the whole available quantity, narrowed from long to
			// int; every other case is scaled by the ratio in setDownCount.
			if("50".equals(item.getBsTrade().getRaw())&&this.getExeRatio()==100){
				//最后执行的数量要是可用全卖
				item.setCount(false, Long.valueOf(item.getAvailableQty()).intValue());
			}else{
				setDownCount(item,this.getExeRatio());
			}
		}
	}
	
	
	
	@Override
	protected void checkItemDisable(BasketTradeItem item, String mode) {
		// Items flagged as unpicked in advice skip the inherited disable check and keep their
		// current state.
		if(Boolean.TRUE.equals(item.isUnPickInAdvice())) {
			return;
		}
		super.checkItemDisable(item, mode);
	}

	
	
	
	@Override
	protected void checkAllItemDisable(BasketTradeItem item) {
		if(Boolean.TRUE.equals(item.isUnPickInAdvice())) {
			return;
		}
		super.checkAllItemDisable(item);
	}
}
