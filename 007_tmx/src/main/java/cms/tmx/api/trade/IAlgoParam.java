/*
 * Every setting is a plain getter: prices and percentages are double, while counts, delays, times
 * and mode flags are int. An implementation can therefore be read into a request without further
 * lookups. submit is the only member that acts; it can fail with MException and returns an
 * InstructionSubmitResult.
 */
package cms.tmx.api.trade;

import cms.tmx.core.MException;
import cms.tmx.entity.trade.instruction.InstructionSubmitResult;

/**
 * One algorithm order as AlgorithmTradeApiImpl sends it: account, security, side, quantity and
 * the parameters of its algorithm type.
 */
public interface IAlgoParam {
	int getAggress();
	int getAlgoType();
	int getBasePrice();
	String getCode();
	int getCount();
	int getDelay();
	int getDepth();
	double getDiskNum();
	double getDiskPercent();
	int getDiskWay();
	/**
	 * The start and end of the run come as separate hour and minute ints, not as a time value.
	 */
	int getEndHour();
	int getEndMinute();
	double getFloatNum();
	double getFloatPercent();
	int getFloatWay();
	String getFundAccId();
	String getMarket();
	String getName();
	double getPercentDepth();
	double getPercentRise();
	String getPortfolio();
	double getPriceLow();
	double getPriceMost();
	double getPriceUp();
	String getReference();
	String getResourceId();
	String getSecAccId();
	int getSlice();
	int getStartHour();
	int getStartMinute();
	String getSubFundId();
	String getSubSecId();
	String getSysId();
	String getType();
	boolean isBuy();
	InstructionSubmitResult submit() throws MException;
}
