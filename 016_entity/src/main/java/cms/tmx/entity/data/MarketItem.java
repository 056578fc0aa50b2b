/*
 * Keeps one instrument's live quote as JavaFX properties and refreshes it from three inputs:
 * another MarketItem, a pushed PMarketData snapshot, or an HTTP MarketDataSnapshot. A public
 * update call resets priceChange and hands the input to a private typed update, which copies
 * prices and fills the buy and sell depth ladders that init() builds. If priceChange ends up set,
 * the call then fires the inherited changed(). The bindings pct, limitUp and limitDown listen only
 * to the inherited changed property, so that call is what refreshes them. Static properties hold
 * quota text shared by every instance, and clear() wipes quote state whenever setRefItem swaps the
 * instrument.
 */
package cms.tmx.entity.data;

import cms.tmx.datatype.message.PMarketData;
import cms.tmx.define.BsDict;
import cms.tmx.http.api.marketdata.dto.MDEntry;
import cms.tmx.http.api.marketdata.dto.MarketDataSnapshot;
import cms.tmx.http.api.marketdata.dto.YieldData;
import cms.tmx.http.api.strategy.dto.SettlType;
import cms.tmx.javafx.obj.MxChgClrObj;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.utils.DecimalUtils;
import cms.tmx.utils.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

/**
 * 行情数据
 */
public class MarketItem extends MxChgClrObj {

    /**
     * Phase codes that the stop binding treats as halted. Any other phase, including the empty
     * default, counts as trading.
     */
    private static final String SEC_STOPPED_FLAG_X = "X";
    private static final String SEC_STOPPED_FLAG_B = "B";
    private static final String SEC_STOPPED_FLAG_Q = "Q";
    private static final String SEC_STOPPED_FLAG_D = "D";

    /**
     * Texts the status binding returns for limit up, limit down and halted.
     */
    private static final String SEC_LIMIT_UP_STR = "涨停";
    private static final String SEC_LIMIT_DOWN_STR = "跌停";
    private static final String SEC_STOP_STR = "停牌";

    // 买入
    public static final int BUY = 0;
    // 卖出
    private static final int SELL = 1;
    // 最新价
    private static final int TRADE = 2;
    /**
     * Entry type codes matched in updateHandicap(MarketDataSnapshot). Type 4 sets the open price
     * together with the yield and tradable total; type 5 sets the close price.
     */
    private static final int OPEN_PRICE = 4;
    private static final int CLOSE_PRICE = 5;

    // 对应标的引用对象
    private ObjectProperty<RefItem> refItem = new SimpleObjectProperty<>();

    // 行情处理阶段
    private StringProperty phase = new SimpleStringProperty("");
    // 开盘价
    private DoubleProperty openPrice = new SimpleDoubleProperty();
    // 最新价
    private DoubleProperty nowPrice = new SimpleDoubleProperty();
    // 成交额
    private DoubleProperty volume = new SimpleDoubleProperty();
    // 昨收/今结算价
    private DoubleProperty closePrice = new SimpleDoubleProperty();
    /**
     * 盘前结算价
     */
    private DoubleProperty preSettlementPrice = new SimpleDoubleProperty();
    //昨结算价
    private DoubleProperty prevSettlementPrice = new SimpleDoubleProperty();
    /**
     * 今结算
     */
    private double settlementPrice;
    //总成交量
    private IntegerProperty totalDealQty = new SimpleIntegerProperty();
    /** 合约持仓量 */
    private IntegerProperty totalPositionQty = new SimpleIntegerProperty();
    // 初始额度(上证)
    private static StringProperty initAmtSh = new SimpleStringProperty("");
    // 初始额度(深证)
    private static StringProperty initAmtSz = new SimpleStringProperty("");
    // 剩余额度(上证)
    private static StringProperty posAmtSh = new SimpleStringProperty("");
    // 剩余额度(深证)
    private static StringProperty posAmtSz = new SimpleStringProperty("");
    // 最低价
    private DoubleProperty lowPrice = new SimpleDoubleProperty();
    // 最高价
    private DoubleProperty highPrice = new SimpleDoubleProperty();
    // 均价
    private DoubleProperty avgPrice = new SimpleDoubleProperty();
    // 涨停价
    private DoubleProperty upLimitPrice = new SimpleDoubleProperty();
    // 跌停价
    private DoubleProperty downLimitPrice = new SimpleDoubleProperty();
    // 是否涨
    private BooleanBinding rising = closePrice.lessThan(nowPrice);
    // 是否跌
    private BooleanBinding falling = closePrice.greaterThan(nowPrice);
    // 是否平
    private BooleanBinding draw = closePrice.isEqualTo(nowPrice);
    //股票跌停价格
    private DoubleProperty fallPrice = new SimpleDoubleProperty();
    //股票涨停价格
    private DoubleProperty risePrice = new SimpleDoubleProperty();
    // 买盘口
    private ObservableList<HandicapInfo> listBuyHandicap = FxUtils.newList();
    // 卖盘口
    private ObservableList<HandicapInfo> listSellHandicap = FxUtils.newList();

    /**
     * Repo depth ladder with one entry per level, built by init(). It is filled only from
     * snapshots whose instrument sub type is "XcfeXRepo", and clear() empties it in full.
     */
    private ObservableList<HandicapInfoXRepo> listRepoHandicap = FxUtils.newList();

    /**
     * Created empty. Neither init() nor any update method here fills these lists; they are reached
     * only through their getters.
     */
    private ObservableList<HandicapInfo> listHKBuyHandicap = FxUtils.newList();
    private ObservableList<HandicapInfo> listHKSellHandicap = FxUtils.newList();

    // 买价
    private HandicapInfo buyHandicap;
    // 卖价
    private HandicapInfo sellHandicap;

    //当前可成交总量
    private DoubleProperty canDealTotal = new SimpleDoubleProperty();
    //开仓利率
    private DoubleProperty openYield = new SimpleDoubleProperty();

    //盘口类型
    private int mdBookType;

    //结算类型
    private SettlType settlType = SettlType.CASH_OR_TOD_OR_T_PLUS_0_SETTLTYPE;

    /**
     * Yield texts taken from the level-1 buy and sell entries of a "FutureYtm" snapshot. The yield
     * is multiplied by 100 and passed to StringUtils.toThousands with three decimals.
     */
    private StringProperty buyYtm = new SimpleStringProperty("");
    private StringProperty sellYtm = new SimpleStringProperty("");


    /**
     * 结算类型名称描述
     */
    private StringProperty settlTypeName = new SimpleStringProperty("");

    /**
     * The two deliverable bonds whose security ids updateHandicapDepth compares against entry
     * texts and the instrument's id source. Both must be set before a "pricing" snapshot arrives,
     * because their getSecurityId() is called with no null check.
     */
    private ObjectProperty<StdBondForwardDeliver> deliver1 = new SimpleObjectProperty<>();
    private ObjectProperty<StdBondForwardDeliver> deliver2 = new SimpleObjectProperty<>();

