/*
 * Operation kinds for a subscription: undefined, subscribe or unsubscribe.
 */
package cms.tmx.http.api.trade.dto;

public enum Operator {
	OP_UNDEFINED, OP_SUBSCRIBE, OP_UNSUBSCRIBE
}
