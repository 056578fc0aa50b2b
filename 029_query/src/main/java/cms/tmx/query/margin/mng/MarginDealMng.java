/*
 * Fetches today's margin-trading executions for the current fund's cash account from the order
 * service, following the server's paging, and returns them as a set. query() reads the cash
 * account from fund, so setFund must be called first.
 */
package cms.tmx.query.margin.mng;

import cms.tmx.core.MException;
import cms.tmx.entity.FundAccount;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Page;
import cms.tmx.http.api.strategy.api.OrderServiceApi;
import cms.tmx.http.api.strategy.dto.Execution;
import cms.tmx.http.api.strategy.dto.GetExecutionsReq;
import cms.tmx.http.api.strategy.dto.GetExecutionsResp;
import cms.tmx.javafx.MxModel;

import java.io.IOException;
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

@Creatable
public class MarginDealMng extends MxModel {

	@Inject
	private OrderServiceApi dealApi;
	
	private FundAccount fund;
	private Set<String> setToBeQuery = new HashSet<>();
	private ReentrantLock lockTobeQuery = new ReentrantLock();
	
	@Inject
	private HttpBaseApi httpBase;
	
	public Set<Execution> query() throws MException {
		lockTobeQuery.lock();
		setToBeQuery.clear();
		lockTobeQuery.unlock();
		return queryByPage(fund.getNewCashAccntId());
	}
	
	private Set<Execution> queryByPage(String extAccntId) throws MException {
		// Executions equal by equals/hashCode collapse into one entry when the list is copied in
		// at the end.
		Set<Execution> set = Collections.synchronizedSet(new HashSet<Execution>());
		List<Execution> list = new LinkedList<>();
		try {
			GetExecutionsReq req = new GetExecutionsReq();
			Page httpDefPage = httpBase.getHttpDefPage();
			req.setOpUser(httpBase.getHttpOpUser());
			req.setMarketGrp("CCS");
			req.setApplId("750");
			// Begin and end dates are both today's local date in yyyyMMdd form, so only the
			// current day is requested.
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
			String date = LocalDate.now().format(formatter);
			req.setBeginDate(date);
			req.setEndDate(date);
			// The request takes a list of accounts; here it holds just the one account.
			req.setExtCashAccntId(Arrays.asList(extAccntId));
			boolean flag = false;
			do {
				req.setPage(httpDefPage);
				GetExecutionsResp resp = dealApi.getDeals(req);
				if (resp == null || resp.getExecution() == null) {
					break;
				}
				list.addAll(resp.getExecution());
				// Continues while totalRow exceeds the last row of the current page: with startRow
				// 1 and pageSize 100, 250 rows take three requests, starting at rows 1, 101 and
				// 201.
				flag = resp.getPage().getTotalRow() > resp.getPage().getStartRow() + resp.getPage().getPageSize() - 1;
				if (flag) {
					httpDefPage.setStartRow(httpDefPage.getPageSize() + httpDefPage.getStartRow());
				}
			} while (flag);
		} catch (MException | IOException e) {
			// Service or I/O failures are logged, not thrown, and the rows gathered before the
			// failure are still returned.
			logger.error("融资融券成交查询失败：", e);
		}
		set.addAll(list);
		return set;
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
