/*
 * One member entry for the update service: a mac value, a party id and name, and an int update
 * flag.
 */
package cms.tmx.http.update.dto;

public class Member {
	private String mac;
	private String partyId;
	private String partyName;
	/**
	 * 0 when never set.
	 */
	private int updateFlag;

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getPartyId() {
		return partyId;
	}

	public void setPartyId(String partyId) {
		this.partyId = partyId;
	}

	public String getPartyName() {
		return partyName;
	}

	public void setPartyName(String partyName) {
		this.partyName = partyName;
	}

	public int getUpdateFlag() {
		return updateFlag;
	}

	public void setUpdateFlag(int updateFlag) {
		this.updateFlag = updateFlag;
	}
}
