/*
 * Plain holder pairing a party_id with a search key, with getters and setters only.
 */
package cms.tmx.http.accnt;

public class FuzzyQuery {
	private String party_id;
	private String key;
	public String getParty_id() {
		return party_id;
	}
	public void setParty_id(String party_id) {
		this.party_id = party_id;
	}
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
}
