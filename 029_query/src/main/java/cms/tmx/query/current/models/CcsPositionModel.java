/*
 * Keeps a singleton list of CcsPosition entries and enriches each one with prices, yields, market
 * value and profit. It also offers lookups by account and code, and sends close-out requests. The
 * base-class update and updateDirty hand raw positions to updatePosition, which prices them at
 * once and then refreshes quotes on the injected executor through queryAndGetNewPrice. Each
 * notification on changed runs the invalidation listener lst, which rebuilds ccsPstMap, the keyed
 * index used by getPosition and getPositionInMap. queryNewPrice re-prices the whole list only
 * while one of the listed workbench parts is visible. Close requests go out as events, and
 * clearAll reads back a BasketSubmitResult placed on its event.
 */
package cms.tmx.query.current.models;

import cms.tmx.core.MEvent;
import cms.tmx.core.MScheduler;
import cms.tmx.data.utils.Gears;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsPosition;
import cms.tmx.entity.trade.Position;
import cms.tmx.entity.trade.basket.BasketItem;
import cms.tmx.entity.trade.basket.BasketSubmitResult;
import cms.tmx.entity.trade.basket.BasketTradeItem;
import cms.tmx.query.utils.QueryUtils;
import cms.tmx.utils.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;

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
public class CcsPositionModel extends PositionModel<CcsPosition> {
    private static final Logger logger = LogManager.getLogger(CcsPositionModel.class);

    /**
     * Index built by lst from getList(), keyed by CcsPosition::unique. It is null until the first
     * change notification after init.
     */
    private Map<String, CcsPosition> ccsPstMap;

    @Inject
    protected MScheduler sdFullQuery;

    private static final int FULL_QUERY_INTERVAL = 3000;

    @Inject
    protected ExecutorService exe;

    // 全量更新序号，较旧的异步写回不再覆盖列表
    protected final AtomicLong fullUpdateSeq = new AtomicLong();

    /**
     * Workbench part ids checked by queryNewPrice. If none of them is found and visible, no quote
     * polling happens.
     */
    private static final List<String> parts = Arrays.asList(
            "cms.tmx.instructions.part.regular.position.query",
            "cms.tmx.instructions.part.shortcut.position.query",
            "cms.tmx.block.part.position",
            "cms.tmx.instructions.part.regular.position.carried.forward.query.zy",
            "cms.tmx.block.part.fixedIncome.position",
            "cms.tmx.bond.part.position",
            "cms.tmx.bond.part.repo.position",
            "cms.tmx.fund.part.position",
            "cms.tmx.fund.part.query.position",
            "cms.tmx.instructions.part.basket.position.query",
            "cms.tmx.stock.part.position",
            "cms.tmx.instructions.part.regular.position.carried.forward.query",
            "cms.tmx.instructions.part.regular.stdbondposition.query");

    @Inject
    private EPartService eps;

    @Override
    @PostConstruct
    public void init() {
        // The full-query scheduler interval is set before super.init() runs. The same applies to
        // the market group, position type and set type below.
        sdFullQuery.setInterval(FULL_QUERY_INTERVAL);

        setMarketGrp("CCS");
        setPositionType("BOND");
        setSetType(1);

        super.init();

        // The listener is registered after super.init(), so ccsPstMap is built on the first
        // changed() that follows initialisation, not during it.
        changed.addListener(lst);
    }

    public void queryNewPrice() {
        try {
            boolean isVisible = false;
            for (String partId : parts) {
                //判断资金账号持仓页面是否可见
                MPart findPart = eps.findPart(partId);
                // findPart can return null for a part that is not in the model, so it is checked
                // before isPartVisible. The first visible part stops the search.
                if (findPart != null && eps.isPartVisible(findPart)) {
                    isVisible = true;
                    logger.info(partId + "可见");
                    break;
                }
            }
            //页面可见才轮询最新价并更新持仓
            if (!isVisible) {
                logger.info("无资金账号持仓页面可见");
                return;
            }

            // Re-prices the live list objects in place. This runs on the caller's thread and holds
            // this model's monitor, because queryAndGetNewPrice is synchronized.
            queryAndGetNewPrice(getList());

        } catch (Exception e) {
            logger.error("持仓轮询最新价失败", e);
        } finally {
            // Runs on every path: when no part is visible, after an exception, and after success.
            // The index is therefore rebuilt and listeners are notified even when nothing was
            // re-priced.
            changed();
        }
    }

    /**
     * Rebuilds the whole index under the list's lock, so no iteration runs against a list being
     * changed. When two positions share a unique key, the merge function keeps the first one.
     * mapChange() is called after the lock is released.
     */
    private InvalidationListener lst = (ob) -> {
        synchronized (getList()) {
            ccsPstMap = getList().stream().collect(Collectors.toMap(CcsPosition::unique, p -> p, (oldValue, newValue) -> oldValue));
        }
        mapChange();
    };

