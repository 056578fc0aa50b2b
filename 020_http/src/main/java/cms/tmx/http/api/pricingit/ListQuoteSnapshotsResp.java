/*
 * Reply holding quote snapshots read from the JSON key snapshot. The list starts empty and can
 * also be filled through add.
 */
package cms.tmx.http.api.pricingit;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ListQuoteSnapshotsResp {
	@SerializedName("snapshot")
	private List<QuoteSnapshot> snapshots = new ArrayList<QuoteSnapshot>();

	public void add(QuoteSnapshot snapshot) {
		this.snapshots.add(snapshot);
	}

	public List<QuoteSnapshot> getSnapshots() {
		return snapshots;
	}
}
