/*
 * Request with no fields, so a request of this type carries no parameters.
 */
package cms.tmx.http.api.pricingit;

public class ListQuoteSnapshotsReq {
}