    /**
     * 转型标准券基准价格
     */
    private StringProperty basePrice = new SimpleStringProperty("");
    /**
     * 转型标准券YTM
     */
    private StringProperty forwardYtm1 = new SimpleStringProperty("");
    /**
     * Filled the same way as forwardYtm1 but for the second deliverable. clear() resets it to "".
     */
    private StringProperty forwardYtm2 = new SimpleStringProperty("");

    /**
     * Set to false at the start of each public update and set to true by the typed updates when a
     * displayed price or level moves. It decides whether changed() fires.
     */
    private boolean priceChange = false;

    public boolean isPriceChange() {
        return priceChange;
    }

    public void setPriceChange(boolean priceChange) {
        this.priceChange = priceChange;
    }

    //证券对应组合条目
    private String basket = "";
 // 标的索引
    private int index;

    // 上次更新的时间
    private long lastUpdateTime = 0;

    // 深度
    private int gears = 10;

    // 是否订阅行情
    private boolean subd = false;

    // 可取消
    private boolean canUnsub = true;

    //是否满足订阅条件
    private boolean reSub = false;

    // 做市模式
    private boolean isMarketMaking = false;

    // 清除没有报价
    private int clearGears = 5;

    // 系数
    private static final double NUM = 0.01;

    /**
     * Creates gears empty levels per side through init(). gears also caps the level numbers that
     * the update paths accept.
     */
    public MarketItem(int _gears) {
        this.gears = _gears;
        init();
    }

    /**
     * The settlement type and book type given here are overwritten by every non-"pricing"
     * MarketDataSnapshot update.
     */
    public MarketItem(SettlType _settlType, int mdBookType, int _gears) {
        setSettlType(_settlType);
        setMdBookType(mdBookType);
        this.gears = _gears;
        init();
    }


    /**
     * Appends gears buy, sell and repo levels to the lists instead of replacing them, so it runs
     * once from each constructor. It also creates the separate best-quote holders that receive
     * level 0 of HTTP snapshots.
     */
    public void init() {

        for (int i = 0; i < gears; i++) {

            HandicapInfo infoBuy = new HandicapInfo();
            HandicapInfo infoSell = new HandicapInfo();

            // Indexes are 1-based. getIndexText uses them for labels, and clear() compares them
            // with clearGears, so list position i holds level i+1.
            infoBuy.setIndex(i+1);
            infoSell.setIndex(i+1);

            listBuyHandicap.add(infoBuy);
            listSellHandicap.add(infoSell);

            HandicapInfoXRepo infoRepo = new HandicapInfoXRepo();

            listRepoHandicap.add(infoRepo);
        }

        // Kept apart from the ladders. update(MarketDataSnapshot) fills them from level-0 entries,
        // and update(MarketItem) copies them from another item.
        buyHandicap = new HandicapInfo();
        sellHandicap = new HandicapInfo();


    }

    /**
     * Percent change of the last price against a base. The base is the close price by default, the
     * pre-settlement price for type "FUT", and the previous settlement price for "FUT" in market
     * "SGEX"; the second check overrides the first. Example: close 10.00 and now 10.50 gives
     * 0.5/10*100 = 5.0. A move below 0.01 in size, such as 0.005, returns 0.0. The binding depends
     * only on the inherited changed property, not on the prices it reads.
     */
    private DoubleBinding pct = Bindings.createDoubleBinding(() -> {
        double close = closePrice.get();
        // 期货以盘前结算价为基准
        if (refItem.getValue() != null && refItem.getValue().getType().equals("FUT")) {
            close = preSettlementPrice.get();
        }

        // SGEX 市场的期货以昨结算价为基准
        if (refItem.getValue() != null && refItem.getValue().getType().equals("FUT") && refItem.getValue().getMarket().equals("SGEX")) {
            close = prevSettlementPrice.get();
        }
        double now = nowPrice.get();

        // A zero base or a zero last price, as left by clear(), returns 0 instead of dividing by
        // zero or showing -100%.
        if (close == 0 || now == 0) {
            return 0.0;
        } else {
            double percent = (now - close) / close * 100;
            if (Math.abs(percent) < NUM) {
                return 0.0;
            } else {
                return percent;
            }
        }
    }, super.changedProperty());

    /**
     * Unlike the price bindings, this one depends on phase directly, so it follows setPhase
     * without waiting for changed().
     */
    private BooleanBinding stop = Bindings.createBooleanBinding(() -> {
        if (SEC_STOPPED_FLAG_B.equals(phase.getValue())
                || SEC_STOPPED_FLAG_X.equals(phase.getValue())
                || SEC_STOPPED_FLAG_Q.equals(phase.getValue())
                || SEC_STOPPED_FLAG_D.equals(phase.getValue())) {
            return true;
        } else {
            return false;
        }
    }, phase);


    /**
     * True when the last price is at or above the up limit and neither value is zero. Example:
     * limit 11.00 with now 11.00 gives true; after clear() both are 0, so it gives false.
     */
    private BooleanBinding limitUp = Bindings.createBooleanBinding(() -> {
        if (!nowPrice.lessThan(upLimitPrice).get()
                && nowPrice.isNotEqualTo(0).get()
                && upLimitPrice.isNotEqualTo(0).get()) {
            return true;
        } else {
            return false;
        }
    }, super.changedProperty());

    /**
     * Mirror of limitUp. Example: limit 9.00 with now 8.99 gives true; a zero on either side gives
     * false.
     */
    private BooleanBinding limitDown = Bindings.createBooleanBinding(() -> {
        if (!nowPrice.greaterThan(downLimitPrice).get()
                && nowPrice.isNotEqualTo(0).get()
                && downLimitPrice.isNotEqualTo(0).get()) {
            return true;
        } else {
            return false;
        }
    }, super.changedProperty());

    /**
     * Checks in priority order halt, limit up, limit down, so a halted instrument sitting at its
     * limit shows the halt text.
     */
    private StringBinding status = Bindings.createStringBinding(() -> {
        if (stop.get()) {
            return SEC_STOP_STR;
        } else if (limitUp.get()) {
            return SEC_LIMIT_UP_STR;
        } else if (limitDown.get()) {
            return SEC_LIMIT_DOWN_STR;
        } else {
            return "";
        }
    }, limitUp, limitDown, stop);

    /**
     * The index is a 0-based list position, so index 0 reads level 1. A position past the ladder
     * returns 0.0 instead of throwing.
     */
    public double getBuyPrice(int index) {
        if (listBuyHandicap.size() > index) {
            return listBuyHandicap.get(index).getPrice();
        }
        return 0.0;
    }

