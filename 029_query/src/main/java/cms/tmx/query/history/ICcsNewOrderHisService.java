/*
 * Declares history queries for ObOrder. query, queryOtc, queryAlgoOrder and queryOneCcsOrder
 * return void and take a HisQueryPage, and getAllCcsData returns one. Of these, query, queryOtc
 * and getAllCcsData also declare IOException.
 */
package cms.tmx.query.history;

import cms.tmx.core.MException;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.http.api.strategy.dto.ObOrder;

import java.io.IOException;
import java.util.List;
import java.util.Set;

public interface ICcsNewOrderHisService {

	/**
	 * 当前委托查询
	 * @throws MException
	 */
	void query(HisQueryPage<ObOrder> query) throws MException, IOException;
	
	/**
	 * 当前场外委托查询
	 * @throws MException
	 */
	void queryOtc(HisQueryPage<ObOrder> query) throws MException, IOException;
	
	/**
	 * Unlike the page methods, takes investor ids, a market, an Instruction and date strings and
	 * returns a Set, which by the Set contract holds no two equal orders.
	 */
	Set<ObOrder> queryInstuctionOrder(List<String> investorId, String market, Instruction instruction,
			String startDate, String endDate) throws MException;

	void queryOneCcsOrder(HisQueryPage<ObOrder> query, String ccsOrdNo)  throws MException;

	/**
	 * 查询策略委托
	 * @throws MException
	 */
	void queryAlgoOrder(HisQueryPage<ObOrder> query) throws MException;

	HisQueryPage<ObOrder> getAllCcsData(HisQueryPage<ObOrder> query) throws MException, IOException;
}
