/*
 * Contract for fetching a list of quote snapshots in one call.
 */
package cms.tmx.http.api.pricingit;

public interface FeederService {
    ListQuoteSnapshotsResp listQuoteSnapshots(ListQuoteSnapshotsReq listQuoteSnapshotsReq);
}
