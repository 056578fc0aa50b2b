/*
 * Describes one party: its id and role, a name, its trader's name and id, and a list of PartySub
 * entries. All string fields are null until set.
 */
package cms.tmx.http.api.strategy.dto;

import java.util.ArrayList;
import java.util.List;

public class Party {
	private String partyId;
	private String partyRole;
	private String chName;
	private String traderName;
	private String traderId;
	/**
	 * partySub starts as an empty ArrayList, so getPartySub on a fresh object never returns null
	 * and callers can add to it directly. setPartySub replaces the list outright and can put null
	 * back.
	 */
	private List<PartySub> partySub = new ArrayList<>();

	public String getPartyId() {
		return partyId;
	}

	public void setPartyId(String partyId) {
		this.partyId = partyId;
	}

	public String getPartyRole() {
		return partyRole;
	}

	public void setPartyRole(String partyRole) {
		this.partyRole = partyRole;
	}

	public String getChName() {
		return chName;
	}

	public void setChName(String chName) {
		this.chName = chName;
	}

	public String getTraderName() {
		return traderName;
	}

	public void setTraderName(String traderName) {
		this.traderName = traderName;
	}

	public String getTraderId() {
		return traderId;
	}

	public void setTraderId(String traderId) {
		this.traderId = traderId;
	}

	public List<PartySub> getPartySub() {
		return partySub;
	}

	public void setPartySub(List<PartySub> partySub) {
		this.partySub = partySub;
	}
}
