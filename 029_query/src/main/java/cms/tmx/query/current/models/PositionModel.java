/*
 * Keeps the position list for one market group and the per-fund-account PositionMng objects that
 * query it. A full query, run on the three-second scheduler, asks every account's PositionMng for
 * its positions and passes them to update. Pushed execution and trade capture reports and
 * pre-frozen position events become identity-only positions that are queued on the matching
 * account's PositionMng, adding a standard-bond twin in the CCS group. Each queued push then
 * schedules a spec query on the one-second scheduler, which collects dirty positions through
 * markDirty and passes them to updateDirty. In this class update and updateDirty only signal a
 * change, and the position and can-sell lookups return null or 0.
 */
package cms.tmx.query.current.models;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MScheduler;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.datatype.message.PPostTrade;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.data.RepoRefItem;
import cms.tmx.entity.factory.PositionFactory;
import cms.tmx.entity.notice.ExecutionReport;
import cms.tmx.entity.notice.TradeCaptureReport;
import cms.tmx.entity.trade.PledgeInfo;
import cms.tmx.entity.trade.Position;
import cms.tmx.entity.trade.PreFrozenPositions;
import cms.tmx.javafx.MxListDirty;
import cms.tmx.javafx.MxModel;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.query.current.mng.PositionMng;
import cms.tmx.query.utils.QueryModel;
import cms.tmx.query.utils.QueryUtils;
import cms.tmx.utils.MarketUtils;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IMarketDataMng;
import cmx.tmx.data.IRefDataMng;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 获取对应资产帐户的股份信息
 */
@Creatable
@Singleton
public class PositionModel<T extends Position> extends MxModel {
    private static final Logger logger = LogManager.getLogger(PositionModel.class);

    /**
     * 市场组
     */
    protected String marketGroup;

    /**
     * Copied into each PositionMng only when getQuery creates it, so changing it later does not
     * reach PositionMng objects already cached.
     */
    private int setType;

    /**
     * Also copied at creation in getQuery, but fullQuery sets it again on every account's
     * PositionMng at each full run.
     */
    private String positionType;

    /**
     * 是否通过pro绑定数据变化
     */
    protected BooleanProperty mapChangePro = new SimpleBooleanProperty(true);

    /**
     * Filled on the first getPledgeCode call and never refreshed afterwards.
     */
    private Set<String> pledgeSet;

    /**
     * 每个资产帐户对应的持仓
     */
    protected MxListDirty<T> list = new MxListDirty<T>();
    /**
     * 每个资产帐户对应的Query
     */
    private Map<FundAccount, PositionMng> mapQuery = new ConcurrentHashMap<>();

    @Inject
    protected MEventService es;

    @Inject
    protected IFundAccountService fundMng;

    @Inject
    protected QueryModel queryModel;

    @Inject
    protected IRefDataMng refMng;

    @Inject
    protected IMarketDataMng marketMng;

    @Inject
    protected MObjFactory of;

    /**
     * 全量查询Scheduler
     */
    @Inject
    protected MScheduler sdFullQuery;
    /**
     * 指定查询Scheduler
     */
    @Inject
    protected MScheduler sdSpecQuery;

    @Inject
    protected CcsAccountMap accntMap;
    /**
     * 全量查询间隔 3s
     */
    protected static final int FULL_QUERY_INTERVAL = 3000;
    /**
     * 指定查询间隔 1s
     */
    protected static final int SPEC_QUERY_INTERVAL = 1000;
    /**
     * 是否在查询中
     */
    protected volatile boolean querying = false;

    @Inject
    protected PositionFactory fPos;

    public ObservableList<T> getList() {
        return list.getList();
    }

    @PostConstruct
    public void init() {
        // Full queries run at most every 3000 ms and spec queries every 1000 ms; the three
        // subscriptions route server pushes, pre-frozen positions and requery requests into this
        // model.
        sdFullQuery.setInterval(FULL_QUERY_INTERVAL);
        sdSpecQuery.setInterval(SPEC_QUERY_INTERVAL);
        es.subscribe(MxTopic.TOPIC_SERVER_SUB, event -> onPush(event));
        es.subscribe(MxTopic.PRE_FROZEN_POSITION, event -> updatePreFrzPosition(event));
        es.subscribe(MxTopic.REQUERY_DATA, event -> query());
    }

