/*
 * Declares an enum with no constants, so null is the only value an SHFlag variable can hold.
 */
package cms.tmx.http.api.strategy.dto;

public enum SHFlag {
	;
}
