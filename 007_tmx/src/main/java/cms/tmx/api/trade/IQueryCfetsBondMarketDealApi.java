/*
 * Reads bond-market executions, either all of them or by one execId.
 */
package cms.tmx.api.trade;

import cms.tmx.core.MException;
import cms.tmx.datatype.message.POrderService;

import java.util.List;

/**
 * Remote calls implemented by QueryCfetsBondMarketDealApiImpl.
 */
public interface IQueryCfetsBondMarketDealApi {
	List<POrderService.Execution> queryExecution() throws MException;

	List<POrderService.Execution> queryExecution(String execId) throws MException;
}
