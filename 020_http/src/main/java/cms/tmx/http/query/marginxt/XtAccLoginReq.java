/*
 * Request carrying investorIds. The list starts empty so ids can be added directly, and
 * setInvestorIds replaces it.
 */
package cms.tmx.http.query.marginxt;

import java.util.ArrayList;
import java.util.List;

public class XtAccLoginReq {
	private List<String> investorIds = new ArrayList<>();

	public List<String> getInvestorIds() {
		return investorIds;
	}

	public void setInvestorIds(List<String> investorIds) {
		this.investorIds = investorIds;
	}
}
