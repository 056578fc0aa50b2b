/*
 * Fetches arbitrage contracts from the ArbitrageService. init appends the service path to the
 * inherited url after super.init(). getArbitrageContracts posts the request as JSON, parses the
 * reply with gson and checks its status before returning it. The request is sent as the caller
 * built it, with no operator filled in.
 */
package cms.tmx.http.futures.api;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.futures.dto.GetArbitrageContractReq;
import cms.tmx.http.futures.dto.GetArbitrageContractsResp;

import java.io.IOException;

import javax.annotation.PostConstruct;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class ArbitrageServiceApi extends HttpService{
	
	@Override
	@PostConstruct
	protected void init() {
		super.init();
		this.url += "/proto/arbitrage/ArbitrageService";	
	}
	
    //query arbitrage contracts from server
	public GetArbitrageContractsResp getArbitrageContracts(GetArbitrageContractReq req) throws IOException, MException {
		String strReq = gson.toJson(req);
		String strResp = doPost("GetArbitrageContracts",strReq);
		GetArbitrageContractsResp resp = gson.fromJson(strResp, GetArbitrageContractsResp.class);
		checkStatus(resp.getStatus());
		return resp;
	}
	
	public static void main(String[] args) {
		
	}
}
