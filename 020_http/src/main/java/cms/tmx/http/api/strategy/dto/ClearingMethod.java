/*
 * Two clearing choices: against a central counterparty, or self clearing.
 */
package cms.tmx.http.api.strategy.dto;

public enum ClearingMethod {
	CLEARINGMETHOD_CLEAR_AGAINST_CENTRAL_COUNTERPARTY, CLEARINGMETHOD_SELF_CLEARING;
}
