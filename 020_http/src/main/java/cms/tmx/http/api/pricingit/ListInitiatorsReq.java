/*
 * Empty request for listing initiators; Gson writes it as an empty JSON object.
 */
package cms.tmx.http.api.pricingit;

public class ListInitiatorsReq {
	
}
