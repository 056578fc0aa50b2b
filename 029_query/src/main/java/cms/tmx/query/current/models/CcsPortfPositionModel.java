/*
 * Keeps the CCS bond position list for portfolio sub-accounts. A scheduled full query walks every
 * portfolio's sub fund accounts, while execution-report and pre-frozen pushes queue single
 * positions on a cached per-account query manager and trigger a shorter-interval dirty query. Both
 * paths keep only XSHG and XSHE positions, stamp portfolio id and name, then merge into the shared
 * list; an invalidation listener rebuilds a keyed lookup map, which getPosition prefers over a
 * linear scan. Yield, percent and capitalization are recomputed in queryAndGetNewPrice, which
 * skips the market lookup on the pass right after a merge via the firstQuery flag; close actions
 * publish positions as sell events or sell basket items.
 */
package cms.tmx.query.current.models;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.mng.IPortfolioApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.data.utils.Gears;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.datatype.proto.portfolio.PPortfolio;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.CcsSubSecAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.data.RepoRefItem;
import cms.tmx.entity.notice.ExecutionReport;
import cms.tmx.entity.trade.CcsPortfPosition;
import cms.tmx.entity.trade.Position;
import cms.tmx.entity.trade.PreFrozenPositions;
import cms.tmx.entity.trade.basket.BasketItem;
import cms.tmx.entity.trade.basket.BasketSubmitResult;
import cms.tmx.entity.trade.basket.BasketTradeItem;
import cms.tmx.query.current.mng.CcsPortfPositionMng;
import cms.tmx.query.current.mng.PositionMng;
import cms.tmx.query.utils.QueryUtils;
import cms.tmx.utils.MarketUtils;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

@Creatable
@Singleton
public class CcsPortfPositionModel extends PositionModel<CcsPortfPosition> {
    private static final Logger logger = LogManager.getLogger(CcsPortfPositionModel.class);
    @Inject
    private IRefDataMng refMng;
    @Inject
    private PortfolioAccountModel portFolioModel;
    @Inject
    private IPortfolioApi portFolioApi;
    @Inject
    private IBaseApi iba;
    /**
     * Portfolio id to portfolio cache used only to resolve display names; filled in bulk by
     * fullQuery and on demand by getPortfolioNameById.
     */
    private Map<String, PPortfolio.Portfolio> portFolioMap = new HashMap<>();
    /**
     * One query manager per fund account, created lazily by getQuery; push handling only reaches
     * accounts already present here, so a push for an account no full or spec query has visited
     * yet is not queued.
     */
    private Map<FundAccount, PositionMng> mapQuery = new ConcurrentHashMap<>();

    /**
     * Lookup map keyed by CcsPortfPosition.unique(), rebuilt by lst; null until the first rebuild.
     */
    private Map<String, CcsPortfPosition> ccsPfPstMap;

    /**
     * One-shot flag: set by updatePosition so the following queryAndGetNewPrice call skips market
     * requests and price refresh, then cleared at the end of that call.
     */
    private boolean firstQuery;

    @Override
    @PostConstruct
    public void init() {
        // These values are copied onto every query manager by getQuery, so they must be set before
        // the first query runs.
        setMarketGrp("CCS");
        setPositionType("BOND");
        setSetType(1);
        // Full refresh runs on a longer interval than the push-driven spec refresh.
        sdFullQuery.setInterval(3000);
        sdSpecQuery.setInterval(1000);
        es.subscribe(MxTopic.TOPIC_SERVER_SUB, this::onPush);
        es.subscribe(MxTopic.PRE_FROZEN_POSITION, this::updatePreFrzPosition);

        // The weak wrapper does not keep lst alive on its own; the lst field holds the strong
        // reference, so the listener lives as long as this model.
        changed.addListener(new WeakInvalidationListener(lst));
    }

    @Inject
    private EPartService eps;
    @Inject
    private ScheduledExecutorService executorService;

    private static final int DEFAULT_SECONDS = 5;

