/*
 * Trade model for plain stock orders: it fixes the trade type and builds single entrusts from the
 * stock factory.
 */
package cms.tmx.stock.models;

import cms.tmx.stock.entrust.StockEntrustFactory;
import cms.tmx.stock.entrust.StockSingleEntrust;
import cms.tmx.trade.models.CcsTradeModel;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class StockTradeModel extends CcsTradeModel {
    @Inject
    protected StockEntrustFactory ef;

    @Override
    @PostConstruct
    public void init() {
        // Set before the base init runs, so that init already sees the STOCK trade type.
        setTradeType("STOCK");
        super.init();
    }

    @Override
    public StockSingleEntrust createEntrust(String acc, String secAcc) {
        return ef.createStockSingle(acc, secAcc);
    }
}
