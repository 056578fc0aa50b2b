/*
 * Keeps today's NEEQ executions for the NEEQ fund accounts, filled by a full query and then
 * extended by push events. init reads the fund accounts once, keeping their new cash account ids
 * for queries and mapping investor id to account for row names. It also subscribes to
 * "uap.push.ExecEvent" and REQUERY_DATA. query() pages through getDeals for today and replaces the
 * list, while onPush appends NEEQ executions from pushes. Both paths set the unit and account
 * name, index rows by exec id in map, and call changed().
 */
package cms.tmx.neeq.model;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.FundAccount;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Page;
import cms.tmx.http.api.strategy.api.OrderServiceApi;
import cms.tmx.http.api.strategy.dto.ExecEvent;
import cms.tmx.http.api.strategy.dto.Execution;
import cms.tmx.http.api.strategy.dto.GetExecutionsReq;
import cms.tmx.http.api.strategy.dto.GetExecutionsResp;
import cms.tmx.javafx.MxModel;
import cms.tmx.manage.IFundAccountService;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class NeeqDealModel extends MxModel {
  @Inject
  private OrderServiceApi api;
  @Inject
  private HttpBaseApi baseApi;
  @Inject
  private MEventService es;
  @Inject
  private IFundAccountService fundApi;
  @Inject
  protected ScheduledExecutorService ses;

  private Gson gson = new Gson();
  private List<Execution> list = new ArrayList<>();
  private Map<String, Execution> map = new HashMap<>();
  private Map<String, FundAccount> accMap = new HashMap<>();
  private LinkedList<String> ids = new LinkedList<>();
  /**
   * Kept in a field so the same handler instance can be unsubscribed in destory.
   */
  private MEventHandler handler = event -> onPush(event);

  private void onPush(MEvent event) {
    // The event carries a JSON object that Gson maps onto ExecEvent; executions from any market
    // other than NEEQ are skipped.
    final JsonObject obj = (JsonObject) event.getObj();
    ExecEvent execEvent = gson.fromJson(obj, ExecEvent.class);
    for (Execution exec : execEvent.getExecution()) {
      if (!"NEEQ".equals(exec.getInstrument().getMarket())) {
        continue;
      }
      exec.setExtraFields();
      exec.setUnit("股");
      // The name comes from accMap, keyed by investor id as filled in init.
      exec.setAccountName(accMap.get(exec.getInvestorId()).getAccountName());
      // A later execution with the same exec id overwrites the map entry, while list still gains
      // another row.
      map.put(exec.getExecId(), exec);
      list.add(exec);
    }
    changed();
  }

  @PostConstruct
  private void init() {
    es.subscribe("uap.push.ExecEvent", handler);
    // A requery is deferred 30 seconds on ses; IO and service failures are only logged.
    es.subscribe(MxTopic.REQUERY_DATA, event -> {
      ses.schedule(() -> {
        try {
          query();
        } catch (IOException | MException e) {
          logger.error(e, e);
        }
      }, 30, TimeUnit.SECONDS);
    });
    // Fund accounts are read only here, so query and onPush use the accounts known at
    // construction.
    List<FundAccount> fundAccountList = fundApi.getNeeqFundAccountList();
    for (FundAccount acc : fundAccountList) {
      ids.add(acc.getNewCashAccntId());
      accMap.put(acc.getInvestId(), acc);
    }
  }

  @PreDestroy
  private void destory() {
    es.unSubscribe("uap.push.ExecEvent", handler);
  }

  public void query() throws IOException, MException {
    GetExecutionsReq req = new GetExecutionsReq();
    req.setOpUser(baseApi.getHttpOpUser());
    req.setMarketGrp("CCS");
    req.setApplId("800");
    // Without NEEQ accounts no request is sent and the current list is left unchanged.
    if(ids.isEmpty()) {
      return;
    }
    req.setExtCashAccntId(ids);

    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
    // Begin and end are both today's date in yyyyMMdd form, so only today's executions are
    // requested.
    String date = LocalDate.now().format(formatter);
    req.setBeginDate(date);
    req.setEndDate(date);

    Page pageReq = baseApi.getHttpDefPage();

    req.setPage(pageReq);
    GetExecutionsResp resp = api.getDeals(req);
    // The list is cleared only after the first response arrives, so a failing first call leaves
    // the previous rows in place.
    list.clear();
    Page pageResp = resp.getPage();
    list.addAll(resp.getExecution());
    // Pages beyond the first: a totalRow of 250 with a page size of 100 gives ceil(2.5) = 3, so
    // two more calls, each advancing startRow by one page size.
    int queryTimes = (int) Math.ceil(1.0 * (pageResp.getTotalRow()) / pageReq.getPageSize());
    while (--queryTimes > 0) {
      pageReq.setStartRow(pageReq.getPageSize() + pageReq.getStartRow());
      req.setPage(pageReq);
      GetExecutionsResp res = api.getDeals(req);
      list.addAll(res.getExecution());
    }
    // Enrichment runs once over the merged pages.
    for (Execution exe : list) {
      exe.setExtraFields();
      exe.setUnit("股");
      exe.setAccountName(accMap.get(exe.getInvestorId()).getAccountName());
      map.put(exe.getExecId(), exe);
    }
    changed();
  }

  public Map<String, FundAccount> getAccMap() {
    return accMap;
  }

  public List<Execution> getList() {
    return list;
  }

}
