/*
 * Keeps one DealMng per fund account and runs deal queries for the single market group set through
 * setMarketGrp. A REQUERY_DATA event schedules fullQuery on sdFullQuery, which collects the deals
 * of every account in that group and passes them to updateList. Server pushes reach onPush by two
 * routes. An execution report of the cared type queues a key-only Deal on its account's DealMng
 * and schedules querySpec, which drains every DealMng's queue into updateDirty. A list status
 * report with status 2, 3 or 4 schedules runSynQuery for the cached accounts under one parent id.
 * All these routes share mapQuery, and getQuery is the only place that adds to it.
 */
package cms.tmx.query.current.models;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MScheduler;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.factory.DealFactory;
import cms.tmx.entity.notice.ExecutionReport;
import cms.tmx.entity.notice.ListStatusReport;
import cms.tmx.entity.trade.Deal;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.query.current.mng.DealMng;
import cms.tmx.query.utils.QueryModel;
import cms.tmx.query.utils.QueryUtils;
import cms.tmx.utils.MarketUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 成交查询集合
 * 
 *
 */
@Creatable
@Singleton
public class DealModel<T extends Deal> extends MxModel {

    private static final Logger logger = LogManager.getLogger(DealModel.class);

    /**
     * Filled lazily by getQuery and then reused, so each FundAccount, matched by its equals and
     * hashCode, maps to one DealMng for the life of this singleton.
     */
    protected Map<FundAccount, DealMng> mapQuery = new HashMap<>();

    /**
     * Backing store whose observable view getList hands to callers.
     */
    protected MxList<T> list = new MxList<>();

    /**
     * Stays null until setMarketGrp is called; while it is null, fullQuery matches no account and
     * careReport rejects every push.
     */
    private String marketGroup;

    @Inject
    protected IFundAccountService serviceFundAcc;

    @Inject
    protected MObjFactory of;

    @Inject
    protected MEventService es;

    /**
     * Paces full queries, both requery-driven and list-status-driven; sdSpecQuery below paces only
     * the push-triggered runs of querySpec.
     */
    @Inject
    protected MScheduler sdFullQuery;

    @Inject
    protected MScheduler sdSpecQuery;

    @Inject
    protected QueryModel queryModel;

    /**
     * Passed to sdFullQuery.setInterval in init, and SPEC_QUERY_INTERVAL to sdSpecQuery; the unit
     * is whatever MScheduler uses.
     */
    private static final int FULL_QUERY_INTERVAL = 3000;

    private static final int SPEC_QUERY_INTERVAL = 1000;

    @Inject
    protected DealFactory fDeal;

    // 待更新集合
    protected CopyOnWriteArraySet<String> dirtySet = new CopyOnWriteArraySet<>();

    protected ReentrantLock dirtyLock = new ReentrantLock();

    public DealModel() {
    }

    /**
     * Runs after injection, so both schedulers exist and get their intervals before any event can
     * schedule work on them.
     */
    @PostConstruct
    public void init() {
        // 设置推送频率
        sdFullQuery.setInterval(FULL_QUERY_INTERVAL);
        sdSpecQuery.setInterval(SPEC_QUERY_INTERVAL);
        // 订阅服务器推送
        es.subscribe(MxTopic.TOPIC_SERVER_SUB, event -> onPush(event));
        // 订阅requery事件
        es.subscribe(MxTopic.REQUERY_DATA, event -> query());
    }

    /**
     * 全量查询
     */
    public void query() {
        // Wraps fullQuery so that an MException or any other exception is logged here rather than
        // escaping from the scheduled task.
        sdFullQuery.schedule(event -> {
            try {
                fullQuery();
            } catch (MException e) {
                logger.error("deal full query failed", e);
            } catch (Exception ee) {
                logger.error("order deal failed", ee);
            }
        });
    }

