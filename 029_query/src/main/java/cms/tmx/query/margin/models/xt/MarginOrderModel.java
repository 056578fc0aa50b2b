/*
 * Keeps CCS margin orders in two parallel lists: raw XtSingleOrder records and ObSingleOrderMargin
 * display rows, which every path updates together. Pushed orders are filtered, enriched and
 * merged. A scheduled fullQuery clears both lists and rebuilds them one account at a time through
 * per-fund MarginOrderMng helpers from getQuery. The isUnfinishedOrder flag narrows both paths to
 * open orders: the query asks the helper for them, and the push path keeps only cancellable
 * orders, removing any that have stopped being cancellable. init sets the intervals and
 * subscribes, and query() starts polling.
 */
package cms.tmx.query.margin.models.xt;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MScheduler;
import cms.tmx.entity.FundAccount;
import cms.tmx.http.api.strategy.dto.ObSingleOrderMargin;
import cms.tmx.http.query.marginxt.XtOrdEvent;
import cms.tmx.http.query.marginxt.XtSingleOrder;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.manage.IUserService;
import cms.tmx.query.current.models.MarginAccountMap;
import cms.tmx.query.margin.mng.xt.MarginOrderMng;
import cms.tmx.query.utils.QueryUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 融资融券定单数据
 */
@Creatable
@Singleton
public class MarginOrderModel extends MxModel {
    
    @Inject
    private IFundAccountService faccService;
    
    @Inject
    private MarginAccountMap accountMap;

    @Inject
    private MObjFactory of;

    /** 事件服务 */
    @Inject
    private MEventService es;

    // //////////////////////////////////////////
    // query scheduler relatitve
    // //////////////////////////////////////////

    /** 全量查询schduler */
    @Inject
    private MScheduler sdFullQuery;

    /** 单账号查询schduler */
    @Inject
    private MScheduler sdSpecQuery;

    @Inject
    private IUserService userService;
    
    /**
     * getQuery compares each fund's group with this value.
     */
    private String marketGroup = "CCS";

    /**
     * Protected, as is obList, so subclasses share the parser.
     */
    protected Gson gson = new Gson();

    /** 定单列表 */
    private MxList<XtSingleOrder> list = new MxList<>();
    
    /** 定单显示列表 */
    protected MxList<ObSingleOrderMargin> obList = new MxList<>();

    /** 全量查询间隔 */
    private static final int FULL_QUERY_INTERVAL = 3000;

    /** 指定账号查询间隔 */
    private static final int SPEC_QUERY_INTERVAL = 1000;

    /**
     * Holds one MarginOrderMng per fund account, filled only by getQuery and relying on
     * FundAccount equality for lookups.
     */
    private Map<FundAccount, MarginOrderMng> mapQuery = new ConcurrentHashMap<>();

    /**
     * Stays false unless something outside this class sets it, so by default both lists hold every
     * order.
     */
    protected boolean isUnfinishedOrder = false;

    // //////////////////////////////////////////
    // life cycle
    // //////////////////////////////////////////

    @PostConstruct
    public void init() {
        // 初始化schduler
        sdFullQuery.setInterval(FULL_QUERY_INTERVAL);
        sdSpecQuery.setInterval(SPEC_QUERY_INTERVAL);
        es.subscribe("uap.push.OrdEvent", e -> onPush(e));
    }

