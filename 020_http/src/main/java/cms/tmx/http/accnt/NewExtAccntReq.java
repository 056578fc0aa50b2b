/*
 * Request to create an external account from an Accnt, with the operator and the id of the owning
 * party.
 */
package cms.tmx.http.accnt;

import cms.tmx.http.api.OpUser;

public class NewExtAccntReq {
	private OpUser opUser;
	private Accnt extAccnt;
	private String ownedPartyId;
	/**
	 * A primitive boolean, so Gson always writes it, as false if it was never set.
	 */
	private boolean testExist;
	
	
	public OpUser getOpUser() {
		return opUser;
	}
	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}
	public Accnt getExtAccnt() {
		return extAccnt;
	}
	public void setExtAccnt(Accnt extAccnt) {
		this.extAccnt = extAccnt;
	}
	
	
	public String getOwnedPartyId() {
		return ownedPartyId;
	}
	public void setOwnedPartyId(String ownedPartyId) {
		this.ownedPartyId = ownedPartyId;
	}
	
	
	public boolean isTestExist() {
		return testExist;
	}
	public void setTestExist(boolean testExist) {
		this.testExist = testExist;
	}
	
}