    protected void updatePreFrzPosition(MEvent event) {
        Object obj = event.getObj();
        // Events carrying any other object are ignored.
        if (!(obj instanceof PreFrozenPositions)) {
            return;
        }
        PreFrozenPositions positions = PreFrozenPositions.class.cast(obj);
        // Each pre-frozen position goes through the same path as a pushed report.
        for (Position pos : positions.getPositionsToUpdate()) {
            updatePosition(pos);
        }
    }

    public void query() {
        // Failures are logged and not rethrown, so the scheduled task ends without an exception.
        sdFullQuery.schedule(event -> {
            try {
                fullQuery();
            } catch (MException e) {
                logger.error("full query position failed", e);
            } catch (Exception ee) {
                logger.error("full query position failed", ee);
            }
        });
    }

    /**
     * 列表为空时全量查询，否则仅通知变化
     */
    public void initQuery() {
        if (getList().isEmpty())
            query();
        else
            changed();
    }

    /**
     * 初始化定时查询
     */
    private void scheduleSpecQuery() {
        sdSpecQuery.schedule(event -> {
            try {
                specQuery();
            } catch (MException e) {
                logger.error("spec query position failed", e);
            } catch (Exception ee) {
                logger.error("spec query position failed", ee);
            }
        });
    }

    /**
     * 有推送或者notice查询需要更新的持仓
     *
     * @throws MException
     */
    private void specQuery() throws MException {
        // getQuery creates a PositionMng for any account that has none yet; each one's dirty
        // positions are gathered, and markDirty is passed so matching list entries get flagged.
        List<Position> listSrc = new LinkedList<>();
        List<FundAccount> fundList = fundMng.getFundAccountList(marketGroup);
        for (FundAccount fund : fundList) {
            PositionMng query = this.getQuery(fund);
            listSrc.addAll(query.queryDirty(this::markDirty));
        }
        updateDirty(listSrc);
    }

    /**
     * 全量查询
     *
     * @throws MException
     */
    private void fullQuery() throws MException {
        querying = true;
        try {
            List<Position> listSrc = new LinkedList<>();
            List<FundAccount> fundList = fundMng.getFundAccountList(marketGroup);
            for (FundAccount fund : fundList) {
                PositionMng query = this.getQuery(fund);
                query.setPositionType(getPositionType());
                // A failure for one account is logged and the loop goes on, so update still runs
                // with the positions of the accounts that succeeded.
                try {
                    listSrc.addAll(query.query());
                } catch (MException e) {
                    logger.error("query fund account position failed", e);
                }
            }
            update(listSrc);
        } finally {
            querying = false;
        }
    }

    public boolean isQuerying() {
        return querying;
    }

    /**
     * Hook for subclasses; here it only signals a change and ignores the list.
     */
    protected void update(List<Position> listSrc) {
        changed();
    }

    protected void updateDirty(List<Position> listSrc) {
        changed();
    }

    @Override
    public void changed() {
        super.changed();
    }

    /**
     * 是否关注当前回报
     *
     * @return
     */
    protected boolean careReport(ExecutionReport report) {
        // A report counts only if it has a report and an instrument, its instrument market maps to
        // this model's market group, and its type, written as a decimal string, is 48, 52 or 70.
        if (report.getReport() == null || report.getReport().getInstrument() == null)
            return false;
        final String market = report.getReport().getInstrument().getMarket();
        final String marketGroup = MarketUtils.getMarketGroup(market);
        if (!marketGroup.equals(getMarketGrp()))
            return false;
        final String type = Integer.toString(report.getType());
        if (!(type.equals("48") || type.equals("52") || type.equals("70")))
            return false;
        return true;
    }

    /**
     * 标记对应持仓需要重新查询
     *
     * @param pos
     */
    protected void markDirty(Position pos) {
        // Only positions already in the list are flagged; a position queried for a push and not
        // yet in the list marks nothing.
        Position dirty = (Position) list.getListMap().get(pos);
        if (dirty != null) {
            dirty.setDirty(true);
        }
    }

