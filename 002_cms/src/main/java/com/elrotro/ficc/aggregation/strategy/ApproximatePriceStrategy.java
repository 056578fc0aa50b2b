/*
 * Finds a usable price for a market item by trying quote fields in a fixed fallback order, and
 * returns that price with its matching quantity. initStrategy builds the fallback chains. start
 * walks the chain chosen by the start identifier, asks the calculator for each field's value and
 * stops at the first price above zero. Deeper book levels fall back toward level one, level one
 * tries both sides, and after that the last and previous prices are tried.
 */
package com.elrotro.ficc.aggregation.strategy;

import com.elrotro.ficc.aggregation.IdentifyValueCalculator;
import com.elrotro.ficc.aggregation.constants.EIdentifier;
import com.elrotro.ficc.aggregation.errorcode.CmsErrorCodes;
import com.elrotro.ficc.aggregation.exception.AggregationError;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.util.Pair;

public class ApproximatePriceStrategy extends AbstractStrategy<cms.tmx.entity.data.MarketItem, Pair<Double, Integer>> {

    public ApproximatePriceStrategy(IdentifyValueCalculator calculator) {
        super(calculator);
    }

    @Override
    protected Pair<Double, Integer> start(INode start, cms.tmx.entity.data.MarketItem marketData) throws AggregationError {
        // price and qty start at -1; qty stays -1 when the found price has no mapped quantity
        // field.
        INode curr = start;
        double price = -1;
        int qty = -1;
        
        // Ends only by return or throw. The chains built in initStrategy have no cycles and end in
        // null, so a walk that finds no positive price reaches the null check.
        for (;;) {
            if (curr == null) {
                throw new AggregationError(CmsErrorCodes.ERR_STRATEGY_APPROXIMATE_FAILED);
            }
            if (curr instanceof Node) {
                EIdentifier price_identifier = ((Node) curr).getValue();
                price = this.calculator.calcValue(price_identifier, marketData);
                // Zero and negative values count as no price, so the walk moves on to the fallback
                // node.
                if (price <= 0) {//如果是无效价格,向下遍历
                    curr = ((Node) curr).getNext();
                } else {
                    EIdentifier qty_identifier = EIdentifier.getMapedQty(price_identifier);
                    
                    // The quantity is cast to int, dropping any fractional part; for example,
                    // 150.7 becomes 150.
                    qty = (qty_identifier==null) ? -1 : (int) this.calculator.calcValue(qty_identifier, marketData);
                    return new Pair<Double, Integer>(price, qty);
                }
            } else if (curr instanceof ListNode) {
                List<Node> nodes = ((ListNode) curr).getNodes();
                // Members are tried in list order and their own next links are ignored; only the
                // ListNode's next is followed once all of them fail. For example, starting at
                // ASK_1 with an ask price of 0 and a bid price of 101.5 returns 101.5 with BID_1's
                // mapped quantity.
                for (Node node : nodes) {
                    EIdentifier price_identifier = node.getValue();
                    price = this.calculator.calcValue(price_identifier, marketData);
                    if (price <= 0) {//如果是无效价格,向下遍历
                        continue;
                    } else {
                        EIdentifier qty_identifier = EIdentifier.getMapedQty(price_identifier);
                        qty = (qty_identifier==null) ? -1 : (int) this.calculator.calcValue(qty_identifier, marketData);
                        return new Pair<Double, Integer>(price, qty);
                    }
                }
                curr = ((ListNode) curr).getNext();
            } else {
                throw new AggregationError(CmsErrorCodes.ERR_STRATEGY_APPROXIMATE_INVALID_STRATEGY_NODE);
            }
        }
    }

