/*
 * Client for position reads, resets and transfers. Every call except resetPositions goes through
 * the private query helper, which posts under an action name, parses a GetExtPositionsResp and
 * passes its status to checkStatus. getExtAccntCash builds its own request for the cash positions
 * of one external account and turns a missing list into an empty one.
 */
package cms.tmx.http.api.strategy.api;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.api.strategy.dto.AccntType;
import cms.tmx.http.api.strategy.dto.GetExtPositionsResp;
import cms.tmx.http.api.strategy.dto.GetPositionsReq;
import cms.tmx.http.api.strategy.dto.GetTransferPosReq;
import cms.tmx.http.api.strategy.dto.Position;
import cms.tmx.http.api.strategy.dto.ResetPosReq;
import cms.tmx.http.api.strategy.dto.ResetPosResp;
import cms.tmx.http.base.AccntLevel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 持仓服务接口: positions of external accounts, reset and transfer.
 */
@Creatable
@Singleton
public class PositionServiceApi extends HttpService {

	@PostConstruct
	@Override
	protected void init() {
		super.init();
		url += "/proto/position/PositionService";
	}

	/**
	 * 查询持仓
	 */
	public GetExtPositionsResp getPositions(GetPositionsReq req) throws MException {
		return query("GetPositions", req);
	}

	/**
	 * 查询外部账户持仓
	 */
	public GetExtPositionsResp getExtPositionList(GetPositionsReq req) throws MException {
		return query("GetExtPositions", req);
	}

	/**
	 * 外部资金账户的资金持仓; an account without any gives an empty list.
	 */
	public List<Position> getExtAccntCash(String extAccntId) throws MException {
		GetPositionsReq req = new GetPositionsReq();
		// The operator identity comes from the inherited httpBaseApi, not from the caller.
		req.setOpUser(httpBaseApi.getHttpOpUser());
		req.setAccntLevel(AccntLevel.ACCNT_LEVEL_EXT);
		req.setAccntType(AccntType.ACCNT_TYPE_CASH);
		// Adds to the list the request already holds, so getAccntId must return a mutable list for
		// the id to be sent.
		req.getAccntId().add(extAccntId);
		GetExtPositionsResp resp = query("GetExtPositions", req);
		// When the reply has no realPosition list, callers get a fresh empty ArrayList and can
		// iterate without a null check. Otherwise they get the reply's own list.
		return resp.getRealPosition() == null ? new ArrayList<>() : resp.getRealPosition();
	}

	/**
	 * 重置持仓
	 */
	public ResetPosResp resetPositions(ResetPosReq req) throws MException {
		ResetPosResp resp = gson.fromJson(doPost("ResetPositions", gson.toJson(req)), ResetPosResp.class);
		checkStatus(resp == null ? null : resp.getStatus());
		return resp;
	}

	/**
	 * 持仓划转; the reply carries the positions after the transfer.
	 */
	public GetExtPositionsResp TransferPosition(GetTransferPosReq req) throws IOException, MException {
		// Uses the same action, parse and check path as the reads, since the reply type is also
		// GetExtPositionsResp.
		return query("TransferPosition", req);
	}

	/**
	 * req is typed Object so that both GetPositionsReq and GetTransferPosReq fit. The action name
	 * selects the server method.
	 */
	private GetExtPositionsResp query(String action, Object req) throws MException {
		GetExtPositionsResp resp = gson.fromJson(doPost(action, gson.toJson(req)), GetExtPositionsResp.class);
		checkStatus(resp == null ? null : resp.getStatus());
		return resp;
	}
}
