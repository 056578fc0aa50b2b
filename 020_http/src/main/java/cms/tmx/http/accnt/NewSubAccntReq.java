/*
 * Request to create a sub account from an Accnt and the operator.
 */
package cms.tmx.http.accnt;

import cms.tmx.http.api.OpUser;

public class NewSubAccntReq {
	private OpUser opUser;
	private Accnt subAccnt;
	
	/**
	 * Copies both fields by reference from item, which must not be null.
	 */
	public void update(NewSubAccntReq item){
		this.setOpUser(item.getOpUser());
		this.setSubAccnt(item.getSubAccnt());
	}
	
	public OpUser getOpUser() {
		return opUser;
	}
	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}
	public Accnt getSubAccnt() {
		return subAccnt;
	}
	public void setSubAccnt(Accnt subAccnt) {
		this.subAccnt = subAccnt;
	}
}
