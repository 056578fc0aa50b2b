/*
 * Sends a market data snapshot request as JSON to the MarketDataService path and decodes the reply
 * into a MarketDataResponse. init must run first, through PostConstruct, so the service path is
 * added to the inherited url.
 */
package cms.tmx.http.api.marketdata.api;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.api.marketdata.dto.MarketDataRequest;
import cms.tmx.http.api.marketdata.dto.MarketDataResponse;

import javax.annotation.PostConstruct;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class MarketDataApi extends HttpService {

	@PostConstruct
	@Override
	protected void init() {
		super.init();
		// Appends to the url on each call, so running init twice would double the path.
		url += "/proto/marketdata/MarketDataService"; 
	}
	
	public MarketDataResponse queryMarketData(MarketDataRequest newReq) throws MException {
		// This also changes the caller's request object; a null type drops the "@type" key unless
		// the Gson instance is set to write nulls.
		newReq.setType(null); // 去掉 @type
		String json = gson.toJson(newReq);
		String respBody = doPost("GetMarketDataSnapshots", json);	
		MarketDataResponse resp = gson.fromJson(respBody, MarketDataResponse.class);
		// The status is checked before returning, so callers only get responses that have passed
		// checkStatus.
		checkStatus(resp.getStatus());
		return resp;
	}
}
