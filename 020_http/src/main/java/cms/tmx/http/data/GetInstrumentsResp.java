/*
 * Instrument list reply: an OpStatus and a list of SecItem entries under item, both null until
 * set.
 */
package cms.tmx.http.data;

import cms.tmx.http.api.OpStatus;
import java.util.List;

public class GetInstrumentsResp {
	private OpStatus status;
	private List<SecItem> item;

	public OpStatus getStatus() {
		return status;
	}

	public void setStatus(OpStatus status) {
		this.status = status;
	}

	public List<SecItem> getItem() {
		return item;
	}

	public void setItem(List<SecItem> item) {
		this.item = item;
	}
}
