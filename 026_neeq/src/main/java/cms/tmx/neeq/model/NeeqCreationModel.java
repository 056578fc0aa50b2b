/*
 * Holds the NEEQ creation records fetched for every NEEQ fund account and notifies listeners when
 * the list changes. query() runs on the injected executor: it collects each account's new cash
 * account id and pages through getCreations 200 rows at a time within the startDate/endDate range.
 * It then enriches each record, drops duplicates and swaps the whole list in with one assignment.
 * changed() is routed through the sdPushChange scheduler, and a REQUERY_DATA event triggers a
 * query 30 seconds later. Set the date range before calling query, since each request reads the
 * fields when it is built.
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
import cms.tmx.http.neeq.GetCreationsReq;
import cms.tmx.http.neeq.GetCreationsResp;
import cms.tmx.javafx.MxModel;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.manage.IUserService;
import cms.tmx.query.current.models.CcsAccountMap;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * One instance is shared, so the list and the date range are common to every view that injects
 * this model.
 */
@Singleton
@Creatable
public class NeeqCreationModel extends MxModel {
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
   * query() replaces this reference from the executor thread while getList and
   * hasEffectiveCreation read it from others; volatile makes the new reference visible without
   * locking.
   */
  protected volatile List<Creation> list = new LinkedList<>();
  /**
   * Passed to sdPushChange.setInterval in init, so notifications go out on that scheduler's
   * interval rather than on every call.
   */
  protected static final int FULL_PUSH_CHANGE_INTERVAL = 1000;
  protected Gson gson = new Gson();
  protected Map<String, Creation> map = new HashMap<>();
  /**
   * Sent as the begin and end date of every request; both stay null until their setters are
   * called.
   */
  private String startDate;
  private String endDate;
  @Inject
  private ExecutorService exe;


  @Override
  public void changed() {
    // Notification is handed to sdPushChange, which runs super.changed() on its own schedule
    // instead of on the caller's thread.
    sdPushChange.schedule(e -> super.changed());
  }

  @PostConstruct
  protected void init() {
    sdPushChange.setInterval(FULL_PUSH_CHANGE_INTERVAL);
    // A requery request is not served at once: query is scheduled on ses 30 seconds later, and any
    // failure is only logged.
    es.subscribe(MxTopic.REQUERY_DATA, event -> {
      ses.schedule(() -> {
        try {
          query();
        } catch (Exception | MException e) {
          logger.error(e, e);
        }
      }, 30, TimeUnit.SECONDS);
    });
  }



  @PreDestroy
  private void destory() {
  }

  public void query() throws Exception, MException {
    // The method returns as soon as the task is queued on exe; the list is updated later on that
    // thread, so callers must not expect fresh data on return.
    exe.execute(() -> {
      LinkedList<String> ids = new LinkedList<>();
      List<FundAccount> fundAccountList = fundApi.getNeeqFundAccountList();
      for (FundAccount fundAccount : fundAccountList) {
        ids.add(fundAccount.getNewCashAccntId());
      }
      // fresh collects records from all accounts; a failing account is logged and skipped, and the
      // others still contribute.
      List<Creation> fresh = new LinkedList<>();
      for (String id : ids) {
        try {
          GetCreationsReq req = new GetCreationsReq();
          req.setOpUser(baseApi.getHttpOpUser());
          req.setApplId("800");
          req.setMarketGroup("CCS");
          req.setCashAccntId(id);
          req.setBeginDate(startDate);
          req.setEndDate(endDate);
          Fragment fragment = new Fragment();
          fragment.setOffset(0);
          fragment.setSize(200);
          req.setFragment(fragment);
          GetCreationsResp resp = api.getCreations(req);
          // An account with no data is skipped before paging, so its total is never read.
          if (resp.getData() == null) {
            continue;
          }
          fresh.addAll(resp.getData());
          // The first page is already in hand, so the loop fetches the rest: a total of 450 gives
          // ceil(2.25) = 3, then two more calls at offsets 200 and 400; totals of 0 or 200 fetch
          // nothing more.
          int queryTimes = (int) Math.ceil(1.0 * resp.getTotal() / 200);
          while (--queryTimes > 0) {
            fragment.setOffset(fragment.getOffset() + 200);
            req.setFragment(fragment);
            GetCreationsResp res = api.getCreations(req);
            fresh.addAll(res.getData());
          }
          for (Creation creation : fresh) {
            creation.setExtraFields();

          }

        } catch (MException | Exception e) {
          logger.error(e, e);
        }
      }
      // distinct() drops records equal by Creation.equals, and readers see either the old list or
      // the whole new one.
      list = fresh.stream().distinct().collect(Collectors.toList());
      changed();

    });

  }

  public List<Creation> getList() {
    return list;
  }

  /**
   * 判断列表中是否有该证券的申赎
   *
   * @param id 证券id
   */
  public boolean hasEffectiveCreation(String id) {
    // Walks the current list and returns true at the first record whose instrument security id
    // equals id; an empty list gives false.
    Iterator iterator = list.iterator();
    Creation creation;
    do {
      if (!iterator.hasNext()) {
        return false;
      }

      creation = (Creation) iterator.next();
    } while(!creation.getInstrument().getSecurityId().equals(id));

    return true;
  }

  public String getStartDate() {
    return startDate;
  }

  public void setStartDate(String startDate) {
    this.startDate = startDate;
  }


  public String getEndDate() {
    return endDate;
  }

  public void setEndDate(String endDate) {
    this.endDate = endDate;
  }
}