    @Inject
    private CcsAccountMap cssAccountMap;

    private Map<String, CcsPosition> getMap() {
        return ccsPstMap;
    }

    @Override
    protected void update(List<Position> listSrc) {
        List<CcsPosition> listPosition = updatePosition(listSrc, true);
        // updatePosition has already queued its asynchronous price refresh. This list.update
        // therefore stores positions that the executor task may change in place later.
        list.update(listPosition);
        changed();
    }

    public List<CcsPosition> updatePosition(List<Position> listSrc, boolean isAll) {
        // Only positions that pass both the market filter and the CcsPosition type check are
        // collected. An empty input yields an empty list, and an empty list still schedules a
        // task.
        List<CcsPosition> listPosition = new LinkedList<>();
        for (Position position : listSrc) {
            //非沪深市场则跳过
            if (!"XSHG".equals(position.getMarket().getRaw())
                    && !"XSHE".equals(position.getMarket().getRaw())) {
                // Positions whose market raw value is neither XSHG nor XSHE are dropped. They do
                // not reach the returned list or the later price refresh.
                continue;
            }
            if (position instanceof CcsPosition) {
                CcsPosition posi = CcsPosition.class.cast(position);

                //获取最新价, 包括自定义或者chart
                queryModel.getPositionPrice(posi);

                //利润
                queryModel.afterUpdate(posi);

                listPosition.add(posi);

                // Looks up the entry already held in the list for this position. The new object
                // then takes over values from it through updateCalValue. That entry may be null
                // for a position not seen before.
                CcsPosition ccsPosition = list.get(posi);
                posi.updateCalValue(ccsPosition);
            }
        }
        // Runs asynchronously, so the caller's list.update or list.updateDirty happens before
        // this, and the returned positions are changed in place later; only the latest full
        // update writes its list back.
        final long seq = isAll ? fullUpdateSeq.incrementAndGet() : 0;
        // A full update takes a sequence number. For example, calls 1 and 2 get seq 1 and 2. If
        // task 1 finishes pricing after call 2 has already incremented the counter, its check
        // fails and it does not overwrite the newer list. A partial update (seq 0) only notifies.
        exe.execute(() -> {
            if (isAll) {
                queryAndGetNewPrice(listPosition);
                // The lock on fullUpdateSeq makes the compare and the write one step, so two tasks
                // cannot both pass the check and write in the wrong order.
                synchronized (fullUpdateSeq) {
                    if (seq == fullUpdateSeq.get()) {
                        list.update(listPosition);
                    }
                }
            }
            changed();
        });

        return listPosition;
    }

    /**
     * 不更新list
     *
     * @param listSrc
     * @return
     */
    public List<CcsPosition> updateCcsPosition(List<CcsPosition> listSrc) {
        // Unlike updatePosition, there is no market filter and no list write. The positions are
        // priced and returned, and their quotes are refreshed later on the executor.
        List<CcsPosition> listPosition = new LinkedList<>();
        for (Position position : listSrc) {
            if (position instanceof CcsPosition) {
                CcsPosition posi = CcsPosition.class.cast(position);

                //获取最新价, 包括自定义或者chart
                queryModel.getPositionPrice(posi);

                //利润
                queryModel.afterUpdate(posi);

                listPosition.add(posi);
            }
        }
        exe.execute(() -> {
            queryAndGetNewPrice(listPosition);
            changed();
        });
        return listPosition;
    }

    @Override
    protected void updateDirty(List<Position> listSrc) {
        // Passing false means the executor task only calls changed(). The quote refresh of
        // queryAndGetNewPrice is skipped for dirty updates.
        List<CcsPosition> listPosition = updatePosition(listSrc, false);
        list.updateDirty(listPosition);
        changed();
    }

    public MEvent close(CcsPosition pos) {
        List<CcsPosition> list = new LinkedList<>();
        list.add(pos);
        // A single position uses the same close event as a list, wrapped in a one-element list.
        return clear(list);
    }

    private MEvent clear(List<CcsPosition> listClear) {
        MEvent eCall = new MEvent();
        eCall.setObj(listClear);
        // The returned event is the same instance that was sent, so the caller can read anything
        // the handlers attached to it.
        es.sendEvent(MxTopic.TRADE_CLOSE_POSITION, eCall);
        return eCall;
    }

