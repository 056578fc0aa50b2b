/*
 * Two constants with no codes. kScopeUndefined comes first, so its ordinal is 0.
 */
package cms.tmx.http.data;

/**
 * Scope of a securities pool query.
 */
public enum Scope {
	kScopeUndefined, kScopeSecAccnt
}