    /**
     * Part ids whose visibility gates queryNewPrice.
     */
    private static final List<String> parts = Arrays.asList(
        "cms.tmx.instructions.part.portfolio.position.query",
        "cms.tmx.instructions.part.portfolio.basket.position.query",
        "cms.tmx.instructions.part.portfolio.repo.position.query",
        "cms.tmx.instructions.part.portfolio.hkwolun.position.query"
    );

    /**
     * Refreshes market prices for the whole list only when at least one of these parts is visible,
     * stopping at the first visible one; any failure is logged and not rethrown.
     */
    public void queryNewPrice() {
        try {
            boolean isVisible = false;
            for (String partId : parts) {
                MPart findPart = eps.findPart(partId);
                if (findPart != null && eps.isPartVisible(findPart)) {
                    isVisible = true;
                    logger.info(partId + "可见");
                    break;
                }
            }

            if (isVisible) {
                queryAndGetNewPrice(getList());
            } else {
                logger.info("无投组持仓页面可见");
            }
        } catch (Exception e) {
            logger.error("持仓轮询最新价失败", e);
        }
    }

    /**
     * On each invalidation, rebuilds the map from the current list; when two positions share a
     * unique key the first one in list order is kept, then mapChange is called.
     */
    private InvalidationListener lst = ob -> {
        // 初始化资金账号持仓表
        ccsPfPstMap = getList().stream().collect(Collectors.toMap(CcsPortfPosition::unique,
            p -> p,
            (oldValue,
                newValue) -> oldValue));
        mapChange();
    };
    @Inject
    protected PortfolioAccountModel portfolioAccountModel;

    private Map<String, CcsPortfPosition> getMap() {
        return ccsPfPstMap;
    }

    /**
     * Full-refresh merge: filters and prices the raw positions, then hands them to list.update and
     * signals change.
     */
    @Override
    protected void update(List<Position> listSrc) {
        List<CcsPortfPosition> listPosition = updatePosition(listSrc);
        list.update(listPosition);
        changed();
    }

    /**
     * Ignores events whose payload is not PreFrozenPositions; each sub position to update is
     * queued the same way as an execution push.
     */
    @Override
    protected void updatePreFrzPosition(MEvent event) {
        Object obj = event.getObj();
        if (!(obj instanceof PreFrozenPositions)) {
            return;
        }
        PreFrozenPositions positions = PreFrozenPositions.class.cast(obj);
        for (CcsPortfPosition pos : positions.getSubPositionsToUpdate()) {
            updateSubPosition(pos);
        }
    }

    /**
     * Keeps only CcsPortfPosition instances in XSHG or XSHE, so positions in any other market,
     * including SHSC and SZSC, are dropped from this model's list. Each kept position gets its
     * price and post-update handling from queryModel.
     */
    protected List<CcsPortfPosition> updatePosition(List<Position> listSrc) {
        List<CcsPortfPosition> listPosition = new LinkedList<>();
        for (Position position : listSrc) {
            if (!"XSHG".equals(position.getMarket().getRaw())
                && !"XSHE".equals(position.getMarket().getRaw())) {
                continue;
            }
            if (!(position instanceof CcsPortfPosition)) {
                continue;
            }

            CcsPortfPosition posi = CcsPortfPosition.class.cast(position);
            queryModel.getPositionPrice(posi);
            queryModel.afterUpdate(posi);
            listPosition.add(posi);
        }
        // Prices were just set by queryModel, so the derived-field pass below must not refetch
        // market prices.
        firstQuery = true;
        queryAndGetNewPrice(listPosition);
        return listPosition;
    }

    /**
     * Same as update but merges through updateDirty, used by the push-driven spec query.
     */
    @Override
    protected void updateDirty(List<Position> listSrc) {
        List<CcsPortfPosition> listPosition = updatePosition(listSrc);
        list.updateDirty(listPosition);
        changed();
    }

    /**
     * Publishes a single-position close request; the returned event is the one sent, so the caller
     * can read whatever the handlers put into it.
     */
    public MEvent close(CcsPortfPosition pos) {
        List<CcsPortfPosition> list = new LinkedList<>();
        list.add(pos);
        return clear(list);
    }

