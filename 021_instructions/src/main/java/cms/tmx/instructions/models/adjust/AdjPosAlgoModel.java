/*
 * Builds and recalculates a list of position-adjustment rows for an algorithmic rebalancing panel,
 * either from a basket (plus held positions) or from an existing instruction's advice items. Each
 * trial fills rows with current holdings from the position model, pulls reference and market data
 * to price them, fetches weighted daily average volumes, and derives a target position and a buy
 * or sell quantity limited by sellable volume, lot size and an optional impact cap. A timestamp in
 * lastTime lets only the most recent trial publish its rows to the observable listItem. Subclasses
 * supply the position model, position list, capital model, position filter and account assignment;
 * other methods read selected rows, check funds and strategy status, and send algorithm-parameter
 * updates for an instruction.
 */
package cms.tmx.instructions.models.adjust;

import cms.tmx.api.instruction.IInstructionApi;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.trade.IAlgoMiseTradeApi;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.data.utils.Gears;
import cms.tmx.datatype.message.PInstruction;
import cms.tmx.datatype.proto.quant.PAlgorithmTrade;
import cms.tmx.datatype.proto.trade.PInstructionService;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.AlgoParam;
import cms.tmx.entity.trade.AvgQtyQueryParam;
import cms.tmx.entity.trade.CcsPosition;
import cms.tmx.entity.trade.DailyAvgQty;
import cms.tmx.entity.trade.basket.Basket;
import cms.tmx.entity.trade.basket.BasketAlgoItem;
import cms.tmx.entity.trade.basket.BasketItem;
import cms.tmx.entity.trade.instruction.AdjustPosAdvice;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.InstructionExec;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.query.current.mng.InstructionExecMng;
import cms.tmx.query.current.models.AlgoStrategyQueryModel;
import cms.tmx.query.current.models.PositionModel;
import cms.tmx.query.current.views.AlgoStrategyQueryPart;
import cms.tmx.query.history.IDailyAvgQtyService;
import cms.tmx.trade.models.basket.BasketMngModel;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IMarketDataMng;
import cmx.tmx.data.IRefDataMng;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.protobuf.Any;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Abstract model behind the adjust-position algorithm panel, holding the computed rows and the
 * switches (impact control, percent, money control) that the quantity calculation reads.
 */
public abstract class AdjPosAlgoModel extends AdjustPosAdvice {

    @Inject
    protected ExecutorService exe;

    @Inject
    protected IRefDataMng refMng;
    @Inject
    protected IDailyAvgQtyService avgQtyService;
    @Inject
    protected BasketMngModel basketModel;
    @Inject
    protected IMarketDataMng mktMng;

    @Inject
    protected IBaseApi baseApi;
    @Inject
    protected IAlgoMiseTradeApi algoApi;
    @Inject
    protected AlgoStrategyQueryModel strategyModel;
    @Inject
    protected InstructionExecMng resourceMng;

    @Inject
    protected IInstructionApi<?> insApi;

    
    protected static final Logger logger = LogManager.getLogger(CcsAdjPosAlgoModel.class);

    /**
     * Help text for the average-volume formula: a weighted sum of daily volumes divided by the sum
     * of weights, where yesterday weighs 1, each earlier day weighs the following day's weight
     * minus a decrement, and a decrement of 0 gives equal weights.
     */
    public static final String EXPLAIN = "计算公式说明：\n" +
            "日均成交量= ∑当日权重*当日成交量 / ∑每日权重 ；\n" +
            "昨日权重（T日）=1 ； \n" +
            "T-1日权重=T日权重-递减比例；默认值0，表示每日权重相等";
    /**
     * Rows currently shown; replaced as a whole with setAll by the latest trial, and read by
     * getAdjustItems and isRepo.
     */
    protected ObservableList<BasketAlgoItem> listItem = FxUtils.newList();
    /**
     * Links each subscribed MarketItem to the row its price updates go to; addMarketListener reads
     * it at event time, and clear() empties it.
     */
    protected Map<MarketItem, BasketAlgoItem> mapSub = new HashMap<>();

