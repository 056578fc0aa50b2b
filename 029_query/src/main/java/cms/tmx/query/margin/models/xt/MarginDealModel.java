/*
 * Keeps the list of margin trade executions for the CCS market group. Pushed executions that pass
 * an application-id and market-group check are appended to the list. A scheduled full query
 * replaces the whole list with what the per-account MarginDealMng helpers return. Both sources
 * fill the margin extra fields and the unit before showing a row, then fire changed. Helpers are
 * created lazily per fund account by getQuery and cached in mapQuery; init sets the intervals and
 * subscribes, and query() starts polling.
 */
package cms.tmx.query.margin.models.xt;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MScheduler;
import cms.tmx.entity.FundAccount;
import cms.tmx.http.query.marginxt.XtExecEvent;
import cms.tmx.http.query.marginxt.XtExecution;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.query.current.models.MarginAccountMap;
import cms.tmx.query.margin.mng.xt.MarginDealMng;
import cms.tmx.query.utils.QueryUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 融资融券数据成交
 */
@Creatable
@Singleton
public class MarginDealModel extends MxModel {
    
    /**
     * Supplies the margin fund account list walked by fullQuery.
     */
    @Inject
    private IFundAccountService faccService;
    
    /**
     * Used only to answer getInvestorSecIds.
     */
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

    /** 成交列表 */
    private MxList<XtExecution> list = new MxList<>();

    /** 查询管理，key为资金账户，value为查询工具 */
    private Map<FundAccount, MarginDealMng> mapQuery = new ConcurrentHashMap<>();

    /** 全量查询间隔 */
    private static final int FULL_QUERY_INTERVAL = 3000;

    /** 指定账号查询间隔 */
    private static final int SPEC_QUERY_INTERVAL = 1000;

    /** 市场组 */
    private String marketGroup = "CCS";

    private Gson gson = new Gson();

    // //////////////////////////////////////////
    // life cycle
    // //////////////////////////////////////////

    @PostConstruct
    public void init() {
        // 初始化schduler
        sdFullQuery.setInterval(FULL_QUERY_INTERVAL);
        sdSpecQuery.setInterval(SPEC_QUERY_INTERVAL);
        // Push events are handled by onPush from here on, independently of the polling that
        // query() starts.
        es.subscribe("uap.push.ExecEvent", e -> onPush(e));
    }

    /** 处理push推送来的报文 */
    private void onPush(MEvent event) {
        // The payload is cast straight to JsonObject and parsed from it without going through
        // text.
        JsonObject obj = (JsonObject) event.getObj();
        XtExecEvent execEvent = gson.fromJson(obj, XtExecEvent.class);

        for (XtExecution exec : execEvent.getExecution()) {
            // Keeps an execution only when its instrument's application id is 760 and its market
            // group is CCS. The literals are the receivers of equals, so a null id or group is
            // simply skipped.
            if (!"760".equals(exec.getInstrument().getApplId())
                    || !"CCS".equals(exec.getInstrument().getMarketGroup())) {
                continue;
            }

            // Each accepted execution gets the same enrichment fullQuery applies, plus
            // setExecEvent.
            exec.setExecEvent();
            exec.setExtraFieldsMargin();

            exec.setUnit(QueryUtils.getUnit(exec.getInstrument().getSecurityType(),
                    exec.getInstrument().getMarket()));
            // Push adds rows one by one; the next full query's setAll replaces them with the query
            // result.
            list.add(exec);
        }
        // changed fires once per event, even when every execution was filtered out.
        changed();
    }

    /**
     * Returns null for a null fund or for one whose group differs from marketGroup. Otherwise it
     * returns the cached helper or a new one bound to the fund, under the object lock, so each
     * fund gets a single helper.
     */
    public synchronized MarginDealMng getQuery(FundAccount fund) {
        if (fund == null) {
            return null;
        } else if (!fund.getMarketGrp().equals(getMarketGrp())) {
            return null;
        }

        if (mapQuery.containsKey(fund)) {
            return mapQuery.get(fund);
        }

        MarginDealMng query = of.create(MarginDealMng.class);
        query.setFund(fund);

        mapQuery.put(fund, query);

        return query;
    }

    /**
     * 开始执行成交查询
     */
    public void query() {
        // Each scheduled pass runs fullQuery and logs any exception rather than propagating it.
        sdFullQuery.schedule(event -> {
            try {
                fullQuery();
            } catch (MException | Exception e) {
                logger.error("execution query failed", e);
            }
        });
    }

    /**
     * 执行账号全量查询
     * @throws MException 业务异常
     */
    private void fullQuery() throws MException {
        // get account list
        List<FundAccount> fundList = faccService.getMarginFundAccountList();
        List<XtExecution> listQuery = new ArrayList<>();

        for (FundAccount fund : fundList) {
            // An account of another market group has no MarginDealMng and is skipped.
            MarginDealMng mng = getQuery(fund);
            if (mng == null) {
                continue;
            }

            Set<XtExecution> setQuery = null;

            // A failed account is logged and skipped, and the remaining accounts are still
            // queried.
            try {
                // 成交查询
                setQuery = mng.query();
            } catch (MException e) {
                logger.error(
                    new StringBuilder("讯投融资融券成交query fund account deal failed: ")
                    .append(fund)
                    .append("账号").append(fund.getNewCashAccntId())
                    .toString(),
                    e);
            }

            // 没有查到，继续查询下一个
            if (setQuery == null || setQuery.size() == 0) {
                // Empty results are skipped along with null ones, so they add nothing.
                continue;
            }

            listQuery.addAll(setQuery);
        }
        // Enrichment runs once over the merged results of all accounts, after every helper has
        // answered.
        for (XtExecution o : listQuery) {
            o.setExtraFieldsMargin();
            o.setUnit(QueryUtils.getUnit(o.getInstrument().getSecurityType(),
                    o.getInstrument().getMarket()));
        }

        update(listQuery);
    }

    /** 更新数据 */
    private synchronized void update(List<XtExecution> listQuery) {

        // 更新成交列表
        synchronized (list.getList()) {
            // Swaps in the entire new result while holding the observable list's lock, so code
            // that locks the same list never sees a half-replaced list.
            list.setAll(listQuery);
        }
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
    public ObservableList<XtExecution> getList() {
        // Returns the list that update replaces and onPush appends to.
        return list.getList();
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
