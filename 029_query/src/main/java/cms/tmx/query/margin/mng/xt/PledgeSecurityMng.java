/*
 * Fetches pledged securities for a caller-supplied list of accounts across two market codes. query
 * calls queryByPage(accntId), which runs the per-market overload for XSHG and then XSHE and
 * concatenates the results in that order. Because the results go into a list, duplicates are kept.
 * Each per-market call logs and swallows MException, so a failing market contributes only what it
 * loaded before the error. addQuery and clearQuery maintain setQuery under lock.
 */
package cms.tmx.query.margin.mng.xt;

import cms.tmx.core.MException;
import cms.tmx.entity.FundAccount;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Page;
import cms.tmx.http.query.marginxt.XtGetPledgeSecuritysReq;
import cms.tmx.http.query.marginxt.XtGetPledgeSecuritysResp;
import cms.tmx.http.query.marginxt.XtPledgeSecurity;
import cms.tmx.http.query.marginxt.api.XtPledgeServiceApi;
import cms.tmx.javafx.MxModel;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 	融资融券担保证券查询
 *
 */
@Creatable
public class PledgeSecurityMng extends MxModel {

	@Inject
	private HttpBaseApi httpBase;

	@Inject
	private XtPledgeServiceApi pledgeApi;

	private FundAccount fund;

	private Set<String> setToBeQuery = new HashSet<String>();
	private ReentrantLock lockTobeQuery = new ReentrantLock();
	
	/**
	 * Account ids queued with addQuery. Being a set, adding the same id twice keeps one entry, and
	 * every access holds lock.
	 */
	private Set<String> setQuery = new HashSet<String>();
	private ReentrantLock lock = new ReentrantLock(); 

	public void addQuery(String accntId) {

		lock.lock();
		  try{ 
			  setQuery.add(accntId);
		  } finally{ 
			  lock.unlock(); 
		  }
		 
	}

	public void clearQuery() {
		
		lock.lock();
		  try{ 
			  setQuery.clear();
		  } finally{ 
			  lock.unlock(); 
		  }
		 
	}
	
	/**
	 * Uses neither fund nor setQuery; the accounts come only from the argument.
	 */
	public List<XtPledgeSecurity> query(List<String> accntId) throws MException {
		return queryByPage(accntId);
	}

	private List<XtPledgeSecurity> queryByPage(List<String> accntId) throws MException {

        List<XtPledgeSecurity> list  = new LinkedList<XtPledgeSecurity>();
        
        // Results for XSHG come first in the returned list, then those for XSHE.
        list.addAll(queryByPage(accntId, "XSHG"));
        list.addAll(queryByPage(accntId, "XSHE"));
        
        return list;

	}
	
	
	private List<XtPledgeSecurity> queryByPage(List<String> accntId, String market) throws MException {

        List<XtPledgeSecurity> list  = new LinkedList<XtPledgeSecurity>();

        try {
            XtGetPledgeSecuritysReq req = new XtGetPledgeSecuritysReq();
            Page httpDefPage = httpBase.getHttpDefPage();
            // The page size is forced to 10000 on the Page returned by getHttpDefPage before it is
            // copied into the request. With 25000 rows, ceil(2.5) gives 3 pages, so two follow-up
            // requests are made.
            httpDefPage.setPageSize(10000);
            req.setMarket(market);
            req.setAccntId(accntId);
            req.setPageSize(httpDefPage.getPageSize());
            req.setPageNum(1);

			XtGetPledgeSecuritysResp resp = pledgeApi.getPledgeList(req);
            list.clear();
            Page pageResp = resp.getPage();
            list.addAll(resp.getPledgeSecurities());

            int queryTimes = 0;
            int total = 0;
            if (pageResp != null) {
                queryTimes = (int) Math.ceil(pageResp.getTotalRow() * 1.0 / req.getPageSize());
                total = (int) Math.ceil(pageResp.getTotalRow() * 1.0 / req.getPageSize());
            }
            while (--queryTimes > 0) {
                req.setPageSize(httpDefPage.getPageSize());
                req.setPageNum(total - queryTimes + 1);
				XtGetPledgeSecuritysResp res = pledgeApi.getPledgeList(req);
                list.addAll(res.getPledgeSecurities());
            }
            
            // Success returns here. The return below is reached only after a logged MException,
            // with whatever pages were gathered so far.
            return list;
            
        } catch (MException e) {
			logger.error("担保证券查询失败：", e);
		}
        
		return list;
	}

	
	

	public FundAccount getFund() {
		return fund;
	}

	public void setFund(FundAccount fund) {
		this.fund = fund;
	}

}
