/*
 * Actions for market data subscriptions; kActionUndef comes first, at ordinal zero.
 */
package cms.tmx.http.api.marketdata.dto;

public enum Action {
    kActionUndef,
    kActionSub,
    kActionUnsub,
    kActionUpdate
}
