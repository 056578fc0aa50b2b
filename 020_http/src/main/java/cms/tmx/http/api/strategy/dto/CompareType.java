/*
 * Package-private list of comparison directions, greater or less, with UNDEFINED first.
 */
package cms.tmx.http.api.strategy.dto;

enum CompareType {
	COMPARE_UNDEFINED,
	COMPARE_GREATER,
	COMPARE_LESS;
}
