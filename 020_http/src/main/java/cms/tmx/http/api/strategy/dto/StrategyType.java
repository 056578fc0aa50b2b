/*
 * Lists strategy kinds. Declaration order fixes each constant's ordinal(), with STRATEGY_UNDEFINED
 * at 0.
 */
package cms.tmx.http.api.strategy.dto;

public enum StrategyType {
	 STRATEGY_UNDEFINED
	,STRATEGY_SINGE_PRICE_LEVELS
	,STRATEGY_MULTIPLE_PRICE_LEVELS
	,STRATEGY_ACTIVE_PASSIVE_COMBO
	,STRATEGY_PASSIVE_PASSIVE_COMBO
	,STRATEGY_CALENDAR_SPREAD
	,STRATEGY_CUSTOM
	,STRATEGY_CALENDAR_SPREAD_BUY
	,STRATEGY_CALENDAR_SPREAD_SELL
}
