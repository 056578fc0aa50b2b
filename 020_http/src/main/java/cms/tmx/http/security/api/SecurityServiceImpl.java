/*
 * Fetches security master data from the HTTP service under a "/security" base path, one method per
 * instrument category. Every fetch method follows the same shape: it builds one request with
 * offset and limit, then calls doGet in a loop with the query string built by packParam. It
 * decodes each page with gson, appends the category's list to a LinkedList and moves the request
 * offset to the offset the server reported. The loop stops once the reported total no longer
 * exceeds that offset. init must have run so that url already carries the "/security" suffix.
 */
package cms.tmx.http.security.api;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.data.FundInfo;
import cms.tmx.http.data.IssueInfo;
import cms.tmx.http.security.dto.BondInfo;
import cms.tmx.http.security.dto.ForwardInfo;
import cms.tmx.http.security.dto.FutureInfo;
import cms.tmx.http.security.dto.PledgeInfo;
import cms.tmx.http.security.dto.RepoInfo;
import cms.tmx.http.security.dto.StockInfo;
import cms.tmx.http.security.dto.XBondInfo;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable 
public class SecurityServiceImpl extends HttpService {

	/**
	 * Starting offset and page size for every paged query. With LIMIT 500, a category of 1200
	 * entries needs at least three requests.
	 */
	private static final int OFFSET = 0;
	private static final int LIMIT = 500;
	
	@Override
	@PostConstruct
	protected void init() {
		super.init();
		// The suffix is appended to the url set up by super.init, so init has to run exactly once;
		// a second call would give "/security/security".
		this.url = this.url + "/security";

	}
	
	/**
	 * 获取交易品种
	 * 
	 * @param market
	 * @param type
	 * @return
	 * @throws MException
	 */
	public List<StockInfo> getInstrument(String market, String type) throws MException {

		// A single request object is reused across pages; only its offset changes between
		// iterations, while limit stays 500.
		GetSecuritysReq req = new GetSecuritysReq();
		req.setOffset(OFFSET);
		req.setLimit(LIMIT);
		
		List<StockInfo> list = new LinkedList<StockInfo>();
		GetSecuritysResp resp = null;

		do {
			// Market and type are put into the path as given, and the paging fields go into the
			// query string.
			String result = doGet(this.url + "/instruments/" + market + "/" + type + "?" + packParam(req));
			resp = gson.fromJson(result, GetSecuritysResp.class);
			
			// A page without a stock list adds nothing, but the loop still advances using the
			// reported offset.
			if (resp.getStock() != null) {
				list.addAll(resp.getStock());
			}
			
			// Example: a reply with total 1200 and offset 500 sends the next request with offset
			// 500. The loop ends when a reply reports an offset of 1200 or more.
			req.setOffset(resp.getOffset());

		} while (resp != null && resp.getTotal() > resp.getOffset());
		
		return list;
	}
	
	/**
	 * 获取股票
	 * 
	 * @param market
	 * @return
	 * @throws MException
	 */
	public List<StockInfo> getStocks(String market) throws MException {
		
		GetSecuritysReq req = new GetSecuritysReq();
		req.setOffset(OFFSET);
		req.setLimit(LIMIT);
		
		
        List<StockInfo> list = new LinkedList<StockInfo>();
        GetSecuritysResp resp = null;

        do {
        	
        	// Same paging loop as getInstrument, against the per-market stocks path and the stock
        	// list.
        	String result = doGet(this.url + "/stocks/" + market + "?" + packParam(req));
        	resp = gson.fromJson(result, GetSecuritysResp.class);
            if (resp.getStock() != null) {
                list.addAll(resp.getStock());
            }
            req.setOffset(resp.getOffset());

        } while (resp != null && resp.getTotal() > resp.getOffset());

        return list;
    }
	
	
	/**
	 * 获取债券
	 * 
	 * @param market
	 * @return
	 * @throws MException
	 */
	public List<BondInfo> getBonds(String market) throws MException {

		GetSecuritysReq req = new GetSecuritysReq();
		req.setOffset(OFFSET);
		req.setLimit(LIMIT);
		
		List<BondInfo> list = new LinkedList<BondInfo>();
        GetSecuritysResp resp = null;

        do {
        	
        	// Reads the bond list of each page, as getFixed also does for its own path.
        	String result = doGet(this.url + "/bonds/" + market + "?" + packParam(req));
        	resp = gson.fromJson(result, GetSecuritysResp.class);
            if (resp.getBond() != null) {
                list.addAll(resp.getBond());
            }
            req.setOffset(resp.getOffset());

        } while (resp != null && resp.getTotal() > resp.getOffset());

        return list;
    }
	
