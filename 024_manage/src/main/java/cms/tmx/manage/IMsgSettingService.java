/*
 * Declares no methods, so implementing it adds no obligations.
 */
package cms.tmx.manage;

public interface IMsgSettingService {
}
