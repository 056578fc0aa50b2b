package cms.tmx.stock.views;

import cms.tmx.trade.views.CcsTradePart;

/**
 * Uses the shared trade panel unchanged for new-share subscription.
 */
public class NewStockTradePart extends CcsTradePart{

}
