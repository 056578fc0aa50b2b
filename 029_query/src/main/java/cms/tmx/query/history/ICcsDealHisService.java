/*
 * Declares history queries over CcsDeal and CcsDealSum pages. The three query methods return void
 * and take a HisQueryPage, and each getAll method takes and returns a page of the same element
 * type. Every method may throw MException.
 */
package cms.tmx.query.history;

import cms.tmx.core.MException;
import cms.tmx.entity.trade.CcsDeal;
import cms.tmx.entity.trade.CcsDealSum;
import cms.tmx.entity.trade.HisQueryPage;

public interface ICcsDealHisService  {
	/**
	 * 当前委托查询
	 * @throws MException
	 */
	void query(HisQueryPage<CcsDeal> query) throws MException;
	
	/**
	 * 策略委托
	 * @throws MException
	 */
	void queryAlgoDeal(HisQueryPage<CcsDeal> query) throws MException;
	
	/**
	 * 查询成交汇总（历史）
	 * @throws MException
	 */
	void queryDealSum(HisQueryPage<CcsDealSum> query) throws MException;

	HisQueryPage<CcsDeal> getAllCcsData(HisQueryPage<CcsDeal> query) throws MException;

	HisQueryPage<CcsDealSum> getAllCcsSumData(HisQueryPage<CcsDealSum> query) throws MException;
}
