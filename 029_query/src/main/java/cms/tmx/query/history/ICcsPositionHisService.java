/*
 * Declares CcsPosition history access: a void page query, getAllCcsData returning a page,
 * getCollect returning a PositionCollect, and queryNewMarketItem over a list of positions.
 */
package cms.tmx.query.history;

import cms.tmx.core.MException;
import cms.tmx.datatype.message.PPositionService;
import cms.tmx.entity.trade.CcsPosition;
import cms.tmx.entity.trade.HisQueryPage;

import java.util.List;

public interface ICcsPositionHisService  {

	/**
	 * 当前持仓查询
	 */
	void query(HisQueryPage<CcsPosition> query) throws MException;

	
	/**
	 * 指令账户切换，持仓归集
	 */
	PPositionService.PositionCollect getCollect();

	HisQueryPage<CcsPosition> getAllCcsData(HisQueryPage<CcsPosition> query) throws MException;


	/**
	 * Declares no checked exception, unlike the page methods.
	 */
	void queryNewMarketItem(List<CcsPosition> list);

}
