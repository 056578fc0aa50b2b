/*
 * Creates single stock entrusts through the injected object factory and sets each one's fund
 * account id and securities account id from the arguments.
 */
package cms.tmx.stock.entrust;

import cms.tmx.core.MObjFactory;
import cms.tmx.trade.entrust.CcsEntrustFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class StockEntrustFactory extends CcsEntrustFactory {
	@Inject private MObjFactory of;
	public StockSingleEntrust createStockSingle(String acc,String secAcc){
		StockSingleEntrust  entrust = of.create(StockSingleEntrust.class);
		entrust.setAcc(acc);
		entrust.setSecAcc(secAcc);
		return entrust;
	}
}