    /**
     * Carries no data of its own; its value is flipped on every market-driven recalculation so
     * listeners see a change.
     */
    private transient BooleanProperty changedMkt = new SimpleBooleanProperty();

    /**
     * Baseline algorithm parameters set by setInstAlgoParam; checkAlgoParam requires it to be
     * non-null.
     */
    protected AlgoParam oldAlgoParam = null;
    
    /** 最后一次计算的时间 */
    private AtomicLong lastTime = new AtomicLong(0L);
    @Inject
    private MEventService es;

    /**
     * Loads the strategy list once after injection, only if it is still empty.
     */
    @PostConstruct
    public void init() {
        if (strategyModel.getList().isEmpty()) {
            strategyModel.query();
        }
    }

    /**
     * Stores the panel type and hands it to the capital model, which must be ready before
     * getSelectedSec or getSelectedFund are used.
     */
    public void init(String instructionPanelType) {
        this.instructionPanelType = instructionPanelType;
        getCapitalModel().init(instructionPanelType);
    }


    /**
     * Queries positions on the injected executor so the calling thread is not blocked;
     * updatePosition finds nothing until this query has filled the model.
     */
    protected void initPosition() {
        if (getPosModel().getList().isEmpty()) {
            exe.execute(() -> {
                getPosModel().query();
            });
        }
    }

    /**
     * Rows are keyed by security code, so a later basket line with the same code replaces an
     * earlier one, and the returned order follows the HashMap rather than the basket.
     */
    protected List<BasketAlgoItem> initBskItems(Basket basket) {
        Map<String, BasketAlgoItem> map = new HashMap<>();
        if (basket != null) {
            // Basket lines whose market raw value is SHSC or SZSC are dropped before any row is
            // built.
            List<BasketItem> bskItems = basket.getList().stream()
                    .filter(bt -> !"SHSC".equals(bt.getMarket().getRaw()) && !"SZSC".equals(bt.getMarket().getRaw()))
                    .collect(Collectors.toList());
            for (BasketItem bskItem : bskItems) {
                BasketAlgoItem item = new BasketAlgoItem();
                item.setBasketItem(true);
                item.update(bskItem);
                updatePosition(item);
                map.put(item.getCode(), item);
                // For adjustment type "1" the basket side decides direction: a side raw value of
                // "49" makes the row a buy, anything else a sell.
                if (getAdjType().getRaw().equals("1")) {
                    item.setBs("49".equals(bskItem.getBs().getRaw()));
                }
            }
        }

        // Only positions held in the currently selected XSHG or XSHE security account are added; a
        // missing account leaves its id null, so no position matches it.
        SecAccount secAccXshg = getCapitalModel().getSelectedSec("XSHG");
        SecAccount secAccXshe = getCapitalModel().getSelectedSec("XSHE");
        String secXshg = secAccXshg == null ? null : secAccXshg.getExtSecAccntId();
        String secXshe = secAccXshe == null ? null : secAccXshe.getExtSecAccntId();
        // For adjustment type "0", held positions that pass the subclass filter and are not
        // already in the basket become extra rows, which lets them be sold down.
        if(getAdjType().getRaw().equals("0")) {
            List<CcsPosition> bonds = getPosList();
            for (CcsPosition pos : bonds) {
                boolean pre = initPosItemPre(pos);
                String secId = pos.getExtSecAccId();
                if( pre && map.get(pos.getSecId()) == null && (secId.equals(secXshg) || secId.equals(secXshe))) {
                    BasketAlgoItem item = new BasketAlgoItem();
                    item.update(pos);
                    map.put(pos.getSecId(), item);
                }
            }
        }

        List<BasketAlgoItem> list = new LinkedList<>();
        list.addAll(map.values());
        return list;
    }

