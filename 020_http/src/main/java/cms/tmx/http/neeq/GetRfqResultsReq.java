/*
 * Request body for getRfqResults, serialized by Gson: the creations request's fields without the
 * date range, here private. The client reads cashAccntId to choose the account in the URL path and
 * still sends it in the JSON body with the other fields.
 */
package cms.tmx.http.neeq;

import cms.tmx.http.api.OpUser;
import cms.tmx.http.data.dto.Fragment;

public class GetRfqResultsReq {

	private OpUser opUser;
	private Fragment fragment;
	private String accntId;
	/**
	 * Must be set before the call, since it forms part of the request path.
	 */
	private String cashAccntId;
	private String secAccntId;
	private String marketGroup;
	private String applId;

	public OpUser getOpUser() {
		return this.opUser;
	}

	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}

	public Fragment getFragment() {
		return this.fragment;
	}

	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}

	public String getAccntId() {
		return this.accntId;
	}

	public void setAccntId(String accntId) {
		this.accntId = accntId;
	}

	public String getCashAccntId() {
		return this.cashAccntId;
	}

	public void setCashAccntId(String cashAccntId) {
		this.cashAccntId = cashAccntId;
	}

	public String getSecAccntId() {
		return this.secAccntId;
	}

	public void setSecAccntId(String secAccntId) {
		this.secAccntId = secAccntId;
	}

	public String getMarketGroup() {
		return this.marketGroup;
	}

	public void setMarketGroup(String marketGroup) {
		this.marketGroup = marketGroup;
	}

	public String getApplId() {
		return this.applId;
	}

	public void setApplId(String applId) {
		this.applId = applId;
	}

}
