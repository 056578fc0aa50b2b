/*
 * Keeps today's trade executions in a shared list and an exec-id map. It loads them by a paged
 * query filtered to XSHE and XSHG instruments and adds executions pushed by event when their
 * market group is CCS. Both paths are synchronized on the model, so they never interleave on list
 * and map, and each ends with one changed() call to notify listeners. A requery event schedules a
 * fresh query 30 seconds later.
 */
package cms.tmx.instructions.models.fix;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.FundAccount;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.strategy.api.OrderServiceNewApi;
import cms.tmx.http.api.strategy.dto.ExecEvent;
import cms.tmx.http.api.strategy.dto.Execution;
import cms.tmx.http.data.GetExecutionsReq;
import cms.tmx.http.data.GetExecutionsResp;
import cms.tmx.http.data.dto.Fragment;
import cms.tmx.javafx.MxModel;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.query.utils.QueryUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class FixDealModel extends MxModel {

	@Inject
	protected OrderServiceNewApi api;
	@Inject
	protected HttpBaseApi baseApi;

	@Inject
	private MEventService es;

	@Inject
	protected IFundAccountService fundApi;

	@Inject
	protected CcsAccountMap accntMap;

	@Inject
	protected ScheduledExecutorService ses;

	protected Gson gson = new Gson();

	protected List<Execution> list = new ArrayList<>();

	protected Map<String, Execution> map = new HashMap<>();

	/**
	 * Kept as a field so the same instance can be removed in destory.
	 */
	private MEventHandler handler = event -> onPush(event);

	@PostConstruct
	private void init() {
		es.subscribe("uap.push.ExecEvent", handler);
		es.subscribe(MxTopic.REQUERY_DATA, e -> {
			// Runs 30 seconds later on the injected executor. A failure is only logged, and the
			// list keeps what it held before.
			ses.schedule(() -> {
				try {
					query();
				} catch (IOException | MException e1) {
					logger.error(e1, e1);
				}
			}, 30, TimeUnit.SECONDS);
		});
	}

	@PreDestroy
	private void destory() {
		es.unSubscribe("uap.push.ExecEvent", handler);
	}

	public synchronized void query() throws IOException, MException {
		GetExecutionsReq req = new GetExecutionsReq();
		req.setOpUser(baseApi.getHttpOpUser());

		req.setMarketGroup("CCS");
		// The account filter is the new cash account id of every fund account that fundApi
		// returns.
		req.setExtCashAccntId(fundApi.getFundAccountList().stream().map(item -> item.getNewCashAccntId()).collect(Collectors.toList()));

		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
		// Begin and end are both today's local date in yyyyMMdd, so only the current day is
		// fetched.
		String date = LocalDate.now().format(formatter);

		req.setBeginDate(date);
		req.setEndDate(date);

		Fragment fragment = new Fragment();
		fragment.setSize(150);
		// Offsets are 1-based. Each page advances the offset by the number of rows returned, so
		// for a total of 320 the offsets run 1, 151, 301, 321, and the loop stops once the offset
		// is past the total.
		fragment.setOffset(1);
		GetExecutionsResp resp = null;

		// Clearing first makes a requery replace the rows. Map entries are overwritten by exec id,
		// not removed.
		list.clear();

		do {
			req.setFragment(fragment);
			resp = api.getNewDeals(req);
			// Rows that the market filter drops still move the offset forward, because the offset
			// grows by the unfiltered page size.
			list.addAll(resp.getData().stream().filter(item -> "XSHE".equals(item.getInstrument().getMarket())
					|| "XSHG".equals(item.getInstrument().getMarket())).collect(Collectors.toList()));
			fragment.setOffset(resp.getData().size() + fragment.getOffset());
		} while (resp.getTotal() >= fragment.getOffset());

		// Enrichment runs after all pages have loaded, so each execution has its extra fields,
		// unit and account name before listeners hear of it.
		for (Execution exec : list) {
			exec.setExtraFields();
			afterUpdate(exec);
			map.put(exec.getExecId(), exec);
		}

		changed();
	}

	protected synchronized void onPush(MEvent event) {
		// The pushed payload is parsed with Gson. The list gets every accepted execution appended,
		// while the map keeps the latest one per exec id.
		JsonObject obj = (JsonObject) event.getObj();
		ExecEvent execEvent = gson.fromJson(obj, ExecEvent.class);
		for (Execution exec : execEvent.getExecution()) {
			// Executions outside the CCS group are skipped.
			if (!exec.getInstrument().getMarketGroup().equals("CCS")) {
				continue;
			}
			exec.setExtraFields();
			afterUpdate(exec);
			map.put(exec.getExecId(), exec);
			list.add(exec);
		}
		// Called once per event, even when every execution was skipped.
		changed();
	}

	private void afterUpdate(Execution exec) {
		// The unit comes from security type and market. The account name is copied only when
		// fundApi finds an account for the cash account id and market group; otherwise it is left
		// as it was.
		exec.setUnit(QueryUtils.getUnit(exec.getInstrument().getSecurityType(), exec.getInstrument().getMarket()));
		FundAccount fund = fundApi.getFundAccountNew(exec.getExtCashAccntId(), exec.getInstrument().getMarketGroup());
		if (fund != null) {
			exec.setAccountName(fund.getAccountName());
		}
	}

	/**
	 * Returns the model's own list, which query clears and refills.
	 */
	public List<Execution> getList() {
		return list;
	}
}