    /**
     * 推送消息
     *
     * @param event
     */
    protected void onPush(MEvent event) {
        // Execution reports pass through careReport first, while trade capture reports below are
        // handled without that filter; both yield a position carrying only identity fields.
        if (event.getObj() instanceof ExecutionReport) {
            ExecutionReport report = ExecutionReport.class.cast(event.getObj());
            if (!careReport(report))
                return;
            PMessage.ExecutionReport pReport = report.getReport();
            String mktGrp = MarketUtils.getMarketGroup(pReport.getInstrument().getMarket());
            Position position = fPos.create(mktGrp);
            position.setExtAccId(pReport.getExtAccntId());
            position.setSecId(pReport.getInstrument().getSecurityId());
            // 外部市场id
            position.getMarket().setRaw(pReport.getInstrument().getMarket());
            position.setExtSecAccId(pReport.getExtSecAccntId());
            position.setMarketGrp(mktGrp);
            position.setTradingDay(pReport.getTradeDate());
            position.setSecType(pReport.getInstrument().getSecurityType());
            updatePosition(position);
        }
        if (event.getObj() instanceof TradeCaptureReport) {
            TradeCaptureReport report = TradeCaptureReport.class.cast(event.getObj());
            PPostTrade.TradeCaptureReport pReport = report.getReport();
            String mktGrp = MarketUtils.getMarketGroup(pReport.getInstrument().getMarket());
            Position position = fPos.create(mktGrp);
            position.setExtAccId(pReport.getExtAccntId());
            position.setSecId(pReport.getInstrument().getSecurityId());
            // 外部市场id
            position.getMarket().setRaw(pReport.getInstrument().getMarket());
            position.setExtSecAccId(pReport.getExtSecAccntId());
            position.setMarketGrp(mktGrp);
            // notice则记录成交日期
            position.setTradingDay(pReport.getOrigTradeDate());
            position.setSecType(pReport.getInstrument().getSecurityType());
            updatePosition(position);
        }
    }

    /**
     * 根据身份标识更新对应的持仓信息
     *
     * @param position
     */
    protected void updatePosition(Position position) {
        // The account is found by external account id and market group. An empty trading day is
        // filled from a CcsFundAccount's trading day.
        FundAccount fundAcc = fundMng.getFundAccount(position.getExtAccId(), position.getMarketGrp());
        PositionMng query = null;
        if (fundAcc != null) {
            if (StringUtils.isEmpty(position.getTradingDay()) && fundAcc instanceof CcsFundAccount) {
                position.setTradingDay(CcsFundAccount.class.cast(fundAcc).getTradingDay());
            }
            query = mapQuery.get(fundAcc);
        }
        // Nothing is queued or scheduled unless getQuery has already created a PositionMng for the
        // account, so pushes for accounts not yet queried are dropped.
        if (query != null) {
            query.addQuery(position);
            // 处理标准券的记录
            Position newPos = this.standardBondOnPush(position);
            if (newPos != null) {
                query.addQuery(newPos);
            }
            scheduleSpecQuery();
        }
    }

    /**
     * 质押券代码转标准券
     *
     * @param pos
     * @return 标准券的position
     */
    private Position standardBondOnPush(Position pos) {
        // Only positions in the CCS group get a standard-bond twin; the ref item is looked up by
        // raw market and security id.
        if (!pos.getMarketGrp().equals("CCS")) {
            return null;
        }
        Position position = null;
        RefItem item = refMng.getItem(pos.getMarket().getRaw(), pos.getSecId());
        // 当前为原始券代码，转标准券
        if (item instanceof RepoRefItem) {
            position = fPos.create("CCS");
            position.update(pos);
            String newSecId = RepoRefItem.class.cast(item).getStdSecId();
            position.setSecId(newSecId);
        } else if ((Object) item instanceof PledgeInfo) {
            position = fPos.create("CCS");
            position.update(pos);
            PledgeInfo pledge = PledgeInfo.class.cast(item);
            String newSecId = pledge.getStdCode();
            position.setSecId(newSecId);
            pos.setSecId(pledge.getSecCode());
        }
        return position;
    }

    /**
     * 获取证券可卖数量
     */
    public double getCanSell(SecAccount account, String code) {
        // Returns 0 in this class.
        return 0;
    }

    /**
     * 获取证券可卖数量
     *
     * @param code
     */
    public double getCanSell(String account, String code) {
        return 0;
    }

    /**
     * 根据证券账户获取拥有的持仓
     *
     * @param account
     * @return
     */
    public T getPosition(SecAccount account, String code) {
        // Returns null in this class.
        return null;
    }

