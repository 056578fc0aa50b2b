/*
 * Keeps the list of NEEQ issues fetched from the security service, paging through results 200 at a
 * time, and notifies listeners when the list is replaced. init loads it once at startup, and after
 * each REQUERY_DATA event it reloads it 30 seconds later on the shared executor. query builds a
 * new list and swaps it in, and getList hands out whichever list is current.
 */
package cms.tmx.neeq.model.distribution.business;

import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MScheduler;
import cms.tmx.define.MxTopic;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.pricingit.SecurityServiceApi;
import cms.tmx.http.data.GetIssuesReq;
import cms.tmx.http.data.GetIssuesResp;
import cms.tmx.http.data.IssueInfo;
import cms.tmx.http.data.dto.Fragment;
import cms.tmx.javafx.MxModel;
import cms.tmx.manage.IUserService;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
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
public class NeeqIssueInfoPurchaseModel extends MxModel {

	@Inject
	private HttpBaseApi httpBaseApi;

	@Inject
	private SecurityServiceApi refMngApi;

	// push change调度器
	@Inject
	protected MScheduler sdPushChange;

	@Inject
	protected MEventService es;

	@Inject
	protected IUserService userService;

	@Inject
	protected ScheduledExecutorService ses;

	/**
	 * query replaces this list as a whole rather than editing it in place, and volatile makes each
	 * new reference visible to threads calling getList.
	 */
	protected volatile List<IssueInfo> list = new LinkedList<>();

	// push采用1秒合并推1次
	protected static final int FULL_PUSH_CHANGE_INTERVAL = 1000;

	public NeeqIssueInfoPurchaseModel() {
	}

	protected Gson gson = new Gson();

	@Override
	public void changed() {
		// Notification goes through sdPushChange instead of straight to super.changed(), so it
		// follows the interval set in init.
		sdPushChange.schedule(e -> super.changed());
	}

	@PostConstruct
	protected void init() {
		sdPushChange.setInterval(FULL_PUSH_CHANGE_INTERVAL);

		es.subscribe(MxTopic.REQUERY_DATA, event -> {
			// The reload runs 30 seconds after the event, on ses rather than the event thread, and
			// its failures are only logged.
			ses.schedule(() -> {
				try {
					query();
				} catch (IOException | MException e1) {
					logger.error(e1, e1);
				}
			}, 30, TimeUnit.SECONDS);
		});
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

	public void query() throws IOException, MException {
		GetIssuesReq req = new GetIssuesReq();
		req.setOpUser(httpBaseApi.getHttpOpUser());
		req.setMarket("NEEQ");
		Fragment fragment = new Fragment();
		fragment.setOffset(0);
		fragment.setSize(200);
		req.setFragment(fragment);
		// The issues are gathered into a new list and swapped in at the end, so readers keep the
		// previous list while the query runs; a failed first request keeps it.
		List<IssueInfo> fresh = list;
		try {
			GetIssuesResp resp = refMngApi.getIssues(req);
			fresh = new LinkedList<>();
			if (resp.getIssue() == null) { list = fresh; return; }
			fresh.addAll(resp.getIssue());
			// The page count comes from the reported total: a total of 450 gives ceil(2.25) = 3,
			// so the loop below makes two more requests after the first.
			int queryTimes = (int) Math.ceil(resp.getFragment().getTotal() * 1.0 / 200);
			while (--queryTimes > 0) {
				fragment.setOffset(resp.getFragment().getOffset());
				req.setFragment(fragment);
				resp = refMngApi.getIssues(req);
				fresh.addAll(resp.getIssue());
			}

			for (IssueInfo info : fresh) {
				info.setExtraFields();
			}
		} catch (MException e) {
			logger.error("load neeq issues failed", e);
		}
		// When paging fails partway, the rows gathered so far are still kept. Duplicates are
		// dropped through IssueInfo equality, and only issues whose underlying sub-type is "F"
		// remain.
		list = fresh.stream().distinct().filter(item -> "F".equals(item.getParams().getUnderlying().getSecuritySubType()))
				.collect(Collectors.toList());
		changed();
	}

	public List<IssueInfo> getList() {
		return list;
	}

}