    /**
     * 触发一级帐号查询
     * 
     * @throws MException
     */
    private void querySpec() throws MException {
        logger.info("\u63a8\u9001\u89e6\u53d1\u4e86\u4e00\u7ea7\u8d26\u53f7\u6210\u4ea4\u67e5\u8be2");
        // Pulls the pending deals from every cached DealMng, skipping a null return, and hands the
        // combined list to updateDirty; an account never passed to getQuery has no entry and
        // contributes nothing.
        List<Deal> list = new LinkedList<>();
        for (DealMng query : mapQuery.values()) {
            List<Deal> listQuery = query.queryToBeQuery();
            if (listQuery != null) {
                list.addAll(listQuery);
            }
        }
        updateDirty(list);
    }

    /**
     * 推送触发的选定帐号查询
     */
    private void runSpecQuery() {
        // Called once per cared push, so several pushes each request a querySpec run through
        // sdSpecQuery rather than querying inline on the push path.
        sdSpecQuery.schedule(event -> {
            try {
                querySpec();
            } catch (MException | Exception e) {
                logger.error("deal spec query failed", e);
            }
        });
    }

    // 全量查询进行中的标记
    private volatile boolean querying = false;

    /**
     * 全量查询
     */
    protected void fullQuery() throws MException {
        ObservableList<FundAccount> accList = serviceFundAcc.getFundAccountList();
        // Copies the observable account list before streaming, so the filter works on a snapshot
        // instead of the live list.
        List<FundAccount> accs = new ArrayList<>(accList);
        List<FundAccount> filteredAccs = accs.stream().filter(item -> item.getMarketGrp().equals(marketGroup))
                .collect(Collectors.toList());
        // The flag is set before the loop and cleared in finally, so isQuerying returns false
        // again even when updateList throws.
        querying = true;
        try {
            List<Deal> listDeal = new LinkedList<>();
            for (FundAccount acc : filteredAccs) {
                DealMng query = getQuery(acc);
                // Each account is caught on its own: if the second of three accounts throws,
                // listDeal still gets the deals of the first and third, and updateList runs with
                // those.
                try {
                    Set<Deal> setAccDeal = query.query();
                    if (setAccDeal != null) {
                        listDeal.addAll(setAccDeal);
                    }
                } catch (MException e) {
                    logger.error("query fund account deals failed", e);
                }
            }
            updateList(listDeal);
        } finally {
            querying = false;
        }
    }

    /**
     * 判断报单推送是否是观注的类型 分为市场级别和品种级别
     * 
     * @param marketGroup
     * @param type
     * @return
     */
    protected boolean careReport(String marketGroup, String type) {
        // 判断市场
        if (!marketGroup.equals(this.marketGroup)) {
            // Reached when the pushed group differs from this model's; with this.marketGroup
            // unset, every call ends here because equals(null) is false.
            return false;
        }
        // 判断报单类型 成交
        if (type.equals("70")) {

            return true;
        }
        // A report in the right group still fails unless its type string is exactly "70"; for
        // example, type 70 converted by onPush gives "70" and passes.
        return false;
    }

    private void runSynQuery(String parentAccountID) {
        // Re-queries each cached DealMng whose account is not a CcsSubFundAccount and whose parent
        // id equals parentAccountID, then sends the results to updateDirty; accounts absent from
        // mapQuery are not considered.
        List<Deal> listDeal = new LinkedList<>();
        for (DealMng dealMng : mapQuery.values()) {
            if (dealMng.getAccount() instanceof CcsSubFundAccount)
                continue;
            if (!dealMng.getAccount().getParentId().equals(parentAccountID))
                continue;
            try {
                // A failure in one account, including a null result that the LinkedList copy
                // rejects, is caught and logged, and the loop moves on to the next account.
                List<Deal> listQuery = new LinkedList<>(dealMng.query());
                listDeal.addAll(listQuery);
            } catch (MException | Exception e) {
                logger.error("query fund account deal failed: ", e);
            }
        }
        updateDirty(listDeal);
    }

