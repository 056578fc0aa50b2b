/*
 * Declares ObSummarizedOrder history access: a void queryDealSum and getAllCcsSumData, which
 * returns a page; both may throw MException or IOException.
 */
package cms.tmx.query.history;

import cms.tmx.core.MException;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.entity.trade.ObSummarizedOrder;

import java.io.IOException;

public interface IDealSumNewHisService {
	/**
	 * 查询委托汇总（历史）
	 * @throws MException
	 */
	void queryDealSum(HisQueryPage<ObSummarizedOrder> query) throws MException, IOException;

	HisQueryPage<ObSummarizedOrder> getAllCcsSumData(HisQueryPage<ObSummarizedOrder> query) throws MException, IOException;
}
