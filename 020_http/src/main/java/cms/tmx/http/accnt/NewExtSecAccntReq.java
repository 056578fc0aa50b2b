/*
 * Request to create an external security account in a market, carrying the SecAccnt plus a market
 * group and an int status. Those two fields are package-private but still part of the object's
 * state and, if it is serialized with Gson, of its JSON, where the status appears as 0 when unset.
 */
package cms.tmx.http.accnt;

import cms.tmx.http.api.OpUser;
import cms.tmx.http.secaccnt.dto.SecAccnt;

public class NewExtSecAccntReq {
	private OpUser opUser;
	private String market;
	private SecAccnt secAccnt;
	
	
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
	public SecAccnt getSecAccnt() {
		return secAccnt;
	}
	public void setSecAccnt(SecAccnt secAccnt) {
		this.secAccnt = secAccnt;
	}
	
	
	String marketGroup;
	public String getMarketGroup() {
		return marketGroup;
	}
	public void setMarketGroup(String marketGroup) {
		this.marketGroup = marketGroup;
	}
	int status;
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	
}
