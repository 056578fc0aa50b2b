package cms.tmx.stock.entrust;

import cms.tmx.trade.entrust.CcsSingleEntrust;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 单笔交易委托单
 */
@Creatable
public class StockSingleEntrust extends CcsSingleEntrust {
}
