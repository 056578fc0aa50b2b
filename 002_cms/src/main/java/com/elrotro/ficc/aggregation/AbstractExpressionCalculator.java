/*
 * Evaluates arithmetic rule expressions over market data in two stages: midToLast turns infix
 * tokens into postfix order with an operator stack, and CalculateLastExpression runs that postfix
 * list on a value stack. Identifier tokens are resolved per contract, either through the shared
 * identifier_util or through the subclass's approximate-price lookup, depending on the strategy. A
 * test mode puts 1 in place of every operator result and identifier value, so structure can be
 * checked without market data.
 */
package com.elrotro.ficc.aggregation;

import cms.tmx.entity.data.MarketItem;

import com.elrotro.ficc.aggregation.Parser.IdentifyToken;
import com.elrotro.ficc.aggregation.Parser.TOKEN_TYPE;
import com.elrotro.ficc.aggregation.Parser.Token;
import com.elrotro.ficc.aggregation.constants.EIdentifier;
import com.elrotro.ficc.aggregation.constants.EStrategy;
import com.elrotro.ficc.aggregation.errorcode.CmsErrorCodes;
import com.elrotro.ficc.aggregation.exception.AggregationError;
import com.elrotro.ficc.aggregation.util.TypeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public abstract class AbstractExpressionCalculator implements IExpressionCalculator {

	/**
	 * Shared by every evaluation on this instance; subclasses set its fill price and quantity
	 * before calculating, and None-strategy identifiers read from it.
	 */
	protected IdentifyValueCalculator identifier_util = new IdentifyValueCalculator();

	/**
	 * 中序转后序
	 *
	 * @return 后序的结果List
	 */
	protected List<Token> midToLast(List<Token> mid) throws AggregationError {
		List<Token> last = new ArrayList<>();
		Stack<Token> operators = new Stack<>();
		// Set by a real or an identifier and cleared by '(', so a ')' that directly follows '(' is
		// rejected as empty parentheses.
		boolean lastWasOperand = false;  // 判断 () 空
		for(Token t : mid) {
			switch (t.getType()) {
				case REAL:
					if(!TypeUtil.getInstance().isReal(t.getValue())) {
						throw new AggregationError(CmsErrorCodes.ERR_SYNTAX_IVALID_REAL, t.getValue());
					}
					lastWasOperand = true;
					last.add(t);
					break;
				case OPERATOR:
					if(!TypeUtil.getInstance().isOperator(t.getValue().charAt(0))) {
						throw new AggregationError(CmsErrorCodes.ERR_SYNTAX_IVALID_OP, t.getValue());
					}
					// Pops stacked operators that bind at least as tightly, giving left
					// associativity; for a + b * c, '*' does not pop '+', so the output is a b c *
					// +.
					while(!operators.isEmpty() && priority(operators.peek().getValue().charAt(0), t.getValue().charAt(0))) {
						last.add(operators.pop());
					}
					operators.push(t);
					break;
				case LP:
					lastWasOperand = false;
					operators.push(t);
					break;
				case RP:
					// Flushes operators back to the matching '('; an exhausted stack means there
					// was no '(' to match.
					while(!operators.isEmpty() && operators.peek().getType() != TOKEN_TYPE.LP) {
						last.add(operators.pop());
					}
					if(operators.isEmpty()) {
						throw new AggregationError(CmsErrorCodes.ERR_SYNTAX_UNMATCHED_PAREN, t.getValue());
					} else if(!lastWasOperand) {
						throw new AggregationError(CmsErrorCodes.ERR_SYNTAX_EMPTY_PAREN, t.getValue());
					}
					// Discards the '(' itself, so parentheses never reach the postfix output.
					operators.pop();
					break;
				case IDENTIFY:
					if(!TypeUtil.getInstance().isKeyWord(t.getValue())) {
						throw new AggregationError(CmsErrorCodes.ERR_SYNTAX_IVALID_IDENTIFIER, t.getValue());
					}
					last.add(t);
					lastWasOperand = true;
					break;
				default:
					break;
			}
		}
		// Any '(' still stacked at the end had no closing ')'.
		while(!operators.isEmpty()) {
			if(operators.peek().getType() == TOKEN_TYPE.LP) {
				throw new AggregationError(CmsErrorCodes.ERR_SYNTAX_UNMATCHED_PAREN);
			}
			last.add(operators.pop());
		}
		return last;
	}

	/**
	 * 计算后序表达式
	 */
	protected double CalculateLastExpression(List<Token> last, Map<String, MarketItem> marketData, EStrategy strategy, boolean is_just_test) throws AggregationError{
		Stack<Double> values = new Stack<>();
		for(Token t : last) {
			switch (t.getType()) {
				case REAL:
					values.push(Double.valueOf(t.getValue()));
					break;
				case OPERATOR:
					if(values.size() < 2) {
						throw new AggregationError(CmsErrorCodes.ERR_SYNTAX_MISSING_OPERAND);
					}
					// The right operand comes off first, so 8 2 - yields 8 - 2 = 6, not -4.
					double right = values.pop(), left = values.pop(), result;
					// Test mode skips operate, so division by zero is not detected during
					// validation.
					if(is_just_test) {
						result = 1;
					} else {
						result = operate(left, t.getValue().charAt(0), right);
					}
					values.push(result);
					break;
				case IDENTIFY:
					double value = 1;
					if(!is_just_test) {
						// Market data is keyed by the identifier's contract; a missing entry
						// aborts the whole evaluation.
						MarketItem data = marketData.get(((IdentifyToken)t).getContract());
						if(data == null) {
							throw new AggregationError(CmsErrorCodes.ERR_CALC_ACQUIRE_MARKET_DATA);
						}
						value = computeIdentifyValue(EIdentifier.valueOf(t.getValue()), data, strategy);
					}
					values.push(value);
					break;
				case LP:
				case RP:
				default:
					break;
			}
		}

		// Exactly one value must remain: 1 2 leaves two, and an empty list leaves none.
		if(values.size() != 1) {
			throw new AggregationError(CmsErrorCodes.ERR_SYNTAX_MISSING_OPERATOR);
		}
		return values.pop();
	}

	private double computeIdentifyValue(EIdentifier identifier, MarketItem marketData, EStrategy strategy) throws AggregationError {
		switch (strategy) {
			case None:
				return identifier_util.calcValue(identifier, marketData);
			case ApproximatePriceStrategy:
				// Only the price half of the pair is used; the quantity is dropped.
				return getApproximatePriceAndQty(identifier, marketData).getKey();
			default:
				//TODO 现阶段仅实现近似价格策略
				throw new AggregationError(CmsErrorCodes.ERR_CALC_NOT_SUPPORT_STRATEGY);
		}
	}
	

	protected double operate(double a, char op, double b) throws AggregationError {
		switch(op) {
			case '+':
				return a + b;
			case '-':
				return a - b;
			case '*':
				return a * b;
			case '/':
				// Only an exact zero divisor is rejected.
				if(b == 0) {
					throw new AggregationError(CmsErrorCodes.ERR_CALC_DIVID_ZERO);
				}
				return a / b;
			default:
				throw new AggregationError(CmsErrorCodes.ERR_CALC_UNSUPPORT_OP, String.valueOf(op));
		}
	}

	/**
	 * like: x op1 y op2 z, this method is used to check wheather op1 is high prior to op2
	 */
	protected boolean priority(char op1, char op2) {
		// op1 is the stacked operator and op2 the incoming one; true means op1 is popped first.
		// Equal precedence pops, so 8 - 2 - 1 becomes 8 2 - 1 - and gives 5; a stacked '(' never
		// pops.
		switch (op1) {
			case '*':
			case '/':
				if(op2 == '(') {
					return false;
				}
				return true;
			case '+':
			case '-':
				if(op2 == '+' || op2 == '-') {
					return true;
				}
				return false;
			case '(':
				return false;
			default:
				return true;
		}
	}

}
