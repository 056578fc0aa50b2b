/*
 * Declares SecuritySummary history access: a void page query and getAllCcsData, which returns a
 * page; both throw MException.
 */
package cms.tmx.query.history;

import cms.tmx.core.MException;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.entity.trade.SecuritySummary;

public interface ISecuritySummaryHisService {
	
	/**
	 * 查询条件查询历史证券代码
	 * @throws MException
	 */
	void query(HisQueryPage<SecuritySummary> query) throws MException ;

	HisQueryPage<SecuritySummary> getAllCcsData(HisQueryPage<SecuritySummary> query) throws MException;
}