    public double getSellPrice(int index) {
        if (listSellHandicap.size() > index) {
            return listSellHandicap.get(index).getPrice();
        }
        return 0.0;
    }

    /**
     * Same position rule as getBuyPrice: 0 past the end of the ladder.
     */
    public int getBuyCount(int index) {
        if (listBuyHandicap.size() > index) {
            return listBuyHandicap.get(index).getCount();
        }
        return 0;
    }

    public int getSellCount(int index) {
        if (listBuyHandicap.size() > index) {
            return listSellHandicap.get(index).getCount();
        }
        return 0;
    }

    /**
     * A PMarketData snapshot is treated as pushed (isPush true), so trimming of stale deeper
     * levels applies. Any other object type changes nothing and does not fire changed().
     */
    public void update(Object obj) {
        priceChange = false;
        if (obj instanceof MarketItem) {
            update(MarketItem.class.cast(obj));
        } else if (obj instanceof PMarketData.MarketDataSnapshot) {
            update(PMarketData.MarketDataSnapshot.class.cast(obj), true);
        } else if (obj instanceof MarketDataSnapshot) {
            update(MarketDataSnapshot.class.cast(obj));
        }

        if (priceChange) {
            changed();
        }
    }

    /**
     * 更新行情
     *
     * @param isPush 行情是否推送
     */
    public void update(Object obj, boolean isPush) {
        // Unlike update(Object), this overload ignores a MarketItem argument. isPush reaches only
        // the pushed-snapshot path.
        priceChange = false;
        if (obj instanceof PMarketData.MarketDataSnapshot) {
            update(PMarketData.MarketDataSnapshot.class.cast(obj), isPush);
        } else if (obj instanceof MarketDataSnapshot) {
            update(MarketDataSnapshot.class.cast(obj));
        }

        if (priceChange) {
            changed();
        }
    }

    /**
     * Builds a label from 买 or 卖 plus StringUtils.numToChinese of the entry's 1-based index. A
     * null entry gives "".
     */
    public static String getIndexText(boolean bBuy, HandicapInfo info) {
        if (info == null) {
            return "";
        }
        if (bBuy)
            return String.format("买%s", StringUtils.numToChinese(info.getIndex()));
        else
            return String.format("卖%s", StringUtils.numToChinese(info.getIndex()));
    }

    /**
     * Copies every quote field from another item. Only a change in the last price or in a ladder
     * price sets priceChange, so a change to limits or phase alone does not fire changed(). The
     * repo ladder, the deliverables, basePrice and the buy and sell YTMs are not copied.
     */
    private void update(MarketItem item) {
        setOpenPrice(item.getOpenPrice());
        setVolume(item.getVolume());
        setClosePrice(item.getClosePrice());
        setPreSettlementPrice(item.getPreSettlementPrice());
        setPrevSettlementPrice(item.getPrevSettlementPrice());
        setSettlementPrice(item.getSettlementPrice());
        setTotalDealQty(item.getTotalDealQty());
        setTotalPositionQty(item.getTotalPositionQty());

        // Compared before setting, so priceChange reflects a real move and not every copy.
        if (getNowPrice() != item.getNowPrice()) {
            setNowPrice(item.getNowPrice());
            priceChange = true;
        }
        setLowPrice(item.getLowPrice());
        setHighPrice(item.getHighPrice());
        setAvgPrice(item.getAvgPrice());
        setUpLimitPrice(item.getUpLimitPrice());
        setDownLimitPrice(item.getDownLimitPrice());

        setPhase(item.getPhase());
        setClear(item.isClear());

        buyHandicap.update(item.getBuyHandicap());
        sellHandicap.update(item.getSellHandicap());

        // Copies position by position, up to the shorter of the two ladders.
        updateHandicapInfo(this.listBuyHandicap, item.getListBuyHandicap());
        updateHandicapInfo(this.listSellHandicap, item.getListSellHandicap());
        setMdBookType(item.getMdBookType());
        setSettlType(item.getSettlType());
        setSettlTypeName(item.getSettlTypeName());
        setForwardYtm1(item.getForwardYtm1());
        setForwardYtm2(item.getForwardYtm2());
    }


    /**
     * Updates the first min(size) positions. Example: an own ladder of 10 and a source of 5
     * updates positions 0-4 and leaves 5-9 untouched. The price is compared before update()
     * overwrites it, which is what makes priceChange accurate.
     */
    private void updateHandicapInfo(List<HandicapInfo> listHandicap, List<HandicapInfo> listInfo) {
        int size = listHandicap.size() > listInfo.size() ?
                listInfo.size() : listHandicap.size();
        for (int i = 0; i < size; i++) {

            if (listHandicap.get(i).getPrice() != listInfo.get(i).getPrice()) {
                priceChange = true;
            }
            listHandicap.get(i).update(listInfo.get(i));
        }
    }


    /**
     * 行情数据
     *
     * @param snap : 行情推送数据
     */
    private synchronized void update(PMarketData.MarketDataSnapshot snap, boolean isPush) {
        // Shares the item's monitor with update(MarketDataSnapshot) and clear(), so these do not
        // interleave on the same item.
        setOpenPrice(snap.getPriceUnit().getOpenPx());
        // When the last price is unchanged, a moved up or down limit still sets priceChange.
        // changed() then runs and the limit bindings, which listen only to the changed property,
        // get their new inputs.
        if (getNowPrice() != snap.getPriceUnit().getLastPx()) {
            setNowPrice(snap.getPriceUnit().getLastPx());
            priceChange = true;
        } else {
            // This must run before setUpLimitPrice and setDownLimitPrice below, because afterwards
            // the old values are gone and the comparison could never differ.
            if (getUpLimitPrice() != snap.getPriceUnit().getRisePx() || getDownLimitPrice() != snap.getPriceUnit().getFallPx()) {
                priceChange = true;
            }
        }
        setClosePrice(snap.getPriceUnit().getClosePx());
        setPreSettlementPrice(snap.getPriceUnit().getPreSettlementPx());
        setSettlementPrice(snap.getPriceUnit().getSettlementPx());
        setPreSettlementPrice(snap.getPriceUnit().getPreSettlementPx());

        // The pushed volume goes to totalDealQty, not to the volume property. Open interest is
        // cast to int, which drops any fraction.
        setTotalDealQty(snap.getPriceUnit().getVolume());
        setTotalPositionQty((int) snap.getPriceUnit().getOpenInterest());

        setLowPrice(snap.getPriceUnit().getLowestPx());
        setHighPrice(snap.getPriceUnit().getHighestPx());
        setAvgPrice(snap.getPriceUnit().getAvgPx());

        // The limit pair and the rise/fall pair get the same pushed values here. The HTTP path
        // takes the limits from RefItem instead.
        setUpLimitPrice(snap.getPriceUnit().getRisePx());
        setDownLimitPrice(snap.getPriceUnit().getFallPx());
        setRisePrice(snap.getPriceUnit().getRisePx());
        setFallPrice(snap.getPriceUnit().getFallPx());
        setPhase(snap.getTradePhaseCode());

        // 港股通按价格更新最小报价单位
        checkHkwolunPriceUnitUpdate();

        // Ladder entries are applied after the price fields. setClear(false) marks the item as
        // holding live data again.
        updateHandicap(snap, isPush);
        setClear(false);
        // The previous settlement is set from the pushed pre-settlement field. pct reads it for
        // "SGEX" futures.
        setPrevSettlementPrice(snap.getPriceUnit().getPreSettlementPx());
    }