    private MEvent clear(List<CcsPortfPosition> listClear) {
        MEvent eCall = new MEvent();
        eCall.setObj(listClear);
        es.sendEvent(MxTopic.TRADE_CLOSE_POSITION, eCall);
        return eCall;
    }

    /**
     * 持仓追加到篮子
     */
    public BasketSubmitResult clearAll(List<CcsPortfPosition> listClear) {
        // Each position becomes a sell item priced at its latest price for its whole can-sell
        // volume; positions with no reference item, no market info or a non-positive latest price
        // are skipped and counted. Example: 5 positions with 2 skipped send 3 items, and 2 is
        // added to the result's failed count.
        List<BasketTradeItem> tradeItems = new ArrayList<>();
        int noRefCount = 0;
        for (CcsPortfPosition po : listClear) {
            // 获取市场代码
            String market = po.getMarket().getRaw();
            // 证券ID
            String securityId = po.getSecId();
            // 投组ID
            String portfolio = po.getPortfolioId();
            RefItem refItem = null;
            // Positions in SHSC or SZSC look up reference data with the security type suffixed by
            // the market, e.g. type T in SHSC becomes TSHSC; other markets use the bare type.
            if ("SHSC".equals(po.getMarket().getRaw()) || "SZSC".equals(
                    po.getMarket().getRaw())) {
                refItem = refMng.getItem(po.getSecType() + market, market, securityId);
            } else {
                refItem = refMng.getItem(po.getSecType(), market, securityId);
            }
            if (refItem == null || marketMng.getInfo(refItem) == null || po.getNewPrice() <= 0) {
                noRefCount++;
                logger.error("清仓 no ref item " + securityId);
                continue;
            }
            BasketTradeItem item = new BasketTradeItem();
            BasketItem bi = new BasketItem();
            bi.setSecurityId(securityId);
            bi.setSecurityName(refItem.getName());
            bi.getMarket().setRaw(market);
            bi.setSecurityType(refItem.getType());
            bi.setRefItem(refItem);
            item.setItem(bi);
            // 清仓委托方向设置为卖出
            item.getBsTrade().setRaw("50");
            item.setSellPrice(po.getNewPrice());
            item.setSellCount(po.getCanVol());
            item.setTargetCount(po.getCanVol());
            portfolioAccountModel.getPortfolio(portfolio, "CCS");
            // 获得关联的子账户
            CcsSubFundAccount subAccount = portfolioAccountModel.getSubFundAccountById(po.getSubAccntId());
            // 获得关联的子证券账户
            CcsSubSecAccount subSecAccount = portfolioAccountModel.getSubSecAccountByIdAndMarket(po.getSubSecAccntId(),
                    po.getMarket().getRaw());
            // 设置子账户
            item.setAcc(subAccount);
            // 设置子证券账户
            item.setSecAcc(subSecAccount);
            tradeItems.add(item);
        }
        // The result is read from the same event under clear.basket after sendEvent returns, so a
        // handler must have stored it there by then; the skipped count is then added to its
        // failures.
        MEvent eCall = new MEvent();
        eCall.put("isPortfolio", true);
        eCall.setObj(tradeItems);
        es.sendEvent(MxTopic.TRADE_CLOSE_BASKET_POSITION, eCall);
        BasketSubmitResult result = eCall.get("clear.basket", BasketSubmitResult.class);
        if (noRefCount > 0) {
            result.getFailedTimes().getAndAdd(noRefCount);
        }
        return result;
    }

