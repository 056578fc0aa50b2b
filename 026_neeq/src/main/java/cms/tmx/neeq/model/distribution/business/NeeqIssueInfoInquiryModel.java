/*
 * Singleton cache of NEEQ issues loaded from the security service, queried at startup when the
 * cache is empty and again 30 seconds after each REQUERY_DATA event. query pages through the
 * results 200 at a time and keeps only distinct issues whose underlying has sub-type "I". It then
 * swaps the result into the volatile list and announces the change through a scheduler rather than
 * directly.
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
import cms.tmx.neeq.model.NeeqRfqResultModel;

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
public class NeeqIssueInfoInquiryModel extends MxModel {

	@Inject
	private HttpBaseApi httpBaseApi;

	@Inject
	private SecurityServiceApi refMngApi;

	@Inject
	private NeeqRfqResultModel rfqModel;

	@Inject
	protected MScheduler sdPushChange;
	
	@Inject
	protected MEventService es;

	@Inject
	protected IUserService userService;

	@Inject
	protected ScheduledExecutorService ses;
	
	protected volatile List<IssueInfo> list = new LinkedList<>();

	protected static final int FULL_PUSH_CHANGE_INTERVAL = 1000;

	protected Gson gson = new Gson();

	@Override
	public void changed() {
		// Notifications are handed to sdPushChange, whose interval is set in init, instead of
		// firing immediately.
		sdPushChange.schedule(e -> super.changed());
	}

	@PostConstruct
	protected void init() {
		sdPushChange.setInterval(FULL_PUSH_CHANGE_INTERVAL);
		// The re-query runs on the executor after a 30-second delay, and its failures are only
		// logged.
		es.subscribe(MxTopic.REQUERY_DATA, event -> ses.schedule(() -> {
			try {
				query();
			} catch (IOException | MException e1) {
				logger.error(e1, e1);
			}
		}, 30, TimeUnit.SECONDS));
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
			// A null issue array publishes an empty list and returns without calling changed().
			if (resp.getIssue() == null) {
				list = fresh;
				return ;
			}
			fresh.addAll(resp.getIssue());
			// Pages come from the reported total, and the first page is already in hand, so the
			// loop fetches the rest. Example: a total of 450 gives ceil(2.25) = 3, so two more
			// requests; a total of 0 to 200 makes none.
			int queryTimes = (int) Math.ceil(resp.getFragment().getTotal() * 1.0 / 200);
			while (--queryTimes > 0) {
				// Each follow-up request takes its offset from the previous response's fragment.
				fragment.setOffset(resp.getFragment().getOffset());
				req.setFragment(fragment);
				resp = refMngApi.getIssues(req);
				fresh.addAll(resp.getIssue());
			}
			for (IssueInfo info : fresh) {
				info.setExtraFields();
				info.getIssueId();
			}
		} catch (MException e) {
			logger.error(new StringBuilder("load neeq issues failed").append(e.getMessage()).toString(), e);
		}
		list = fresh.stream().distinct().filter(item -> "I".equals(item.getParams().getUnderlying().getSecuritySubType()))
				.collect(Collectors.toList());
		changed();
	}

	public List<IssueInfo> getList() {
		return list;
	}
}
