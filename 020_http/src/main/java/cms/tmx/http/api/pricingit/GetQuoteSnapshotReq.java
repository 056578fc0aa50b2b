/*
 * Request for the quote snapshot of one security in one market, sent as JSON with the keys market
 * and security.
 */
package cms.tmx.http.api.pricingit;

import com.google.gson.annotations.SerializedName;

public class GetQuoteSnapshotReq {

  @SerializedName("market")
    private String market;
    @SerializedName("security")
    private String security;
    public String getMarket() {
        return market;
    }
    public void setMarket(String market) {
        this.market = market;
    }
    public String getSecurity() {
        return security;
    }
    public void setSecurity(String security) {
        this.security = security;
    }

}
