/*
 * Fetches margin-trading credit contracts as OrderRecord sets from the statement service, either
 * for the whole fund's cash account through query() or for orders queued by addQuery through
 * queryDirty(). Both routes end in queryByPage, which walks the server's pages and then fills each
 * record's investor fields from the fund manager and the margin account map. Queued orders wait in
 * setQuery, guarded by lock, until queryDirty drains them. setFund must be called before query(),
 * which reads the cash account from fund.
 */
package cms.tmx.query.margin.mng;

import cms.tmx.core.MException;
import cms.tmx.entity.FundAccount;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Page;
import cms.tmx.http.query.GetCreditContractReq;
import cms.tmx.http.query.GetCreditContractResp;
import cms.tmx.http.query.OrderExtra;
import cms.tmx.http.query.OrderRecord;
import cms.tmx.http.statement.api.StatementServiceApi;
import cms.tmx.javafx.MxModel;
import cms.tmx.manage.models.FundAccountMngServiceImpl;
import cms.tmx.query.current.models.MarginAccountMap;
import cms.tmx.utils.StringUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class ContractMng extends MxModel {

	@Inject
	private StatementServiceApi contractApi;
	
	private FundAccount fund;
	private Set<String> setToBeQuery = new HashSet<>();
	private ReentrantLock lockTobeQuery = new ReentrantLock();
	
	@Inject
	private FundAccountMngServiceImpl fundMng;
	
	@Inject
	private MarginAccountMap accountMap;
	
	@Inject
	private HttpBaseApi httpBase;
	
	/**
	 * Pending orders whose contracts need re-querying; every access holds lock, and orders equal
	 * by equals/hashCode collapse into one entry.
	 */
	private Set<OrderRecord> setQuery = new HashSet<>();
	private ReentrantLock lock = new ReentrantLock();
	
	public void addQuery(OrderRecord order) {
		lock.lock();
		try {
			setQuery.add(order);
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
	
	/**
	 * Copies and empties the pending set while holding the lock, then runs the per-order network
	 * queries after releasing it, so addQuery callers are not blocked meanwhile. An order whose
	 * query throws is logged and skipped, and the results of all others are concatenated.
	 */
	public List<OrderRecord> queryDirty() {
		lock.lock();
		List<OrderRecord> listSrc = new LinkedList<>();
		try {
			listSrc.addAll(setQuery);
			setQuery.clear();
		} finally {
			lock.unlock();
		}
		List<OrderRecord> listResults = new LinkedList<>();
		for (OrderRecord or : listSrc) {
			try {
				Set<OrderRecord> set = queryByPage(or.getExtCashAccntId(), or.getSecId(), or.getMarket());
				if (set != null) {
					listResults.addAll(set);
				}
			} catch (MException e) {
				logger.error("query spec orderRecord failed", e);
			}
		}
		return listResults;
	}
	
	public Set<OrderRecord> query() throws MException {
		lockTobeQuery.lock();
		setToBeQuery.clear();
		lockTobeQuery.unlock();
		return queryByPage(fund.getNewCashAccntId(), "", "");
	}
	
	private Set<OrderRecord> queryByPage(String extAccntId, String secId, String market) throws MException {
		Set<OrderRecord> set = Collections.synchronizedSet(new HashSet<OrderRecord>());
		List<OrderRecord> list = new LinkedList<>();
		try {
			GetCreditContractReq req = new GetCreditContractReq();
			Page httpDefPage = httpBase.getHttpDefPage();
			req.setOpUser(httpBase.getHttpOpUser());
			req.setMarketGrp("CCS");
			// An empty account ID yields an empty set without contacting the server.
			if (StringUtils.isEmpty(extAccntId)) {
				return set;
			}
			req.setExtCashAccntId(extAccntId);
			req.setMarket(market);
			req.setSecurityId(secId);
			boolean flag = false;
			do {
				req.setPage(httpDefPage);
				GetCreditContractResp resp = contractApi.getContractList(req);
				if (resp == null || resp.getOrderRecords() == null) {
					break;
				}
				list.addAll(resp.getOrderRecords());
				// More pages remain while the last row of this page is below the total: with
				// startRow 1, pageSize 50 and totalRow 120, the start row moves to 51 and then
				// 101, and 120 > 150 fails, ending the loop.
				flag = resp.getPage().getTotalRow() > resp.getPage().getStartRow() + resp.getPage().getPageSize() - 1;
				if (flag) {
					httpDefPage.setStartRow(httpDefPage.getPageSize() + httpDefPage.getStartRow());
				}
			} while (flag);
		} catch (MException e) {
			// A failed page is logged rather than thrown, so rows fetched before the failure are
			// still enriched and returned.
			logger.error("融资融券合约查询失败：", e);
		}
		// Each record takes its investor ID from its cash account and its investor security value
		// from its security account before it joins the result set.
		for (OrderRecord or : list) {
			OrderExtra obj = or.getObject();
			obj.setExtraFee(obj);
			or.setInvestorId(fundMng.getCcsInvestorId(or.getExtCashAccntId()));
			or.setInverstorSecId(accountMap.getMarginInvestorSec(or.getExtSecAccntId()));
			or.setExtraFields();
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

	/**
	 * Falls back to an empty string when no fund has been set.
	 */
	public String getMarketGrp() {
		return fund == null ? "" : fund.getMarketGrp();
	}
	
}
