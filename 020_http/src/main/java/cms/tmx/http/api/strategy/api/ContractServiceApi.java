/*
 * Looks up Xbond sub-contract information in one call to the contract service. The request goes
 * out as JSON to GetXbondSubContracts, and the reply's status is checked before the reply is
 * returned.
 */
package cms.tmx.http.api.strategy.api;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.api.strategy.dto.GetXbondSubContractsReq;
import cms.tmx.http.api.strategy.dto.GetXbondSubContractsResp;

import java.io.IOException;

import javax.annotation.PostConstruct;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class ContractServiceApi extends HttpService {

	@PostConstruct
	@Override
	protected void init() {
		super.init();
		// Appends the contract service path to the base URL that the super call sets.
		url += "/proto/contract/ContractService";
	}

	/**
	 * 查询Xbond子合约信息
	 * @param request
	 * @return
	 * @throws IOException
	 * @throws MException
	 */
	public GetXbondSubContractsResp getXbondSubContracts(GetXbondSubContractsReq request)
			throws IOException, MException {
		String body = gson.toJson(request);
		String respBody = doPost("GetXbondSubContracts", body);
		GetXbondSubContractsResp resp = gson.fromJson(respBody, GetXbondSubContractsResp.class);
		checkStatus(resp.getStatus());
		return resp;
	}

}
