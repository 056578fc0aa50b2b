/*
 * Two-valued choice, current or history, with no behavior attached.
 */
package cms.tmx.http.api.datahub;

public enum Type {
	CURRENT, HISTORY;
}