    /**
     * Builds fresh rows from an instruction's advice items, so the advice's own items are not
     * changed by the recalculation.
     */
    protected List<BasketAlgoItem> initInstItems(AdjustPosAdvice advice) {
        List<BasketAlgoItem> list = new LinkedList<>();
        for (BasketAlgoItem baItem : advice.getItems()) {
            BasketAlgoItem item = new BasketAlgoItem();
            item.update(baItem);
            updatePosition(item);
            list.add(item);
        }
        return list;
    }

    /**
     * Copies total volume, sellable volume and capitalization from the position in the selected
     * account for the row's market; with no account the row is left unchanged, and with no
     * position only a log line is written.
     */
    protected void updatePosition(BasketAlgoItem algo) {
        SecAccount secAcc = getCapitalModel().getSelectedSec(algo.getMarket().getRaw());
        if (secAcc != null) {
            CcsPosition pos = (CcsPosition) getPosModel().getPositionInMap(secAcc, algo.getCode());
            if (pos != null) {
                algo.setNowPos(pos.getTotalVol());
                algo.setCanVol(pos.getCanVol());
                algo.setCapitalization(pos.getCapitalization());
                algo.setPosExisted(true);
                return;
            }
            String inverstorId = getCapitalModel().getSelectedFund().getInvestId();
            String inverstorSecId = secAcc.getInverstorSecId();
            String info = String.join(",", inverstorId, inverstorSecId, algo.getMarket().getRaw(), algo.getCode());
            logger.info("未获取到持仓：" + info);
        }
    }

    /**
     * With adjustment way "7" (percent of holdings) a null basket is allowed, so rows can come
     * from positions alone; otherwise a null basket does nothing.
     */
    public void trial(Basket basket) throws MException {
        boolean isPctStg = getAdjWay().getRaw().equals("7");
        if (!isPctStg && basket == null) {
            return;
        }
        // The start time is stored before the work begins; calculate publishes only if no later
        // trial has replaced it, so an older, slower run cannot overwrite newer rows.
        Long nowTime = System.currentTimeMillis();
        lastTime.set(nowTime);
        this.basket = basket;
        List<BasketAlgoItem> list = initBskItems(basket);
        calculate(list, nowTime);
        setItemAccount();
    }

    /**
     * Recalculates rows for an existing instruction; a null advice or one with no items leaves the
     * current rows untouched.
     */
    public void trial(AdjustPosAdvice advice) throws MException {
        if (advice == null || advice.getItems().isEmpty()) return;
        Long nowTime = System.currentTimeMillis();
        lastTime.set(nowTime);
        List<BasketAlgoItem> list = initInstItems(advice);
        calculateInst(list, nowTime);
        return;
    }

    /**
     * Refreshes prices only (no volume query) and then checks each row against its saved order
     * quantity; rows without reference data are logged and left as loaded.
     */
    private void calculateInst(List<BasketAlgoItem> list, Long nowTime) {
        queryMarketItem(list, false);
        for (BasketAlgoItem item : list) {
            String type = item.getType();
            String market = item.getMarket().getRaw();
            String code = item.getCode();
            RefItem refItem = refMng.getItem(type, market, code);
            if (refItem != null) {
                calCanQtyInst(item, refItem);
                unsupportedCodeCheck(item, refItem);
            } else {
                logger.error("未获取到静态行情：" + String.join(",", type, market, code));
            }
        }
        if (lastTime.get() == nowTime) {
            listItem.setAll(list);
            changed();
        }
    }

