/*
 * Fetches today's margin-trading orders for the current fund's cash account from the order
 * service, following the server's paging, and returns them in the order received. isUnfinished is
 * passed to the server as a cancel flag of 1 or 0. setFund must be called before query().
 */
package cms.tmx.query.margin.mng;

import cms.tmx.core.MException;
import cms.tmx.entity.FundAccount;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Page;
import cms.tmx.http.api.strategy.api.OrderServiceApi;
import cms.tmx.http.api.strategy.dto.SingleOrder;
import cms.tmx.http.query.GetOrdersReq;
import cms.tmx.http.query.GetOrdersResp;
import cms.tmx.javafx.MxModel;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class MarginOrderMng extends MxModel {

	@Inject
	private OrderServiceApi orderApi;
	@Inject
	private HttpBaseApi httpBase;
	
	private FundAccount fund;
	private Set<String> setToBeQuery = new HashSet<>();
	private ReentrantLock lockTobeQuery = new ReentrantLock();
	
	public List<SingleOrder> query(boolean isUnfinished) throws MException {
		lockTobeQuery.lock();
		setToBeQuery.clear();
		lockTobeQuery.unlock();
		return queryByPage(fund.getNewCashAccntId(), isUnfinished);
	}
	
	private List<SingleOrder> queryByPage(String extAccntId, boolean isUnfinished) throws MException {
		// A list rather than a set, so rows keep the server's order and none are merged.
		List<SingleOrder> list = new LinkedList<>();
		try {
			GetOrdersReq req = new GetOrdersReq();
			Page httpDefPage = httpBase.getHttpDefPage();
			req.setOpUser(httpBase.getHttpOpUser());
			req.setMarketGrp("CCS");
			req.setApplId("750");
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
			String date = LocalDate.now().format(formatter);
			req.setBeginDate(date);
			req.setEndDate(date);
			// True sends 1 and false sends 0 as the cancel flag.
			req.setCanCancelFlag(isUnfinished ? 1 : 0);
			req.setExtCashAccntId(Arrays.asList(extAccntId));
			boolean flag = false;
			do {
				req.setPage(httpDefPage);
				GetOrdersResp resp = orderApi.getOrderList(req);
				if (resp == null || resp.getOrder() == null) {
					break;
				}
				list.addAll(resp.getOrder());
				// With startRow 1, pageSize 20 and totalRow 20, 20 > 20 is false and one request
				// suffices; with totalRow 21, a second page starting at row 21 is fetched.
				flag = resp.getPage().getTotalRow() > resp.getPage().getStartRow() + resp.getPage().getPageSize() - 1;
				if (flag) {
					httpDefPage.setStartRow(httpDefPage.getPageSize() + httpDefPage.getStartRow());
				}
			} while (flag);
		} catch (MException e) {
			// Failures are logged and the partial list is returned instead of the exception
			// propagating.
			logger.error("融资融券委托查询失败：", e);
		}
		return list;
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
