/*
 * Holds a start-context request: the operating user, the algorithm ids to start, a market group
 * and a service type string.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.OpUser;

import java.util.ArrayList;
import java.util.List;

public class StartContextReq {
	OpUser opUser;
	/**
	 * Starts empty, so ids can be appended through getAlgoId() without a null check.
	 */
	List<String> algoId  = new ArrayList<>();
	String marketGroup;
	String serviceType;
	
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
	 * The parameter is named contextId but replaces the algoId list, discarding the default empty
	 * list.
	 */
	public void setAlgoId(List<String> contextId) {
		this.algoId = contextId;
	}

	public String getMarketGroup() {
		return marketGroup;
	}
	public void setMarketGroup(String marketGroup) {
		this.marketGroup = marketGroup;
	}
	public String getServiceType() {
		return serviceType;
	}
	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}
	
	

}
