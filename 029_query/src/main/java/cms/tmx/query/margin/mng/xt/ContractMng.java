/*
 * Fetches credit contracts from the contract service in one of two ways. The first covers the
 * whole account, using setFund and setSecList. The second works record by record for orders queued
 * with addQuery. Both paths end in queryByPage, which reads every page, clears the repay and
 * remain fields that do not apply to each contract's credit direction, swaps direction and status
 * codes for descriptions, and collects the records into a set. The setQuery queue is guarded by
 * lock, so addQuery and clearQuery can run on other threads while queryDirty drains it.
 */
package cms.tmx.query.margin.mng.xt;

import cms.tmx.core.MException;
import cms.tmx.entity.FundAccount;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Page;
import cms.tmx.http.base.AccntLevel;
import cms.tmx.http.query.CreditDirect;
import cms.tmx.http.query.LifeStatus;
import cms.tmx.http.query.marginxt.XtGetCreditContractReq;
import cms.tmx.http.query.marginxt.XtGetCreditContractResp;
import cms.tmx.http.query.marginxt.XtOrderRecord;
import cms.tmx.http.query.marginxt.api.XtContractServiceApi;
import cms.tmx.javafx.MxModel;
import cms.tmx.manage.models.FundAccountMngServiceImpl;
import cms.tmx.utils.StringUtils;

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
 * 建立信用合约查询
 *
 */
@Creatable
public class ContractMng extends MxModel {

	@Inject
	private XtContractServiceApi contractApi;

	private FundAccount fund;
	private List<String> secList;

	/**
	 * Cleared under lockTobeQuery at the start of every query call.
	 */
	private Set<String> setToBeQuery = new HashSet<String>();
	private ReentrantLock lockTobeQuery = new ReentrantLock();

	@Inject
	private FundAccountMngServiceImpl fundMng;

	@Inject
	private HttpBaseApi httpBase;
	

	/**
	 * Orders waiting for a targeted refresh. Records equal by XtOrderRecord's equals and hashCode
	 * collapse into one, and every access holds lock.
	 */
	private Set<XtOrderRecord> setQuery = new HashSet<XtOrderRecord>();
	private ReentrantLock lock = new ReentrantLock();  
	
	public void addQuery(XtOrderRecord order) {
		
		lock.lock();
		  try{ 
			  setQuery.add(order);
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
	 * Copies and empties the queue under the lock, then runs the network queries after unlocking,
	 * so addQuery is not blocked meanwhile. Each record is queried by its own cash account,
	 * security account, security and market. A failing record is logged and skipped, so the list
	 * holds only successful results and is empty, not null, when nothing was queued.
	 */
	public List<XtOrderRecord> queryDirty() {
		
		lock.lock();  
		  
		  
		List<XtOrderRecord> listSrc = new LinkedList<XtOrderRecord>();
		
		try{ 
			listSrc.addAll(setQuery);
			setQuery.clear();
		} finally{ 
			lock.unlock(); 
		}
		
        List<XtOrderRecord> listResults = new LinkedList<XtOrderRecord>();
        
        for (XtOrderRecord or : listSrc) {
        	try {
	            Set<XtOrderRecord> set = queryByPage(or.getExtCashAccntId(), Arrays.asList(or.getExtSecAccntId()), or.getSecId(),  or.getMarket());
	            if(set != null) {
	            	listResults.addAll(set);
	            }
        	} catch (MException e) {
        		logger.error("query spec orderRecord failed", e);
        	}
        }

        return listResults;
		
	}
	
	public Set<XtOrderRecord> query() throws MException {
		
		lockTobeQuery.lock();
		setToBeQuery.clear();
		lockTobeQuery.unlock();

		// fund must be set first, or this throws NullPointerException. Empty security and market
		// strings are passed here, whereas queryDirty narrows the query to one security and
		// market.
		return queryByPage(fund.getNewCashAccntId(), secList, "", "");
	}

	private Set<XtOrderRecord> queryByPage(String extAccntId, List<String> secAccntId, String secId,  String market) throws MException {

		Set<XtOrderRecord> set = Collections.synchronizedSet(new HashSet<XtOrderRecord>());
        List<XtOrderRecord> list = new LinkedList<XtOrderRecord>();

        XtGetCreditContractReq req = new XtGetCreditContractReq();
		Page httpDefPage = httpBase.getHttpDefPage();
		
		// When StringUtils.isEmpty reports the cash account id empty, the empty set is returned
		// without calling the service.
		if(StringUtils.isEmpty(extAccntId)) {
			return set;
		}

		req.setCashAccntId(Arrays.asList(extAccntId));
		req.setSecAccntId(secAccntId);
		req.setMarket(market);
		req.setSecurityId(secId);
		req.setAccntLevel(AccntLevel.ACCNT_LEVEL_EXT.getValue());
		req.setPageSize(httpDefPage.getPageSize());
		req.setPageNum(1);

		XtGetCreditContractResp resp = contractApi.getContractList(req);
		list.clear();
		Page pageResp = resp.getPage();
		list.addAll(resp.getCreditContracts());

		int queryTimes = 0;
		int total = 0;
		// Without page info in the response, only the first page is kept.
		if (pageResp != null) {
			queryTimes = (int) Math.ceil(pageResp.getTotalRow() * 1.0 / req.getPageSize());
			total = (int) Math.ceil(pageResp.getTotalRow() * 1.0 / req.getPageSize());
		}
		// The page count rounds up: 250 rows at page size 100 give 3. Page 1 is already in list,
		// so the loop asks for page 3 - 2 + 1 = 2, then page 3 - 1 + 1 = 3, and stops when
		// queryTimes reaches 0.
		while (--queryTimes > 0) {
			req.setPageSize(httpDefPage.getPageSize());
			req.setPageNum(total - queryTimes + 1);
			XtGetCreditContractResp res = contractApi.getContractList(req);
			list.addAll(res.getCreditContracts());
		}

		for (XtOrderRecord or : list) {
			
			//按信用方向清零不适用的归还与剩余字段
			if (CreditDirect.CREDIT_DIRECT_STK.getCode().equals(or.getCreditDirect())) {
				or.setFundRepayAmount(0.0);
				or.setFundRemainAmount(0.0);
			} else if (CreditDirect.CREDIT_DIRECT_CASH.getCode().equals(or.getCreditDirect())) {
				or.setStockRepayQty(0.0);
				or.setStockRemainQty(0.0);
			}
			
			// The codes are replaced by descriptions only after the direction check above, because
			// that check compares the raw code.
			or.setCreditDirect(CreditDirect.getDesc(or.getCreditDirect()));
			or.setLifeStatus(LifeStatus.getDesc(or.getLifeStatus()));
			or.setExtraFields();
			// The set drops records that are equal by XtOrderRecord's equals and hashCode.
			set.add(or);
		}

		return set;
	}

	public FundAccount getFund() {
		return fund;
	}

	public void setFund(FundAccount fund) {
		this.fund = fund;
	}

	public List<String> getSecList() {
		return secList;
	}

	public void setSecList(List<String> secList) {
		this.secList = secList;
	}

	/**
	 * Gives an empty string, not null, when no fund is set.
	 */
	public String getMarketGrp() {
		return fund == null ? "" : fund.getMarketGrp();
	}

}
