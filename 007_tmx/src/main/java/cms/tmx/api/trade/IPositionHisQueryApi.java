/*
 * Reads historical positions, either as external positions or as portfolio sub positions.
 */
package cms.tmx.api.trade;

import cms.tmx.api.ExtPositionsHisReq;
import cms.tmx.api.ExtPositionsHisResp;
import cms.tmx.api.SubPositionsHisResp;
import cms.tmx.api.trade.info.IHisQueryPageInfo;
import cms.tmx.api.trade.info.IPageInTurn;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PPositionService;

/**
 * Remote calls implemented by PositionHisQueryApiImpl.
 */
public interface IPositionHisQueryApi<T> {
	ExtPositionsHisResp queryHisPositions(IHisQueryPageInfo<T> info) throws MException;

	/**
	 * Fills the IPageInTurn with ExtPosition rows for the given request, and also returns the
	 * reply.
	 */
	ExtPositionsHisResp queryPositionForward(IPageInTurn<String, String, PPositionService.ExtPosition> page, ExtPositionsHisReq req) throws MException;

	SubPositionsHisResp queryHisPosiPort(IHisQueryPageInfo<T> info) throws MException;
}