    /**
     * Unlike calCanQty, this keeps the target from the instruction and does not overwrite the
     * saved order quantity; a difference between recomputed and saved quantity is only noted in
     * the remark.
     */
    private void calCanQtyInst(BasketAlgoItem item, RefItem refItem) {
        long now = item.getNowPos();
        long dest = item.getDestPos();
        int unit = refItem.getBuyUnit();
        double percentRate = percent / 100;
        // Impact cap, rounded down to whole lots: with percent 10, daily average 12345 and lot
        // 100, 1234.5 becomes 1234, then 12 lots, giving 1200.
        int limitQty = (int) (percentRate * item.getDailyAvgQty()) / unit * unit;
        if (!item.isBs()) {
            // Selling down to a target of zero uses a lot of 1 so an odd remainder can be cleared,
            // e.g. 1050 held with target 0 gives 1050, not 1000.
            unit = dest == 0 ? 1 : unit;
            Long sell = (now - dest) / unit * unit;
            long canVol = item.getCanVol();
            if (sell > canVol) sell = canVol;
            if (controlImpact && sell > limitQty) {
                sell = (long) limitQty;
            }
            if (item.getOrderQtySell() != sell) {
                String remark = item.getRemark();
                // Appends "position changed" to any existing remark, putting a comma in front only
                // when the remark already has text.
                remark += remark.isEmpty() ? "持仓变动" : ",持仓变动";
                item.setRemark(remark);
            }

            item.setAdjust(true);
            item.setSelected(true);
            double volRatio = (double)item.getOrderQtySell()/item.getDailyAvgQty() * 100;
            item.setVolRatio(ratioCheck(volRatio));
        } else {
            item.setBs(true);
            unit = refItem.getBuyUnit();
            Long buy = (dest - now) / unit * unit;
            if (controlImpact && buy > limitQty) {
                buy = (long) limitQty;
            }
            if (item.getOrderQtyBuy() != buy) {
                String remark = item.getRemark();
                remark += remark.isEmpty() ? "持仓变动" : ",持仓变动";
                item.setRemark(remark);
            }
            // A buy that rounds to zero lots leaves the row unmarked, so it is neither adjusted
            // nor selected.
            if (buy == 0) return;
            
            item.setAdjust(true);
            item.setSelected(true);
            double volRatio = (double)item.getOrderQtyBuy()/item.getDailyAvgQty() * 100;
            item.setVolRatio(ratioCheck(volRatio));
        }
    }

    /**
     * Full calculation for basket rows: price refresh, then average volumes for the same
     * references, then per-row status and quantity.
     */
    protected void calculate(List<BasketAlgoItem> list, Long nowTime) throws MException {
        List<RefItem> listRef = queryMarketItem(list, true);
        Map<String, DailyAvgQty> mapAvg = queryAvgQty(listRef);

        for (BasketAlgoItem item : list) {
            updateMarketStatus(item);
            String type = item.getType();
            String market = item.getMarket().getRaw();
            String code = item.getCode();
            // The average-volume result is looked up by "type,market,code"; rows with no entry
            // keep their previous daily average.
            String key = String.join(",", type, market, code);
            DailyAvgQty avg = mapAvg.get(key);
            if (avg != null) {
                item.setDailyAvgQty(avg.getAvgQty());
            }
            RefItem refItem = refMng.getItem(type, market, code);
            unsupportedCodeCheck(item, refItem);
            // Rows already given a remark, such as a missing code or a suspended security from
            // updateMarketStatus, are skipped, so they get no quantities.
            if (refItem != null && item.getRemark().isEmpty()) {
                calCanQty(item, refItem);
            }
        }
        if (lastTime.get() == nowTime) {
            listItem.setAll(list);
            changed();
        }
    }