	/**
	 * 获取xbond
	 * 
	 * @param market
	 * @return
	 * @throws MException
	 */
	public List<XBondInfo> getXBonds(String market) throws MException {

		GetSecuritysReq req = new GetSecuritysReq();
		req.setOffset(OFFSET);
		req.setLimit(LIMIT);
	
    	List<XBondInfo> list = new LinkedList<XBondInfo>();
        GetSecuritysResp resp = null;

        do {
        	
        	// The path has no market segment, so every call hits the same endpoint whatever market
        	// is passed.
        	String result = doGet(this.url + "/xbonds" + "?" + packParam(req));
        	resp = gson.fromJson(result, GetSecuritysResp.class);
            if (resp.getXbond() != null) {
                list.addAll(resp.getXbond());
            }
            req.setOffset(resp.getOffset());

        } while (resp != null && resp.getTotal() > resp.getOffset());
        
        return list;
    }
	
	/**
	 * 获取远期
	 * 
	 * @param market
	 * @return
	 * @throws MException
	 */
	public List<ForwardInfo> getForwards(String market) throws MException {

		GetSecuritysReq req = new GetSecuritysReq();
		req.setOffset(OFFSET);
		req.setLimit(LIMIT);
	
    	List<ForwardInfo> list = new LinkedList<ForwardInfo>();
        GetSecuritysResp resp = null;

        do {
        	
        	// Uses the capitalised "Forwards" path segment and reads the forward list.
        	String result = doGet(this.url + "/Forwards/" + market + "?" + packParam(req));
        	resp = gson.fromJson(result, GetSecuritysResp.class);
            if (resp.getForward() != null) {
                list.addAll(resp.getForward());
            }
            req.setOffset(resp.getOffset());

        } while (resp != null && resp.getTotal() > resp.getOffset());
        
        return list;
    }
	

	/**
	 * 获取FUND
	 * 
	 * @param market
	 * @return
	 * @throws MException
	 */
	public List<FundInfo> getFunds(String market) throws MException {

		GetSecuritysReq req = new GetSecuritysReq();
		req.setOffset(OFFSET);
		req.setLimit(LIMIT);
	
    	List<FundInfo> list = new LinkedList<FundInfo>();
        GetSecuritysResp resp = null;

        do {
        	
        	// Fund pages are read from the fund list of the reply.
        	String result = doGet(this.url + "/funds/" + market + "?" + packParam(req));
        	resp = gson.fromJson(result, GetSecuritysResp.class);
            if (resp.getFund() != null) {
                list.addAll(resp.getFund());
            }
            req.setOffset(resp.getOffset());

        } while (resp != null && resp.getTotal() > resp.getOffset());
        
        return list;
    }

	/**
	 * 获取可转债发行清单
	 * 
	 * @param market
	 * @return
	 * @throws MException
	 */
	public List<IssueInfo> getIssues(String market) throws MException {

		GetSecuritysReq req = new GetSecuritysReq();
		req.setOffset(OFFSET);
		req.setLimit(LIMIT);

    	List<IssueInfo> list = new LinkedList<IssueInfo>();
        GetSecuritysResp resp = null;

        do {
        	// The "CB" segment selects the issue category; getNewStocks uses "STOCK" and reads the
        	// same issue list.
        	String result = doGet(this.url + "/issues/CB/" + market + "?" + packParam(req));
        	resp = gson.fromJson(result, GetSecuritysResp.class);
            if (resp.getIssue() != null) {
                list.addAll(resp.getIssue());
            }
            req.setOffset(resp.getOffset());

        } while (resp != null && resp.getTotal() > resp.getOffset());
        
        return list;
    }

	/**
	 * 获取回购品种清单
	 * 
	 * @param market
	 * @return
	 * @throws MException
	 */
	public List<RepoInfo> getRepos(String market) throws MException {

		GetSecuritysReq req = new GetSecuritysReq();
		req.setOffset(OFFSET);
		req.setLimit(LIMIT);
	
    	List<RepoInfo> list = new LinkedList<RepoInfo>();
        GetSecuritysResp resp = null;

        do {
        	
        	// Repo pages are read from the repo list.
        	String result = doGet(this.url + "/repos/" + market + "?" + packParam(req));
        	resp = gson.fromJson(result, GetSecuritysResp.class);
        	
            if (resp.getRepo() != null) {
                list.addAll(resp.getRepo());
            }
            
            req.setOffset(resp.getOffset());

        } while (resp != null && resp.getTotal() > resp.getOffset());
        
        return list;
    }

