/*
 * Maps each supported identifier to a function that reads one value from a MarketItem, and
 * resolves identifiers either directly through that map or through an ApproximatePriceStrategy
 * built around this instance. Most entries read prices or book counts from the item. Fill price
 * and quantity come instead from fields that callers update before an evaluation, and three
 * entries always yield zero. The map is filled only in the constructor, so an identifier with no
 * entry fails in calcValue.
 */
package com.elrotro.ficc.aggregation;

import cms.tmx.entity.data.MarketItem;

import com.elrotro.ficc.aggregation.constants.EIdentifier;
import com.elrotro.ficc.aggregation.errorcode.CmsErrorCodes;
import com.elrotro.ficc.aggregation.exception.AggregationError;
import com.elrotro.ficc.aggregation.strategy.ApproximatePriceStrategy;
import com.elrotro.ficc.aggregation.strategy.IStrategy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javafx.util.Pair;

public class IdentifyValueCalculator {
    /** 标识符策略map, see EIdentifier */
    private final Map<EIdentifier, Function<MarketItem, Double>> property_map = new ConcurrentHashMap<>();

    /**
     * Built with this calculator as its argument when the field initializers run.
     */
    private IStrategy<MarketItem, EIdentifier, Pair<Double, Integer> > approximateStrategy = new ApproximatePriceStrategy(this);
    /**
     * -1 until updateLastFillPrice or updateLastFillQty is called; the lambdas read these fields
     * at lookup time, so each lookup sees the latest update.
     */
    private double lastFillPrice = -1;
    /**
     * Held as a double, though ExpressionCalculator passes an int quantity.
     */
    private double lastFillQty = -1;