    /**
     * 列表状态推送回调
     * 
     * @param event
     */
    private void onListReport(MEvent event) {
        // Continues only for push type "123" carrying a ListStatusReport; any other event returns
        // here, and onPush goes on to its own checks.
        String type = event.getStr(MxDict.PUSH_TYPE);
        if (!type.equals("123"))
            return;
        if (!(event.getObj() instanceof ListStatusReport))
            return;
        ListStatusReport report = ListStatusReport.class.cast(event.getObj());
        // 只处理状态为2、3、4的回报
        if (!"2".equals(String.valueOf(report.getReport().getStatusValue()))
                && !"3".equals(String.valueOf(report.getReport().getStatusValue()))
                && !"4".equals(String.valueOf(report.getReport().getStatusValue())))
            return;

        // 查询触发
        sdFullQuery.schedule(e -> runSynQuery(report.getReport().getParentExtAccntId()));
    }

    /**
     * 报单推送回调
     * 
     * @param event
     */
    protected void onPush(MEvent event) {
        // 1.推送只用于触发查询
        onListReport(event);
        // onListReport has already looked at this same event, so one push can both schedule a
        // parent-level re-query and be handled here as an execution.
        if (!(event.getObj() instanceof ExecutionReport))
            return;
        ExecutionReport report = ExecutionReport.class.cast(event.getObj());
        String market = report.getReport().getInstrument().getMarket();
        // 只观注目标市场
        String marketGroup = MarketUtils.getMarketGroup(market);
        // The int report type becomes a string for careReport, for example 70 becomes "70".
        String type = Integer.toString(report.getType());
        if (!careReport(marketGroup, type)) {
            return;
        }
        // Looks the account up by external account id within the pushed market group; a report for
        // an account the service does not know is dropped.
        FundAccount acc = serviceFundAcc.getFundAccount(report.getReport().getExtAccntId(), marketGroup);
        if (acc == null)
            return;

        // 提取交易所主键
        String id = report.getReport().getExecId();
        // 提取交易日期
        String date = report.getReport().getTradeDate();
        // 提取系统订单号
        String sysId = report.getReport().getOrderId();
        // 市场分组
        String mktGrp = MarketUtils.getMarketGroup(report.getReport().getInstrument().getMarket());
        // 创建对象
        Deal deal = fDeal.create(mktGrp);
        // Only the execution id, trade date and system order id are set on the new Deal; it is
        // queued as a key for the account's DealMng, not added to the list.
        deal.setExecId(id);
        deal.setExecDate(date);
        deal.setSysOrderId(sysId);

        // 加入待查询集合
        DealMng query = getQuery(acc);
        if (query != null)
            query.addToBeQuery(deal);

        // Scheduled after the deal is queued, so the querySpec run that follows can see it in
        // queryToBeQuery.
        runSpecQuery();
    }

    /**
     * 根据金额账号获取到一个查询句柄
     * 
     * @param acc
     * @return
     */

    public synchronized DealMng getQuery(FundAccount acc) {
        // synchronized makes the check and the put one step, so two threads asking for the same
        // new account cannot end up with two DealMng instances.
        System.out.println("DealModel    |  " + Thread.currentThread().getName());
        if (mapQuery.containsKey(acc)) {
            return mapQuery.get(acc);
        }
        // setAccount runs before the put, so the map never holds a DealMng without its account;
        // runSynQuery relies on getAccount being set.
        DealMng query = of.create(DealMng.class);
        query.setAccount(acc);
        mapQuery.put(acc, query);
        return query;
    }

    /**
     * 更新查询集合
     * 
     * @param listDeal
     */
    protected void updateList(List<Deal> listDeal) {
        changed();
    }

    /**
     * 
     * 更新特定账号的成交
     * 
     * @param listDeal
     */
    protected void updateDirty(List<Deal> listDeal) {
        changed();
    }

    public ObservableList<T> getList() {
        return list.getList();
    }

    public String getMarketGrp() {
        return this.marketGroup;
    }

    public void setMarketGrp(String marketGroup) {
        this.marketGroup = marketGroup;
    }

    /**
     * 获取一条记录的单位名称
     * 
     * @param secType
     * @param market
     * @return
     */
    protected String getUnit(String secType, String market) {
        return QueryUtils.getUnit(secType, market);
    }

    /**
     * querying is volatile, so a caller on another thread sees the value fullQuery last wrote.
     */
    public boolean isQuerying() {
        return querying;
    }

}
