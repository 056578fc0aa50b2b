/*
 * Loads today's margin orders for the cash account of the fund given to setFund, with a flag
 * choosing the unfinished ones. query clears setToBeQuery under its lock and passes the account
 * and the flag to queryByPage. queryByPage requests every page from the order service and returns
 * the orders as a set. Unlike the deal and contract queries, an MException from the service is
 * logged, not thrown, so callers receive whatever pages arrived before the failure.
 */
package cms.tmx.query.margin.mng.xt;

import cms.tmx.core.MException;
import cms.tmx.entity.FundAccount;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Page;
import cms.tmx.http.query.marginxt.XtGetOrdersReq;
import cms.tmx.http.query.marginxt.XtGetOrdersResp;
import cms.tmx.http.query.marginxt.XtSingleOrder;
import cms.tmx.http.query.marginxt.api.XtOrderServiceApi;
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
 * 融资融券报单查询
 *
 */
@Creatable
public class MarginOrderMng extends MxModel {

	@Inject
	private XtOrderServiceApi orderApi;

	@Inject
	private HttpBaseApi httpBase;

	private FundAccount fund;

	private Set<String> setToBeQuery = new HashSet<String>();
	private ReentrantLock lockTobeQuery = new ReentrantLock();


	public Set<XtSingleOrder> query(boolean isUnfinished) throws MException {
		
		lockTobeQuery.lock();
		setToBeQuery.clear();
		lockTobeQuery.unlock();

		// fund must be set first, or this throws NullPointerException.
		return queryByPage(fund.getNewCashAccntId(), isUnfinished);
	}

	private Set<XtSingleOrder> queryByPage(String extAccntId, boolean isUnfinished) throws MException {

		Set<XtSingleOrder> set = Collections.synchronizedSet(new HashSet<XtSingleOrder>());
        List<XtSingleOrder> list = new LinkedList<XtSingleOrder>();

        try {
            XtGetOrdersReq req = new XtGetOrdersReq();
            Page httpDefPage = httpBase.getXtHttpDefPage();
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
            String date = LocalDate.now().format(formatter);
            req.setBeginDate(date);
            req.setEndDate(date);
            // Sends cancel flag 1 when isUnfinished is true and 0 otherwise. The other filters
            // stay the same.
            req.setCanCancelFlag(isUnfinished ? 1 : 0);
            req.setCapitalAccountIds(Arrays.asList(extAccntId));
            req.setPageSize(httpDefPage.getPageSize());
            req.setPageNum(1);

			XtGetOrdersResp resp = orderApi.getOrderList(req);
            list.clear();
            Page pageResp = resp.getPage();
            list.addAll(resp.getOrder());

            int queryTimes = 0;
            int total = 0;
            if (pageResp != null) {
                // The page count rounds up: 250 rows at page size 100 give 3, so the loop requests
                // pages 2 and 3 after the first.
                queryTimes = (int) Math.ceil(pageResp.getTotalRow() * 1.0 / req.getPageSize());
                total = (int) Math.ceil(pageResp.getTotalRow() * 1.0 / req.getPageSize());
            }
            while (--queryTimes > 0) {
                req.setPageSize(httpDefPage.getPageSize());
                req.setPageNum(total - queryTimes + 1);
				XtGetOrdersResp res = orderApi.getOrderList(req);
				list.addAll(res.getOrder());
            }
        } catch (MException e) {
			logger.error("讯投融资融券委托查询失败：", e);
		}

		// Orders equal by XtSingleOrder's equals and hashCode collapse into one.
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
