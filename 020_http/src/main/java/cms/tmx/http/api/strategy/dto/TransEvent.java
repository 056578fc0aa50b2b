/*
 * Wraps a list of TransRecord entries that starts empty, so getTransRecord returns an empty list,
 * not null, until setTransRecord replaces it.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.query.TransRecord;

import java.util.ArrayList;
import java.util.List;

public class TransEvent {
	List<TransRecord> transRecord = new ArrayList<TransRecord>();

	public List<TransRecord> getTransRecord() {
		return transRecord;
	}

	public void setTransRecord(List<TransRecord> transRecord) {
		this.transRecord = transRecord;
	}
}
