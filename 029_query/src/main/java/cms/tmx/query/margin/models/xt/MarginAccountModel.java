/*
 * Keeps a live table of credit cash accounts for one market group and fills it from two sources:
 * pushed account events and scheduled queries. The queries run through per-account RateMng
 * helpers. Every source turns XtSofp records into ObSofp rows, stores the raw record in mapSofp by
 * cash account id and passes the rows to update, which merges them into the observable list and
 * fires changed. RateMng helpers are created lazily by getQuery and cached in mapQuery. init must
 * run first so that the market group and both scheduler intervals are set; query() starts full
 * polling, and updateFundAccount schedules the per-account refresh.
 */
package cms.tmx.query.margin.models.xt;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MScheduler;
import cms.tmx.entity.FundAccount;
import cms.tmx.http.api.strategy.dto.TransPosReport;
import cms.tmx.http.query.ObSofp;
import cms.tmx.http.query.marginxt.CreditAccountEvent;
import cms.tmx.http.query.marginxt.XtSofp;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.manage.models.FundAccountMngServiceImpl;
import cms.tmx.query.margin.mng.xt.RateMng;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 信用资金数据
 */
@Creatable
@Singleton
public class MarginAccountModel extends MxModel {

    private static final Logger logger = LogManager.getLogger(MarginAccountModel.class);

    /** 当前市场组 */
    private String marketGroup;

    /**
     * Holds one RateMng per fund account of the current market group, filled only by getQuery.
     * Lookups depend on FundAccount's equals and hashCode.
     */
    private Map<FundAccount, RateMng> mapQuery = new ConcurrentHashMap<>();

    /**
     * xt sofp <br />
     * cashAccntId -> sofp
     */
    private Map<String, XtSofp> mapSofp = new ConcurrentHashMap<>();

    @Inject
    private FundAccountMngServiceImpl fundMng;

    @Inject
    private MObjFactory of;

    /** 资金账号列表 */
    private MxList<ObSofp> list = new MxList<>();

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

    /** 全量查询间隔 */
    private static final int FULL_QUERY_INTERVAL = 3000;

    /** 指定账号查询间隔 */
    private static final int SPEC_QUERY_INTERVAL = 1000;

    /**
     * A single parser is shared by both push handlers.
     */
    private Gson gson = new Gson();

    // //////////////////////////////////////////
    // life cycle
    // //////////////////////////////////////////

    @PostConstruct
    public void init() {

        // getQuery calls equals on this value, so it has to be set before any query runs.
        setMarketGrp("CCS");

        // 初始化schduler
        sdFullQuery.setInterval(FULL_QUERY_INTERVAL);
        // The single-account refresh gets the shorter interval, 1000 against 3000 for the full
        // query.
        sdSpecQuery.setInterval(SPEC_QUERY_INTERVAL);

        // 订阅event
        es.subscribe("uap.push.CreditAccountEvent", e -> onAccountPush(e));
    }

    // //////////////////////////////////////////
    // event handler
    // //////////////////////////////////////////

    /**
     * 信用资金账户推送处理
     * @param event
     */
    @SuppressWarnings("unchecked")
    private void onAccountPush(MEvent event) {

        // The payload is JSON text wrapped in a primitive; a payload of any other shape is dropped
        // without a log entry.
        if (!(event.getObj() instanceof JsonPrimitive)) {
            return;
        }

        JsonPrimitive obj = (JsonPrimitive) event.getObj();
        // The string content, not the primitive itself, is parsed into the event.
        CreditAccountEvent accounts = gson.fromJson(obj.getAsString(),
                CreditAccountEvent.class);
        List<ObSofp> listOb = new LinkedList<>();
        for (XtSofp each : accounts.getCreditAccounts()) {
            mapSofp.put(each.getCashAccntId(), each);
            ObSofp ob = new ObSofp();
            // Only this push path fills in the investor id; the two query paths copy records
            // exactly as the helpers return them.
            each.setInvestorId(fundMng.getCcsInvestorId(each.getCashAccntId()));
            ob.update(each);
            listOb.add(ob);
        }
        // Only the accounts in this push are handed to update, as one batch.
        update(listOb);
    }

    /**
     * TransPosReport push处理
     * @param event
     */
    @SuppressWarnings("unused")
    private void onTransPosPush(MEvent event) {
        // The element is turned back into text with toString and parsed again into the report.
        JsonElement element = JsonElement.class.cast(event.getObj());
        TransPosReport report = gson.fromJson(element.toString(), TransPosReport.class);
        // The execution type's value is the only thing the filter below looks at.
        String type = report.getExecType().getValue();

        // 过滤不关心投资者账号变化的回报
        if (!careReport(type)) {
            return;
        }

        // 更新投资者账号
        updateFundAccount(report.getSrc().getExtCashAccntId(), "CCS");
    }

    /**
     * 判断是否关心此回报<br>
     * @param type 回报类型
     * @return 是否关心
     */
    private boolean careReport(String type) {
        // Returns true only for the four listed type codes. MarginOrderModel's careReport accepts
        // the same four plus 65.
        if (!type.equals("48") && !type.equals("52") && !type.equals("56") && !type.equals("70")) {
            return false;
        }
        return true;
    }

