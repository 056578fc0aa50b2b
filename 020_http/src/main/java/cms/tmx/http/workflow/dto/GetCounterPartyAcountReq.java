/*
 * Request body for a counter-party account query, filtered by sysPartyId.
 */
package cms.tmx.http.workflow.dto;

import cms.tmx.http.api.OpUser;
import cms.tmx.http.api.Page;

import java.util.ArrayList;
import java.util.List;

public class GetCounterPartyAcountReq {

    private OpUser opUser;
    private Page page;
    /**
     * Starts empty, so the list is sent as an empty array.
     */
    private List<String> sysPartyId = new ArrayList<>();
    /**
     * Defaults to true, so the flag is sent as true unless the caller clears it.
     */
    private boolean includeDetails = true;

    /**
     * Copies each field from item. The sysPartyId list is shared by reference, not duplicated.
     */
    public void update(GetCounterPartyAcountReq item) {
    	this.setOpUser(item.getOpUser());
    	this.setPage(item.getPage());
    	this.setSysPartyId(item.getSysPartyId());
    	this.setIncludeDetails(item.getIncludeDetails());
    }
    
	public OpUser getOpUser() {
		return opUser;
	}

	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}

	public Page getPage() {
		return page;
	}

	public void setPage(Page page) {
		this.page = page;
	}

	public List<String> getSysPartyId() {
		return sysPartyId;
	}

	public void setSysPartyId(List<String> sysPartyId) {
		this.sysPartyId = sysPartyId;
	}

	public boolean getIncludeDetails() {
		return includeDetails;
	}

	public void setIncludeDetails(boolean includeDetails) {
		this.includeDetails = includeDetails;
	}
}