    public void calCanQty(BasketAlgoItem item, RefItem refItem) {
        calCanQty(item, refItem, false);
    }
    /**
     * editCommit is true when a user edit is being committed: it keeps the row's own percent and
     * clears quantities when the target equals the holding.
     */
    public void calCanQty(BasketAlgoItem item, RefItem refItem, boolean editCommit) {
        //上交所债券的目标持仓按10换算
        int bondXshgUnit = 1;
        if ("BOND".equals(refItem.getType())) {
            if ("XSHG".equals(refItem.getMarket())) {
                bondXshgUnit = 10;
            }
        }

        int unit = refItem.getBuyUnit();
        // Way "2" sizes by money: with weight 5%, strategy money 1,000,000 and price 12.5, the
        // target is 0.05 × 1,000,000 / 12.5 = 4000, rounded down to whole lots and divided by the
        // bond unit.
        if ("2".equals(getAdjWay().getRaw())) {
            if (item.getNowPrice() == 0) {
                item.setRemark("价格为0");
                return;
            }
            double destPos = (item.getAbsWeight() / 100.0) * getMoneyStg() / item.getNowPrice();
            item.setDestPos((long) destPos / unit * unit / bondXshgUnit);
            // Target market value is weight times strategy money, rounded to two decimals by
            // scaling by 100 before Math.round.
            item.setTargetMktValue(Math.round(getMoneyStg() * (item.getAbsWeight() / 100.0) * 100.0) / 100.0);
        } else if ("7".equals(getAdjWay().getRaw())) {
            if (!editCommit) {
                item.setStgPct(getPctStg());
            }
            long qty = (long) (item.getNowPos() * item.getStgPct() / 100.0) / unit * unit;
            item.setDestPos(item.getNowPos() + (isPtcStgBuy() ? qty : -qty));
        } else if ("1".equals(getAdjType().getRaw())) {
            item.setDestPos(item.getNowPos() + (item.isBs() ? item.getDestPos() : -item.getDestPos()));
        }
        long now = item.getNowPos();
        long dest = item.getDestPos();
        double percentRate = percent / 100;
        int limitQty = (int) (percentRate * item.getDailyAvgQty()) / unit * unit;
        if (now > dest) {
            item.setBs(false);
            unit = dest == 0 ? 1 : unit;
            Long sell = (now - dest) / unit * unit;
            long canVol = item.getCanVol();
            if (sell > canVol) {
                sell = canVol;
                // The impact-control remark below, if applied, replaces this one, since setRemark
                // overwrites rather than appends.
                item.setRemark("可卖数不足，委托数量取可卖数量");
            }
            if (controlImpact && sell > limitQty) {
                item.setRemark("冲击控制，数量" + sell + "调整为" + limitQty);
                sell = (long) limitQty;
            }

            item.setOrderQtySell(sell);
            // Amounts are multiplied back by the bond unit, so an XSHG bond quantity counted in
            // tens is priced as its full face count.
            item.setSellMoney(item.getNowPrice() * sell * bondXshgUnit);
            item.setAdjust(sell != 0L);
            double volRatio = (double)item.getOrderQtySell()/item.getDailyAvgQty() * 100;
            item.setVolRatio(ratioCheck(volRatio));
        } else if (now < dest) {
            item.setBs(true);
            unit = refItem.getBuyUnit();
            Long buy = (dest - now) / unit * unit;
            // A gap smaller than one lot, e.g. 1000 held, target 1050, lot 100, rounds to 0 and
            // stops here before any quantity is set; an impact cap of 0 stops at the second check.
            if (buy == 0L) return;

            if (controlImpact && buy > limitQty) {
                item.setRemark("冲击控制，数量" + buy + "调整为" + limitQty);
                buy = (long) limitQty;
            }
            if (buy == 0L) return;
            item.setOrderQtyBuy(buy);
            item.setBuyMoney(item.getNowPrice() * buy * bondXshgUnit);
            item.setAdjust(true);
            double volRatio = (double)item.getOrderQtyBuy()/item.getDailyAvgQty() * 100;
            item.setVolRatio(ratioCheck(volRatio));
        }
        // On an edit commit, a row whose target equals its holding is reset to no trade, and
        // selection then mirrors whether the row still trades.
        if (editCommit) {
            if (now == dest) {
                item.setOrderQtyBuy(0L);
                item.setBuyMoney(0);
                item.setOrderQtySell(0L);
                item.setSellMoney(0);
                item.setAdjust(false);
            }
            item.setSelected(item.isAdjust());
        }
    }