    /**
     * 更新指定资金账号
     * @param extAccntId
     */
    private void updateFundAccount(String extAccntId, String marketGrp) {
        // A null result means the id matched no fund account, and the method then does nothing.
        FundAccount fundAcc = fundMng.getFundAccountNew(extAccntId, marketGrp);
        RateMng query = null;

        if (fundAcc != null) {
            // Only reads the cache: an account whose RateMng has not yet been made by getQuery is
            // not refreshed.
            query = mapQuery.get(fundAcc);
        }

        if (query != null) {
            // Marks the account for the next specQuery pass, which the schedule call below
            // triggers.
            query.addQuery(extAccntId);
            scheduleSpecQuery();
        }
    }

    // //////////////////////////////////////////
    // scheduler
    // //////////////////////////////////////////

    /**
     * 调度指定资金账号查询
     */
    private void scheduleSpecQuery() {
        // Any exception from the pass is caught and logged, so it never reaches the scheduler.
        sdSpecQuery.schedule(event -> {
            try {
                specQuery();
            } catch (MException | Exception e) {
                logger.error("spec query account failed", e);
            }
        });
    }

    // //////////////////////////////////////////
    // query & update
    // //////////////////////////////////////////

    /**
     * 执行指定资金账号查询
     * @throws MException 业务异常
     */
    private void specQuery () throws MException {
        // Walks every margin fund account of the current group and collects only the records each
        // helper reports as dirty. getQuery may create a helper on the way.
        List<XtSofp> listSrc = new LinkedList<>();
        List<ObSofp> listOb = new LinkedList<>();
        // 遍历信用资金账号列表
        List<FundAccount> fundList = fundMng.getMarginFundAccountList();
        for (FundAccount fund : fundList) {
            // getQuery returns null for accounts of another market group; they are skipped.
            RateMng query = getQuery(fund);
            if (query == null) {
                continue;
            }
            // 查询脏的资金账号
            Set<XtSofp> sofp = query.queryDirty();

            // A null set means nothing is pending for that account.
            if (sofp != null) {
                listSrc.addAll(sofp);
            }
        }
        for (XtSofp each : listSrc) {
            mapSofp.put(each.getCashAccntId(), each);
            ObSofp ob = new ObSofp();
            ob.update(each);
            listOb.add(ob);
        }
        // Only the refreshed accounts are passed on; the rows of other accounts are left as update
        // finds them.
        update(listOb);
    }

    /**
     * Returns null for a null fund or for a fund outside this model's group. Otherwise it returns
     * the cached helper, or creates one bound to the fund. For example, with the group set to CCS,
     * the first call for a CCS fund creates and stores a helper and later calls return that same
     * one. The method is synchronized so that two threads cannot create two helpers for one fund.
     */
    public synchronized RateMng getQuery(FundAccount fund) {
        if (fund == null) {
            return null;
        } else if (!getMarketGrp().equals(fund.getMarketGrp())) {
            return null;
        }

        if (mapQuery.containsKey(fund)) {
            return mapQuery.get(fund);
        }

        RateMng query = of.create(RateMng.class);
        query.setFund(fund);

        mapQuery.put(fund, query);

        return query;
    }

    /**
     * 开始执行查询
     */
    public void query() {
        // Each pass runs fullQuery and logs any exception rather than letting it escape.
        sdFullQuery.schedule(event -> {
            try {
                fullQuery();
            } catch (MException | Exception e) {
                logger.error("account query failed", e);
            }
        });
    }

    /**
     * 执行账号全量查询
     * @throws MException 业务异常
     */
    private void fullQuery() throws MException {
        // get account list
        List<FundAccount> fundList = fundMng.getMarginFundAccountList();
        List<XtSofp> listQuery = new ArrayList<>();
        List<ObSofp> listOb = new ArrayList<>();

        for (FundAccount fund : fundList) {
            // An account from another market group has no RateMng and is skipped.
            RateMng rateMng = getQuery(fund);
            if (rateMng == null) {
                continue;
            }

            Set<XtSofp> sofp = null;

            // A failure for one account is logged and the loop moves on, so one bad account does
            // not stop the others.
            try {
                // 资产查询
                sofp = rateMng.query();
            } catch (MException e) {
                logger.error(
                        new StringBuilder("讯投资金查询query fund account failed: ")
                        .append(fund)
                        .append("内部资金").append(fund.getNewCashAccntId())
                        .toString(),
                        e);

            }

            // 没有查到，继续查询下一个
            if (sofp == null) {
                continue;
            }

            listQuery.addAll(sofp);
        }
        // mapSofp is updated before the rows are built, so it holds the raw form of what the table
        // is about to show.
        for (XtSofp each : listQuery) {
            mapSofp.put(each.getCashAccntId(), each);
            ObSofp ob = new ObSofp();
            ob.update(each);
            listOb.add(ob);
        }
        // All accounts go to update in one batch, so changed fires once per pass.
        update(listOb);
    }

    /** 更新数据 */
    private synchronized void update(List<ObSofp> listQuery) {

        // 更新资金账号列表
        list.updatePart(listQuery);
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
    public ObservableList<ObSofp> getList() {
        // Returns the observable list owned by the MxList, which is the one update changes.
        return list.getList();
    }

    /**
     * Getter for sofp
     * @return sofp
     */
    public Map<String, XtSofp> getMapSofp() {
        // Returns the map itself, so callers see later changes; each entry holds the most recent
        // record from whichever source wrote it last.
        return mapSofp;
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
}
