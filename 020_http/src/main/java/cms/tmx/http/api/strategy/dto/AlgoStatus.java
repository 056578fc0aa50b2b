/*
 * Lists the run states of an algorithm, with UNDEFINED first at ordinal 0.
 */
package cms.tmx.http.api.strategy.dto;

public enum AlgoStatus {
	ALGO_STATUS_UNDEFINED,
	ALGO_STATUS_RUNNING,
	ALGO_STATUS_STOPPED,
	ALGO_STATUS_PAUSED;
}