    /**
     * A "pricing" snapshot refreshes only depth and forward fields, then returns with priceChange
     * set. Any other snapshot sets the book and settlement types, the prices, the limits from
     * RefItem and the ladders, and always sets priceChange, so each such snapshot fires changed().
     */
    private synchronized void update(MarketDataSnapshot snap) {

        if ("pricing".equals(snap.getMdType())) {
            this.updateHandicapDepth(snap);
            setClear(false);
            priceChange = true;

            return;
        }

        setMdBookType(snap.getMdBookType());
        setSettlType(snap.getSettlType());

        // A null settlement type leaves the previous name in place. Types other than the two
        // listed map to "".
        if (snap.getSettlType() != null) {
            switch (snap.getSettlType()) {
                case CASH_OR_TOD_OR_T_PLUS_0_SETTLTYPE:
                    setSettlTypeName("T+0");
                    break;
                case NEXT_DAY_OR_TOM_OR_T_PLUS_1:
                    setSettlTypeName("T+1");
                    break;
                default:
                    setSettlTypeName("");
                    break;
            }
        }

        // With no price unit, the previous prices stay.
        if (snap.getPriceUnit() != null) {
            setClosePrice(snap.getPriceUnit().getClosePx());
            setLowPrice(snap.getPriceUnit().getLowestPx());
            setHighPrice(snap.getPriceUnit().getHighestPx());
            setAvgPrice(snap.getPriceUnit().getAvgPx());
            setNowPrice(snap.getPriceUnit().getLastPx());
            setVolume(snap.getPriceUnit().getVolume());
            setPrevSettlementPrice(snap.getPriceUnit().getPrevSettlementPx());
            setRisePrice(snap.getPriceUnit().getRisePx());
            setFallPrice(snap.getPriceUnit().getFallPx());
        }
        // The limits come from the RefItem, not from the snapshot, so setRefItem must have been
        // called first; getRefItem() is dereferenced here with no check.
        setUpLimitPrice(getRefItem().getLimitUpPrice());
        setDownLimitPrice(getRefItem().getLimitDownPrice());

        updateHandicap(snap);
        setClear(false);
        priceChange = true;
    }

    /**
     * Static, so it applies to every item. When false, markets outside BsDict.HKUSA_MARKET keep
     * only the first five levels.
     */
    public static boolean showAll = false;

    /**
     * Pushed entry levels are 0-based and used directly as list positions. A level is skipped if
     * it is 5 or more outside HK/US markets without showAll, or if it is gears or more. The
     * highest updated level on each side is tracked. Example: gears 10, buy entries at levels 0-2,
     * position 3 still priced: positions 3-9 are cleared. With no buy entries the max stays -1, so
     * clearing starts at position 0 if that position holds data.
     */
    private void updateHandicap(PMarketData.MarketDataSnapshot snapshot, boolean isPush) {
        PMarketData.MDFullGrp sanp = snapshot.getMdFullGrp();
        try {

            // 本次更新的最高买档
            int levelBuyMax = -1;
            // 本次更新的最高卖档
            int levelSellMax = -1;
            for (PMarketData.MDEntry entry : sanp.getMdEntryList()) {
                if ((!BsDict.HKUSA_MARKET.contains(snapshot.getInstrument().getMarket())
                        && !showAll && entry.getMdPriceLevel() >= 5
                ) || entry.getMdPriceLevel() >= gears) {
                    continue;
                }

                if (entry.getMdEntryType() == BUY) {
                    // updata returns whether the level changed, and that result drives
                    // priceChange.
                    boolean change = listBuyHandicap.get(entry.getMdPriceLevel()).updata(entry, getRefItem());
                    if (change) {
                        priceChange = true;
                    }
                    if (entry.getMdPriceLevel() > levelBuyMax) {
                        levelBuyMax = entry.getMdPriceLevel();
                    }
                } else if (entry.getMdEntryType() == SELL) {
                    boolean change = listSellHandicap.get(entry.getMdPriceLevel()).updata(entry, getRefItem());
                    if (change) {
                        priceChange = true;
                    }
                    if (entry.getMdPriceLevel() > levelSellMax) {
                        levelSellMax = entry.getMdPriceLevel();
                    }
                }
            }
            // isPush: 此标识是控制只有行情推送数据，才做标记并更新界面显示
            if (!isPush) {
                return;
            }

            // 自定义盘档数
            int gear = gears;
            // In market making mode only the first clearGears positions (default 5) are cleared,
            // and deeper levels are kept.
            if (isMarketMaking) {
                gear = clearGears;
            }

            // 如果有下一档，清除
            if (gear > levelBuyMax + 1
                    && (listBuyHandicap.get(levelBuyMax + 1).getPrice() > 0
                    || listBuyHandicap.get(levelBuyMax + 1).getCount() > 0)) {
                priceChange = true;
                for (int i = levelBuyMax + 1; i < gear; i++) {
                    listBuyHandicap.get(i).clear();

                }
            }

            // 如果有下一档，清除
            if (gear > levelSellMax + 1
                    && (listSellHandicap.get(levelSellMax + 1).getPrice() > 0
                    || listSellHandicap.get(levelSellMax + 1).getCount() > 0)) {
                priceChange = true;
                for (int i = levelSellMax + 1; i < gear; i++) {
                    listSellHandicap.get(i).clear();

                }
            }

        } catch (Exception e) {
            // Any exception, such as a level beyond the list, is logged by message and ends the
            // update. Whatever priceChange already holds stands.
            logger.error(e.getMessage());
        }
    }

