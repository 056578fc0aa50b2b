/*
 * Basket model for the placing step, which differs from its parent only by plugging in the placing
 * basket-info singleton.
 */
package cms.tmx.instructions.models.basket;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 篮子交易
 */
@Creatable
public class InstructionBasketPlaceModel extends InstructionBasketTradeModel {
	@Inject
	private InstructionBasketInfoPlace bi;

	@Override
	@PostConstruct
	public void init() {
		setBi(bi);
		super.init();
	}

}