    /**
     * Turns an execution report into a skeleton position carrying only identity fields (sub
     * accounts, security, market, market group, external ids, trading day, type) and queues it for
     * a targeted refresh; reports failing careReport or lacking either sub account id are ignored.
     */
    @Override
    protected void onPush(MEvent event) {
        if (!(event.getObj() instanceof ExecutionReport)) {
            return;
        }
        ExecutionReport report = ExecutionReport.class.cast(event.getObj());
        if (!careReport(report)) {
            return;
        }
        PMessage.ExecutionReport pReport = report.getReport();
        if (!carePortfolio(pReport)) {
            return;
        }
        CcsPortfPosition ccsPortfolioPost = fPos.createCcsPortfolio();
        ccsPortfolioPost.setSubAccntId(pReport.getSubAccntId());
        ccsPortfolioPost.setSubSecAccntId(pReport.getSubSecAccntId());
        ccsPortfolioPost.setSecId(pReport.getInstrument().getSecurityId());
        ccsPortfolioPost.getMarket().setRaw(pReport.getInstrument().getMarket());
        // 根据市场代码获取市场组
        String marketGrp = MarketUtils.getMarketGroup(pReport.getInstrument().getMarket());
        ccsPortfolioPost.setMarketGrp(marketGrp);
        ccsPortfolioPost.setExtAccId(pReport.getExtAccntId());
        ccsPortfolioPost.setExtSecAccId(pReport.getExtSecAccntId());
        ccsPortfolioPost.setTradingDay(pReport.getTradeDate());
        ccsPortfolioPost.setSecType(pReport.getInstrument().getSecurityType());

        updateSubPosition(ccsPortfolioPost);
    }

    /**
     * Looks up the sub fund account and fills an empty trading day from it. The position is queued
     * only when that account already has a cached query manager; otherwise nothing is queued and
     * no spec query is scheduled.
     */
    private void updateSubPosition(CcsPortfPosition ccsPortfolioPost) {
        CcsSubFundAccount fundAcc = portFolioModel.getSubFundAccountById(ccsPortfolioPost.getSubAccntId());

        PositionMng query = null;
        if (fundAcc != null) {
            // 补充交易日到持仓中
            if (StringUtils.isEmpty(ccsPortfolioPost.getTradingDay())) {
                ccsPortfolioPost.setTradingDay(fundAcc.getTradingDay());
            }
            query = mapQuery.get(fundAcc);
        }

        if (query != null) {
            query.addQuery(ccsPortfolioPost);

            // 国债逆回购时同时刷新其标准券持仓
            CcsPortfPosition newPos;
            // For a reverse repo, its standard bond position is queued too, so both are
            // refreshed in the same spec query.
            if ((newPos = standardBondOnPush(ccsPortfolioPost)) != null) {
                query.addQuery(newPos);
            }

            scheduleSpecQuery();
        }
    }

    /**
     * Runs specQuery on the spec scheduler; an MException is logged rather than rethrown.
     */
    private void scheduleSpecQuery() {
        sdSpecQuery.schedule(event -> {
            try {
                specQuery();
            } catch (MException e) {
                logger.error("full query failed", e);
            }
        });
    }

    /**
     * For every sub fund account, asks its query manager (creating one if needed) for dirty
     * positions, marking them via markDirty, stamps portfolio id and name, and merges the batch
     * with updateDirty. An MException from any account aborts the whole pass before updateDirty.
     */
    private void specQuery() throws MException {
        List<Position> listSrc = new LinkedList<>();
        List<CcsSubFundAccount> fundList = portFolioModel.getFundAccounts();
        for (CcsSubFundAccount fund : fundList) {
            PositionMng query = getQuery(fund);
            query.queryDirty(this::markDirty).forEach(post -> {
                if (post instanceof CcsPortfPosition) {
                    CcsPortfPosition portPost = CcsPortfPosition.class.cast(post);
                    portPost.setPortfolioId(fund.getPortfolioId());
                    portPost.setPortfolioName(getPortfolioNameById(fund.getPortfolioId()));
                    listSrc.add(portPost);
                }
            });
        }
        updateDirty(listSrc);
    }

    // 将国债逆回购的标准券补充到持仓中
    private CcsPortfPosition standardBondOnPush(CcsPortfPosition pos) {
        // Only CCS market group positions are considered; the reference item is fetched by market
        // and security id alone, and only a RepoRefItem yields a copy of the position with its
        // security id replaced by the repo's standard bond id.
        if (!pos.getMarketGrp().equals("CCS")) {
            return null;
        }
        RefItem item = refMng.getItem(pos.getMarket().getRaw(), pos.getSecId());

        if (item instanceof RepoRefItem) {
            CcsPortfPosition position = fPos.createCcsPortfolio();
            position.update(pos);
            String newSecId = RepoRefItem.class.cast(item).getStdSecId();
            position.setSecId(newSecId);
            return position;
        }
        return null;
    }

