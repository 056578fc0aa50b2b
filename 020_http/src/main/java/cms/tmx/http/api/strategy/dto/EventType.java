/*
 * Four event kinds, add, delete, notice and update; declaration order fixes their ordinals at 0 to
 * 3.
 */
package cms.tmx.http.api.strategy.dto;

public enum EventType {
	ADD, DELETE, NOTICE, UPDATE;
}
