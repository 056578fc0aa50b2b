/*
 * Declares an empty status type whose instances carry no data.
 */
package cms.tmx.http.security.dto;

public class BondStatus {
}
