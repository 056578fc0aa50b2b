/*
 * Request to create a sub security account in a market and market group from a SecAccnt and the
 * operator.
 */
package cms.tmx.http.accnt;

import cms.tmx.http.api.OpUser;
import cms.tmx.http.secaccnt.dto.SecAccnt;

public class NewSubSecAccntReq {
	private OpUser opUser;
	private String market;
	private String marketGroup;
	private SecAccnt secAccnt;
	
	/**
	 * Overwrites all four fields with item's values and shares its OpUser and SecAccnt references;
	 * a null field in item clears the matching field here.
	 */
	public void update(NewSubSecAccntReq item){
		this.setOpUser(item.getOpUser());
		this.setMarket(item.getMarket());
		this.setMarketGroup(item.getMarketGroup());
		this.setSecAccnt(item.getSecAccnt());
	}
	
	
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
	public String getMarketGroup() {
		return marketGroup;
	}
	public void setMarketGroup(String marketGroup) {
		this.marketGroup = marketGroup;
	}
	public SecAccnt getSecAccnt() {
		return secAccnt;
	}
	public void setSecAccnt(SecAccnt secAccnt) {
		this.secAccnt = secAccnt;
	}
}
