/*
 * Declares CtpDeal and CtpDealSum history access. query and queryDealSum return void and take a
 * page, while getAllCtpData and getAllCtpSumData each return a page of their own element type.
 */
package cms.tmx.query.history;

import cms.tmx.core.MException;
import cms.tmx.entity.trade.CtpDeal;
import cms.tmx.entity.trade.CtpDealSum;
import cms.tmx.entity.trade.HisQueryPage;

public interface ICtpDealHisService {
	
	/**
	 * 当前委托查询
	 * @throws MException
	 */
	void query(HisQueryPage<CtpDeal> query) throws MException ;

	/**
	 * 查询成交汇总
	 * @throws MException
	 */
	void queryDealSum(HisQueryPage<CtpDealSum> query) throws MException;

	HisQueryPage<CtpDeal> getAllCtpData(HisQueryPage<CtpDeal> query) throws MException;

	HisQueryPage<CtpDealSum> getAllCtpSumData(HisQueryPage<CtpDealSum> query) throws MException;
}
