/*
 * Empty response type with no fields or methods.
 */
package cms.tmx.api;

public class Response {
}
