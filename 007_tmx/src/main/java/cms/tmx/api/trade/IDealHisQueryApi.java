/*
 * Each query sends the page info's fields to the query service. The two paged calls let the info
 * drive and adjust the paging, while the algorithm call pages on its own.
 */
package cms.tmx.api.trade;

import cms.tmx.api.trade.info.IHisQueryPageInfo;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PAssetService;
import cms.tmx.datatype.message.POrderService;

import java.util.List;

/**
 * History of executions: by the page info's market, dates, security and dimension, their sums,
 * and those of an algorithm.
 */
public interface IDealHisQueryApi<T> {
	List<POrderService.Execution> queryHisDeals(IHisQueryPageInfo<T> queryPage, Integer multiAcnt) throws MException;

	List<PAssetService.ExecutionsCollect> queryHisDealsSum(IHisQueryPageInfo<T> queryPage, Integer multiAcnt) throws MException;

	/**
	 * Only the info's market, dates and getId are read by the implementation.
	 */
	List<POrderService.Execution> queryAlgoDeals(IHisQueryPageInfo<T> info) throws MException;
}
