/*
 * Returns average traded quantities for the parameters in an IAvgQtyParam.
 */
package cms.tmx.api.trade;

import cms.tmx.api.trade.info.IAvgQtyParam;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.calc.PCalculator;

import java.util.List;

/**
 * Remote calls implemented by DailyAvgQtyApiImpl.
 */
public interface IDailyAvgQtyApi {
	List<PCalculator.AvgTradeQty> query(IAvgQtyParam param) throws MException;
}
