/*
 * Fetches a balance sheet (Sofp) for a cash account from the statement service and fills in its
 * investor ID. query() uses the current fund's account, while queryDirty() drains the account IDs
 * queued by addQuery under lock and queries each of them.
 */
package cms.tmx.query.margin.mng;

import cms.tmx.core.MException;
import cms.tmx.entity.FundAccount;
import cms.tmx.http.query.Sofp;
import cms.tmx.http.statement.api.StatementServiceApi;
import cms.tmx.javafx.MxModel;
import cms.tmx.manage.models.FundAccountMngServiceImpl;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class RateMng extends MxModel {

	@Inject
	private StatementServiceApi balanceSheetApi;
	
	private FundAccount fund;
	private Set<String> setToBeQuery = new HashSet<>();
	private ReentrantLock lockTobeQuery = new ReentrantLock();
	
	@Inject
	private FundAccountMngServiceImpl fundMng;
	
	/**
	 * Queued account IDs; duplicates collapse, and every access holds lock.
	 */
	private Set<String> setQuery = new HashSet<>();
	private ReentrantLock lock = new ReentrantLock();
	
	public void addQuery(String extAccntId) {
		lock.lock();
		try {
			setQuery.add(extAccntId);
		} finally {
			lock.unlock();
		}
	}
	
	public void clearQuery() {
		lock.lock();
		try {
			setQuery.clear();
		} finally {
			lock.unlock();
		}
	}
	
	public Sofp queryDirty() {
		lock.lock();
		List<String> listSrc = new LinkedList<>();
		try {
			listSrc.addAll(setQuery);
			setQuery.clear();
		} finally {
			lock.unlock();
		}
		// sofp keeps the result of the last query that did not throw, in HashSet iteration order;
		// it stays null when nothing was queued or every query failed.
		Sofp sofp = null;
		for (String s : listSrc) {
			try {
				sofp = queryByPage(s);
			} catch (MException e) {
				logger.error("query spec sofp failed", e);
			}
		}
		return sofp;
	}
	
	public Sofp query() throws MException {
		lockTobeQuery.lock();
		setToBeQuery.clear();
		lockTobeQuery.unlock();
		return queryByPage(fund.getNewCashAccntId());
	}
	
	private Sofp queryByPage(String extAccntId) throws MException {
		// A single call with no paging, with a fixed market-group string passed in.
		Sofp sofp = balanceSheetApi.GetBalanceSheetReq(extAccntId, "CCS");
		if (sofp != null) {
			// The investor ID is looked up from the cash account that the response reports, not
			// from the one requested.
			sofp.setInvestorId(fundMng.getCcsInvestorId(sofp.getCashAccntId()));
		}
		return sofp;
	}
	
	public FundAccount getFund() {
		return fund;
	}

	public void setFund(FundAccount fund) {
		this.fund = fund;
	}

	public String getMarketGrp() {
		return fund == null ? "" : fund.getMarketGrp();
	}
	
}
