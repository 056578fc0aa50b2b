/*
 * Event payload wrapping a list of order records; the list is null until set, and the setter keeps
 * the caller's list itself.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.query.OrderRecord;
import java.util.List;

public class ContractEvent {
	private List<OrderRecord> orderRecords;

	public List<OrderRecord> getOrderRecords() {
		return orderRecords;
	}

	public void setOrderRecords(List<OrderRecord> orderRecords) {
		this.orderRecords = orderRecords;
	}
}
