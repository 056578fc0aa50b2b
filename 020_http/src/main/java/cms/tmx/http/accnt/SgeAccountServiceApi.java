/*
 * Fetches the external cash accounts and external securities accounts registered for SGE from the
 * management service, using plain GET requests. Both methods follow the same path: build the URL
 * from the inherited base url, call doGet, return null when no body comes back, and otherwise
 * decode the JSON with Gson and return its record list.
 */
package cms.tmx.http.accnt;

import cms.tmx.core.MException;
import cms.tmx.http.accnt.dto.GetCashAccntResp;
import cms.tmx.http.accnt.dto.GetSecAccntResp;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.api.OpStatus;
import cms.tmx.http.fundaccnt.dto.CashAccnt;
import cms.tmx.http.secaccnt.dto.SecAccnt;

import com.google.gson.Gson;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class SgeAccountServiceApi extends HttpService {

	private static final Logger logger = LogManager.getLogger(SgeAccountServiceApi.class);

	private Gson gson = new Gson();

	@PostConstruct
	@Override
	protected void init() {
		super.init();
	}

	public List<CashAccnt> getSgeExtCashAccnts() throws MException {
		// The query sends current=1 and size=1000 in a single request and asks for no further
		// pages, so callers get only the records returned by that one call.
		String reqUrl = url + "/mgmt/api/v1/accounts/extFund/SGE?current=1&size=1000";
		String respBody = doGet(reqUrl);
		// A missing body gives the caller null, not an empty list, so callers must check for null
		// before iterating.
		if (respBody == null) {
			OpStatus status = new OpStatus();
			status.setStatus(10);// 通信异常，查询账户信息失败
			return null;
		}
		GetCashAccntResp resp = gson.fromJson(respBody, GetCashAccntResp.class);
		return resp.getRecords();
	}

	public List<SecAccnt> getSgeExtSecAccnts() throws MException {
		String reqUrl = url + "/mgmt/api/v1/accounts/extSecAccnt/SGE?current=1&size=1000";
		String respBody = doGet(reqUrl);
		if (respBody == null) {
			OpStatus status = new OpStatus();
			status.setStatus(10);// 通信异常，查询账户信息失败
			return null;
		}
		GetSecAccntResp resp = gson.fromJson(respBody, GetSecAccntResp.class);
		return resp.getRecords();
	}

}
