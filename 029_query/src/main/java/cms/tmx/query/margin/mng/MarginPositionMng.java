/*
 * Fetches external-level positions for a list of security accounts from the position service,
 * paging until the server flags the last page. The accounts come from setSecList rather than from
 * fund, which query() does not read, so setSecList must be called with a non-null list first.
 */
package cms.tmx.query.margin.mng;

import cms.tmx.core.MException;
import cms.tmx.entity.FundAccount;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Page;
import cms.tmx.http.api.strategy.api.PositionServiceApi;
import cms.tmx.http.api.strategy.dto.AccntType;
import cms.tmx.http.api.strategy.dto.GetExtPositionsResp;
import cms.tmx.http.api.strategy.dto.GetPositionsReq;
import cms.tmx.http.api.strategy.dto.Position;
import cms.tmx.http.base.AccntLevel;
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

@Creatable
public class MarginPositionMng extends MxModel {

	@Inject
	private PositionServiceApi positionApi;

	private FundAccount fund;
	/**
	 * Security account IDs sent together in one request; a null value makes query() fail at
	 * isEmpty.
	 */
	private List<String> secList;

	private Set<String> setToBeQuery = new HashSet<>();
	private ReentrantLock lockTobeQuery = new ReentrantLock();

	@Inject
	private FundAccountMngServiceImpl fundMng;
	@Inject
	private MarginAccountMap accountMap;
	@Inject
	private HttpBaseApi baseApi;

	public Set<Position> query() throws MException {
		lockTobeQuery.lock();
		setToBeQuery.clear();
		lockTobeQuery.unlock();
		return queryByPage(secList);
	}

	private Set<Position> queryByPage(List<String> secList) throws MException {
		Set<Position> set = Collections.synchronizedSet(new HashSet<Position>());
		List<Position> list = new LinkedList<>();
		// An empty list returns an empty set without any request.
		if (secList.isEmpty()) {
			return set;
		}
		GetPositionsReq req = new GetPositionsReq();
		req.setAccntType(AccntType.ACCNT_TYPE_SEC);
		req.setAccntLevel(AccntLevel.ACCNT_LEVEL_EXT);
		Page httpDefPage = baseApi.getHttpDefPage();
		req.setOpUser(baseApi.getHttpOpUser());
		req.setMarketGroup("CCS");
		req.setAccntId(secList);
		boolean flag = false;
		do {
			req.setPage(httpDefPage);
			GetExtPositionsResp resp = positionApi.getExtPositionList(req);
			// MException from the service is not caught here and reaches the caller of query().
			list.addAll(resp.getRealPosition());
			// Stops on the page the server flags as last; otherwise the start row advances by one
			// page size, for example from 1 to 51 with a page size of 50.
			flag = resp.getPage().isLast();
			if (!flag) {
				httpDefPage.setStartRow(httpDefPage.getPageSize() + httpDefPage.getStartRow());
			}
		} while (!flag);
		// Positions equal by equals/hashCode collapse into one entry.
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

	public String getMarketGrp() {
		return fund == null ? "" : fund.getMarketGrp();
	}

}
