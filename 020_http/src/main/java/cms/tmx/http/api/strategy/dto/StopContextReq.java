/*
 * Request naming an OpUser, a list of algo ids, a market group and a service type, with plain
 * accessors.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.OpUser;

import java.util.ArrayList;
import java.util.List;

public class StopContextReq {
	OpUser opUser;
	/**
	 * Starts as an empty ArrayList, so getAlgoId returns a list callers can add to, unless
	 * setAlgoId has replaced it with null.
	 */
	List<String> algoId = new ArrayList<String>();
	String	marketGroup;
	String  serviceType;

	public String getMarketGroup() {
		return marketGroup;
	}

	public void setMarketGroup(String marketGroup) {
		this.marketGroup = marketGroup;
	}

	public OpUser getOpUser() {
		return opUser;
	}

	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}

	public List<String> getAlgoId() {
		return algoId;
	}

	/**
	 * The parameter is named contextId, but it replaces the algoId list by reference.
	 */
	public void setAlgoId(List<String> contextId) {
		this.algoId = contextId;
	}

	public String getServiceType() {
		return serviceType;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}
	
}