    /**
     * Turns a volume-to-average percentage into display text: empty for 0, "<0.01" below 0.01, and
     * otherwise StringUtils.toStr with a precision of 2.
     */
    private String ratioCheck(double ratio){
        if (ratio == 0) {
            return "";
        }
        return ratio < 0.01 ? "<0.01" : StringUtils.toStr(ratio, 2);
    }

    /**
     * Marks a row unsupported with a remark when its code has no reference data or its market
     * reports it stopped; if no market info exists the price is left as it was.
     */
    private void updateMarketStatus(BasketAlgoItem algo) {
        String type = algo.getType();
        String market = algo.getMarket().getRaw();
        String code = algo.getCode();
        RefItem ref = refMng.getItem(type, market, code);
        if (ref == null) {
            algo.setSupportedCode(false);
            algo.setRemark("代码不存在");
            return;
        } else {
            MarketItem mkt = mktMng.getInfo(ref);
            if (mkt == null) return;
            algo.setNowPrice(getMktNowPrice(mkt));
            if (mkt.getStop().getValue()) {
                algo.setSupportedCode(false);
                algo.setRemark(mkt.getStatus());
                return;
            }
        }
    }

    /**
     * Uses the close price when there is no current price, then rounds to the security's scale
     * with rounding mode 4 (half up), e.g. 10.126 at scale 2 becomes 10.13.
     */
    private double getMktNowPrice(MarketItem mkt) {
        double nowPrice = mkt.getNowPrice() == 0 ? mkt.getClosePrice() : mkt.getNowPrice();
        int scale = mkt.getRefItem().getScale();
        BigDecimal bigDecimal = new BigDecimal(nowPrice);
        bigDecimal = bigDecimal.setScale(scale, 4);
        return bigDecimal.doubleValue();
    }

    /**
     * Returns the reference items of all rows that have one, in row order, for the average-volume
     * query; rows sharing a reference map to the last such row, which then receives the price.
     */
    public List<RefItem> queryMarketItem(List<BasketAlgoItem> items, boolean calByMkt) {
        Map<RefItem, BasketAlgoItem> mapRef = new HashMap<>();
        List<RefItem> list = new LinkedList<>();


        for (BasketAlgoItem item : items) {
            String type = item.getType();
            String market = item.getMarket().getRaw();
            String code = item.getCode();
            RefItem ref = refMng.getItem(type, market, code);
            if (ref != null) {
                list.add(ref);
                mapRef.put(ref, item);
            }
        }
        Gears gears = new Gears();
        mktMng.query(list, gears);
        // Every ref here came from a non-null lookup, so mapRef has an entry for it;
        // a ref whose market info is not available after the query keeps its current price.
        list.forEach(ref -> {
            MarketItem mkt = mktMng.getInfo(ref);
            if (mkt != null) {
                mapRef.get(ref).setNowPrice(getMktNowPrice(mkt));
            }
        });

        return list;
    }

    /**
     * A listener is added only when the MarketItem has no row in mapSub; each event looks up the
     * current row and updates it on the JavaFX thread, recalculating quantity only for way "2",
     * whose target depends on price.
     */
    private void addMarketListener(Map<RefItem, BasketAlgoItem> mapNow, Collection<MarketItem> mkts, boolean calByMkt) {
        // 行情更新添加监听器
        mkts.forEach(mkt -> {
            BasketAlgoItem old = mapSub.get(mkt);
            if (old == null) {
                mkt.changedProperty().addListener((Observable ob) -> {
                    BasketAlgoItem current = mapSub.get(mkt);
                    if (current == null) return;
                    Platform.runLater(() -> {
                        current.setNowPrice(getMktNowPrice(mkt));
                        if (calByMkt && "2".equals(getAdjWay().getRaw()) && current.isSupportedCode()) {
                            calCanQty(current, mkt.getRefItem());
                            changedMkt();
                        }
                    });
                });
            }
            BasketAlgoItem now = mapNow.get(mkt.getRefItem());
            mapSub.put(mkt, now);
        });
    }

