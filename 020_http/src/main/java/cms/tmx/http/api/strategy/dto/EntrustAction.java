/*
 * Order actions: undefined, new order and cancel order, with no attached codes.
 */
package cms.tmx.http.api.strategy.dto;

/**
 * 委托动作枚举
 */
public enum EntrustAction {
    EN_ACTION_UNDEFINED, //未定义
    EN_ACTION_NEW_ORDER,
    EN_ACTION_CANCEL_ORDER;
}
