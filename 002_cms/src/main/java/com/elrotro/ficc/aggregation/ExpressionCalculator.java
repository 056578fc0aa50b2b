/*
 * Validates expressions once and caches their postfix tokens, then evaluates cached expressions
 * against market data. Validation parses, converts to postfix, dry-runs in test mode, and checks
 * that every referenced contract is among the national-debt futures codes loaded from the
 * reference data manager. The code map is built after injection and refilled whenever the
 * reference data reports a change. calculate relies on validateExpression to fill the cache before
 * it reads from it.
 */
package com.elrotro.ficc.aggregation;

import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.futures.FuturesUtils;

import cmx.tmx.data.IRefDataMng;

import com.elrotro.ficc.aggregation.Parser.IdentifyToken;
import com.elrotro.ficc.aggregation.Parser.TOKEN_TYPE;
import com.elrotro.ficc.aggregation.Parser.Token;
import com.elrotro.ficc.aggregation.constants.EIdentifier;
import com.elrotro.ficc.aggregation.constants.EStrategy;
import com.elrotro.ficc.aggregation.errorcode.CmsErrorCodes;
import com.elrotro.ficc.aggregation.exception.AggregationError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.util.Pair;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class ExpressionCalculator extends AbstractExpressionCalculator {
	@Inject
	private IRefDataMng refMng;
	
	@PostConstruct
	private void init() {
		// Only FUT items that FuturesUtils keeps as national debt codes become legal contract
		// codes.
		nationalRefList = FuturesUtils.getNationalDebtCode(refMng.getItems(new String[]{"FUT"}));
		for(RefItem item : nationalRefList) {
			mapCodeRef.put(item.getCode(), item);
		}
		
		// Refreshes on a reference-data change; entries are put over existing ones and the map is
		// never cleared.
		refMng.changedProperty().addListener(o -> {
			nationalRefList = FuturesUtils.getNationalDebtCode(refMng.getItems(new String[]{"FUT"}));
			for(RefItem item : nationalRefList) {
				mapCodeRef.put(item.getCode(), item);
			}
		});
	}
	
	// 国债列表    所有合约
	private List<RefItem> nationalRefList = null; 
	private Map<String, RefItem> mapCodeRef = new HashMap<>();
	
	// 判断聚合里的contract是否配置在refMng中
	private boolean isLegalCode(List<String> list) {
		// An empty contract list passes.
		for(String item : list) {
			if(mapCodeRef.get(item) == null) {
				// 存在非法合约
				return false;
			}
		}
		// OK
		return true;
	}
	
	/**
	 * Keyed by the exact expression text, so two strings that differ only in spacing are parsed
	 * and cached separately.
	 */
	private Map<String, List<Token>> mapExpressionTokens = new ConcurrentHashMap<>();

	/**
	 * validate rule expression
	 */
	@Override
	public RuleResult validateExpression(String expression) {
		// A cached expression was already fully validated, including its contracts, so it is
		// accepted without reparsing.
		if(mapExpressionTokens.containsKey(expression)) {
			// 合法聚合ref已被解析存储
			return new TrueRuleResult();
		}
		try {
			Parser parser = new Parser();
			List<Token> tokens = parser.parse(expression);
			List<Token> last = midToLast(tokens);
			CalculateLastExpression(last, null, EStrategy.None, true);
			// Stored before getContracts, which reads only from this cache; it is removed again if
			// a contract is illegal.
			mapExpressionTokens.put(expression, last);
			
			List<String> list = getContracts(expression);
			if(!isLegalCode(list)) {
				mapExpressionTokens.remove(expression);
				throw new AggregationError(CmsErrorCodes.ERR_REFITEM_ILLEGAL);
			}
		} catch (AggregationError e) {
			// Every failure is reported as a result rather than thrown.
			return new FalseRuleResult(e.getCode(), e.getDetails());
		}
		
		return new TrueRuleResult();
	}

	/**
	 * calculate the value of rule expression
	 *
	 * @param expression the input rule expression
	 * @param marketData the map of market data, key: code(contract_id_symbol), value: the corlldate of market data
	 * @param last_fill_price to identifier
	 * @param last_fill_qty to identifier
	 * @param strategy the exec strategy
	 */
	@Override
	public double calculate(String expression, Map<String, MarketItem> marketData, double last_fill_price, int last_fill_qty, EStrategy strategy) throws AggregationError {
		RuleResult result = validateExpression(expression);
		if(result instanceof FalseRuleResult) {
			throw new AggregationError(((FalseRuleResult)result).getCode(), ((FalseRuleResult)result).getDesc());
		}
		
		List<Token> last = mapExpressionTokens.get(expression);
		// Fill price and quantity go into the shared calculator before evaluation, because
		// LAST_FILL_PRICE and LAST_FILL_QTY identifiers read them at that point.
		this.identifier_util.updateLastFillPrice(last_fill_price);
		this.identifier_util.updateLastFillQty(last_fill_qty);
		double ret = CalculateLastExpression(last, marketData, strategy, false);
		return ret;
	}

	@Override
	public List<String> getContracts(String expression) {
		List<String> contracts = new ArrayList<>();
		// Expressions not yet validated give an empty list; a contract referenced twice appears
		// twice.
		if(mapExpressionTokens.containsKey(expression)) {
			List<Token> tokens = mapExpressionTokens.get(expression);
			for(Token token : tokens) {
				if(token.getType() == TOKEN_TYPE.IDENTIFY) {
					contracts.add(((IdentifyToken)token).getContract());
				}
			}
			return contracts;
		}
		return contracts;
	}

	@Override
	public Pair<Double, Integer> getApproximatePriceAndQty(EIdentifier identifier, MarketItem marketData) throws AggregationError {
		return identifier_util.calcValueWithApproximateStrategy(identifier, marketData);
	}
}
