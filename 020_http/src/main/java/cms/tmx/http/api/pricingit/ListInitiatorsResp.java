/*
 * Empty reply type for listing initiators; it carries no fields.
 */
package cms.tmx.http.api.pricingit;

public class ListInitiatorsResp {
	
}