    /**
     * Schedules fullQuery on the full-query scheduler; errors are logged.
     */
    @Override
    public void query() {
        sdFullQuery.schedule(event -> {
            try {
                fullQuery();
            } catch (MException e) {
                logger.error("full query failed", e);
            }
        });
    }

    private void fullQuery() throws MException {
        // 缓存投组信息(展示中文名称用)
        try {
            // A failure here only leaves the name cache stale; the position query below still runs
            // and getPortfolioNameById retries per id.
            List<String> portfolioIds = portFolioApi.getPortfolioIdsByPost(iba.getPostId());
            portFolioApi.getPortfoliosByIds(portfolioIds)
                        .forEach(portfolio -> portFolioMap.put(portfolio.getPortfolio().getPortfolioId(),
                            portfolio.getPortfolio()));
        } catch (MException e) {
            logger.error("缓存投组信息(展示中文名称用)失败" + e.getMessage());
        }

        List<Position> listSrc = new LinkedList<>();
        portFolioModel.getPortfolios().forEach(portfolio -> {
            // Portfolios with no cached fund account map are logged and skipped.
            if (portFolioModel.getMap(portfolio) == null) {
                logger.error("获取投组缓存的资金账号列表为空，投组id为:" + portfolio.getId());
                return;
            }
            Set<CcsFundAccount> fundList = portFolioModel.getMap(portfolio).keySet();
            if (fundList == null) {
                logger.error(portfolio + "");
            }
            for (CcsFundAccount fund : fundList) {
                // Only sub fund accounts are queried; other CcsFundAccount entries in the map are
                // ignored.
                if (!(fund instanceof CcsSubFundAccount)) {
                    continue;
                }
                CcsSubFundAccount ccsSubFund = CcsSubFundAccount.class.cast(fund);

                PositionMng query = getQuery(ccsSubFund);
                // Errors are caught per account so one failing account does not drop the positions
                // already gathered from others.
                try {
                    query.query().forEach(post -> {
                        if (post instanceof CcsPortfPosition) {
                            CcsPortfPosition portPost = CcsPortfPosition.class.cast(post);
                            portPost.setPortfolioId(ccsSubFund.getPortfolioId());
                            portPost.setPortfolioName(getPortfolioNameById(ccsSubFund.getPortfolioId()));
                            listSrc.add(portPost);
                        }
                    });
                } catch (MException | Exception e) {
                    logger.error("query fund account position failed", e);
                }
            }
        });
        // update runs even when every account failed, with whatever was collected, possibly an
        // empty list.
        update(listSrc);
    }

    @Override
    public Set<String> getInvestorSecIds() {
        return portFolioModel.getInvestorSecIds();
    }

    /**
     * Direct query with a fresh manager that is not cached in mapQuery; only positions with total
     * volume above zero are returned, and an MException yields the list collected before the
     * failure.
     */
    public List<CcsPortfPosition> getPositionByFund(
            String subFund,
            String subSec,
            String mktGrp) {
        List<CcsPortfPosition> listSrc = new LinkedList<>();
        try {
            CcsPortfPositionMng posiMng = of.create(CcsPortfPositionMng.class);
            posiMng.query(subFund, subSec, mktGrp).forEach(post -> {
                if (post instanceof CcsPortfPosition) {
                    CcsPortfPosition portPost = CcsPortfPosition.class.cast(post);
                    if (portPost.getTotalVol() > 0) {
                        listSrc.add(portPost);
                    }
                }
            });
        } catch (MException e) {
            logger.error("query fund account position failed", e);
        }
        return listSrc;
    }

