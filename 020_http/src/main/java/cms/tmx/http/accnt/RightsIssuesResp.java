/*
 * Reply carrying the list of RightsIssues records. data stays null until set.
 */
package cms.tmx.http.accnt;

import cms.tmx.http.data.RightsIssues;
import java.util.List;

public class RightsIssuesResp {
	private List<RightsIssues> data;

	public List<RightsIssues> getData() {
		return data;
	}

	public void setData(List<RightsIssues> data) {
		this.data = data;
	}
}