    /**
     * Asks the average-volume service with fixed settings for the given references; the returned
     * map is keyed as calculate expects.
     */
    private Map<String, DailyAvgQty> queryAvgQty(List<RefItem> listRef) throws MException {
        AvgQtyQueryParam param = new AvgQtyQueryParam();
        param.setMarketGrp("CCS");
        param.setDayNum(Integer.valueOf(20));
        param.setWeightType(2);
        param.setWeight(20 / 2);
        param.setItems(listRef);
        return avgQtyService.query(param);
    }

    /**
     * 取出已勾选的调仓指令
     */
    public List<BasketAlgoItem> getAdjustItems() {
        List<BasketAlgoItem> list = new LinkedList<>();
        for (BasketAlgoItem item : listItem) {
            if (item.isAdjust() && item.isSelected()) {
                list.add(item);
            }
        }
        return list;
    }

    /**
     * Checks strategy status for the selected fund, using the sub-account id when the fund is a
     * sub-fund account and the investor id otherwise.
     */
    public boolean isRunningStatus() {
        CcsFundAccount fund = getCapitalModel().getSelectedFund();
        String capitalId = fund.getInvestId();
        if(fund instanceof CcsSubFundAccount){
            capitalId = CcsSubFundAccount.class.cast(fund).getSubAccntId();
        }
        return strategyModel.isRunningStatus(capitalId);
    }

    @Override
    public ObservableList<BasketAlgoItem> getItems() {
        return listItem;
    }

    public void clear() {
        listItem.clear();
        mapSub.clear();
    }


    private void unsupportedCodeCheck(BasketAlgoItem item, RefItem refItem) {

    }

    /**
     * Uses the advice's own executions when present, otherwise queries them; Collectors.toMap
     * throws IllegalStateException if two executions share a security id.
     */
    public void fillAdjItems(Instruction instruction) throws MException {
        AdjustPosAdvice adjAdvice = instruction.getAdjustPosAdvice();
        List<InstructionExec> exeList = adjAdvice.getExes();
        if(exeList.isEmpty()) {
            exeList = resourceMng.query(instruction, 2, "");
        }
        Map<String, InstructionExec> exeMap =
                exeList.stream().collect(Collectors.toMap(e -> e.getSecId(), e -> e));
        for (BasketAlgoItem item : adjAdvice.getItems()) {
            InstructionExec exec = exeMap.get(item.getCode());
            item.setAvailOrderQty(exec.getAvailableQty());
            // The available quantity is cast to int and recorded on the side (buy or sell) the row
            // trades.
            item.setCount(item.isBs(), (int) item.getAvailOrderQty());
        }
    }

    /**
     * Sends only the algorithm timing and order-shaping parameters, packed as AdjustPosParam
     * inside an AdjustPosAlgoOrderAdvice inside the instruction details, with update scope 1.
     */
    public void updateInst(Instruction instruction) throws MException {
        PInstructionService.UpdateInstructionReq.Builder reqBud = PInstructionService.UpdateInstructionReq.newBuilder();
        reqBud.setInstructionId(instruction.getId());

        // 算法参数
        PInstruction.AdjustPosAlgoOrderAdvice.Builder advice = PInstruction.AdjustPosAlgoOrderAdvice.newBuilder();

        PAlgorithmTrade.AdjustPosParam.Builder param = PAlgorithmTrade.AdjustPosParam.newBuilder();
        param.setStartHour(algoParam.getStartHour());
        param.setStartMinute(algoParam.getStartMinute());
        param.setEndHour(algoParam.getEndHour());
        param.setEndMinute(algoParam.getEndMinute());
        param.setTimeSliceCount(algoParam.getSlice());
        param.setOrderDepth(algoParam.getDepth());
        param.setSweepRatio(algoParam.getPercentDepth());
        param.setWithdrawInterval(algoParam.getDelay());

        advice.setAlgorithmParam(Any.pack(param.build()));

        Any any = Any.pack(advice.build());

        PInstruction.Instruction.Builder insbud = PInstruction.Instruction.newBuilder();
        insbud.setDetails(any);
        reqBud.setInstruction(insbud); // 指令详情
        PInstructionService.UpdateAdviceParam.Builder uap = PInstructionService.UpdateAdviceParam.newBuilder();
        List<PInstructionService.UpdateAdviceParam> list = new LinkedList<>();
        list.add(uap.build());
        reqBud.setUpdateScope(1);

        insApi.updateInstructionReq(reqBud);
    }


