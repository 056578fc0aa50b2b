/*
 * Decoded reply to GetMarketDataSnapshots. MarketDataApi checks status before returning it. Gson
 * leaves snapshot null when the reply has no such field.
 */
package cms.tmx.http.api.marketdata.dto;

import cms.tmx.http.api.OpStatus;

import java.util.List;

public class MarketDataResponse {
	private OpStatus status;
	private List<MarketDataSnapshot> snapshot;

	public OpStatus getStatus() {
		return status;
	}

	public void setStatus(OpStatus status) {
		this.status = status;
	}

	public List<MarketDataSnapshot> getSnapshot() {
		return snapshot;
	}

	public void setSnapshot(List<MarketDataSnapshot> snapshot) {
		this.snapshot = snapshot;
	}
}