    /**
     * Entry levels here are 1-based. Level 0 goes to the best-quote holder, and level n goes to
     * list position n-1. Levels above 5 (outside HK/US without showAll) or above gears are
     * skipped. For a "FutureYtm" snapshot, level 1 sets the YTM text instead. Example: yield
     * 0.0235 passes 2.35 and 3 decimals to toThousands.
     */
    private void updateHandicap(MarketDataSnapshot snap) {

        List<MDEntry> list = snap.getEntry();

        // A null entry list leaves the ladders alone. The prices set earlier in
        // update(MarketDataSnapshot) still apply.
        if (list == null) return;

        try {
            for (MDEntry entry : list) {
                if ((!BsDict.HKUSA_MARKET.contains(snap.getInstrument().getMarket())
                        && !showAll && entry.getMdPriceLevel() > 5) || entry.getMdPriceLevel() > gears) {
                    continue;
                }

                if (entry.getMdEntryType() == BUY) {
                    if (entry.getMdPriceLevel() == 0) {
                        buyHandicap.updata(entry, getRefItem());
                    } else if (entry.getMdPriceLevel() == 1 && "FutureYtm".equals(snap.getMdType())) {
                        setBuyYtm(StringUtils.toThousands(
                                (entry.getYieldData().getYield().doubleValue() * 100), 3));

                    } else {
                        // Repo sub type entries go to the repo ladder. The flag is false for buy
                        // entries and true for sell entries.
                        if ("XcfeXRepo".equals(snap.getInstrument().getSecuritySubType())) {
                            listRepoHandicap.get(entry.getMdPriceLevel() - 1).update(entry, false);
                        } else {
                            listBuyHandicap.get(
                                    entry.getMdPriceLevel() - 1).updata(entry, getRefItem());
                        }
                    }
                } else if (entry.getMdEntryType() == SELL) {
                    if (entry.getMdPriceLevel() == 0) {
                        sellHandicap.updata(entry, getRefItem());
                    } else if (entry.getMdPriceLevel() == 1 && "FutureYtm".equals(snap.getMdType())) {
                        setSellYtm(StringUtils.toThousands(
                                (entry.getYieldData().getYield().doubleValue() * 100), 3));
                    } else {
                        if ("XcfeXRepo".equals(snap.getInstrument().getSecuritySubType())) {
                            listRepoHandicap.get(entry.getMdPriceLevel() - 1).update(entry, true);
                        } else {
                            listSellHandicap.get(
                                    entry.getMdPriceLevel() - 1).updata(entry, getRefItem());
                        }
                    }
                } else if (entry.getMdEntryType() == OPEN_PRICE) {
                    // An open-price entry also carries an optional yield and a size, which becomes
                    // canDealTotal.
                    setOpenPrice(entry.getMdEntryPx());

                    if (entry.getYieldData() != null) {
                        setOpenYield(entry.getYieldData().getYield());
                    }
                    setCanDealTotal(entry.getMdEntrySize());
                } else if (entry.getMdEntryType() == CLOSE_PRICE) {
                    setClosePrice(entry.getMdEntryPx());
                }

            }
        } catch (Exception e) {
            // The stack trace is logged and the entries after the failing one are skipped.
            logger.error(e, e);
        }
    }

    /**
     * For ids containing "Active", an entry without text sets basePrice rounded to 4 decimals:
     * 101.234567 becomes round(1012345.67)/10000 = 101.2346. Entries whose text matches a
     * deliverable id set that deliverable's yield as a percent with 4 decimals: 0.0234567 becomes
     * round(23456.7)/10000 = 2.3457. Other instruments pass 1-based depth levels to updataDepth
     * with a deliverable number.
     */
    private void updateHandicapDepth(MarketDataSnapshot snap) {
        List<MDEntry> list = snap.getEntry();
        if (list == null) return;

        boolean isActive = snap.getInstrument().getSecurityId().contains("Active");
        if (isActive) {
            for (MDEntry entry : list) {

                if (entry.getText() == null) {
                    Double px = entry.getMdEntryPx();
                    setBasePrice(px == null ? "" : String.valueOf((double) Math.round(px.doubleValue() * 10000) / 10000));
                } else if (getDeliver1().getSecurityId().equals(entry.getText())) {
                    YieldData data = entry.getYieldData();
                    setForwardYtm1(data == null ? "" : String.valueOf((double) Math.round(data.getYield() * 1000000d) / 10000));
                } else if (getDeliver2().getSecurityId().equals(entry.getText())) {
                    YieldData data = entry.getYieldData();
                    setForwardYtm2(data == null ? "" : String.valueOf((double) Math.round(data.getYield() * 1000000d) / 10000));

                }
            }
        } else {
            // Stays 0 when the id source matches neither deliverable. That value is passed on to
            // updataDepth unchanged.
            int deliver = 0;
            if (snap.getInstrument().getSecurityIdSource().equals(getDeliver1().getSecurityId())) {
                deliver = 1;
            } else if (snap.getInstrument().getSecurityIdSource().equals(getDeliver2().getSecurityId())) {
                deliver = 2;
            }
            try {
                for (MDEntry entry : list) {
                    if ((!BsDict.HKUSA_MARKET.contains(snap.getInstrument().getMarket()) && !showAll && entry.getMdPriceLevel() > 5) || entry.getMdPriceLevel() > gears) {
                        continue;
                    }

                    if (entry.getMdEntryType() == BUY) {

                        listBuyHandicap.get(entry.getMdPriceLevel() - 1).updataDepth(entry, getRefItem(), deliver);

                    } else if (entry.getMdEntryType() == SELL) {
                        listSellHandicap.get(entry.getMdPriceLevel() - 1).updataDepth(entry, getRefItem(), deliver);
                    }
                }
            } catch (Exception e) {
                logger.error(e, e);
            }
        }

    }

    /**
     * 更新港股通初始额度及剩余额度
     *
     * @return 是否为额度行情
     */
    public static boolean checkQuotaUpdate(PMarketData.MarketDataSnapshot snap) {
        // Static and works on the shared quota properties. Any security id other than the fixed
        // one returns false without touching them.
        final String code = snap.getInstrument().getSecurityId();
        if (!"666666".equals(code)) {
            return false;
        }

        final String market = snap.getInstrument().getMarket();
        // Amounts are divided by 100,000,000 and suffixed with 亿. Example: 52,000,000,000 passes
        // 520.0 to StringUtils.toStr with one decimal.
        final int unit = 100000000;
        final String unitStr = "亿";
        double initAmt = snap.getMrkStatusData().getThresholdAmt();
        double posAmt = snap.getMrkStatusData().getPosAmt();

        if ("SHSC".equals(market)) {
            setInitAmtSh(new StringBuilder(StringUtils.toStr(initAmt / unit, 1)).append(unitStr).toString());
            // The remaining amount is posted to the JavaFX thread with Platform.runLater, while
            // the initial amount is set on the calling thread.
            Platform.runLater(() -> {
                setPosAmtSh(new StringBuilder(StringUtils.toStr(posAmt / unit, 1)).append(unitStr).toString());
            });
        } else if ("SZSC".equals(market)) {
            setInitAmtSz(new StringBuilder(StringUtils.toStr(initAmt / unit, 1)).append(unitStr).toString());
            Platform.runLater(() -> {
                setPosAmtSz(new StringBuilder(StringUtils.toStr(posAmt / unit, 1)).append(unitStr).toString());
            });
        } else {
            // A market other than "SHSC" or "SZSC" returns false and sets nothing.
            return false;
        }
        return true;
    }

