/*
 * Reply holding the CashAccnt records of a cash-account query. records stays null until set.
 */
package cms.tmx.http.accnt.dto;

import cms.tmx.http.fundaccnt.dto.CashAccnt;
import java.util.List;

public class GetCashAccntResp {
	private List<CashAccnt> records;

	public List<CashAccnt> getRecords() {
		return records;
	}

	public void setRecords(List<CashAccnt> records) {
		this.records = records;
	}
}
