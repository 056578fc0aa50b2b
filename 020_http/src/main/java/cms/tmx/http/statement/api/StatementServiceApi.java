/*
 * Queries statement data through the inherited doPost; init appends the statement service path to
 * the base url. GetBalanceSheetReq builds its own request with the HttpBaseApi operator and turns
 * MException into a null result. getContractList takes a request built by the caller and lets
 * MException propagate. Both log the JSON sent and received.
 */
package cms.tmx.http.statement.api;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.query.GetBalanceSheetReq;
import cms.tmx.http.query.GetBalanceSheetResp;
import cms.tmx.http.query.GetCreditContractReq;
import cms.tmx.http.query.GetCreditContractResp;
import cms.tmx.http.query.Sofp;

import com.google.gson.Gson;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class StatementServiceApi extends HttpService {
	/**
	 * Hides the inherited gson with a local instance.
	 */
	private Gson gson = new Gson();

	@Inject
	private HttpBaseApi httpBase;

	/**
	 * Hides the inherited logger, so these log lines carry this class's name.
	 */
	private static final Logger logger = LogManager.getLogger(StatementServiceApi.class);
	
	@PostConstruct
	@Override
	protected void init() {
		super.init();
		url += "/proto/statement/StatementService";
	}

	/**
	 * Returns the parsed Sofp, or null when the reply is null, holds no sofp, or an MException is
	 * raised; the caller gets the same null in each case. extAccntId is sent as the cash account
	 * id.
	 */
	public Sofp GetBalanceSheetReq(String extAccntId, String marketGrp) {
		Sofp sofp = null;
		try {
			GetBalanceSheetReq req = new GetBalanceSheetReq();
			req.setOpUser(httpBase.getHttpOpUser());
			req.setMarketGrp(marketGrp);
			req.setCashAccntId(extAccntId);
			String json = gson.toJson(req);
			logger.info("融资融券资金年利率查询请求：{}", json);
			String resp = doPost("GetBalanceSheet", json);
			logger.info("融资融券资金年利率查询结果：{}", resp);
			GetBalanceSheetResp rsp = new GetBalanceSheetResp();
			if (resp == null) {
				return sofp;
			}
			rsp = gson.fromJson(resp, GetBalanceSheetResp.class);
			checkStatus(rsp.getStatus());
			if (rsp.getSofp() == null) {
				return sofp;
			}
			sofp = rsp.getSofp();
		} catch (MException e) {
			logger.error("融资融券资金年利率查询失败：", e);
		}

		return sofp;
	}
	
	/**
	 * Sends the request unchanged, so the caller must set its operator. Returns the parsed reply
	 * once its status passes checkStatus.
	 */
	public GetCreditContractResp getContractList(GetCreditContractReq req) throws MException{
		
		String json = gson.toJson(req);
		logger.info("融资融券合约查询请求：{}", json);
		String resp = doPost("GetCreditContract", json);
		logger.info("融资融券合约查询响应：{}", resp);
		GetCreditContractResp rsp = gson.fromJson(resp, GetCreditContractResp.class);
		checkStatus(rsp.getStatus());
		return rsp;
	}
}
