/*
 * Loads today's SBFWD executions for the first CFETS cash account in pages of 200 and wraps each
 * one in an ObExecution row. Pushed ExecEvent messages for XCFE/SBFWD then replace or append rows.
 * list holds the raw executions, obList the display rows, and map indexes rows by exec id so a
 * push can find its row. Both paths end in changed(), which passes the notification to a
 * scheduler.
 */
package cms.tmx.bond.models;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MScheduler;
import cms.tmx.entity.CfetsFundAccount;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.strategy.api.OrderServiceNewApi;
import cms.tmx.http.api.strategy.dto.ExecEvent;
import cms.tmx.http.api.strategy.dto.Execution;
import cms.tmx.http.api.strategy.dto.ObExecution;
import cms.tmx.http.data.GetExecutionsReq;
import cms.tmx.http.data.GetExecutionsResp;
import cms.tmx.http.data.dto.Fragment;
import cms.tmx.http.utils.GsonFactory;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.IUserService;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.query.utils.QueryUtils;
import cms.tmx.trade.message.MessagePromptMng;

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

import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class XswapBondForwardDealModel extends MxModel {
  @Inject
  private OrderServiceNewApi api;
  @Inject
  private HttpBaseApi baseApi;
  @Inject
  protected MScheduler sdPushChange;
  @Inject
  protected MScheduler sdFullChange;
  @Inject
  protected IUserService userService;
  @Inject
  private MEventService es;
  @Inject
  private MessagePromptMng mp;
  private static final int FULL_PUSH_CHANGE_INTERVAL = 1000;
  private Gson gson = GsonFactory.getInstance();
  private Map<String, ObExecution> map = new HashMap<>();
  private List<Execution> list = new ArrayList<>();
  private List<ObExecution> obList = new ArrayList<>();
  private ObservableList<CfetsFundAccount> accList = FxUtils.newList();

  @Inject
  private CcsAccountMap accntMng;

  public List<ObExecution> getObList() {
		return obList;
	}

  public List<Execution> getList() {
    return list;
  }

  /**
   * This list is rebuilt on each fullQuery and holds only the first account's cash account id.
   */
  List<String> extCashAccntIdList = new ArrayList<>();

  @PostConstruct
  private void init() throws MException {
    sdPushChange.setInterval(FULL_PUSH_CHANGE_INTERVAL);
    sdFullChange.setInterval(FULL_PUSH_CHANGE_INTERVAL);
    es.subscribe("uap.push.ExecEvent", handler);
  }


  @Override
  public void changed() {
    sdPushChange.schedule(e -> super.changed());
  }

  public void query() {
    sdFullChange.schedule(e -> {
      try {
        fullQuery();
      } catch (IOException | MException e1) {
        e1.printStackTrace();
        logger.error(e1.getMessage(), e1);
      }
    });
  }

  public void fullQuery() throws IOException, MException {
    GetExecutionsReq req = new GetExecutionsReq();
    req.setOpUser(baseApi.getHttpOpUser());
    req.setMarketGroup("IB");
    extCashAccntIdList.clear();
    // When no account is known, a prompt is logged and the method returns early, leaving earlier
    // rows in place and skipping changed().
    accList.setAll(accntMng.getCfetsAccountMap().values());
    if (accList.isEmpty()) {
      mp.logger("系统异常 ", "资金账号查询失败");
      return;
    }
    extCashAccntIdList.add(accList.get(0).getNewCashAccntId());
    req.setExtCashAccntId(extCashAccntIdList);
    Instrument instrument = new Instrument();
    instrument.setMarketIndicator("SBFWD");
    req.setInstrument(instrument);
    Fragment fragment = new Fragment();
    // Pages are fetched by offset starting at 1. Each later page advances the offset by the page
    // size, so pages start at 1, 201, 401 and so on.
    fragment.setOffset(1);
    fragment.setSize(200);
    req.setFragment(fragment);
    // Today's date in yyyyMMdd is used as both the begin date and the end date, so only the
    // current day is queried.
    DateFormat format = new SimpleDateFormat("yyyyMMdd");
    String today = format.format(new Date());
    req.setBeginDate(today);
    req.setEndDate(today);
    GetExecutionsResp resp = api.getNewDeals(req);
    // Both lists are emptied before refilling, but map is not; its entries are overwritten by exec
    // id.
    list.clear();
    obList.clear();
    list.addAll(resp.getData());
    // The page count is ceil(total/200), and the first page is already loaded. For example, a
    // total of 450 gives 3, and the loop fetches two more pages. A total of 0 gives 0, so the loop
    // never runs.
    int queryTimes = (int) Math.ceil((resp.getTotal() * 1.0) / fragment.getSize());
    while (--queryTimes > 0) {
      fragment.setOffset(fragment.getSize() + fragment.getOffset());
      req.setFragment(fragment);
      GetExecutionsResp res = api.getNewDeals(req);
      list.addAll(res.getData());
    }
    for (Execution deal : list) {

      // Each execution passes through afterUpdate exactly once here, because afterUpdate rescales
      // the quantity in place.
      deal.setExtraFields();
      afterUpdate(deal);
      ObExecution obDeal = new ObExecution();
      obDeal.update(deal);
      obDeal.setAuthorizer(userService.getUserName(obDeal.getUserId()).get());
      // Rows are indexed by exec id, so a pushed exec that matches a queried one replaces its row
      // in obList.
      map.put(obDeal.getExecId(), obDeal);
      obList.add(obDeal);
    }
    changed();
  }

  private MEventHandler handler = (event) -> onPush(event);

  private void onPush(MEvent event) {
    JsonObject obj = (JsonObject) event.getObj();
    ExecEvent execEvent = gson.fromJson(obj, ExecEvent.class);
    // Executions outside the XCFE market or the SBFWD indicator are skipped.
    for (Execution exec : execEvent.getExecution()) {
      if (!exec.getInstrument().getMarket().equals("XCFE")
        || !exec.getInstrument().getMarketIndicator().equals("SBFWD")) {
        continue;
      }
      afterUpdate(exec);
      // If selfparty is missing, it is filled from the other self-party getter before the row is
      // built.
      if (null == exec.getSelfparty()) {
        exec.setSelfparty(exec.getSelfParty());
      }
      exec.setExtraFields();
      ObExecution obDeal = new ObExecution();
      obDeal.update(exec);
      obDeal.setAuthorizer(userService.getUserName(obDeal.getUserId()).get());
      // map.put returns the previous row with the same exec id. That row is replaced at its
      // position in obList; otherwise the new row is appended.
      ObExecution old = map.put(obDeal.getExecId(), obDeal);
      int idx = old == null ? -1 : obList.indexOf(old);
      if (idx >= 0) {
        obList.set(idx, obDeal);
      } else {
        obList.add(obDeal);
      }
      // The raw execution is appended to list even when its row replaced an existing one.
      list.add(exec);
      logger.info("委托编号：" + exec.getSysOrderId() + ", 成交编号：" + exec.getExecId() + ",价格：" + exec.getLastPx()
        + ",数量：" + exec.getLastQty());
    }
    changed();
  }

  private void afterUpdate(Execution exec) {
    // The quantity is divided by 1e7 in place, so 5000000 becomes 0.5. A second call on the same
    // execution would divide again.
    exec.setLastQty(exec.getLastQty() / 1E07);
    exec.setUnit(QueryUtils.getUnit(exec.getInstrument().getSecurityType(),
      exec.getInstrument().getMarket()));
    exec.setUserName(userService.getUserName(exec.getUserId()).get());
  }
}