    public IdentifyValueCalculator() {
        // Each value is applied to the contract's MarketItem when an identifier token is
        // evaluated.
        property_map.put(EIdentifier.AVG,               data    ->  data.getAvgPrice());                // 平均价
        property_map.put(EIdentifier.PREV,              data    ->  data.getClosePrice());              // 昨收价
        property_map.put(EIdentifier.LAST,              data    ->  data.getNowPrice());                // 最新价
        // LAST_QTY, VOLUME and TURNOVER ignore the item and always return 0.
        property_map.put(EIdentifier.LAST_QTY,          markData    ->  0d);            					// 最新手数    仓位列
        property_map.put(EIdentifier.VOLUME,            markData    ->  0d);                            // 成交量     仓位列
        property_map.put(EIdentifier.TURNOVER,          markData    ->  0d);                            // 全部价值   仓位列
        // These two ignore the market item and return the fill values last set, or -1 if none were
        // set.
        property_map.put(EIdentifier.LAST_FILL_PRICE,   markData    ->  lastFillPrice);                 // 成交价
        property_map.put(EIdentifier.LAST_FILL_QTY,     markData    ->  lastFillQty);                   // 成交手数

        // Book levels are zero-based: BID_1 reads getBuyPrice(0) and BID_10 reads getBuyPrice(9).
        // The same offset applies to bid counts and to ask prices and counts.
        property_map.put(EIdentifier.BID_1,				data    ->  data.getBuyPrice(0));               // 买10-买1档
        property_map.put(EIdentifier.BID_2,				data    ->  data.getBuyPrice(1));
        property_map.put(EIdentifier.BID_3,				data    ->  data.getBuyPrice(2));
        property_map.put(EIdentifier.BID_4,				data    ->  data.getBuyPrice(3));
        property_map.put(EIdentifier.BID_5,				data    ->  data.getBuyPrice(4));
        property_map.put(EIdentifier.BID_6,				data    ->  data.getBuyPrice(5));
        property_map.put(EIdentifier.BID_7,				data    ->  data.getBuyPrice(6));
        property_map.put(EIdentifier.BID_8,				data    ->  data.getBuyPrice(7));
        property_map.put(EIdentifier.BID_9,				data    ->  data.getBuyPrice(8));
        property_map.put(EIdentifier.BID_10,			data    ->  data.getBuyPrice(9));

        // Counts are cast to double so all entries share the Function<MarketItem, Double> type.
        property_map.put(EIdentifier.BID_QTY_1,			data    ->  (double) data.getBuyCount(0));      // 买10-买1档
        property_map.put(EIdentifier.BID_QTY_2,			data    ->  (double) data.getBuyCount(1));
        property_map.put(EIdentifier.BID_QTY_3,			data    ->  (double) data.getBuyCount(2));
        property_map.put(EIdentifier.BID_QTY_4,			data    ->  (double) data.getBuyCount(3));
        property_map.put(EIdentifier.BID_QTY_5,			data    ->  (double) data.getBuyCount(4));
        property_map.put(EIdentifier.BID_QTY_6,			data    ->  (double) data.getBuyCount(5));
        property_map.put(EIdentifier.BID_QTY_7,			data    ->  (double) data.getBuyCount(6));
        property_map.put(EIdentifier.BID_QTY_8,			data    ->  (double) data.getBuyCount(7));
        property_map.put(EIdentifier.BID_QTY_9,			data    ->  (double) data.getBuyCount(8));
        property_map.put(EIdentifier.BID_QTY_10,		data    ->  (double) data.getBuyCount(9));

        property_map.put(EIdentifier.ASK_1,				data    ->  data.getSellPrice(0));              // 卖1-卖10档
        property_map.put(EIdentifier.ASK_2,				data    ->  data.getSellPrice(1));
        property_map.put(EIdentifier.ASK_3,				data    ->  data.getSellPrice(2));
        property_map.put(EIdentifier.ASK_4,				data    ->  data.getSellPrice(3));
        property_map.put(EIdentifier.ASK_5,				data    ->  data.getSellPrice(4));
        property_map.put(EIdentifier.ASK_6,				data    ->  data.getSellPrice(5));
        property_map.put(EIdentifier.ASK_7,				data    ->  data.getSellPrice(6));
        property_map.put(EIdentifier.ASK_8,				data    ->  data.getSellPrice(7));
        property_map.put(EIdentifier.ASK_9,				data    ->  data.getSellPrice(8));
        property_map.put(EIdentifier.ASK_10,			data    ->  data.getSellPrice(9));

        property_map.put(EIdentifier.ASK_QTY_1,			data    ->  (double) data.getSellCount(0));     // 卖1-卖10档
        property_map.put(EIdentifier.ASK_QTY_2,			data    ->  (double) data.getSellCount(1));
        property_map.put(EIdentifier.ASK_QTY_3,			data    ->  (double) data.getSellCount(2));
        property_map.put(EIdentifier.ASK_QTY_4,			data    ->  (double) data.getSellCount(3));
        property_map.put(EIdentifier.ASK_QTY_5,			data    ->  (double) data.getSellCount(4));
        property_map.put(EIdentifier.ASK_QTY_6,			data    ->  (double) data.getSellCount(5));
        property_map.put(EIdentifier.ASK_QTY_7,			data    ->  (double) data.getSellCount(6));
        property_map.put(EIdentifier.ASK_QTY_8,			data    ->  (double) data.getSellCount(7));
        property_map.put(EIdentifier.ASK_QTY_9,			data    ->  (double) data.getSellCount(8));
        property_map.put(EIdentifier.ASK_QTY_10,		data    ->  (double) data.getSellCount(9));
    }

    protected void updateLastFillPrice(double lastFillPrice) {
        this.lastFillPrice = lastFillPrice;
    }

    protected void updateLastFillQty(double lastFillQty) {
        this.lastFillQty = lastFillQty;
    }

    /**
     * calculate the value of identifier
     */
    public double calcValue(EIdentifier identifier, MarketItem marketData) throws AggregationError {
        // A null function means the identifier has no entry in the map.
        Function<MarketItem, Double> f = property_map.get(identifier);
        if(f == null) {
            throw new AggregationError(CmsErrorCodes.ERR_CALC_ACQUIRE_IDENTIFIER_VALUE);
        }
        // For the None strategy, this is the value pushed onto the evaluation stack.
        return f.apply(marketData);
    }

    protected Pair<Double, Integer> calcValueWithApproximateStrategy(EIdentifier identifier, MarketItem marketData) throws AggregationError {
        // Delegates to the strategy, which returns a price paired with a quantity;
        // AbstractExpressionCalculator keeps only the price.
        return approximateStrategy.processStrategy(identifier, marketData);
    }
}
