/*
 * Issue query request for an operating user and a market. It adds a Fragment whose offset, size
 * and total ints carry the paging values.
 */
package cms.tmx.http.data;

import cms.tmx.http.api.OpUser;
import cms.tmx.http.data.dto.Fragment;

public class GetIssuesReq {
	private OpUser opUser;
	private String market;
	private Fragment fragment;

	public OpUser getOpUser() {
		return opUser;
	}

	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}

	public String getMarket() {
		return market;
	}

	public void setMarket(String market) {
		this.market = market;
	}

	public Fragment getFragment() {
		return fragment;
	}

	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}
}
