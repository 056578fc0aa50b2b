/*
 * Reads positions at two levels: external positions by account and market group, and sub positions
 * by sub fund and sub security account.
 */
package cms.tmx.api.trade;

import cms.tmx.api.trade.info.ICcsPortfPostQueryInfo;
import cms.tmx.api.trade.info.IPageInTurn;
import cms.tmx.api.trade.info.IPositionQueryInfo;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PPositionService;

import java.util.List;

/**
 * Remote calls implemented by QueryPositionsApiImpl.
 */
public interface IQueryPositionsApi {
	List<PPositionService.ExtPosition> query(String acc, String marketGrp) throws MException;

	/**
	 * The same query as the two-string form, with its filters carried by an IPositionQueryInfo.
	 */
	List<PPositionService.ExtPosition> query(IPositionQueryInfo queryInfo) throws MException;

	List<PPositionService.SubPosition> portfQuery(String subFundAccntId, String subSecAccntId, String marketGrp) throws MException;

	/**
	 * The sub-position query with its filters carried by an ICcsPortfPostQueryInfo.
	 */
	List<PPositionService.SubPosition> portfQuery(ICcsPortfPostQueryInfo queryInfo) throws MException;

	/**
	 * The two InTurn variants return nothing and deliver their rows through the page object.
	 */
	void queryPositionsInTurn(IPageInTurn<String, String, PPositionService.ExtPosition> page, String extAccntId, String marketGrp) throws MException;

	void querySubPositionsInTurn(IPageInTurn<String, String, PPositionService.SubPosition> page, String subAccntId, String marketGrp) throws MException;
}
