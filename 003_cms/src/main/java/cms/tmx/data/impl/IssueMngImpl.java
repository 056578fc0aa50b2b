/*
 * Fetches NEEQ issue records page by page from the security service on a worker thread, and caches
 * them by market and by security id. loadIssues installs a fresh latch, runs loadNeeqIssues on the
 * injected executor, blocks until that task counts the latch down, then calls changed(). The
 * lookup methods read the two concurrent maps and return an empty list for a market that was never
 * loaded.
 */
package cms.tmx.data.impl;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.pricingit.SecurityServiceApi;
import cms.tmx.http.data.GetIssuesReq;
import cms.tmx.http.data.GetIssuesResp;
import cms.tmx.http.data.IssueInfo;
import cms.tmx.http.data.dto.Fragment;
import cms.tmx.javafx.MxModel;

import cmx.tmx.data.IIssueMng;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class IssueMngImpl extends MxModel implements IIssueMng {
  @Inject
  private SecurityServiceApi refMngApi;
  @Inject
  private ExecutorService exe;
  @Inject
  protected HttpBaseApi httpBaseApi;
  private Map<String, IssueInfo> mapItem = new ConcurrentHashMap<>();
  /**
   * Keyed by market; only "NEEQ" is ever written here.
   */
  private Map<String, List<IssueInfo>> items = new ConcurrentHashMap<>();
  /**
   * loadNeeqIssues counts down whichever latch is stored here when it finishes, so each loadIssues
   * call replaces it before starting the task.
   */
  private CountDownLatch count = new CountDownLatch(1);
  @Override
  public List<IssueInfo> getIssues(String market) {
    // Returns the cached list itself, so a later reload clears and refills what callers already
    // hold.
    List<IssueInfo> list = items.get(market);
    if(list == null) {
      list = new LinkedList<IssueInfo>();
    }
    return list;
  }
  private void loadNeeqIssues() {
    GetIssuesReq req = new GetIssuesReq();
    req.setOpUser(httpBaseApi.getHttpOpUser());
    req.setMarket("NEEQ");
    Fragment fragment = new Fragment();
    fragment.setOffset(0);
    fragment.setSize(200);
    req.setFragment(fragment);
    try {
      GetIssuesResp resp = refMngApi.getIssues(req);
      List<IssueInfo> issues = resp.getIssue();
      // An empty first page releases the waiting caller at once and leaves both maps unchanged.
      if(issues == null) {
        count.countDown();
        return;
      }
      if(items.get("NEEQ") == null) {
        List<IssueInfo> list = new LinkedList<>();
        list.addAll(issues);
        items.put("NEEQ", list);
      } else {
        items.get("NEEQ").clear();
        items.get("NEEQ").addAll(issues);
      }
      // Example: a total of 450 gives ceil(2.25) = 3 pages; the pre-decrement below runs two more
      // requests, since the first page is already stored. A total of 0 sends no further requests.
      int queryTimes = (int)Math.ceil(resp.getFragment().getTotal() * (1.0) / 200);
      while (--queryTimes > 0) {
        // Each further request takes its offset from the fragment of the previous response.
        fragment.setOffset(resp.getFragment().getOffset());
        req.setFragment(fragment);
        resp = refMngApi.getIssues(req);
        List<IssueInfo> pageIssues = resp.getIssue();
        if(pageIssues != null) {
          items.get("NEEQ").addAll(pageIssues);
        }
      }
    } catch (MException e) {
      // Pages fetched before the error stay in the list and are still indexed below.
      logger.error("load neeq issues failed", e);
    }
    List<IssueInfo> results = items.get("NEEQ");
    if(results != null) {
      for(IssueInfo issueInfo: results) {
        // Entries are only added, so ids from earlier loads remain, and a duplicate id keeps the
        // last record.
        mapItem.put(issueInfo.getSecurity().getInstrument().getSecurityId(), issueInfo);
      }
    } else {
      logger.error("neeq issues result is null");
    }
    count.countDown();
  }
  public void loadIssues() {
    CountDownLatch latch = new CountDownLatch(1);
    count = latch;
    exe.execute(() -> loadNeeqIssues());
    try {
      // If interrupted, the error is logged and changed() still runs while loading may continue.
      latch.await();
    } catch (InterruptedException e) {
      logger.error("查询新框架新三板发行静态行情异常", e);
    }
    changed();
  }
  @Override
  public IssueInfo getIssue(String instrument) {
    return mapItem.get(instrument);
  }

  @Override
  public List<IssueInfo> getIssuesByType(String market, String securitySubType) {
    List<IssueInfo> list = items.get(market);
    if(list == null) {
      list = new LinkedList<IssueInfo>();
    } else {
      // Items without params are skipped. securitySubType is the receiver of equals, so a null
      // value throws once any item has params. The result is a new list, not the cached one.
      list = list.stream().filter(item -> item.getParams() != null && securitySubType.equals(item.getParams().getUnderlying().getSecuritySubType())).collect(Collectors.toList());
    }
    return list;
  }
}
