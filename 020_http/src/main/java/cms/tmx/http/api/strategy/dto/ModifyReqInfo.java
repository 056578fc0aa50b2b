/*
 * Empty class with no fields or methods, so all its instances hold the same nothing.
 */
package cms.tmx.http.api.strategy.dto;

public class ModifyReqInfo {
}