    /**
     * Returns the cached manager for the account or creates one configured with this model's
     * market group, position type and set type; the account object itself gets its market group
     * overwritten.
     */
    private PositionMng getQuery(CcsSubFundAccount fund) {
        if (mapQuery.containsKey(fund)) {
            return mapQuery.get(fund);
        }
        PositionMng posiMng = of.create(CcsPortfPositionMng.class);
        posiMng.setFund(fund);
        fund.setMarketGrp(getMarketGrp());
        posiMng.setPositionType(getPositionType());
        posiMng.setSetType(getSetType());
        mapQuery.put(fund, posiMng);
        return posiMng;
    }

    /**
     * The instanceof check drops null entries; everything else is passed through to list.update.
     */
    protected void portfUpdate(List<CcsPortfPosition> listSrc) {
        List<CcsPortfPosition> listPosition = new LinkedList<>();
        for (CcsPortfPosition position : listSrc) {
            if (position instanceof CcsPortfPosition) {
                listPosition.add(CcsPortfPosition.class.cast(position));
            }
        }
        list.update(listPosition);
        changed();
    }

    /**
     * True only when both the sub account id and sub security account id are non-empty.
     */
    private boolean carePortfolio(PMessage.ExecutionReport pReport) {
        if (!StringUtils.isEmpty(pReport.getSubAccntId()) && !StringUtils.isEmpty(pReport.getSubSecAccntId())) {
            return true;
        }
        return false;
    }

    @Override
    public double getCanSell(SecAccount account,
                             String code) {
        CcsPortfPosition pos = getPosition(account, code);
        if (pos != null) {
            return pos.getCanVol();
        }
        return 0;

    }

    /**
     * Only CcsSubSecAccount accounts can match; any other account type returns null.
     */
    @Override
    public CcsPortfPosition getPosition(SecAccount account,
                                        String code) {

        if (account instanceof CcsSubSecAccount) {
            CcsSubSecAccount subSecAccount = CcsSubSecAccount.class.cast(account);
            return getPosition(subSecAccount.getSubSecAccntId(), code);
        }
        return null;
    }

    /**
     * Before the lookup map is built, or when it is empty, scans the list under its lock for the
     * first position matching sub security account id and security id. Otherwise uses the map with
     * key subSecAccntId + code, e.g. A1 and 600000 give A1600000, which hits only if unique()
     * built the same key.
     */
    @Override
    public CcsPortfPosition getPosition(String subSecAccntId,
                                        String code) {
        CcsPortfPosition item = null;
        if (getMap() == null || getMap().isEmpty()) {
            synchronized (list.getList()) {
                for (CcsPortfPosition pos : getList()) {
                    if (subSecAccntId.equals(pos.getSubSecAccntId()) && code.equals(pos.getSecId())) {
                        item = pos;
                        break;
                    }
                }
                return item;
            }
        } else {
            item = getMap().get(subSecAccntId + code);
            return item;
        }
    }

    /**
     * Map-only variant: returns null until lst has built the map, with no list scan fallback.
     */
    @Override
    public CcsPortfPosition getPositionInMap(SecAccount account,
                                             String code) {
        CcsPortfPosition item = null;
        if (account instanceof CcsSubSecAccount) {
            CcsSubSecAccount subSecAccount = CcsSubSecAccount.class.cast(account);
            synchronized (list.getList()) {
                if (getMap() != null) {
                    item = getMap().get(subSecAccount.getSubSecAccntId() + code);
                }
            }
            return item;
        }
        return null;
    }

    /**
     * Cached lookup; on a miss fetches just this id, and returns an empty string when the
     * portfolio still cannot be resolved.
     */
    private String getPortfolioNameById(String portfolioId) {
        if (!portFolioMap.containsKey(portfolioId)) {
            try {
                portFolioApi.getPortfoliosByIds(Arrays.asList(portfolioId))
                            .forEach(item -> portFolioMap.put(item.getPortfolio().getPortfolioId(), item.getPortfolio()));
            } catch (MException e) {
                logger.error("根据投组id查询投组信息失败" + e.getMessage());
            }
        }
        return portFolioMap.containsKey(portfolioId) ? portFolioMap.get(portfolioId).getPortfolioName() : "";
    }

