/*
 * Declares CrossOrder history access: a void page query and getAllCrossOrderData, which returns a
 * page; both throw MException.
 */
package cms.tmx.query.history;

import cms.tmx.core.MException;
import cms.tmx.entity.trade.CrossOrder;
import cms.tmx.entity.trade.HisQueryPage;

public interface ICrossOrderHisService {
	
	void query(HisQueryPage<CrossOrder> query) throws MException;

	HisQueryPage<CrossOrder> getAllCrossOrderData(HisQueryPage<CrossOrder> query) throws MException;

}
