/*
 * Declares history queries for CcsOrder. query, queryOneCcsOrder and queryAlgoOrder return void
 * and take a HisQueryPage, and getAllCcsData returns one; query and getAllCcsData also declare
 * IOException.
 */
package cms.tmx.query.history;

import cms.tmx.core.MException;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.entity.trade.Order;
import cms.tmx.entity.trade.instruction.Instruction;

import java.io.IOException;
import java.util.List;
import java.util.Set;

public interface ICcsOrderHisService {
	/**
	 * 当前委托查询
	 * @throws MException
	 */
	void query(HisQueryPage<CcsOrder> query) throws MException, IOException;
	
	/**
	 * Returns a Set of Order, not CcsOrder, so its results have a different type from the page
	 * methods'.
	 */
	Set<Order> queryInstuctionOrder(List<String> investorId, String market, Instruction instruction, String startDate, String endDate) throws MException;

	void queryOneCcsOrder(HisQueryPage<CcsOrder> query, String ccsOrdNo) throws MException;
	/**
	 * 查询策略委托
	 * @throws MException
	 */
	void queryAlgoOrder(HisQueryPage<CcsOrder> query) throws MException;

	HisQueryPage<CcsOrder> getAllCcsData(HisQueryPage<CcsOrder> query) throws MException, IOException;
}
