/*
 * Loads credit positions for the security account list given to setSecList. query clears
 * setToBeQuery under its lock and hands the list to queryByPage. queryByPage sends a request whose
 * only varying part is the account list, follows every page and returns the positions as a set.
 * Service errors propagate as MException. In this class, fund only feeds getMarketGrp.
 */
package cms.tmx.query.margin.mng.xt;

import cms.tmx.core.MException;
import cms.tmx.entity.FundAccount;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Page;
import cms.tmx.http.base.AccntLevel;
import cms.tmx.http.query.marginxt.XtGetPositionsReq;
import cms.tmx.http.query.marginxt.XtGetPositionsResp;
import cms.tmx.http.query.marginxt.XtPosition;
import cms.tmx.http.query.marginxt.api.XtPositionServiceApi;
import cms.tmx.javafx.MxModel;
import cms.tmx.manage.models.FundAccountMngServiceImpl;
import cms.tmx.query.current.models.MarginAccountMap;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 信用持仓查询
 *
 */
@Creatable
public class MarginPositionMng extends MxModel {

	@Inject
	private XtPositionServiceApi positionApi;

	private FundAccount fund;
	private List<String> secList;

	private Set<String> setToBeQuery = new HashSet<String>();
	private ReentrantLock lockTobeQuery = new ReentrantLock();

	@Inject
	private FundAccountMngServiceImpl fundMng;

	@Inject
	private  MarginAccountMap accountMap;
	
	@Inject
	private HttpBaseApi baseApi;
	

	public Set<XtPosition> query() throws MException {
		
		lockTobeQuery.lock();
		setToBeQuery.clear();
		lockTobeQuery.unlock();

		// secList must be set first. A null list throws NullPointerException in queryByPage, while
		// an empty list yields an empty set with no request sent.
		return queryByPage(secList);
	}

	private Set<XtPosition> queryByPage(List<String> secList) throws MException {

		Set<XtPosition> set = Collections.synchronizedSet(new HashSet<XtPosition>());
		List<XtPosition> list = new LinkedList<XtPosition>();
		
		if (secList.isEmpty()) {
			return set;
		}

		XtGetPositionsReq req = new XtGetPositionsReq();

		// Account type 1, the external account level, a blank market group and blank dates are the
		// same on every call. includeZero is set to true.
		req.setAccntType(1);
		req.setAccntLevel(AccntLevel.ACCNT_LEVEL_EXT.getValue());
		req.setMarketGroup("");
		req.setAccntId(secList);
		req.setEndDate("");
		req.setBeginDate("");
		req.setIncludeZero(true);
		
		req.setAccntId(secList);
		
		// Uses the general default page, not the Xt default page that the deal and order queries
		// use.
		Page httpDefPage = baseApi.getHttpDefPage();
		req.setPageSize(httpDefPage.getPageSize());
		req.setPageNum(1);

		XtGetPositionsResp resp = positionApi.getXtPositionList(req);
		list.clear();
		Page pageResp = resp.getPage();
		list.addAll(resp.getPosData());

		int queryTimes = 0;
		int total = 0;
		if (pageResp != null) {
			// The page count rounds up: 101 rows at page size 50 give 3, so pages 2 and 3 are
			// fetched next. Without page info, only page 1 is kept.
			queryTimes = (int) Math.ceil(pageResp.getTotalRow() * 1.0 / req.getPageSize());
			total = (int) Math.ceil(pageResp.getTotalRow() * 1.0 / req.getPageSize());
		}
		while (--queryTimes > 0) {
			req.setPageSize(httpDefPage.getPageSize());
			req.setPageNum(total - queryTimes + 1);
			XtGetPositionsResp res = positionApi.getXtPositionList(req);
			list.addAll(res.getPosData());
		}

		// Positions equal by XtPosition's equals and hashCode collapse into one.
		set.addAll(list);
		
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
	 * Gives an empty string when no fund is set.
	 */
	public String getMarketGrp() {
		return fund == null ? "" : fund.getMarketGrp();
	}

}
