package cms.tmx.stock.views;

import cms.tmx.stock.models.NewStockTradeModel;
import cms.tmx.trade.models.CcsTradeModel;
import cms.tmx.trade.views.CcsTradePart;

/**
 * Uses the shared trade panel (and its view) for new-share subscription, on the new-stock model.
 */
public class NewStockTradePart extends CcsTradePart{

	@Override
	public CcsTradeModel createModel() {
		return of.create(NewStockTradeModel.class);
	}
}
