package cms.tmx.query.history;

import cms.tmx.core.MException;
import cms.tmx.entity.trade.AvgQtyQueryParam;
import cms.tmx.entity.trade.DailyAvgQty;

import java.util.Map;

/**
 * Returns daily average holdings as a map keyed by string.
 */
public interface IDailyAvgQtyService {
	
	/**
	 * 查询日均持仓
	 * @param param 日均持仓查询参数
	 * @return
	 * @throws MException
	 */
	Map<String,DailyAvgQty> query(AvgQtyQueryParam param) throws MException;

}
