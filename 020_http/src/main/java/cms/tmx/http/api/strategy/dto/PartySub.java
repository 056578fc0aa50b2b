/*
 * Holds one sub-identifier of a party as a pair of strings, its id and its id type, both null
 * until set.
 */
package cms.tmx.http.api.strategy.dto;

public class PartySub {

	String partySubId;
	String partySubIdType;
	public String getPartySubId() {
		return partySubId;
	}
	public void setPartySubId(String partySubId) {
		this.partySubId = partySubId;
	}
	public String getPartySubIdType() {
		return partySubIdType;
	}
	public void setPartySubIdType(String partySubIdType) {
		this.partySubIdType = partySubIdType;
	}
}
