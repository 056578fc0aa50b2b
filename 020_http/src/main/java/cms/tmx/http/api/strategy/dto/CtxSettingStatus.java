/*
 * Lists the states a context setting can take, with UNDEFINED first, then RUNNING and TEMPLATE.
 */
package cms.tmx.http.api.strategy.dto;

public enum CtxSettingStatus {
	CTX_SETTING_STATUS_UNDEFINED,
	CTX_SETTING_STATUS_RUNNING,
	CTX_SETTING_STATUS_TEMPLATE;
}
