/*
 * Reads today's executions by market group and external account, narrowed by a sub account or by
 * an id.
 */
package cms.tmx.api.trade;

import cms.tmx.api.trade.info.IPageInTurn;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.POrderService;

import java.util.List;

/**
 * Remote calls implemented by QueryDealApiImpl.
 */
public interface IQueryDealApi {
	List<POrderService.Execution> queryDeals(String marketGrp, String extAccntId) throws MException;

	List<POrderService.Execution> queryPortfDeals(String marketGrp, String extAccntId, String subExcAccntId) throws MException;

	List<POrderService.Execution> queryDeals(String marketGrp, String extAccntId, String id) throws MException;

	/**
	 * Returns nothing: the rows are delivered through the page object.
	 */
	void queryDealsInTurn(IPageInTurn<String, String, POrderService.Execution> page, String marketGrp, String extAccntId, String subExcAccntId) throws MException;
}
