/*
 * Place-stage trade model that installs its own basket info singleton before calling the base
 * init.
 */
package cms.tmx.margin.models.basket;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class MarginBasketPlaceModel extends MarginBasketTradeModel {
	
	@Inject
	private MarginBasketInfoPlace bi;
	
	@PostConstruct
	@Override
	public void init() {
		
		this.setBi(bi);
		super.init();
	}
	

}
