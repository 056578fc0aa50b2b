/*
 * Declares TradeRecord history access: a void page query and getAllCcsData, which returns a page;
 * both throw MException.
 */
package cms.tmx.query.history;

import cms.tmx.core.MException;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.entity.trade.TradeRecord;

public interface ITradeRecordHisService {
	
	/**
	 * 交割单历史数据查询
	 * @param page
	 * @throws MException
	 */
	void query(HisQueryPage<TradeRecord> page) throws MException;

	HisQueryPage<TradeRecord> getAllCcsData(HisQueryPage<TradeRecord> param) throws MException;

}
