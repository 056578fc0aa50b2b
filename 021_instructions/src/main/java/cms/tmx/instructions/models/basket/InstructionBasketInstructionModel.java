/*
 * Basket model for the instruction step: it plugs in the instruction basket-info singleton and
 * fixes the price limit type to raw "1" once initialised.
 */
package cms.tmx.instructions.models.basket;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 篮子交易
 */
@Creatable
public class InstructionBasketInstructionModel extends InstructionBasketTradeModel {
	@Inject
	private InstructionBasketInfoInstruction bi;

	@Override
	@PostConstruct
	public void init() {
		setBi(bi);
		super.init();
		// Set after super.init(), so this value is in place when initialisation ends.
		this.getPriceLimitType().setRaw("1");
	}

}
