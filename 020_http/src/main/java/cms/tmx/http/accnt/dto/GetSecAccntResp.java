/*
 * Reply holding the SecAccnt records of a securities-account query. records stays null until set.
 */
package cms.tmx.http.accnt.dto;

import cms.tmx.http.secaccnt.dto.SecAccnt;
import java.util.List;

public class GetSecAccntResp {
	private List<SecAccnt> records;

	public List<SecAccnt> getRecords() {
		return records;
	}

	public void setRecords(List<SecAccnt> records) {
		this.records = records;
	}
}