    private void checkHkwolunPriceUnitUpdate() {
        // getRefItem() must be non-null here, as on every pushed update.
        RefItem refItem = getRefItem();
        String market = refItem.getMarket();
        if (!"SHSC".equals(market) && !"SZSC".equals(market)) {
            return;
        }
        double price = getNowPrice();
        // Falls back to the close price when there is no last price, so the tick size is based on
        // some price even before trading starts.
        if (price == 0.0) {
            price = getClosePrice();
        }
        // The tick size comes from HkwolunPriceUnit for the current price, and its decimal count
        // from DecimalUtils. Both are written into the RefItem on every push, so they follow the
        // price band.
        double priceUnit = HkwolunPriceUnit.getPriceUnit(price);
        int scale = DecimalUtils.getScale(priceUnit);

        logger.info("港股通价格最小报价开始更新" + market + "," + refItem.getCode() + " priceUnit:" + priceUnit
                + " scale:" + scale);
        refItem.setScale(scale);
        refItem.setPriceUnit(priceUnit);
        logger.info("港股通价格最小报价更新" + market + "," + refItem.getCode() + " priceUnit:" + priceUnit
                + " scale:" + scale);
    }


    /**
     * Resets phase, limits, settlement name, last and close prices to empty or 0, and empties the
     * ladders. Open, high, low, average, volume and the best-quote holders are not reset. It fires
     * changed(), so pct goes to 0 and the limit bindings go to false.
     */
    public synchronized void clear() {
        setClear(true);
        setPhase("");
        setDownLimitPrice(0.0);
        setUpLimitPrice(0.0);

        setSettlTypeName("");
        setNowPrice(0.0);
        setClosePrice(0.0);

        // 查询是否清除 因为做市商行没有报价的情况
        for (HandicapInfo info : listBuyHandicap) {
            // Indexes rise from 1, so in market making mode the loop stops after index clearGears.
            // Example: with clearGears 5, levels 1-5 are cleared and 6-10 keep their values.
            if (isMarketMaking && info.getIndex() > clearGears) {
                break;
            }
            info.clear();
        }

        for (HandicapInfo info : listSellHandicap) {
            if (isMarketMaking && info.getIndex() > clearGears) {
                break;
            }
            info.clear();
        }

        // The repo ladder is always cleared in full, whatever the market making mode.
        listRepoHandicap.forEach(info -> {
            info.clear();
        });

        setBasePrice("");
        setForwardYtm1("");
        setForwardYtm2("");

        changed();
    }


