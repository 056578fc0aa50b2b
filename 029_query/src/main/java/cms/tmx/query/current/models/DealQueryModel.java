/*
 * Keeps the same account-to-DealMng cache and scheduled full query as DealModel for one market
 * group, but applies execution pushes directly instead of using them to trigger queries. onPush
 * builds a deal from the pushed execution through DealFactory, passes CtpDeal and CcsDeal
 * instances to QueryModel in updateDeal, and merges the result into the list with updatePart.
 * changed is overridden so that every notification, from pushes and from full queries, is sent
 * through sdPushChange.
 */
package cms.tmx.query.current.models;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MScheduler;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.factory.DealFactory;
import cms.tmx.entity.notice.ExecutionReport;
import cms.tmx.entity.trade.CcsDeal;
import cms.tmx.entity.trade.CtpDeal;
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
 */
@Creatable
@Singleton
public class DealQueryModel<T extends Deal> extends MxModel {

    private static final Logger logger = LogManager.getLogger(DealQueryModel.class);

    /**
     * Filled only through getQuery, one DealMng per FundAccount, and used here only by fullQuery.
     */
    protected Map<FundAccount, DealMng> mapQuery = new HashMap<>();

    protected MxList<T> list = new MxList<>();

    /**
     * Protected, unlike in DealModel; until it is set, the report overload of careReport rejects
     * every push and fullQuery matches no account.
     */
    protected String marketGroup;

    @Inject
    protected IFundAccountService serviceFundAcc;

    @Inject
    protected MObjFactory of;

    @Inject
    protected MEventService es;

    @Inject
    protected MScheduler sdFullQuery;

    /**
     * Paces the deferred super.changed calls made by the overridden changed, with the interval set
     * in init.
     */
    @Inject
    protected MScheduler sdPushChange;

    @Inject
    protected QueryModel queryModel;

    private static final int FULL_QUERY_INTERVAL = 3000;

    private static final int FULL_PUSH_CHANGE_INTERVAL = 1000;
    
    

    @Inject
    protected DealFactory fDeal;

    // 待更新集合
    protected CopyOnWriteArraySet<String> dirtySet = new CopyOnWriteArraySet<>();

    protected ReentrantLock dirtyLock = new ReentrantLock();

    public DealQueryModel() {
    }

    @PostConstruct
    public void init() {
        // 设置推送频率
        sdFullQuery.setInterval(FULL_QUERY_INTERVAL);
        sdPushChange.setInterval(FULL_PUSH_CHANGE_INTERVAL);
        // 订阅服务器推送
        es.subscribe(MxTopic.TOPIC_SERVER_SUB, event -> onPush(event));
        // 订阅requery事件
        es.subscribe(MxTopic.REQUERY_DATA, event -> query());
    }

    /**
     * 全量查询
     */
    public void query() {
        // Same wrapper as in DealModel: both exception kinds are logged, so a failed full query
        // never escapes the scheduled task.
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
     * 全量查询
     */
    protected void fullQuery() throws MException {
        ObservableList<FundAccount> accList = serviceFundAcc.getFundAccountList();
        List<FundAccount> accs = new ArrayList<>(accList);
        List<FundAccount> filteredAccs = accs.stream().filter(item -> item.getMarketGrp().equals(marketGroup))
                .collect(Collectors.toList());
        // querying is declared further down as a volatile field; it is set here and cleared in
        // finally, so isQuerying never stays true after a failure.
        querying = true;
        try {
            List<Deal> listDeal = new LinkedList<>();
            for (FundAccount acc : filteredAccs) {
                DealMng query = getQuery(acc);
                // A failing account is logged and skipped, so the remaining accounts still reach
                // updateList.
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
     * 成交推送回调，直接将推送的成交更新到列表
     * 
     * @param event
     */
    protected void onPush(MEvent event) {
        // Only ExecutionReport pushes that pass careReport and carry an execution go on; other
        // push kinds are ignored by this model.
        if (!(event.getObj() instanceof ExecutionReport))
            return;
        ExecutionReport report = ExecutionReport.class.cast(event.getObj());
        if (!careReport(report.getReport()))
            return;
        if (!report.getReport().hasExecution())
            return;

        POrderService.Execution execution = report.getReport().getExecution();
        // hasExecution was true but the getter gave null; the order id is logged and the push is
        // dropped.
        if (execution == null) {
            logger.error("\u63a8\u9001\u6210\u4ea4\u4fe1\u606f\u4e3a\u7a7a, orderId: " + report.getReport().getOrderId());
            return;
        }
        // 创建成交信息
        @SuppressWarnings("unchecked")
        T deal = (T) fDeal.create(execution);
        // 回调后置更新
        updateDeal(deal);
        // 更新成交信息(无需查询)
        list.updatePart(deal);
        // The list is updated at once, but listeners hear about it only when sdPushChange runs the
        // scheduled super.changed.
        changed();

    }

    /**
     * 关注的报单推送
     * 
     * @param report
     * @return
     */
    protected boolean careReport(PMessage.ExecutionReport report) {
        // Rejects reports without an execution before reading the instrument, then keeps only
        // those whose market maps to this model's group.
        if (!report.hasExecution())
            return false;
        String market = report.getInstrument().getMarket();
        // 只观注目标市场
        String marketGroup = MarketUtils.getMarketGroup(market);
        if (!marketGroup.equals(this.marketGroup)) {
            return false;
        }
        return true;
    }

    /**
     * 成交信息后置更新
     * 
     * @param deal
     */
    protected void updateDeal(Deal deal) {
        // CTP详细信息
        if (deal instanceof CtpDeal) {
            // A CtpDeal gets QueryModel.afterUpdate; a CcsDeal gets afterUpdate and then
            // getDealPrice; any other Deal subtype passes through unchanged.
            CtpDeal ctp = CtpDeal.class.cast(deal);
            queryModel.afterUpdate(ctp);
        }
        // 融资融券详细信息
        else if (deal instanceof CcsDeal) {
            CcsDeal ccs = CcsDeal.class.cast(deal);
            queryModel.afterUpdate(ccs);
            queryModel.getDealPrice(ccs);
        }

    }

    /**
     * 根据金额账号获取到一个查询句柄
     * 
     * @param acc
     * @return
     */

    public synchronized DealMng getQuery(FundAccount acc) {
        // Synchronized check-then-create, so each account gets exactly one DealMng even when
        // callers race.
        System.out.println("DealModel    |  " + Thread.currentThread().getName());
        if (mapQuery.containsKey(acc)) {
            return mapQuery.get(acc);
        }
        DealMng query = of.create(DealMng.class);
        query.setAccount(acc);
        mapQuery.put(acc, query);
        return query;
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
            return false;
        }
        // 判断报单类型 成交
        if (type.equals("70")) {

            return true;
        }
        // Returns true only when the group matches and the type string is exactly "70".
        return false;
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
     * 增量更新 针对推送事件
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

    private volatile boolean querying = false;

    public boolean isQuerying() {
        return querying;
    }

    @Override
    public void changed() {
        // Every notification in this class, including those from updateList, updateDirty and
        // onPush, is sent through sdPushChange instead of going straight to MxModel.
        sdPushChange.schedule(e -> super.changed());
    }
}
