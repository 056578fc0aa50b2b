package cms.tmx.http.query.marginxt.api;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.query.marginxt.GetNormalAccountReq;
import cms.tmx.http.query.marginxt.GetNormalAccountResp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 迅投账户服务查询服务-资金账号
 */
@Creatable
@Singleton
public class XtAccountServiceApi extends HttpService {
	/**
	 * Cache from investor id to stock investor id, kept for the life of this singleton and never
	 * cleared or expired.
	 */
	private Map<String, String> map = new ConcurrentHashMap<String, String>();
	@Override
    @PostConstruct
    protected void init() {
		super.init();
        url = cs.getValue("margin.url", "") + "/trade/credit/stockaccnt/actions/";
	}
	
	/**
	 * 普通资金账号查询，查到的结果按投资者账号缓存
	 * @param req
	 * @return GetNormalAccountResp
	 * @throws MException
	 */
	public GetNormalAccountResp getCcsInvestorId(GetNormalAccountReq req) throws MException {
        // A cache hit returns a response built only from the cached id without calling the server,
        // so any other response fields are left unset.
        String ccsInvestorId = map.get(req.getInvestorId());
        // An empty cached value counts as a miss, although the put below never stores one.
        if (ccsInvestorId !=null && !ccsInvestorId.isEmpty()) {
            return new GetNormalAccountResp(ccsInvestorId);
        }
		String json = gson.toJson(req);
		logger.info("讯投普通资金账号查询请求GetNormalAccountReq" + json);
		String respBody = doPostXt("query", json);
		logger.info("讯投普通资金账号查询结果GetNormalAccountReq" + respBody);
		GetNormalAccountResp resp = gson.fromJson(respBody, GetNormalAccountResp.class);
        // Only a non-empty result is cached, so failed or empty lookups are retried on the next
        // call. A null response body gives a response without an id, not cached.
        if (resp != null && resp.getStockInvestorId() != null && !resp.getStockInvestorId().isEmpty()){
            map.put(req.getInvestorId(), resp.getStockInvestorId());
        }
		return resp != null ? resp : new GetNormalAccountResp(null);
	}
	
}
