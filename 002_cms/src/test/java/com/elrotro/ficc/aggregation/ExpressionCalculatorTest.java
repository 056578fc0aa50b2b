/*
 * Builds an ExpressionCalculator by context injection over a reference-data service that knows
 * only the T2406 future. It then checks that rule expressions validate, name their contracts and
 * evaluate against one market item. The item has a best bid of 100.0, a best ask of 100.02 and a
 * last price of 100.01, and calc passes it under the code T2406 with zero for the other numeric
 * inputs. Validation reports a failure as a FalseRuleResult carrying an error code, while
 * evaluation reports it by throwing AggregationError.
 */
package com.elrotro.ficc.aggregation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.entity.data.CtpRefItem;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;

import cmx.tmx.data.IRefDataMng;

import com.elrotro.ficc.aggregation.constants.EStrategy;
import com.elrotro.ficc.aggregation.errorcode.CmsErrorCodes;
import com.elrotro.ficc.aggregation.errorcode.ErrorCode;
import com.elrotro.ficc.aggregation.exception.AggregationError;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.SimpleBooleanProperty;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The rule expressions of the market-making and strategy screens, validated and evaluated by the
 * calculator they inject, against the treasury-futures contracts of the reference data.
 */
class ExpressionCalculatorTest {

	private ExpressionCalculator exp;
	private final MarketItem t2406 = new MarketItem(5);

	@BeforeEach
	void make() {
		CtpRefItem ref = new CtpRefItem();
		ref.setCode("T2406");
		ref.setType("FUT");
		ref.setProductId("T");
		List<RefItem> futures = Arrays.asList(ref);
		IEclipseContext ctxt = EclipseContextFactory.create();
		// Only getItems returns data, the single T2406 reference, so any other contract code is
		// unknown to the calculator; every other call gets a fresh SimpleBooleanProperty.
		ctxt.set(IRefDataMng.class, (IRefDataMng) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IRefDataMng.class },
				(p, m, a) -> m.getName().equals("getItems") ? futures : new SimpleBooleanProperty()));
		exp = ContextInjectionFactory.make(ExpressionCalculator.class, ctxt);
		t2406.getListBuyHandicap().get(0).setPrice(100.0);
		t2406.getListSellHandicap().get(0).setPrice(100.02);
		t2406.setNowPrice(100.01);
	}

	private double calc(String expression) throws AggregationError {
		// The market-data map is keyed by the contract code written inside the brackets.
		return exp.calculate(expression, Map.of("T2406", t2406), 0, 0, EStrategy.None);
	}

	@Test
	void aMidPriceFormulaIsEvaluatedOnTheContractsMarketData() throws AggregationError {
		String formula = "([T2406].BID_1 + [T2406].ASK_1) / 2 - 0.005";
		assertTrue(exp.validateExpression(formula).getResult());
		// Each reference is listed, so a contract named twice appears twice.
		assertEquals(Arrays.asList("T2406", "T2406"), exp.getContracts(formula));
		// (100.0 + 100.02) / 2 − 0.005 = 100.005; the next line shows that full-width brackets are
		// read like square ones, giving 100.01 + 0.01 = 100.02.
		assertEquals(100.005, calc(formula), 1e-9);
		assertEquals(100.02, calc("【T2406】.LAST+0.01"), 1e-9);
		// LAST_FILL_PRICE comes from the third argument and not from the market item: −1.25 × 2 =
		// −2.5.
		assertEquals(-2.5, exp.calculate("[T2406].LAST_FILL_PRICE*2", Map.of("T2406", t2406), -1.25, 1,
				EStrategy.None), 1e-9);
	}

	@Test
	void operatorsBindByPrecedenceAndFromTheLeft() throws AggregationError {
		// Binding from the left gives (10 − 4) − 3 = 3, where binding from the right would give 9;
		// likewise (8 / 2) / 2 = 2, where from the right it would be 8.
		assertEquals(3, calc("10-4-3"));
		assertEquals(14, calc("2+3*4"));
		assertEquals(20, calc("(2+3)*4"));
		assertEquals(2, calc("8/2/2"));
	}

	@Test
	void aBadExpressionIsRefusedWithItsErrorCode() {
		// A LinkedHashMap keeps the cases in written order, and each expression is passed as the
		// assertion message so that a failure names it.
		Map<String, ErrorCode> bad = new LinkedHashMap<>();
		bad.put("", CmsErrorCodes.ERR_PARSE_INVALID_INPUT);
		bad.put("LAST+1", CmsErrorCodes.ERR_PARSE_INVALID_INPUT);
		bad.put("[T2406]LAST", CmsErrorCodes.ERR_PARSE_INVALID_INPUT);
		bad.put("([T2406].LAST+1", CmsErrorCodes.ERR_SYNTAX_UNMATCHED_PAREN);
		bad.put("1+2)", CmsErrorCodes.ERR_SYNTAX_UNMATCHED_PAREN);
		bad.put("()+1", CmsErrorCodes.ERR_SYNTAX_EMPTY_PAREN);
		bad.put("1.2.3+1", CmsErrorCodes.ERR_SYNTAX_IVALID_REAL);
		bad.put("[T2406].OPEN+1", CmsErrorCodes.ERR_SYNTAX_IVALID_IDENTIFIER);
		bad.put("[T2406].LAST+", CmsErrorCodes.ERR_SYNTAX_MISSING_OPERAND);
		bad.put("[T2406].LAST 1", CmsErrorCodes.ERR_SYNTAX_MISSING_OPERATOR);
		bad.put("[IF2406].LAST+1", CmsErrorCodes.ERR_REFITEM_ILLEGAL);
		bad.forEach((expression, code) -> {
			RuleResult result = exp.validateExpression(expression);
			// The cast assumes every listed expression is refused; a result of another type would
			// throw ClassCastException and fail the test.
			assertEquals(code, ((FalseRuleResult) result).getCode(), expression);
		});
		// A contract missing from the reference data is left out of the list and not reported
		// here.
		assertTrue(exp.getContracts("[IF2406].LAST+1").isEmpty());
	}

	@Test
	void evaluationFailsOnZeroDivisorAndMissingMarketData() {
		// The divisor is zero only once it is evaluated, and the calculator reports this as an
		// AggregationError carrying the divide-by-zero code.
		assertEquals(CmsErrorCodes.ERR_CALC_DIVID_ZERO, assertThrows(AggregationError.class,
				() -> calc("[T2406].LAST/(1-1)")).getCode());
		// An empty market-data map leaves T2406 with no quote, so evaluation fails with the
		// market-data code.
		assertEquals(CmsErrorCodes.ERR_CALC_ACQUIRE_MARKET_DATA, assertThrows(AggregationError.class,
				() -> exp.calculate("[T2406].LAST", Map.of(), 0, 0, EStrategy.None)).getCode());
	}
}
