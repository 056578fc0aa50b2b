/*
 * Keeps today's collateral-repo executions for the configured cash accounts, filled both by paged
 * queries and by pushed execution events. init sets the two scheduler intervals and subscribes to
 * the execution push topic and the requery topic. query runs fullQuery as a task on sdQuery and
 * turns a failure into an error alert on the JavaFX thread. fullQuery and onPush both enrich each
 * execution with its extra fields and a user name from a per-model cache, put it into the shared
 * list and the execId map, then call changed, which defers the listener notification through
 * sdPush.
 */
package cms.tmx.bond.models;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MScheduler;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CfetsFundAccount;
import cms.tmx.entity.User;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.Page;
import cms.tmx.http.api.strategy.api.OrderServiceApi;
import cms.tmx.http.api.strategy.dto.ExecEvent;
import cms.tmx.http.api.strategy.dto.Execution;
import cms.tmx.http.api.strategy.dto.GetExecutionsReq;
import cms.tmx.http.api.strategy.dto.GetExecutionsResp;
import cms.tmx.http.utils.GsonFactory;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.IUserService;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.utils.StringUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.control.Alert;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class XRepoDealModel extends MxModel {

  @Inject
  private OrderServiceApi api;
  @Inject
  protected MScheduler sdQuery;
  @Inject
  protected MScheduler sdPush;
  @Inject
  private HttpBaseApi baseApi;
  @Inject
  private MEventService es;
  @Inject
  private CcsAccountMap accntMng;
  @Inject
  private MxAlert alert;
  @Inject
  private IUserService userService;

  private static final int QUERY_INTERVAL = 1000;
  private static final int PUSH_INTERVAL = 1000;

  /**
   * Cleared and refilled by fullQuery and appended to by onPush; getList hands out this same
   * instance.
   */
  private List<Execution> list = new ArrayList<Execution>();
  /**
   * Executions by execId; entries are added or replaced here but never removed.
   */
  private Map<String, Execution> map = new HashMap<String, Execution>();
  /**
   * User details by id, filled lazily by getUserName so each id is fetched from the user service
   * at most once after a successful lookup.
   */
  private Map<String, User> userMap = FxUtils.newMap();
  private Gson gson = GsonFactory.getInstance();

  private MEventHandler handler = event -> onPush(event);

  @PostConstruct
  private void init() {

    sdQuery.setInterval(QUERY_INTERVAL);
    sdPush.setInterval(PUSH_INTERVAL);
    es.subscribe("uap.push.ExecEvent", handler);
    es.subscribe(MxTopic.REQUERY_DATA, event -> query());
  }

  public void query() {
    sdQuery.schedule(event -> {
      try {
        fullQuery();
      } catch (IOException | MException e) {
        logger.error("xbond deal query faild", e);
        Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));
      }    		
    });
  }

  private void fullQuery() throws IOException, MException {
    GetExecutionsReq req = new GetExecutionsReq();
    req.setOpUser(baseApi.getHttpOpUser());
    req.setMarketGrp("IB");

    Instrument security = new Instrument();
    security.setMarketIndicator("COLLATERAL_REPO");
    req.setInstrument(security);

    List<String> extCashAccntIdList = new ArrayList<String>();
    Map<String, CfetsFundAccount> cfetsAccountMap = accntMng.getCfetsAccountMap();
    for (CfetsFundAccount account : cfetsAccountMap.values()) {
      extCashAccntIdList.add(account.getNewCashAccntId());
    }
    // With no fund accounts no request is sent, and list and map keep whatever they held before.
    if (extCashAccntIdList.isEmpty()) {
      return;
    }
    req.setExtCashAccntId(extCashAccntIdList);
    DateFormat format = new SimpleDateFormat("yyyyMMdd");
    // Begin and end date are both today's date in the default time zone, so only the current day
    // is fetched.
    String today = format.format(new Date());

    req.setBeginDate(today);
    req.setEndDate(today);
    Page pageReq = baseApi.getHttpDefPage();

    req.setPage(pageReq);
    GetExecutionsResp resp = api.getDeals(req);
    list.clear();
    Page pageResp = resp.getPage();
    list.addAll(resp.getExecution());
    // Page count: with 250 rows and a page size of 100 this is ceil(2.5) = 3, the first page is
    // already in the list, so the loop fetches two more, moving startRow up one page each time; a
    // total of 0 gives 0 and the loop is skipped.
    int queryTimes = (int) Math.ceil(pageResp.getTotalRow() * 1.0 / pageReq.getPageSize());
    while (--queryTimes > 0) {
      pageReq.setStartRow(pageReq.getPageSize() + pageReq.getStartRow());
      req.setPage(pageReq);
      GetExecutionsResp res = api.getDeals(req);
      list.addAll(res.getExecution());
    }
    for (Execution exe : list) {
      exe.setExtraFields();
      exe.setUserName(getUserName(exe.getUserId()));
      // A later execution with the same execId replaces the earlier entry.
      map.put(exe.getExecId(), exe);
    }
    changed();
  }

  private void onPush(MEvent event) {
    JsonObject obj = (JsonObject) event.getObj();
    ExecEvent execEvent = gson.fromJson(obj, ExecEvent.class);
    for (Execution exec : execEvent.getExecution()) {
      // Only XCFE collateral-repo executions are kept; any other execution in the same event is
      // skipped.
      if (!exec.getInstrument().getMarket().equals("XCFE")
          || !exec.getInstrument().getMarketIndicator().equals("COLLATERAL_REPO")) {
        continue;
      }
      exec.setExtraFields();
      exec.setUserName(getUserName(exec.getUserId()));

      map.put(exec.getExecId(), exec);
      list.add(exec);
      StringBuilder info = new StringBuilder();
      info.append("委托编号：").append(exec.getSysOrderId()).append(", ");
      info.append("成交编号：").append(exec.getExecId()).append(", ");
      info.append("价格：").append(exec.getLastPx()).append(", ");
      info.append("数量：").append(exec.getLastQty()).append(", ");
      logger.info(info.toString());
    }
    changed();
  }

  /**
   * Returns an empty name for an empty id or a failed lookup; a lookup that throws is logged and
   * not cached, so the next call for that id tries the service again.
   */
  private String getUserName(String userId) {
    String name = "";
    if (StringUtils.isEmpty(userId)) {
      return name;
    }
    User user = userMap.get(userId);
    try {
      if (user == null) {			
        user = userService.getUserDetail(userId);
        userMap.put(userId, user);
      }
    } catch (MException e) {
      logger.error("获取用户失败", e);
    }
    return user == null ? "" : user.getName();
  }

  @Override
  public void changed() {
    // super.changed runs as a task on sdPush, whose interval init sets to PUSH_INTERVAL, instead
    // of directly in the caller.
    sdPush.schedule(e -> super.changed());
  }

  public List<Execution> getList() {
    return list;
  }
}
