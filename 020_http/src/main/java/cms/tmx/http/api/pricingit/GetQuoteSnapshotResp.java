/*
 * Reply to a single snapshot request, holding an operation status and a QuoteSnapshot. Only the
 * snapshot has accessors, and status has no getter or setter in this class.
 */
package cms.tmx.http.api.pricingit;

import cms.tmx.http.api.OpStatus;

import com.google.gson.annotations.SerializedName;

public class GetQuoteSnapshotResp {

  @SerializedName("status")
  private OpStatus status;
    @SerializedName("snapshot")
 private QuoteSnapshot snapshot;

   
  public void setSnapshot(QuoteSnapshot snapshot) {
    this.snapshot = snapshot;
  }
  
  
  
    public QuoteSnapshot getSnapshot() {
      return snapshot;
    }
}
