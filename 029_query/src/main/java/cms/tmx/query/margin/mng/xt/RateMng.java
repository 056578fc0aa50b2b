/*
 * Queries balance sheet records (XtSofp) for external cash accounts. query covers the account of
 * the fund set by setFund. addQuery queues account ids that queryDirty later drains and queries
 * one at a time. Both paths go through queryByPage, which fetches every page and stamps each
 * record with an investor id looked up from its own cash account. setQuery is shared across
 * threads and guarded by lock.
 */
package cms.tmx.query.margin.mng.xt;

import cms.tmx.core.MException;
import cms.tmx.entity.FundAccount;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Page;
import cms.tmx.http.base.AccntLevel;
import cms.tmx.http.query.marginxt.XtGetBalanceReq;
import cms.tmx.http.query.marginxt.XtGetBalanceResp;
import cms.tmx.http.query.marginxt.XtSofp;
import cms.tmx.http.query.marginxt.api.XtRateServiceApi;
import cms.tmx.javafx.MxModel;
import cms.tmx.manage.models.FundAccountMngServiceImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 负债情况实时查询
 *
 */
@Creatable
public class RateMng extends MxModel {

	@Inject
	private XtRateServiceApi rateApi;

	private FundAccount fund;

	private Set<String> setToBeQuery = new HashSet<String>();
	private ReentrantLock lockTobeQuery = new ReentrantLock();

	@Inject
	private FundAccountMngServiceImpl fundMng;

	@Inject
	private HttpBaseApi httpBase;
	

	/**
	 * Pending account ids. Duplicates collapse, and every read or write holds lock.
	 */
	private Set<String> setQuery = new HashSet<String>();
	private ReentrantLock lock = new ReentrantLock();  


	public void addQuery(String extAccntId) {
		
		lock.lock();
		  try{ 
			  setQuery.add(extAccntId);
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
	 * Takes a snapshot of the pending accounts and clears them under the lock. Each account is
	 * then queried, and the results of all successful queries are merged into one set.
	 * It returns null when nothing was pending or every query failed.
	 */
	public Set<XtSofp> queryDirty() {
		
		// Only the copy and the clear run under the lock. The queries run after unlocking, so
		// addQuery is not blocked by network calls.
		lock.lock();  
		  
		  
		  List<String> listSrc = new LinkedList<String>();
	        
		try{ 
			listSrc.addAll(setQuery);
			setQuery.clear();
		} finally{ 
			lock.unlock(); 
		}
		
		Set<XtSofp> sofp = null;
		
		for (String extAccntId : listSrc) {
			
			try {
				Set<XtSofp> res = queryByPage(extAccntId);
				// The first successful result set becomes the accumulator itself, so later results
				// are merged into that synchronized set. A failed account leaves the accumulator
				// unchanged.
				if (sofp == null) {
					sofp = res;
				} else {
					sofp.addAll(res);
				}
			} catch (MException e) {
				logger.error("query spec sofp failed", e);
			}
			
			
		}
		
		return sofp;
		
	}
	
	
	public Set<XtSofp> query() throws MException {
		
		lockTobeQuery.lock();
		setToBeQuery.clear();
		lockTobeQuery.unlock();

		// fund must be set first, or this throws NullPointerException.
		return queryByPage(fund.getNewCashAccntId());
	}

	private Set<XtSofp> queryByPage(String extAccntId) throws MException {

		Set<XtSofp> set = Collections.synchronizedSet(new HashSet<XtSofp>());
        List<XtSofp> list = new LinkedList<XtSofp>();

		XtGetBalanceReq req = new XtGetBalanceReq();
		Page httpDefPage = httpBase.getHttpDefPage();
		
		req.setAccntLevel(AccntLevel.ACCNT_LEVEL_EXT.getValue());
		// The account id goes into the request without an emptiness check.
		req.setCashAccntId(Arrays.asList(extAccntId));
		req.setPageSize(httpDefPage.getPageSize());
		req.setPageNum(1);

		XtGetBalanceResp resp = rateApi.getBalanceSheetReq(req);
		list.clear();
		list.addAll(resp.getSofps());
		Page pageResp = resp.getPage();

		int queryTimes = 0;
		int total = 0;
		if (pageResp != null) {
			// The page count rounds up: 250 rows at page size 100 give 3, so the loop fetches
			// pages 2 and 3. Without page info, only page 1 is kept.
			queryTimes = (int) Math.ceil(pageResp.getTotalRow() * 1.0 / req.getPageSize());
			total = (int) Math.ceil(pageResp.getTotalRow() * 1.0 / req.getPageSize());
		}
		while (--queryTimes > 0) {
			req.setPageSize(httpDefPage.getPageSize());
			req.setPageNum(total - queryTimes + 1);
			XtGetBalanceResp res = rateApi.getBalanceSheetReq(req);
			list.addAll(res.getSofps());
		}

		for (XtSofp sofp : list) {
			// The investor id is resolved per record from that record's cash account. Records that
			// are equal after this step collapse in the set.
			sofp.setInvestorId(fundMng.getCcsInvestorId(sofp.getCashAccntId()));
			set.add(sofp);
		}

		return set;
	}

	public FundAccount getFund() {
		return fund;
	}

	public void setFund(FundAccount fund) {
		this.fund = fund;
	}

	/**
	 * Gives an empty string when no fund is set.
	 */
	public String getMarketGrp() {
		return fund == null ? "" : fund.getMarketGrp();
	}

}
