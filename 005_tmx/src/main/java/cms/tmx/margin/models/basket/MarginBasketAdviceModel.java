/*
 * Advice-stage trade model: installs its own basket info before base init, then sets price limit
 * type raw "1".
 */
package cms.tmx.margin.models.basket;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class MarginBasketAdviceModel extends MarginBasketTradeModel {

	@Inject
	private MarginBasketInfoAdvice bi;

	@PostConstruct
	@Override
	public void init() {

		this.setBi(bi);

		super.init();
		
		this.getPriceLimitType().setRaw("1");
	}

}