    /**
     * Needs a RefItem with a non-empty type. Every type predicate below checks this first, so each
     * returns false before setRefItem or for a blank RefItem.
     */
    public boolean isValidRef() {
        if (getRefItem() == null) {
            return false;
        }
        if (getRefItem().getType().isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * 是否是债券
     */
    public boolean isBond() {
        if (!isValidRef()) {
            return false;
        }
        if (getRefItem().getType().equals("BOND") || getRefItem().getType().equals("REPO")) {
            return true;
        }
        return false;
    }

    /**
     * 是否是上证证券
     */
    public boolean isSHSec() {
        // Tests only the market code "XSHG", whatever the instrument type.
        if (!isValidRef()) {
            return false;
        }
        if (getRefItem().getMarket().equals("XSHG")) {
            return true;
        }
        return false;
    }

    /**
     * 是否是深证证券
     */
    public boolean isSZSec() {
        // Tests only the market code "XSHE", whatever the instrument type.
        if (!isValidRef()) {
            return false;
        }
        if (getRefItem().getMarket().equals("XSHE")) {
            return true;
        }
        return false;
    }

    /**
     * 是否是上证债券
     */
    public boolean isSHbond() {
        if (!isValidRef()) {
            return false;
        }
        if (isBond() && getRefItem().getMarket().equals("XSHG")) {
            return true;
        }
        return false;
    }

    /**
     * 是否是回购
     */
    public boolean isReverseRepo() {
        // Matches the type "REPO" only.
        if (!isValidRef()) {
            return false;
        }
        if (getRefItem().getType().equals("REPO")) {
            return true;
        }
        return false;
    }

    /***
     * 是否是股票
     */
    public boolean isStock() {
        if (!isValidRef()) {
            return false;
        }
        if (getRefItem().getType().equals("STOCK")) {
            return true;
        }
        return false;
    }

    /***
     * 是否是上证股票
     */
    public boolean isSHStock() {
        if (!isValidRef()) {
            return false;
        }
        if (isStock() && getRefItem().getMarket().equals("XSHG")) {
            return true;
        }
        return false;
    }

    /**
     * 是否是深证股票
     */
    public boolean isSZStock() {
        if (!isValidRef()) {
            return false;
        }
        if (isStock() && getRefItem().getMarket().equals("XSHE")) {
            return true;
        }
        return false;
    }

    /**
     * 是否是基金
     */
    public boolean isFund() {
        // Matches the type "FUND" only.
        if (!isValidRef()) {
            return false;
        }
        if (getRefItem().getType().equals("FUND")) {
            return true;
        }
        return false;
    }

    public BooleanBinding getStop() {
        return stop;
    }

    public DoubleBinding pctProperty() {
        return pct;
    }

    public double getPct() {
        return pct.get();
    }

    public StringBinding statusProperty() {
        return status;
    }

    public String getStatus() {
        return status.get();
    }

    public BooleanBinding getLimitUp() {
        return limitUp;
    }

    public BooleanBinding getLimitDown() {
        return limitDown;
    }

    public BooleanBinding getRising() {
        return rising;
    }

    public BooleanBinding getFalling() {
        return falling;
    }

    public BooleanBinding getDraw() {
        return draw;
    }

    /**
     * Replaces only the field that getDraw returns. The rising and falling bindings are untouched.
     */
    public void setDraw(BooleanBinding draw) {
        this.draw = draw;
    }

    public ObservableList<HandicapInfo> getListBuyHandicap() {
        return listBuyHandicap;
    }

    public ObservableList<HandicapInfo> getListSellHandicap() {
        return listSellHandicap;
    }

    public StringProperty phaseProperty() {
        return phase;
    }

    public String getPhase() {
        return phaseProperty().get();
    }

    public void setPhase(String phase) {
        phaseProperty().set(phase);
    }

    public DoubleProperty openPriceProperty() {
        return openPrice;
    }

    public double getOpenPrice() {
        return openPriceProperty().get();
    }

    public void setOpenPrice(double openPrice) {
        openPriceProperty().set(openPrice);
    }

    public DoubleProperty nowPriceProperty() {
        return nowPrice;
    }

    public double getNowPrice() {
        return nowPriceProperty().get();
    }

    public void setNowPrice(double nowPrice) {
        nowPriceProperty().set(nowPrice);
    }

    public DoubleProperty closePriceProperty() {
        return closePrice;
    }

    public double getClosePrice() {
        return closePriceProperty().get();
    }

    public void setClosePrice(double closePrice) {
        closePriceProperty().set(closePrice);
    }

    public DoubleProperty lowPriceProperty() {
        return lowPrice;
    }

    public double getLowPrice() {
        return lowPriceProperty().get();
    }

    public void setLowPrice(double lowPrice) {
        lowPriceProperty().set(lowPrice);
    }

    public DoubleProperty avgPriceProperty() {
        return avgPrice;
    }

    public double getAvgPrice() {
        return avgPriceProperty().get();
    }

    public void setAvgPrice(double avgPrice) {
        avgPriceProperty().set(avgPrice);
    }

    public DoubleProperty upLimitPriceProperty() {
        return upLimitPrice;
    }

    public double getUpLimitPrice() {
        return upLimitPriceProperty().get();
    }

    public void setUpLimitPrice(double upLimitPrice) {
        upLimitPriceProperty().set(upLimitPrice);
    }

    public DoubleProperty downLimitPriceProperty() {
        return downLimitPrice;
    }

    public double getDownLimitPrice() {
        return downLimitPriceProperty().get();
    }

    public void setDownLimitPrice(double downLimitPrice) {
        downLimitPriceProperty().set(downLimitPrice);
    }

    public DoubleProperty highPriceProperty() {
        return highPrice;
    }

    public double getHighPrice() {
        return highPriceProperty().get();
    }

    public void setHighPrice(double highPrice) {
        highPriceProperty().set(highPrice);
    }

    public ObjectProperty<RefItem> refItemProperty() {
        return refItem;
    }

    public RefItem getRefItem() {
        return refItemProperty().get();
    }

    public void setRefItem(RefItem refItem) {
        // A null argument becomes an empty RefItem, so getRefItem is non-null after any call;
        // isValidRef still returns false for that empty item.
        if (refItem == null) {
            refItem = new RefItem();
        }
        // clear() runs before the new reference is set, so the previous instrument's quotes are
        // wiped and changed() fires while the old RefItem is still in place.
        clear();
        refItemProperty().set(refItem);

    }

    public boolean isSubd() {
        return subd;
    }

    // 订阅
    public void subd() {
        this.subd = true;
    }

    public boolean isCanUnsub() {
        return canUnsub;
    }

    public void setCanUnsub(boolean canUnsub) {
        this.canUnsub = canUnsub;
    }

    public int getGears() {
        return this.gears;
    }

    public final DoubleProperty preSettlementPriceProperty() {
        return this.preSettlementPrice;
    }

    public final double getPreSettlementPrice() {
        return this.preSettlementPriceProperty().get();
    }

    public final void setPreSettlementPrice(final double preSettlementPrice) {
        this.preSettlementPriceProperty().set(preSettlementPrice);
    }

    public boolean isReSub() {
        return reSub;
    }

    public void setReSub(boolean reSub) {
        this.reSub = reSub;
    }

    /**
     * Returns false outside 09:00-11:30 and 13:00-16:00 local time; the bounds are exclusive.
     * Inside those windows, returns true if more than 60 seconds have passed since lastUpdateTime.
     * Example: at 10:00 with the last update 90 s ago, it returns true. A lastUpdateTime of 0
     * during a session always returns true. A parse error returns false.
     */
    public boolean notUpdatedForLongTime() {
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
        long now = new Date().getTime();
        String day = dayFormat.format(now);
        try {
            if ((now > getTime(day, "090000") && now < getTime(day, "113000"))
                    || (now > getTime(day, "130000") && now < getTime(day, "160000"))
            ) {
            } else {
                logger.info("非交易时间段，不进行订阅日期校验(特权开放)");
                return false;
            }
        } catch (ParseException e) {
            logger.error("订阅日期转换出错(特权开放)", e);
            return false;
        }
        if (System.currentTimeMillis() - getLastUpdateTime() > 60000) {
            return true;
        }
        return false;
    }

    /**
     * Joins a yyyyMMdd day with an HHmmss time and parses it in the default time zone, giving
     * epoch milliseconds to compare with the current time.
     */
    private long getTime(String day, String time) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        return sdf.parse(day + time).getTime();
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    /**
     * No update method here writes this value. Callers must set it for notUpdatedForLongTime to
     * work.
     */
    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public final IntegerProperty totalDealQtyProperty() {
        return this.totalDealQty;
    }

    public final int getTotalDealQty() {
        return this.totalDealQtyProperty().get();
    }

    public final void setTotalDealQty(final int totalDealQty) {
        this.totalDealQtyProperty().set(totalDealQty);
    }

    public double getSettlementPrice() {
        return settlementPrice;
    }

    /**
     * A plain field, not observable, so binding to it is not possible.
     */
    public void setSettlementPrice(double settlementPrice) {
        this.settlementPrice = settlementPrice;
    }

    public final DoubleProperty openYieldProperty() {
        return this.openYield;
    }

    public final double getOpenYield() {
        return this.openYieldProperty().get();
    }

    public final void setOpenYield(final double openYield) {
        this.openYieldProperty().set(openYield);
    }

    public final DoubleProperty canDealTotalProperty() {
        return this.canDealTotal;
    }

    public final double getCanDealTotal() {
        return this.canDealTotalProperty().get();
    }

    public final void setCanDealTotal(final double canDealTotal) {
        this.canDealTotalProperty().set(canDealTotal);
    }

    public SettlType getSettlType() {
        return settlType;
    }

    public void setSettlType(SettlType settlType) {
        this.settlType = settlType;
    }

    public final StringProperty settlTypeNameProperty() {
        return this.settlTypeName;
    }

    public final String getSettlTypeName() {
        return this.settlTypeNameProperty().get();
    }

    public final void setSettlTypeName(final String settlTypeName) {
        this.settlTypeNameProperty().set(settlTypeName);
    }

    public int getMdBookType() {
        return mdBookType;
    }

    public void setMdBookType(int mdBookType) {
        this.mdBookType = mdBookType;
    }

    @Override
    public String toString() {
        // Settlement type name, a space, then the book type. Example: the default type with book
        // type 0 gives "CASH_OR_TOD_OR_T_PLUS_0_SETTLTYPE 0".
        return new StringBuilder().append(getSettlType().name()).append(" ").append(mdBookType).toString();
    }

    public boolean isMarketMaking() {
        return isMarketMaking;
    }

    /**
     * Switches how many levels the pushed trimming and clear() touch.
     */
    public void setMarketMaking(boolean isMarketMaking) {
        this.isMarketMaking = isMarketMaking;
    }

    public int getClearGears() {
        return clearGears;
    }

    /**
     * Serves as the exclusive upper position when trimming pushed ladders, and as the last 1-based
     * index that clear() empties in market making mode.
     */
    public void setClearGears(int clearGears) {
        this.clearGears = clearGears;
    }

    public HandicapInfo getBuyHandicap() {
        return buyHandicap;
    }

    /**
     * update(MarketItem) and the HTTP level-0 path call methods on this holder, so a replacement
     * must not be null.
     */
    public void setBuyHandicap(HandicapInfo buyHandicap) {
        this.buyHandicap = buyHandicap;
    }

    public HandicapInfo getSellHandicap() {
        return sellHandicap;
    }

    public void setSellHandicap(HandicapInfo sellHandicap) {
        this.sellHandicap = sellHandicap;
    }

    public String getBasket() {
        return basket;
    }

    /**
     * No quote logic in this class reads basket or index; each is only stored and returned.
     */
    public void setBasket(String basket) {
        this.basket = basket;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public final DoubleProperty volumeProperty() {
        return this.volume;
    }

    public final double getVolume() {
        return this.volumeProperty().get();
    }

    public final void setVolume(final double volume) {
        this.volumeProperty().set(volume);
    }

    /**
     * The quota properties are static and shared by every MarketItem. checkQuotaUpdate writes
     * them.
     */
    public static final StringProperty initAmtShProperty() {
        return initAmtSh;
    }

    public static final String getInitAmtSh() {
        return initAmtShProperty().get();
    }

    public static final void setInitAmtSh(final String initAmtSh) {
        initAmtShProperty().set(initAmtSh);
    }

    public static final StringProperty initAmtSzProperty() {
        return initAmtSz;
    }

    public static final String getInitAmtSz() {
        return initAmtSzProperty().get();
    }

    public static final void setInitAmtSz(final String initAmtSz) {
        initAmtSzProperty().set(initAmtSz);
    }

    public static final StringProperty posAmtShProperty() {
        return posAmtSh;
    }

    public final String getPosAmtSh() {
        return posAmtShProperty().get();
    }

    public static final void setPosAmtSh(final String posAmtSh) {
        posAmtShProperty().set(posAmtSh);
    }

    public static final StringProperty posAmtSzProperty() {
        return posAmtSz;
    }

    public final String getPosAmtSz() {
        return posAmtSzProperty().get();
    }

    public static final void setPosAmtSz(final String posAmtSz) {
        posAmtSzProperty().set(posAmtSz);
    }

    public final IntegerProperty totalPositionQtyProperty() {
        return this.totalPositionQty;
    }

    public final int getTotalPositionQty() {
        return this.totalPositionQtyProperty().get();
    }

    public final void setTotalPositionQty(int totalPositionQty) {
        this.totalPositionQtyProperty().set(totalPositionQty);
    }

    public final StringProperty buyYtmProperty() {
        return this.buyYtm;
    }

    public final String getBuyYtm() {
        return this.buyYtmProperty().get();
    }

    public final void setBuyYtm(final String buyYtm) {
        this.buyYtmProperty().set(buyYtm);
    }

    public final StringProperty sellYtmProperty() {
        return this.sellYtm;
    }

    public final String getSellYtm() {
        return this.sellYtmProperty().get();
    }

    public final void setSellYtm(final String sellYtm) {
        this.sellYtmProperty().set(sellYtm);
    }

    public final ObjectProperty<StdBondForwardDeliver> deliver1Property() {
        return deliver1;
    }

    public final StdBondForwardDeliver getDeliver1() {
        return deliver1Property().get();
    }

    public final void setDeliver1(StdBondForwardDeliver deliver1) {
        deliver1Property().set(deliver1);
    }

    public final ObjectProperty<StdBondForwardDeliver> deliver2Property() {
        return deliver2;
    }

    public final StdBondForwardDeliver getDeliver2() {
        return deliver2Property().get();
    }

    public final void setDeliver2(StdBondForwardDeliver deliver2) {
        deliver2Property().set(deliver2);
    }

    public final StringProperty basePriceProperty() {
        return this.basePrice;
    }

    public final String getBasePrice() {
        return this.basePriceProperty().get();
    }

    public final void setBasePrice(final String basePrice) {
        this.basePriceProperty().set(basePrice);
    }

    public final StringProperty forwardYtm1Property() {
        return forwardYtm1;
    }

    public final String getForwardYtm1() {
        return forwardYtm1Property().get();
    }

    public final void setForwardYtm1(String forwardYtm1) {
        forwardYtm1Property().set(forwardYtm1);
    }

    public final StringProperty forwardYtm2Property() {
        return forwardYtm2;
    }

    public final String getForwardYtm2() {
        return forwardYtm2Property().get();
    }

    public final void setForwardYtm2(String forwardYtm2) {
        forwardYtm2Property().set(forwardYtm2);
    }

    public final DoubleProperty prevSettlementPriceProperty() {
        return this.prevSettlementPrice;
    }

    public final double getPrevSettlementPrice() {
        return this.prevSettlementPriceProperty().get();
    }

    /**
     * pct uses this value as its base for "SGEX" futures. Each update path sets it.
     */
    public final void setPrevSettlementPrice(final double prevSettlementPrice) {
        this.prevSettlementPriceProperty().set(prevSettlementPrice);
    }

    public final DoubleProperty fallPriceProperty() {
        return this.fallPrice;
    }

    public final double getFallPrice() {
        return this.fallPriceProperty().get();
    }

    /**
     * Set from the snapshots' rise and fall fields. This pair is separate from the up and down
     * limits that drive limitUp and limitDown.
     */
    public final void setFallPrice(final double fallPrice) {
        this.fallPriceProperty().set(fallPrice);
    }

    public final DoubleProperty risePriceProperty() {
        return this.risePrice;
    }

    public final double getRisePrice() {
        return this.risePriceProperty().get();
    }

    public final void setRisePrice(final double risePrice) {
        this.risePriceProperty().set(risePrice);
    }


    public ObservableList<HandicapInfoXRepo> getListRepoHandicap() {
        return listRepoHandicap;
    }

    /**
     * Replaces the list object. Updates and clear() then work on the new list, and init() filled
     * only the original one.
     */
    public void setListRepoHandicap(ObservableList<HandicapInfoXRepo> listRepoHandicap) {
        this.listRepoHandicap = listRepoHandicap;
    }

    public ObservableList<HandicapInfo> getListHKBuyHandicap() {
        return listHKBuyHandicap;
    }

    public ObservableList<HandicapInfo> getListHKSellHandicap() {
        return listHKSellHandicap;
    }

}