    /**
     * Reports whether any of the eight algorithm fields differs from the baseline;
     * setInstAlgoParam must have run first.
     */
    protected boolean checkAlgoParam() {
        if (algoParam.getStartHour() != oldAlgoParam.getStartHour()) return true;
        if (algoParam.getEndHour() != oldAlgoParam.getEndHour()) return true;
        if (algoParam.getStartMinute() != oldAlgoParam.getStartMinute()) return true;
        if (algoParam.getEndMinute() != oldAlgoParam.getEndMinute()) return true;
        if (algoParam.getSlice() != oldAlgoParam.getSlice()) return true;
        if (algoParam.getDepth() != oldAlgoParam.getDepth()) return true;
        if (algoParam.getPercentDepth() != oldAlgoParam.getPercentDepth()) return true;
        if (algoParam.getDelay() != oldAlgoParam.getDelay()) return true;
        return false;
    }

    protected abstract String submit() throws MException;

    /**
     * oldAlgoParam is filled from param with update() before param becomes the live value, so
     * later edits can be detected by checkAlgoParam.
     */
    public void setInstAlgoParam(AlgoParam param){
        oldAlgoParam = new AlgoParam();
        oldAlgoParam.update(param);
        setAlgoParam(param);
    }

    @Override
    public AlgoParam getAlgoParam(){
        return algoParam;
    }

    public void setControlMoney(boolean control) {
        controlMoney = control;
    }

    public void setControlImpact(boolean control) {
        controlImpact = control;
    }

    /**
     * Records the requested amount and reports whether the selected fund's available balance
     * covers it, equality included.
     */
    public boolean checkMoney(double money) {
        this.money = money;
        double available = getCapitalModel().getSelectedFund().getAvailable();
        if (available >= money) {
            return true;
        }
        return false;
    }


    public void setPercent(double percent) {
        this.percent = percent;
    }

    /**
     * Joins the parts with "#" into one JSON string value, e.g. ("a", "b") gives "a#b".
     */
    protected JsonElement packGatewayData(String... strs) {
        String joined = String.join("#", strs);
        JsonElement json = new JsonPrimitive(joined);
        return json;
    }

    /**
     * Flipping the value means every call is a real change, so listeners fire even when called
     * repeatedly.
     */
    public void changedMkt() {
        changedMkt.set(!changedMkt.get());
    }

    public BooleanProperty changedMktProperty() {
        return changedMkt;
    }
    
    /**
     * Posts an event addressed by the strategy query view's class name, with no payload.
     */
    protected void refreshStragety() {
        es.sendEvent(AlgoStrategyQueryPart.class.getName(), null);
    }

    protected abstract PositionModel<?> getPosModel();

    protected abstract List<CcsPosition> getPosList();

    public abstract IAdjPosAlgoCapitalModel getCapitalModel();

    /**
     * Subclass filter deciding which held positions initBskItems may add as extra rows.
     */
    protected abstract boolean initPosItemPre(CcsPosition pos); 
    
    /**
     * True unless some adjusted row has a type other than REPO, so an empty list or one with no
     * adjusted rows also returns true.
     */
    public boolean isRepo() {
    	for(BasketAlgoItem item:listItem) {
    		if(item.isAdjust()&&!item.getType().equals("REPO")) {
    			return false;
    		}
    	}
    	return true;
    }

    /**
     * Called at the end of trial(Basket), even when that trial's rows were not published.
     */
    public abstract void setItemAccount();
    
}
