/*
 * Request for one customer's credit transfer positions: the operator, the customer id and the page
 * sequence number. MarginPositionServiceApi also places the customer id into the URL path.
 */
package cms.tmx.http.statement.api;

import cms.tmx.http.api.OpUser;

public class GetTransferPosReq {
	private OpUser opUser;
	/**
	 * 客户号
	 */
	private String investorId;
	/**
	 * 分页
	 */
	private int seq;

	public OpUser getOpUser() {
		return opUser;
	}

	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}

	public String getInvestorId() {
		return investorId;
	}

	public void setInvestorId(String investorId) {
		this.investorId = investorId;
	}

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}
	

}
