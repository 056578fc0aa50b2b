/*
 * Request body for getCreations, serialized by Gson so each field name becomes a JSON key.
 * cashAccntId is also read by the client to build the URL path, and it is still sent in the body.
 * Fields have no defaults, and the default Gson used by the client omits null fields, so unset
 * fields do not appear in the JSON.
 */
package cms.tmx.http.neeq;

import cms.tmx.http.api.OpUser;
import cms.tmx.http.data.dto.Fragment;

public class GetCreationsReq {
	OpUser opUser;
	Fragment fragment;
	String accntId;
	String cashAccntId;
	String secAccntId;
	String marketGroup;
	String applId;
	/**
	 * The date range is sent as plain strings; no format or ordering is checked here.
	 */
	String beginDate;
	String endDate;

	public String getBeginDate() {
		return beginDate;
	}

	public void setBeginDate(String beginDate) {
		this.beginDate = beginDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public OpUser getOpUser() {
		return opUser;
	}

	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}

	public Fragment getFragment() {
		return fragment;
	}

	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}

	public String getAccntId() {
		return accntId;
	}

	public void setAccntId(String accntId) {
		this.accntId = accntId;
	}

	public String getCashAccntId() {
		return cashAccntId;
	}

	public void setCashAccntId(String cashAccntId) {
		this.cashAccntId = cashAccntId;
	}

	public String getSecAccntId() {
		return secAccntId;
	}

	public void setSecAccntId(String secAccntId) {
		this.secAccntId = secAccntId;
	}

	public String getMarketGroup() {
		return marketGroup;
	}

	public void setMarketGroup(String marketGroup) {
		this.marketGroup = marketGroup;
	}

	public String getApplId() {
		return applId;
	}

	public void setApplId(String applId) {
		this.applId = applId;
	}

}