    /**
     * 判断是否关心此回报<br>
     * @param type 回报类型
     * @return 是否关心
     */
    protected boolean careReport(String type) {
        // Returns true only for the five listed type codes; the first four match
        // MarginAccountModel's filter.
        if (!"48".equals(type) && !"52".equals(type) && !"56".equals(type)
                && !"70".equals(type) && !"65".equals(type)) {
            return false;
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private void onPush(MEvent event) {
        // The payload is cast straight to JsonObject; a payload of another type throws in the
        // handler.
        JsonObject obj = (JsonObject) event.getObj();
        XtOrdEvent ordEvent = gson.fromJson(obj, XtOrdEvent.class);
        for (XtSingleOrder or : ordEvent.getOrder()) {
            // Keeps only orders whose instrument has application id 760 and market group CCS, with
            // null ids treated as not matching.
            if (!"760".equals(or.getInstrument().getApplId()) ||
                    !"CCS".equals(or.getInstrument().getMarketGroup())) {
                // As in the execution push, a foreign order is skipped.
                continue;
            }
            or.setOrdEvent();
            or.setErrInfo(or.transferErrInfo());
            or.setExtraFields();
            or.setUnit(QueryUtils.getUnit(or.getInstrument().getSecurityType(),
                    or.getInstrument().getMarket()));
            // Looks up the user name from the order's user id for each order.
            or.setUserName(userService.getUserName(or.getUserId()).get());
            // The display row is built after all enrichment, so it carries the same data as the
            // raw order.
            ObSingleOrderMargin single = new ObSingleOrderMargin();
            single.update(or);
            // 如果是未完成状态，只对“可撤”的定单数据刷新
            if (isUnfinishedOrder) {
                // In open-orders mode, a cancellable order is merged into both lists.
                if (or.isCanCancel()) {
                    list.updatePart(or);
                    obList.updatePart(single);
                } else {
                    // An order that is no longer cancellable is removed from both lists, but only
                    // if the raw list's map already holds an entry equal to it.
                    if (list.getListMap().get(or) != null) {
                        list.remove(or);
                        obList.remove(single);
                    }
                }
                // Skips the unconditional merge below, which applies only when every order is
                // shown.
                continue;
            }
            list.updatePart(or);
            obList.updatePart(single);
        }
        // changed fires once per event, whatever the filter kept.
        changed();
    }

    /**
     * 开始执行定单查询
     */
    public void query() {
        sdFullQuery.schedule(event -> {
            try {
                fullQuery();
            } catch (MException | Exception e) {
                logger.error("order query failed", e);
            }
        });
    }

    /**
     * 执行账号定单查询
     * @throws MException 业务异常
     */
    private void fullQuery() throws MException {
        // Both lists are emptied under the raw list's lock. The table then stays empty until the
        // first account's update adds rows back.
        synchronized (this.getList()) {
            list.clear();
            obList.clear();
        }
        List<FundAccount> fundList = faccService.getMarginFundAccountList();
        for (FundAccount fund : fundList) {
            MarginOrderMng mng = getQuery(fund);
            if (mng == null) {
                continue;
            }
            // The lists are built per account, so each account is published by its own update
            // call.
            List<XtSingleOrder> listQuery = new ArrayList<>();
            List<ObSingleOrderMargin> obListQuery = new ArrayList<>();
            Set<XtSingleOrder> setQuery = null;

            try {
                // 定单查询
                setQuery = mng.query(isUnfinishedOrder);
            } catch (MException e) {
                logger.error("query fund account order failed: ", e);
            }

            // 没有查到，继续查询下一个
            if (setQuery == null || setQuery.size() == 0) {
                continue;
            }

            listQuery.addAll(setQuery);
            for (XtSingleOrder o : listQuery) {
                o.setErrInfo(o.transferErrInfo());
                // Unlike the push path, this sets the cancellable flag from the order status. An
                // order with a null status, or a status outside CAN_CANCEL_STATUS, keeps its
                // existing value.
                if (o.getOrdStatus() != null
                        && XtSingleOrder.CAN_CANCEL_STATUS.contains(o.getOrdStatus().getValue())) {
                    o.setCanCancel(true);
                }
                o.setExtraFields();
                // An order without an instrument keeps its unit unset, so the loop does not throw.
                if (o.getInstrument() != null) {
                    o.setUnit(QueryUtils.getUnit(o.getInstrument().getSecurityType(),
                            o.getInstrument().getMarket()));
                }
                o.setUserName(userService.getUserName(o.getUserId()).get());
                ObSingleOrderMargin ob = new ObSingleOrderMargin();
                ob.update(o);
                obListQuery.add(ob);
            }
            // The display fills in account by account, and changed fires once per account that
            // returned orders.
            update(listQuery, obListQuery);
        }
    }

    /**
     * 获取查询对象
     */
    public synchronized MarginOrderMng getQuery(FundAccount fund) {
        // Returns null for a null fund or one whose group differs from marketGroup. Otherwise it
        // returns the cached helper or a new one bound to the fund, created under the object lock.
        if (fund == null) {
            return null;
        } else if (!fund.getMarketGrp().equals(getMarketGrp())) {
            return null;
        }

        if (mapQuery.containsKey(fund)) {
            return mapQuery.get(fund);
        }

        MarginOrderMng query = of.create(MarginOrderMng.class);
        query.setFund(fund);

        mapQuery.put(fund, query);

        return query;
    }

    /** 更新数据 */
    private synchronized void update(List<XtSingleOrder> listQuery,
            List<ObSingleOrderMargin> newList) {
        // 更新定单列表
        synchronized (list.getList()) {
            // New orders come first and the orders already in the list follow. For example, after
            // the clear, account A adds 2 orders; account B then passes its 3 orders followed by
            // A's 2.
            listQuery.addAll(list.getList());
        }
        list.update(listQuery);
        synchronized (obList.getList()) {
            newList.addAll(obList.getList());
        }
        // The display list is rebuilt the same way, so its order follows the raw list.
        obList.update(newList);
        // 触发事件
        changed();
    }

    // //////////////////////////////////////////
    // getter & setter
    // //////////////////////////////////////////

    /**
     * Getter for list
     * @return list
     */
    public List<XtSingleOrder> getList() {
        // Returns the raw list, which fullQuery locks while clearing both lists.
        return list.getList();
    }

    /**
     * 订单数据<br>
     */
    public List<ObSingleOrderMargin> getObList() {
        return obList.getList();
    }

    /**
     * @return marketGrp
     */
    public String getMarketGrp() {
        return marketGroup;
    }

    /**
     * @param marketGrp 要设置的 marketGrp
     */
    public void setMarketGrp(String marketGrp) {
        this.marketGroup = marketGrp;
    }
    
    public Set<String> getInvestorSecIds() {
        // Passes the question straight to the shared MarginAccountMap.
        return accountMap.getInvestorSecIds();
    }
}
