/*
 * Declares an empty class with no fields or methods.
 */
package cms.tmx.http.security.dto;

public class Valuation {
}