    public BasketSubmitResult clearAll(List<CcsPosition> listClear) {
        List<BasketTradeItem> tradeItems = new ArrayList<>();
        // Counts positions that cannot be sold. The count is added to the failure count of the
        // result once the basket event returns.
        int noRefCount = 0;
        for (CcsPosition po : listClear) {
            String market = po.getMarket().getRaw();
            String securityId = po.getSecId();
            RefItem refItem = null;
            // For these two market codes, the reference lookup key is the security type followed
            // by the market. For example, type T and market SHSC look up "TSHSC". Other markets
            // use the bare type.
            if ("SHSC".equals(po.getMarket().getRaw())
                    || "SZSC".equals(po.getMarket().getRaw())) {
                refItem = refMng.getItem(po.getSecType() + market, market, securityId);
            } else {
                refItem = refMng.getItem(po.getSecType(), market, securityId);
            }
            //取不到refItem或mget 或最新价<=0不可平仓
            if (refItem == null || marketMng.getInfo(refItem) == null || po.getNewPrice() <= 0) {
                // A position is skipped when it has no reference item, no market info for it, or a
                // latest price of 0 or below. It is counted as failed and builds no trade item.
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
            item.getBsTrade().setRaw("50"); // 卖出
            item.setSellPrice(po.getNewPrice());
            // Both the sell count and the target count take the position's sellable volume, so the
            // basket item sells the whole available amount at the latest price.
            item.setSellCount(po.getCanVol());
            item.setTargetCount(po.getCanVol());
            // The fund and securities accounts are resolved through the CCS account maps by the
            // external ids. When an id is not found, that account is not set on the item.
            CcsFundAccount fundAcc = cssAccountMap.getAllCcsAccountMap().get(po.getExtAccId());
            SecAccount secAcc = cssAccountMap.getAllCcsSecAccountMap().get(po.getExtSecAccId());
            if (fundAcc != null) {
                item.setAcc(fundAcc);
            }
            if (secAcc != null) {
                item.setSecAcc(secAcc);
            }
            tradeItems.add(item);
        }

        MEvent eCall = new MEvent();
        eCall.setObj(tradeItems);
        //清仓篮子
        eCall.put("isPortfolio", false);
        es.sendEvent(MxTopic.TRADE_CLOSE_BASKET_POSITION, eCall);
        // The result is read from the event after sendEvent returns, so it depends on a handler
        // placing it under "clear.basket" during dispatch.
        BasketSubmitResult result = eCall.get("clear.basket", BasketSubmitResult.class);
        if (noRefCount > 0) {
            result.getFailedTimes().getAndAdd(noRefCount);
        }
        return result;
    }

    @Override
    public double getCanSell(SecAccount account, String code) {
        // Returns 0 when no position matches the account and code.
        CcsPosition pos = getPosition(account, code);
        if (pos != null) {
            return pos.getCanVol();
        }
        return 0;
    }

    @Override
    public CcsPosition getPosition(SecAccount account, String code) {
        return getPosition(account.getExtSecAccntId(), code);
    }

    @Override
    public CcsPosition getPosition(String account, String code) {
        CcsPosition item = null;
        // The linear scan under the list lock is used only when the index has not been built or is
        // empty. Otherwise the key is the account and code concatenated, for example "A1" +
        // "600000" gives "A1600000".
        if (this.ccsPstMap == null || this.ccsPstMap.isEmpty()) {
            synchronized (this.list.getList()) {
                for (CcsPosition pos : getList()) {
                    if (account.equals(pos.getExtSecAccId())
                            && code.equals(pos.getSecId())) {
                        item = pos;
                        break;
                    }
                }
            }
        } else {
            item = this.ccsPstMap.get(account + code);
        }
        return item;
    }

    @Override
    public CcsPosition getPositionInMap(SecAccount account, String code) {
        // No fallback scan is done here. The result is null until lst has built the index at least
        // once.
        CcsPosition item = null;
        synchronized (this.list.getList()) {
            if (getMap() != null) {
                item = getMap().get(account.getExtSecAccntId() + code);
            }
        }
        return item;
    }

    /**
     * 持仓
     */
    public synchronized void queryMarketItem(List<CcsPosition> posList) {
        // Securities with no reference item are left out. If none remain, no market query is sent.
        // The gears request buy level 1.
        List<RefItem> listItem = new LinkedList<>();
        for (CcsPosition t : posList) {
            RefItem item = refMng.getItem(t.getSecType(), t.getMarket().getRaw(), t.getSecId());
            if (item != null) {
                listItem.add(item);
            }
        }

        Gears gears = new Gears();
        gears.setBuy(new int[]{1});
        // The query is sent only when at least one reference item was found.
        if (!listItem.isEmpty()) {
            marketMng.query(listItem, gears);
        }
    }

    public synchronized void queryAndGetNewPrice(List<CcsPosition> posList) {
        List<RefItem> listItem = new LinkedList<>();
        for (CcsPosition t : posList) {
            RefItem item = refMng.getItem(t.getSecType(), t.getMarket().getRaw(), t.getSecId());
            if (item != null) {
                listItem.add(item);
            }
        }

        Gears gears = new Gears();
        // Buy gear 0 is passed to the latest-price query, which is waited on for at most five
        // seconds.
        gears.setBuy(new int[]{0});
        if (!listItem.isEmpty()) {
            marketMng.queryNewPriceIn5Seconds(listItem, gears);
        }

        // The second pass reads the market info cached by the query above. For each position it
        // sets close and now price, yield, percent, market value and price change, then calls
        // updateProfit.
        for (CcsPosition posi : posList) {
            RefItem refItem = refMng.getItem(posi.getSecType(), posi.getMarket().getRaw(), posi.getSecId());
            if (refItem == null) {
                //标准券
                if ("STD_BOND".equals(posi.getSecType())) {
                    // A standard-bond type with no reference item gets fixed now and close prices
                    // of 100. Its market value is computed from those prices.
                    posi.setNowPrice(100);
                    posi.setClosePrice(100);
                    double capitalization = QueryUtils.calAmountByMarketAndSecType(posi.getMarket().getRaw(), posi.getSecType(), posi.getTotalVol(), posi.getNowPrice());
                    posi.setCapitalization(formatScale(capitalization, 4));
                }
            } else {
                MarketItem marketItem = marketMng.getInfo(refItem);
                if (marketItem != null) {
                    posi.setClosePrice(marketItem.getClosePrice());
                    // When the now price is 0, the close price is used in its place. For example,
                    // now 0 and close 9.8 give now 9.8.
                    if (marketItem.getNowPrice() == 0) {
                        posi.setNowPrice(marketItem.getClosePrice());
                    } else {
                        posi.setNowPrice(marketItem.getNowPrice());
                    }
                } else {
                    logger.error(posi.getSecId() + "没有获取到动态行情");
                }
            }

            // The buy cost is rounded to 4 decimals before use. Yield = (now − cost) × 100 / cost,
            // so now 11 and cost 10 give 10.0. Yield is 0 for a zero price, a zero cost or a
            // standard bond.
            BigDecimal buy = new BigDecimal(posi.getBuyCost());
            double buyCost = buy.setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue();
            if (posi.getNowPrice() == 0 || buyCost == 0 || "STD_BOND".equals(posi.getSecType())) {
                posi.setYield(0);
            } else {
                // The yield goes through a 2-decimal string form. Commas are removed before
                // parsing so that grouping separators do not break parseDouble.
                double yield = (posi.getNowPrice() - buyCost) * 100 / buyCost;
                posi.setYield(Double.parseDouble(StringUtils.toStr(yield, 2).replaceAll(",", "")));
            }

            // The same rule as yield is applied, but to getCost() instead of getBuyCost(), and the
            // result is stored as percent.
            BigDecimal b = new BigDecimal(posi.getCost());
            double cost = b.setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue();
            if (posi.getNowPrice() == 0 || cost == 0 || "STD_BOND".equals(posi.getSecType())) {
                posi.setPercent(0);
            } else {
                double percent = (posi.getNowPrice() - cost) * 100 / cost;
                posi.setPercent(Double.parseDouble(StringUtils.toStr(percent, 2).replaceAll(",", "")));
            }
            // Market value and price change are recomputed only with a reference item and a
            // non-zero now price. Otherwise the price change is reset to 0.
            if (refItem != null && posi.getNowPrice() != 0) {
                double capitalization = QueryUtils.calAmountByMarketAndSecType(posi.getMarket().getRaw(), posi.getSecType(), posi.getTotalVol(), posi.getNowPrice());
                posi.setCapitalization(formatScale(capitalization, 4));

                if (posi.getClosePrice() != 0) {
                    // The change against close uses now 10.5 and close 10 to give 5.0. When close
                    // is 0, the previous value is left as it was.
                    double priceFloatPrecent = ((posi.getNowPrice() - posi.getClosePrice()) * 100) / posi.getClosePrice();
                    posi.setPriceFloatPercent(formatScale(priceFloatPrecent, 2));
                }
            } else {
                posi.setPriceFloatPercent(0);
            }

            posi.updateProfit();
        }
        //累计浮盈=浮盈+平盈
        for (CcsPosition posi : posList) {
            // This loop runs after updateProfit has finished for every position. The total is the
            // float plus realized profit, rounded to 2 decimals, for example 1.234 + 2 = 3.23.
            posi.setTodayTotalPl(formatScale(posi.getTodayFloatPl() + posi.getTodayRealPl(), 2));
        }
    }

    /**
     * Rounds half-up through BigDecimal, for example 3.14159 at scale 2 gives 3.14.
     */
    private double formatScale(double d, int scale) {
        return new BigDecimal(d).setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
    }
}
