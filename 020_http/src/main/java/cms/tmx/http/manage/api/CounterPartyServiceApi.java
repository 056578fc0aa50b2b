/*
 * Wraps an HTTP counterparty service: every call serializes a request to JSON with gson, POSTs it
 * under an operation name, parses the reply and passes its status to checkStatus.
 * getTraderIdByUserId makes one round trip. getCounterPartyAcount fetches the first 1000 rows
 * itself, works out how many further pages the reported total needs, and fetches those
 * concurrently on the injected executor. Results from all pages land in one synchronized list, and
 * a latch caps the wait at 60 seconds.
 */
package cms.tmx.http.manage.api;

import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.api.OpStatus;
import cms.tmx.http.api.Page;
import cms.tmx.http.manage.dto.GetTraderReq;
import cms.tmx.http.manage.dto.GetTraderResp;
import cms.tmx.http.workflow.dto.CounterPartyAccount;
import cms.tmx.http.workflow.dto.GetCounterPartyAcountReq;
import cms.tmx.http.workflow.dto.GetCounterPartyAcountResp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class CounterPartyServiceApi extends HttpService{

	/**
	 * Executor injected under the FIXED_QUERY_POOL name; it runs the extra page requests of
	 * getCounterPartyAcount.
	 */
	@Inject
	@Named(MxDict.FIXED_QUERY_POOL)
	protected ExecutorService service;

	@Override
	@PostConstruct
	protected void init() {
		super.init();
		// super.init() runs first so the service path is appended to the base url it prepares;
		// each further call to init would append the path again.
		this.url = this.url+"/proto/counterparty/CounterPartyService";
	}
	
	public GetTraderResp getTraderIdByUserId(GetTraderReq request) throws IOException, MException{
		String body = gson.toJson(request);
		String respBody = doPost("GetTraders", body);
		GetTraderResp resp = gson.fromJson(respBody, GetTraderResp.class);
		checkStatus(resp.getStatus());
		return resp;
	}
	
	/**
	 * Rows come back in completion order, not page order, because the extra pages finish
	 * concurrently.
	 */
	public List<CounterPartyAccount> getCounterPartyAcount(GetCounterPartyAcountReq req) throws MException {
		List<CounterPartyAccount> result = Collections.synchronizedList(new ArrayList<CounterPartyAccount>());
		// Overwrites any page the caller set and mutates the caller's request; the first call
		// always asks for 1000 rows starting at row 1.
		req.setPage(getPage(1, 1000));
		req.setOpUser(httpBaseApi.getHttpOpUser());
		req.setIncludeDetails(true);
		String json = gson.toJson(req);
		long startTime = System.currentTimeMillis();
		String respBody = doPost("GetCounterParties", json);
		OpStatus status = null;
		if (respBody == null) {
			status = new OpStatus();
			status.setStatus(10);
		}
		GetCounterPartyAcountResp resp = null;
		if (respBody != null) {
			resp = gson.fromJson(respBody, GetCounterPartyAcountResp.class);
			status = resp.getStatus();
		}
		checkStatus(status);
		result.addAll(resp.getCounterPartyAccount());
		List<Page> pageList = new ArrayList<Page>();
		if (resp.getPage().getTotalRow() > 1000) {
			// The loop bound is the page count minus one. For totalRow 2500 it is 2499/1000+1 = 3,
			// so i is 1 and 2 and the pages start at rows 1001 and 2001. For 2000 only row 1001 is
			// queued.
			for (int i = 1; i < (resp.getPage().getTotalRow() - 1) / 1000 + 1; i++) {
				pageList.add(getPage(i * 1000 + 1, 1000));
			}
		}
		// One count per extra page; with no extra pages the count is zero and the await below
		// returns at once.
		final CountDownLatch cdl = new CountDownLatch(pageList.size());
		// Limits concurrent page requests to 4, whatever the pool size.
		final Semaphore semaphore = new Semaphore(4);
		for (final Page page : pageList) {
			service.execute(() -> {
				try {
					semaphore.acquire();
					GetCounterPartyAcountReq newReq = new GetCounterPartyAcountReq();
					// Only sysPartyId is carried over from the caller's request; no other filter
					// field is copied to later pages.
					newReq.setSysPartyId(req.getSysPartyId());
					newReq.setOpUser(httpBaseApi.getHttpOpUser());
					newReq.setPage(page);
					newReq.setIncludeDetails(true);
					String pageBody  = doPost("GetCounterParties", gson.toJson(newReq));
					OpStatus pageStatus = null;
					if(pageBody==null){
						pageStatus = new OpStatus();
						pageStatus.setStatus(10);
					}
					GetCounterPartyAcountResp pageResp = gson.fromJson(pageBody, GetCounterPartyAcountResp.class);
					pageStatus = pageResp.getStatus();
					checkStatus(pageStatus);
					result.addAll(pageResp.getCounterPartyAccount());
				} catch (Exception | MException ex) {
					logger.error("交易对手方查询失败", ex);
				} finally {
					// Counting down in finally lets the latch reach zero even when a page fails.
					cdl.countDown();
					semaphore.release();
				}
			});
		}
		try {
			// Returns when all pages finish or after 60 seconds, whichever comes first; only an
			// interrupt is turned into an MException.
			cdl.await(60000, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			throw new MException(1, "获取交易对手超时");
		}
		logger.info("交易对手耗时"+(System.currentTimeMillis() - startTime) + "，交易对手方数量"+result.size());
		return result;
	}
}
