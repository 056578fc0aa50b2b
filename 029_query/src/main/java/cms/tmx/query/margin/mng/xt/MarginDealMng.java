/*
 * Loads today's margin trade executions for the cash account of the fund given to setFund. query
 * clears setToBeQuery under its lock and hands the account id to queryByPage. queryByPage builds a
 * one-day request, pulls every page from the execution service and returns the records as a set.
 * Service errors reach the caller as MException.
 */
package cms.tmx.query.margin.mng.xt;

import cms.tmx.core.MException;
import cms.tmx.entity.FundAccount;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Page;
import cms.tmx.http.query.marginxt.XtExecution;
import cms.tmx.http.query.marginxt.XtGetExecutionsReq;
import cms.tmx.http.query.marginxt.XtGetExecutionsResp;
import cms.tmx.http.query.marginxt.api.XtExecutionServiceApi;
import cms.tmx.javafx.MxModel;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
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
 * 融资融券当日成交查询
 *
 */
@Creatable
public class MarginDealMng extends MxModel {

	@Inject
	private XtExecutionServiceApi dealApi;

	private FundAccount fund;

	private Set<String> setToBeQuery = new HashSet<String>();
	private ReentrantLock lockTobeQuery = new ReentrantLock();

	@Inject
	private HttpBaseApi httpBase;

	public Set<XtExecution> query() throws MException {
		
		lockTobeQuery.lock();
		setToBeQuery.clear();
		lockTobeQuery.unlock();

		// fund must be set before calling, or this throws NullPointerException.
		return queryByPage(fund.getNewCashAccntId());
	}

	private Set<XtExecution> queryByPage(String extAccntId) throws MException {

		Set<XtExecution> set = Collections.synchronizedSet(new HashSet<XtExecution>());
        List<XtExecution> list = new LinkedList<XtExecution>();

		XtGetExecutionsReq req = new XtGetExecutionsReq();
		// The page size comes from the Xt default page rather than the general default page.
		Page httpDefPage = httpBase.getXtHttpDefPage();
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
		// Begin and end are both the current local date as yyyyMMdd, so the range is one day on
		// this machine's clock.
		String date = LocalDate.now().format(formatter);
		req.setBeginDate(date);
		req.setEndDate(date);
		req.setCapitalAccountIds(Arrays.asList(extAccntId));
		req.setPageSize(httpDefPage.getPageSize());
		req.setPageNum(1);

		XtGetExecutionsResp resp = dealApi.getDeals(req);
		list.clear();
		Page pageResp = resp.getPage();
		list.addAll(resp.getExecution());

		int queryTimes = 0;
		int total = 0;
		// If the response carries no page info, only the first page is returned.
		if (pageResp != null) {
			queryTimes = (int) Math.ceil(pageResp.getTotalRow() * 1.0 / req.getPageSize());
			total = (int) Math.ceil(pageResp.getTotalRow() * 1.0 / req.getPageSize());
		}
		// With 45 rows at page size 20, total is 3 and the loop fetches pages 2 and 3. With 20
		// rows or fewer, it fetches nothing more.
		while (--queryTimes > 0) {
			req.setPageSize(httpDefPage.getPageSize());
			req.setPageNum(total - queryTimes + 1);
			XtGetExecutionsResp res = dealApi.getDeals(req);
			list.addAll(res.getExecution());
		}

		// Executions equal by XtExecution's equals and hashCode collapse into one.
		set.addAll(list);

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
