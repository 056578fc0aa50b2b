/*
 * Queries account assets from the datahub PositionService over HTTP. init runs after injection and
 * appends the service path to the inherited url once super.init() has run. getAccntAsset then
 * fills the request, posts it as JSON to the GetAccntAssets operation and parses the reply with
 * gson.
 */
package cms.tmx.http.datahub.api;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.api.position.dto.GetAccntAssetReq;
import cms.tmx.http.api.position.dto.GetAccntAssetResp;

import java.io.IOException;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class PositionServiceApi extends HttpService {

	@Inject
	private HttpBaseApi baseApi;

	private static final Logger logger = LogManager.getLogger(PositionServiceApi.class);

	@Override
	@PostConstruct
	protected void init() {
		super.init();
		this.url += "/proto/datahub/PositionService";
	}

	public GetAccntAssetResp getAccntAsset(GetAccntAssetReq req)
			throws IOException, MException {
		// Overwrites any operator and page the caller put on req with the HttpBaseApi defaults.
		req.setOpUser(baseApi.getHttpOpUser());
		req.setPage(baseApi.getHttpDefPage());
		String strReq = gson.toJson(req);
		String strResp = doPost("GetAccntAssets", strReq);
		// The raw reply is logged before parsing, so even a reply that fails to parse still shows
		// in the log.
		logger.info("查询新框架总资产:" + strResp);
		GetAccntAssetResp resp = gson.fromJson(strResp, GetAccntAssetResp.class);
		checkStatus(resp.getStatus());
		return resp;
	}
}
