/*
 * Declares CtpOrder history access: a void page query and getAllCcsData, which returns a page of
 * CtpOrder; both throw MException.
 */
package cms.tmx.query.history;

import cms.tmx.core.MException;
import cms.tmx.entity.trade.CtpOrder;
import cms.tmx.entity.trade.HisQueryPage;

public interface ICtpOrderHisService  {
	
	/**
	 * 当前委托查询
	 * @throws MException
	 */
	void query(HisQueryPage<CtpOrder> query) throws MException ;

	HisQueryPage<CtpOrder> getAllCcsData(HisQueryPage<CtpOrder> query) throws MException;
}
