/*
 * Plain enum with no attached codes, so only a constant's name or ordinal identifies it.
 */
package cms.tmx.http.api.trade.dto;

public enum Type {
	DEFAULT, PARTY, POST, USER;
}
