/*
 * Lists the risk-check levels: undefined, warning or forbidden.
 */
package cms.tmx.http.api.strategy.dto;

public enum RiskRetCode {
	RISK_RET_CODE_UNDEFINED,
	RISK_RET_CODE_WARN,
	RISK_RET_CODE_FORBID
}