	/**
	 * 获取交易类证券发行清单
	 * 
	 * @param market
	 * @return
	 * @throws MException
	 */
	public List<IssueInfo> getNewStocks(String market) throws MException {

		GetSecuritysReq req = new GetSecuritysReq();
		req.setOffset(OFFSET);
		req.setLimit(LIMIT);
	
    	List<IssueInfo> list = new LinkedList<IssueInfo>();
        GetSecuritysResp resp = null;

        do {
        	
        	// Shares the issue list with getIssues, so the two differ only by the path segment.
        	String result = doGet(this.url + "/issues/STOCK/" + market + "?" + packParam(req));
        	resp = gson.fromJson(result, GetSecuritysResp.class);
        	
            if (resp.getIssue() != null) {
                list.addAll(resp.getIssue());
            }
            
            req.setOffset(resp.getOffset());

        } while (resp != null && resp.getTotal() > resp.getOffset());
        
        return list;
    }

	/**
	 * 获取质押品种清单
	 * 
	 * @param market
	 * @return
	 * @throws MException
	 */
	public List<PledgeInfo> getPledges(String market) throws MException {
		
		GetSecuritysReq req = new GetSecuritysReq();
		req.setOffset(OFFSET);
		req.setLimit(LIMIT);
		
    	List<PledgeInfo> list = new LinkedList<PledgeInfo>();
        GetSecuritysResp resp = null;

        do {
        	
        	// Pledge pages are read from the pledge list.
        	String result = doGet(this.url + "/pledges/" + market + "?" + packParam(req));
        	resp = gson.fromJson(result, GetSecuritysResp.class);
        	
            if (resp.getPledge() != null) {
                list.addAll(resp.getPledge());
            }
            
            req.setOffset(resp.getOffset());

        } while (resp != null && resp.getTotal() > resp.getOffset());
        
        return list;
    }

	/**
	 * 获取所有固定收益品种
	 * 
	 * @return
	 * @throws MException
	 */
	public List<BondInfo> getFixed() throws MException {
		
		GetSecuritysReq req = new GetSecuritysReq();
		req.setOffset(OFFSET);
		req.setLimit(LIMIT);
		
    	List<BondInfo> list = new LinkedList<BondInfo>();
        GetSecuritysResp resp = null;

        do {
        	
        	// No market parameter; the query string follows "?" directly, and results come from
        	// the bond list.
        	String result = doGet(this.url + "/fixedIncomeBonds?" + packParam(req));
        	resp = gson.fromJson(result, GetSecuritysResp.class);
        	
            if (resp.getBond() != null) {
                list.addAll(resp.getBond());
            }
            
            req.setOffset(resp.getOffset());

        } while (resp != null && resp.getTotal() > resp.getOffset());
        
        return list;
    }
	
	

	/**
	 * Fetches all futures of a market through the same paging loop, collecting the future list of
	 * each page.
	 */
	public List<FutureInfo> getFutures(String market) throws MException {

		GetSecuritysReq req = new GetSecuritysReq();
		req.setOffset(OFFSET);
		req.setLimit(LIMIT);
	
    	List<FutureInfo> list = new LinkedList<FutureInfo>();
        GetSecuritysResp resp = null;

        do {
        	
        	// Futures pages are read from the future list of the reply.
        	String result = doGet(this.url + "/futures/" + market + "?" + packParam(req));
        	resp = gson.fromJson(result, GetSecuritysResp.class);
        	
            if (resp.getFuture() != null) {
                list.addAll(resp.getFuture());
            }
            
            req.setOffset(resp.getOffset());

        } while (resp != null && resp.getTotal() > resp.getOffset());
        
        return list;
    }
	
	
	/**
	 * 获取GET请求参数字符串, 如果对象的字段为空, 在该字段不参与拼接请求参数字符串中
	 * 
	 * @param obj
	 * @return
	 */
	private String packParam(GetSecuritysReq obj) {
		// Builds "name=value" pairs from every field declared on the request's own class, using
		// reflection; inherited fields are not included. The order follows getDeclaredFields,
		// which the JVM does not specify.
		try {
			StringBuffer param = new StringBuffer();
			Field[] fields = obj.getClass().getDeclaredFields();
			for (Field f : fields) {
				f.setAccessible(true);
				// Null fields are left out, so unset request options add nothing to the query.
				if (f.get(obj) == null) {
					continue;
				}
				// Values are appended through their string form without URL encoding. For example,
				// offset 0 and limit 500 give "offset=0" and "limit=500", each followed by "&".
				param.append(f.getName()).append("=").append(f.get(obj)).append("&");
			}

			// 删除最后一个&符号
			if (param.toString().contains("&")) {
				// Removes the single trailing "&" left after the last pair. If no field was
				// appended, the string is empty and nothing is removed.
				param.delete(param.length() - 1, param.length());
			}
			return param.toString();
		} catch (IllegalArgumentException | IllegalAccessException e) {
			logger.error("静态行情查询参数组包失败", e);
			// On reflection failure the error is logged and an empty string is returned, so the
			// caller's URL ends with a bare "?".
			return "";
		}

	}
	
}
