package com.elrotro.ficc.aggregation;

import cms.tmx.entity.data.MarketItem;

import com.elrotro.ficc.aggregation.constants.EIdentifier;
import com.elrotro.ficc.aggregation.constants.EStrategy;
import com.elrotro.ficc.aggregation.exception.AggregationError;

import java.util.List;
import java.util.Map;

import javafx.util.Pair;

/**
 * Calculator for aggregation rule expressions over per-contract market data.
 */
public interface IExpressionCalculator {
	
	/**
	 * 校验规则
	 * @return whether the expression is valid
	 */
	public RuleResult validateExpression(String expression);
	
	/**
	 * calculate the value of rule expression
     *
	 * @param rule the expression of rule
	 * @param marketData the map of market data, the key is: CONTRACT_ID_SYMBOL, value is the corlldate of market data
	 * @param lastFillPrice to identifier
	 * @param lastFillQty to identifier
	 * @param strategy the exec strategy
	 */
	public double calculate(String rule, Map<String, MarketItem> marketData, double lastFillPrice, int lastFillQty, EStrategy strategy) throws AggregationError;
    
	/**
	 * Contract codes of an expression's identifiers, in postfix order and with duplicates kept.
	 */
	public List<String> getContracts(String expression);
	
	/**
	 * Returns a (price, qty) pair for the identifier under the approximate-price strategy.
	 */
	public Pair<Double, Integer> getApproximatePriceAndQty(EIdentifier identifier, MarketItem marketData) throws AggregationError;
}