    @Override
    protected Map<EIdentifier, INode> initStrategy() {
        // Insertion order matters: each map.get reads an entry put earlier, so a chain's tail must
        // be added before the nodes that point at it.
        Map<EIdentifier, INode> map = new ConcurrentHashMap<EIdentifier, INode>();

        // AVG has no fallback, so a non-positive average ends with
        // ERR_STRATEGY_APPROXIMATE_FAILED.
        map.put(EIdentifier.AVG, createNode(EIdentifier.AVG, null));
        map.put(EIdentifier.PREV, createNode(EIdentifier.PREV, null));
        // LAST falls back to PREV, which ends the chain.
        map.put(EIdentifier.LAST, createNode(EIdentifier.LAST, map.get(EIdentifier.PREV)));
        // Starting at ASK_1 tries the ask and then the bid at level one, then LAST and PREV.
        INode node = createListNode(Arrays.asList(createNode(EIdentifier.ASK_1, null), createNode(EIdentifier.BID_1, null)), map.get(EIdentifier.LAST));
        map.put(EIdentifier.ASK_1, node);
        // BID_1 mirrors ASK_1 but tries the bid first.
        INode nodeBid = createListNode(Arrays.asList(createNode(EIdentifier.BID_1, null), createNode(EIdentifier.ASK_1, null)), map.get(EIdentifier.LAST));
        map.put(EIdentifier.BID_1, nodeBid);
        // Each ask level falls back one level, so ASK_3 walks ASK_3, ASK_2, then the ASK_1 group,
        // LAST and PREV.
        map.put(EIdentifier.ASK_2, createNode(EIdentifier.ASK_2, map.get(EIdentifier.ASK_1)));
        map.put(EIdentifier.ASK_3, createNode(EIdentifier.ASK_3, map.get(EIdentifier.ASK_2)));
        map.put(EIdentifier.ASK_4, createNode(EIdentifier.ASK_4, map.get(EIdentifier.ASK_3)));
        map.put(EIdentifier.ASK_5, createNode(EIdentifier.ASK_5, map.get(EIdentifier.ASK_4)));
        map.put(EIdentifier.ASK_6, createNode(EIdentifier.ASK_6, map.get(EIdentifier.ASK_5)));
        map.put(EIdentifier.ASK_7, createNode(EIdentifier.ASK_7, map.get(EIdentifier.ASK_6)));
        map.put(EIdentifier.ASK_8, createNode(EIdentifier.ASK_8, map.get(EIdentifier.ASK_7)));
        map.put(EIdentifier.ASK_9, createNode(EIdentifier.ASK_9, map.get(EIdentifier.ASK_8)));
        map.put(EIdentifier.ASK_10, createNode(EIdentifier.ASK_10, map.get(EIdentifier.ASK_9)));

        // Bid levels chain the same way, ending in the BID_1 group.
        map.put(EIdentifier.BID_2, createNode(EIdentifier.BID_2, map.get(EIdentifier.BID_1)));
        map.put(EIdentifier.BID_3, createNode(EIdentifier.BID_3, map.get(EIdentifier.BID_2)));
        map.put(EIdentifier.BID_4, createNode(EIdentifier.BID_4, map.get(EIdentifier.BID_3)));
        map.put(EIdentifier.BID_5, createNode(EIdentifier.BID_5, map.get(EIdentifier.BID_4)));
        map.put(EIdentifier.BID_6, createNode(EIdentifier.BID_6, map.get(EIdentifier.BID_5)));
        map.put(EIdentifier.BID_7, createNode(EIdentifier.BID_7, map.get(EIdentifier.BID_6)));
        map.put(EIdentifier.BID_8, createNode(EIdentifier.BID_8, map.get(EIdentifier.BID_7)));
        map.put(EIdentifier.BID_9, createNode(EIdentifier.BID_9, map.get(EIdentifier.BID_8)));
        map.put(EIdentifier.BID_10, createNode(EIdentifier.BID_10, map.get(EIdentifier.BID_9)));


        // map.get of the key being put still returns null here, so each quantity node has no
        // fallback and is used alone.
        map.put(EIdentifier.BID_QTY_1, createNode(EIdentifier.BID_QTY_1, map.get(EIdentifier.BID_QTY_1)));
        map.put(EIdentifier.BID_QTY_2, createNode(EIdentifier.BID_QTY_2, map.get(EIdentifier.BID_QTY_2)));
        map.put(EIdentifier.BID_QTY_3, createNode(EIdentifier.BID_QTY_3, map.get(EIdentifier.BID_QTY_3)));
        map.put(EIdentifier.BID_QTY_4, createNode(EIdentifier.BID_QTY_4, map.get(EIdentifier.BID_QTY_4)));
        map.put(EIdentifier.BID_QTY_5, createNode(EIdentifier.BID_QTY_5, map.get(EIdentifier.BID_QTY_5)));
        map.put(EIdentifier.BID_QTY_6, createNode(EIdentifier.BID_QTY_6, map.get(EIdentifier.BID_QTY_6)));
        map.put(EIdentifier.BID_QTY_7, createNode(EIdentifier.BID_QTY_7, map.get(EIdentifier.BID_QTY_7)));
        map.put(EIdentifier.BID_QTY_8, createNode(EIdentifier.BID_QTY_8, map.get(EIdentifier.BID_QTY_8)));
        map.put(EIdentifier.BID_QTY_9, createNode(EIdentifier.BID_QTY_9, map.get(EIdentifier.BID_QTY_9)));
        map.put(EIdentifier.BID_QTY_10, createNode(EIdentifier.BID_QTY_10, map.get(EIdentifier.BID_QTY_10)));

        map.put(EIdentifier.ASK_QTY_1, createNode(EIdentifier.ASK_QTY_1, map.get(EIdentifier.ASK_QTY_1)));
        map.put(EIdentifier.ASK_QTY_2, createNode(EIdentifier.ASK_QTY_2, map.get(EIdentifier.ASK_QTY_2)));
        map.put(EIdentifier.ASK_QTY_3, createNode(EIdentifier.ASK_QTY_3, map.get(EIdentifier.ASK_QTY_3)));
        map.put(EIdentifier.ASK_QTY_4, createNode(EIdentifier.ASK_QTY_4, map.get(EIdentifier.ASK_QTY_4)));
        map.put(EIdentifier.ASK_QTY_5, createNode(EIdentifier.ASK_QTY_5, map.get(EIdentifier.ASK_QTY_5)));
        map.put(EIdentifier.ASK_QTY_6, createNode(EIdentifier.ASK_QTY_6, map.get(EIdentifier.ASK_QTY_6)));
        map.put(EIdentifier.ASK_QTY_7, createNode(EIdentifier.ASK_QTY_7, map.get(EIdentifier.ASK_QTY_7)));
        map.put(EIdentifier.ASK_QTY_8, createNode(EIdentifier.ASK_QTY_8, map.get(EIdentifier.ASK_QTY_8)));
        map.put(EIdentifier.ASK_QTY_9, createNode(EIdentifier.ASK_QTY_9, map.get(EIdentifier.ASK_QTY_9)));
        map.put(EIdentifier.ASK_QTY_10, createNode(EIdentifier.ASK_QTY_10, map.get(EIdentifier.ASK_QTY_10)));

        return map;
    }

}
