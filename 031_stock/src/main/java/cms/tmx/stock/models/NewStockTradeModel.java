package cms.tmx.stock.models;

import cms.tmx.trade.models.CcsTradeModel;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 新股申购交易Model
 */
@Creatable
public class NewStockTradeModel extends CcsTradeModel {}