    /**
     * 根据证券账户获取拥有的持仓
     *
     * @param account
     * @return
     */
    public T getPosition(String account, String code) {
        return null;
    }

    protected String getUnit(String secType, String market) {
        return QueryUtils.getUnit(secType, market);
    }

    /**
     * 获取资产帐户对应的查询类
     *
     * @param fund
     * @return
     */
    public PositionMng getQuery(FundAccount fund) {
        // A cached PositionMng is reused; otherwise a new one is created with the fund, position
        // type and set type, and stored for later pushes and queries.
        if (mapQuery.containsKey(fund)) {
            return mapQuery.get(fund);
        }
        PositionMng posiMng = of.create(PositionMng.class);
        posiMng.setFund(fund);
        posiMng.setPositionType(positionType);
        posiMng.setSetType(setType);
        mapQuery.put(fund, posiMng);
        return posiMng;
    }

    public String getMarketGrp() {
        return marketGroup;
    }

    /**
     * 设置市场组名称
     *
     * @param marketGrp
     */
    public void setMarketGrp(String marketGrp) {
        this.marketGroup = marketGrp;
    }

    public int getSetType() {
        return setType;
    }

    public void setSetType(int setType) {
        this.setType = setType;
    }

    public String getPositionType() {
        return positionType;
    }

    public void setPositionType(String positionType) {
        this.positionType = positionType;
    }

    /**
     * 通过行情获取最新价格
     *
     * @param secId
     * @return
     * @throws MException
     */
    public double getNewPrice(String secType, String market, String secId) throws MException {
        // Uses the first buy price level if it is positive, then the latest price if positive,
        // otherwise the close price. Buy 0 and latest 10.5 give 10.5; buy 0, latest 0 and close
        // 10.2 give 10.2. A result that is not positive throws, so a zero close raises the no-quote error.
        RefItem refItem = refMng.getItem(secType, market, secId);
        if (refItem == null) {
            throw new MException(999997, "no ref item " + secId);
        }
        // Both missing-data cases throw with code 999997, the same code as the no-quote case
        // below.
        MarketItem marketItem = marketMng.getInfo(refItem);
        if (marketItem == null) {
            throw new MException(999997, "no market item " + secId);
        }
        double price = marketItem.getBuyPrice(0);
        if (price <= 0) {
            if (marketItem.getNowPrice() > 0D) {
                price = marketItem.getNowPrice();
            } else {
                price = marketItem.getClosePrice();
            }
        }
        if (price <= 0) {
            throw new MException(999997, "该代码无行情 ");
        }
        return price;
    }

    public Set<String> getInvestorSecIds() {
        return accntMap.getInvestorSecIds();
    }

    public Set<SecAccount> getSecAccounts() {
        // Copies the CCS security accounts into a new set, so the caller can change the result
        // without touching the map; equal accounts collapse to one.
        Set<SecAccount> hashSet = new HashSet<>();
        hashSet.addAll(accntMap.getCcsSecAccountMap().values());
        return hashSet;
    }

    public Set<String> getPledgeCode() {
        if (pledgeSet == null) {
            pledgeSet = new HashSet<>();
            // All "PLEDGE" ref items are read as PledgeInfo and only their standard codes are
            // kept.
            @SuppressWarnings("unchecked")
            List<RefItem> list = (List) refMng.getItems(new String[]{"PLEDGE"});
            for (RefItem item : list) {
                PledgeInfo info = (PledgeInfo) (Object) item;
                pledgeSet.add(info.getStdCode());
            }
        }
        return pledgeSet;
    }

    /**
     * 获取存在于map中的股份信息
     *
     * @param account
     * @param code
     * @return
     */
    public T getPositionInMap(SecAccount account, String code) {
        return null;
    }

    public BooleanProperty mapChangeProProperty() {
        return mapChangePro;
    }

    protected void mapChange() {
        // Flips the value so that bound listeners see a change on every call, whatever the current
        // value.
        mapChangeProProperty().set(!mapChangeProProperty().get());
    }

    public boolean isMapChangePro() {
        return mapChangeProProperty().get();
    }

    public void setMapChangePro(boolean mapChangePro) {
        // Setting the value it already holds fires no change event, unlike mapChange.
        this.mapChangeProProperty().set(mapChangePro);
    }
}
