/*
 * Declares CcsRepoPosition history access: a void page query and getAllCcsRepoData, which returns
 * a page; both may throw MException.
 */
package cms.tmx.query.history;

import cms.tmx.core.MException;
import cms.tmx.entity.trade.CcsRepoPosition;
import cms.tmx.entity.trade.HisQueryPage;

public interface ICcsRepoPositionHisService {
	
	/**
	 * 当前质押查询
	 */
	void query(HisQueryPage<CcsRepoPosition> query) throws MException;

	HisQueryPage<CcsRepoPosition> getAllCcsRepoData(HisQueryPage<CcsRepoPosition> query) throws MException;
}