    /**
     * Requests market data for every position whose reference item resolves, with buy gear 1; no
     * request is sent when none resolve.
     */
    public synchronized void queryMarketItem(List<CcsPortfPosition> posList) {
        List<RefItem> listItem = new LinkedList<>();
        for (CcsPortfPosition t : posList) {
            RefItem item = refMng.getItem(t.getSecType(), t.getMarket().getRaw(), t.getSecId());
            if (item != null) {
                listItem.add(item);
            }
        }
        Gears gears = new Gears();
        gears.setBuy(new int[] { 1 });
        if (!listItem.isEmpty()) {
            marketMng.query(listItem, gears);
        }
    }

    /**
     * Unless firstQuery is set, requests fresh prices with buy gear 0 and copies the now price
     * from market info, falling back to the close price when the now price is 0. Then recomputes
     * yield against buy cost and percent against cost, both in percent with two decimals, and
     * capitalization when the now price is non-zero.
     */
    public synchronized void queryAndGetNewPrice(List<CcsPortfPosition> posList) {
        if (!firstQuery) {
            List<RefItem> listItem = new LinkedList<>();
            for (CcsPortfPosition t : posList) {
                RefItem item = refMng.getItem(t.getSecType(), t.getMarket().getRaw(), t.getSecId());
                if (item != null) {
                    listItem.add(item);
                }
            }
            Gears gears = new Gears();
            gears.setBuy(new int[] { 0 });
            if (!listItem.isEmpty()) {
                marketMng.queryNewPriceIn5Seconds(listItem, gears);
            }
        }

        for (CcsPortfPosition posi : posList) {
            if (!firstQuery) {
                RefItem refItem = refMng.getItem(posi.getSecType(), posi.getMarket().getRaw(), posi.getSecId());
                if (refItem == null) {
                    continue;
                }
                MarketItem marketItem = marketMng.getInfo(refItem);
                if (marketItem != null) {
                    if (marketItem.getNowPrice() == 0) {
                        posi.setNowPrice(marketItem.getClosePrice());
                    } else {
                        posi.setNowPrice(marketItem.getNowPrice());
                    }
                }
            }
            BigDecimal buy = new BigDecimal(posi.getBuyCost());
            // 买入成本
            double buyCost = buy.setScale(4, 4).doubleValue();
            if (buyCost == 0 || "STD_BOND".equals(posi.getSecType())) {
                posi.setYield(0);
            } else {
                // Example: now price 10.5 and buy cost 10 give (10.5 - 10) * 100 / 10 = 5.0.
                double yield = (posi.getNowPrice() - buyCost) * 100 / buyCost;
                // Commas in the two-decimal text from StringUtils.toStr are stripped so
                // Double.parseDouble accepts it.
                posi.setYield(Double.parseDouble(StringUtils.toStr(yield, 2).replaceAll(",", "")));
            }
            BigDecimal b = new BigDecimal(posi.getCost());
            double cost = b.setScale(4, 4).doubleValue();
            if (cost == 0 || "STD_BOND".equals(posi.getSecType())) {
                posi.setPercent(0);
            } else {
                double percent = (posi.getNowPrice() - cost) * 100 / cost;
                posi.setPercent(Double.parseDouble(StringUtils.toStr(percent, 2).replaceAll(",", "")));
            }
            if (posi.getNowPrice() != 0) {
                double capitalization = QueryUtils.calAmountByMarketAndSecType(posi.getMarket().getRaw(),
                        posi.getSecType(),
                        posi.getTotalVol(),
                        posi.getNowPrice());
                // Rounds to four decimals, e.g. 1234.567891 becomes 12345678.91, rounded to
                // 12345679, then 1234.5679.
                posi.setCapitalization(Math.round(capitalization * 10000) / 10000.0);
                posi.updateProfit();
            }

        }
        // Clears the one-shot flag so the next call, such as from queryNewPrice, fetches market
        // prices again.
        firstQuery = false;
    }
}
