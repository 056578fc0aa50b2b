/*
 * Advice-order form of the basket trade model: after injection it passes its advice info to setBi,
 * runs the parent init, then sets the price-limit type raw value to "1".
 */
package cms.tmx.instructions.models.basket;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 篮子建议下单窗口Model 
 */
@Creatable
public class InstructionBasketAdviceModel extends InstructionBasketTradeModel  {
	
	@Inject
	private InstructionBasketInfoAdvice bi;
	
	public InstructionBasketAdviceModel() {
	}
	
	@Override
	@PostConstruct
	public void init(){
		this.setBi(bi);
		super.init();
		 this.getPriceLimitType().setRaw("1");
	}
}
