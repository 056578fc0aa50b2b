/*
 * Holds a position-reset request: the operating user, a market group and a list of PosDelta
 * entries.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.OpUser;

import java.util.ArrayList;
import java.util.List;

public class ResetPosReq {
	OpUser opUser;
	String marketGroup;
	/**
	 * Starts empty, so entries can be appended through getDelta() without a null check; setDelta
	 * swaps in the caller's list.
	 */
	List<PosDelta> delta = new ArrayList<>();
	
	
	public OpUser getOpUser() {
		return opUser;
	}
	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}
	public String getMarketGroup() {
		return marketGroup;
	}
	public void setMarketGroup(String marketGroup) {
		this.marketGroup = marketGroup;
	}
	public List<PosDelta> getDelta() {
		return delta;
	}
	public void setDelta(List<PosDelta> delta) {
		this.delta = delta;
	}
	
	
	
	
}
