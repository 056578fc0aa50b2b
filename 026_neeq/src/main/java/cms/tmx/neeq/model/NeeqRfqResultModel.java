/*
 * Keeps an in-memory list of RFQ results for the cash account ids of the NEEQ fund accounts, and
 * serves filtered views of it by security id, status and investor. query() fetches each account's
 * results over HTTP in pages of 200 and builds a new list. It removes duplicates, calls
 * setExtraFields on each entry, swaps the list into the volatile field, then calls changed().
 * changed() hands the superclass notification to a scheduler whose interval init sets. init runs a
 * first query and subscribes to REQUERY_DATA; each such event schedules another query 30 seconds
 * later.
 */
package cms.tmx.neeq.model;

import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MScheduler;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.FundAccount;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.data.dto.Fragment;
import cms.tmx.http.neeq.Creation;
import cms.tmx.http.neeq.CreationServiceApi;
import cms.tmx.http.neeq.GetRfqResultsReq;
import cms.tmx.http.neeq.GetRfqResultsResp;
import cms.tmx.http.neeq.RfqResult;
import cms.tmx.http.neeq.RfqStatus;
import cms.tmx.javafx.MxModel;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.manage.IUserService;
import cms.tmx.query.current.models.CcsAccountMap;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.LinkedList;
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

@Singleton
@Creatable
public class NeeqRfqResultModel extends MxModel {

	@Inject
	protected CreationServiceApi api;

	@Inject
	protected MScheduler sdPushChange;

	@Inject
	protected HttpBaseApi baseApi;

	@Inject
	protected MEventService es;

	@Inject
	protected IUserService userService;

	@Inject
	protected IFundAccountService fundApi;

	@Inject
	protected CcsAccountMap accntMap;

	@Inject
	protected ScheduledExecutorService ses;

	/**
	 * Volatile because query replaces the whole reference from another thread; readers iterate
	 * whichever list was current when they read the field.
	 */
	protected volatile List<RfqResult> list = new LinkedList<>();

	protected static final int FULL_PUSH_CHANGE_INTERVAL = 1000;

	protected Gson gson = new Gson();

	protected Map<String, Creation> map = new HashMap<>();

	@Override
	public void changed() {
		// The superclass notification runs through sdPushChange instead of directly; init sets its
		// interval to FULL_PUSH_CHANGE_INTERVAL.
		sdPushChange.schedule(e -> {
			super.changed();

		});
	}

	@PostConstruct
	protected void init() {
		sdPushChange.setInterval(FULL_PUSH_CHANGE_INTERVAL);

		es.subscribe(MxTopic.REQUERY_DATA, (event) -> {
			// Each event schedules its own delayed query; errors are logged so the scheduled task
			// ends normally.
			ses.schedule(() -> {
				try {
					query();
				} catch (Exception | MException e1) {
					logger.error(e1, e1);
				}
			}, 30, TimeUnit.SECONDS);
		});

		// The list is empty at construction, so this first query always runs, synchronously,
		// during injection.
		if (list.size() == 0) {
			try {
				query();
			} catch (Exception | MException e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	@PreDestroy
	private void destory() {

	}

	public void query() throws Exception, MException {
		try {

			LinkedList<String> ids = new LinkedList<>();

			// Each fund account contributes one id; repeated ids send repeated requests, and the
			// results are deduplicated later.
			List<FundAccount> fundAccountList = fundApi.getNeeqFundAccountList();
			for (FundAccount fundAccount : fundAccountList) {
				ids.add(fundAccount.getNewCashAccntId());
			}

			// Results are gathered into a new list, so readers keep the previous list while the
			// query runs.
			List<RfqResult> fresh = new LinkedList<>();

			for (String id : ids) {
				try {

					GetRfqResultsReq req = new GetRfqResultsReq();
					req.setOpUser(baseApi.getHttpOpUser());
					req.setApplId("800");
					req.setMarketGroup("CCS");
					req.setCashAccntId(id);
					Fragment fragment = new Fragment();
					fragment.setOffset(0);
					fragment.setSize(200);
					req.setFragment(fragment);

					GetRfqResultsResp resp = api.getRfqResults(req);
					// An account whose first page has null data is skipped entirely, with no
					// further paging.
					if (resp.getData() == null) continue;
					fresh.addAll(resp.getData());

					// For example, total 450 gives ceil(2.25) = 3 pages; the first is already
					// fetched, so the pre-decrement loop runs twice, at offsets 200 and 400. A
					// total of 0 or up to 200 makes no extra requests.
					int queryTimes = (int) Math.ceil(resp.getTotal() * 1.0 / 200);

					while (--queryTimes > 0) {
						fragment.setOffset(fragment.getOffset() + 200);
						req.setFragment(fragment);

						GetRfqResultsResp res = api.getRfqResults(req);
						fresh.addAll(res.getData());
					}
				} catch (MException e) {
					logger.error(e.getMessage(), e);
				}
			}
			// distinct() relies on RfqResult.equals and keeps the first occurrence's order.
			fresh = fresh.stream().distinct().collect(Collectors.toList());

			for (RfqResult rfq : fresh) {
				rfq.setExtraFields();
			}

			// The swap happens only after setExtraFields, so readers never see entries without
			// their extra fields.
			list = fresh;
			changed();
		} catch (Exception e) {
			logger.error(e, e);
		}
	}

	public List<RfqResult> getList() {
		return list;
	}

	/**
	 * Canceled results for a security id; an instrument with a null security id throws here.
	 */
	public List<RfqResult> getFaildList(String id) {
		List<RfqResult> fail = new LinkedList<>();
		for (RfqResult rfqResult : list) {
			if (rfqResult.getInstrument().getSecurityId().equals(id) && rfqResult.getStatus() == RfqStatus.kStatusCanceled) {
				fail.add(rfqResult);
			}
		}
		return fail;
	}

	public List<RfqResult> getListById(String id) {
		List<RfqResult> data = new LinkedList<>();
		for (RfqResult rfqResult : list) {
			if (rfqResult.getInstrument().getSecurityId().equals(id)) {
				data.add(rfqResult);
			}
		}
		return data;
	}

	public List<RfqResult> getSuccessList(String id) {
		List<RfqResult> success = new LinkedList<>();
		for (RfqResult rfqResult : list) {
			if (rfqResult.getInstrument().getSecurityId().equals(id) && rfqResult.getStatus() == RfqStatus.kStatusCreated) {
				success.add(rfqResult);
			}
		}
		return success;
	}

	/**
	 * investorId and investorSecId are the receivers of equals, so passing null for either throws.
	 */
	public List<RfqResult> getSuccessList(String id, String investorId, String investorSecId) {
		List<RfqResult> success = new LinkedList<>();
		for (RfqResult rfqResult : list) {
			if (rfqResult.getInstrument().getSecurityId().equals(id) && rfqResult.getStatus() == RfqStatus.kStatusCreated
					&& investorId.equals(rfqResult.getInvestorId()) && investorSecId.equals(rfqResult.getInvestorSecId())) {
				success.add(rfqResult);
			}
		}
		return success;
	}

}
