/*
 * Base for strategies that walk a fixed graph of market identifiers from a chosen start
 * identifier. The subclass's initStrategy builds a map from each start identifier to an entry
 * node, and that map is wrapped in a root MapNode. processStrategy looks up the entry node and
 * hands it, with the market item, to the subclass's start, which walks the nodes. Node holds one
 * identifier and ListNode holds an ordered group; each node's next link names where to go when it
 * yields nothing.
 */
package com.elrotro.ficc.aggregation.strategy;

import com.elrotro.ficc.aggregation.IdentifyValueCalculator;
import com.elrotro.ficc.aggregation.constants.EIdentifier;
import com.elrotro.ficc.aggregation.errorcode.CmsErrorCodes;
import com.elrotro.ficc.aggregation.exception.AggregationError;

import java.util.List;
import java.util.Map;

public abstract class AbstractStrategy<MarketItem, R> implements IStrategy<MarketItem, EIdentifier, R> {
    /**
     * Runs while the base constructor initialises fields. This is before the subclass constructor
     * body, before its field initialisers and before calculator is set, so initStrategy must not
     * rely on any of them.
     */
    private MapNode init_node = createMapNode(initStrategy(), null);

    /**
     * Link in a strategy graph; a null next ends the chain.
     */
    interface INode {
        INode getNext();
    }

    static class Node implements INode {
        private final EIdentifier value;
        private final INode next;

        public Node(EIdentifier value, INode next) {
            this.value = value;
            this.next = next;
        }

        public EIdentifier getValue() {
            return value;
        }

        @Override
        public INode getNext() {
            return next;
        }

        @Override
        public String toString() {
            StringBuilder buffer = new StringBuilder();
            buffer.append("Node:{ value = ").append(getValue()).append("}");
            return buffer.toString();
        }
    }

    /**
     * Group of single nodes that the walker tries as one step before moving on to next.
     */
    static class ListNode implements INode {
        private final List<Node> nodes;
        private final INode next;
        private int index = 0;

        public ListNode(List<Node> nodes, INode next) {
            this.nodes = nodes;
            this.next = next;
        }

        public int getIndex() {
            return index;
        }

        public List<Node> getNodes() {
            return nodes;
        }

        @Override
        public INode getNext() {
            return next;
        }

        @Override
        public String toString() {
            StringBuilder buffer = new StringBuilder();
            buffer.append("ListNode:{").append("nodes = ").append(getNodes()).append(", next = ").append(getNext()).append(", index = ").append(getIndex())
                    .append("}");
            return buffer.toString();
        }
    }

    /**
     * Root of the graph, mapping each start identifier to its entry node.
     */
    static class MapNode implements INode {
        private final Map<EIdentifier, INode> nodeMap;
        private final INode next;

        public MapNode(Map<EIdentifier, INode> map, INode next) {
            this.nodeMap = map;
            this.next = next;
        }

        public INode computeWithDefaultNull(EIdentifier startIdentifier) {
            return nodeMap.getOrDefault(startIdentifier, null);
        }

        @Override
        public INode getNext() {
            return next;
        }
        @Override
        public String toString() {
            StringBuilder buffer = new StringBuilder();
            buffer.append("MapNode:{").append("nodeMap = ").append(nodeMap).append(", next = ").append(getNext()).append("}");
            return buffer.toString();
        }
    }

    protected IdentifyValueCalculator calculator;
    /**
     * Overwritten on every processStrategy call, so it only holds the entry node of the latest
     * call.
     */
    private INode current_node;

    public AbstractStrategy(IdentifyValueCalculator calculator) {
        this.calculator = calculator;
    }

    @Override
    public R processStrategy(EIdentifier startIdentifier, MarketItem marketData) throws AggregationError {
        if (startIdentifier == null || marketData == null) {
            throw new AggregationError(CmsErrorCodes.ERR_STRATEGY_MISSING_PARAM);
        }

        // An identifier missing from the map gives null here, which leads to an
        // ERR_STRATEGY_INVALID_PARAM error.
        current_node = init_node.computeWithDefaultNull(startIdentifier);
        if (current_node == null) {
            throw new AggregationError(CmsErrorCodes.ERR_STRATEGY_INVALID_PARAM);
        }

        return this.start(current_node, marketData);
    }

    /**
     * Subclasses walk the graph from start and build the result, throwing AggregationError on
     * failure.
     */
    protected abstract R start(INode start, MarketItem marketData) throws AggregationError;

    /**
     * Called once per instance, during construction; the returned map becomes the root MapNode.
     */
    protected abstract Map<EIdentifier, INode> initStrategy();

    // 创建策略的接口
    public Node createNode(EIdentifier identify, INode next) {
        return new Node(identify, next);
    }

    public ListNode createListNode(List<Node> nodes, INode next) {
        return new ListNode(nodes, next);
    }

    public MapNode createMapNode(Map<EIdentifier, INode> map, INode next) {
        return new MapNode(map, next);
    }

}
