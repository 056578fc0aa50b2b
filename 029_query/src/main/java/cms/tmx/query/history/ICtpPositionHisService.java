/*
 * Declares CtpPosition history access: a void page query and getAllCtpData, which returns a page;
 * both throw MException.
 */
package cms.tmx.query.history;

import cms.tmx.core.MException;
import cms.tmx.entity.trade.CtpPosition;
import cms.tmx.entity.trade.HisQueryPage;

public interface ICtpPositionHisService {
	
	/**
	 * 当前持仓查询
	 */
	void query(HisQueryPage<CtpPosition> query) throws MException;

	HisQueryPage<CtpPosition> getAllCtpData(HisQueryPage<CtpPosition> query) throws MException;
}
