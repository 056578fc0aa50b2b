/*
 * Reply to the credit transfer position query, filled by gson from the service JSON. Besides the
 * status that MarginPositionServiceApi checks, it echoes the customer id, operator and page seq.
 * It also carries a last-page flag, a total count and the positions on this page.
 */
package cms.tmx.http.statement.api;

import cms.tmx.http.api.OpStatus;
import cms.tmx.http.api.OpUser;

import java.util.List;

public class GetTransferPosResp {
	 private OpStatus status;
	 private String errorInfo;
	 private String investorId;
	 private int seq;
	 /**
	  * Gson maps this field by its name isLast, while the accessors are isLast and setLast.
	  */
	 private boolean isLast;
	 private int totalCount;
	 /**
	  * Stays null when the reply has no position array; nothing here gives it a default.
	  */
	 private List<TransferPosition> position;
	 private OpUser opUser;
	 
	 
	public OpStatus getStatus() {
		return status;
	}
	public void setStatus(OpStatus status) {
		this.status = status;
	}
	public String getErrorInfo() {
		return errorInfo;
	}
	public void setErrorInfo(String errorInfo) {
		this.errorInfo = errorInfo;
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
	public boolean isLast() {
		return isLast;
	}
	public void setLast(boolean isLast) {
		this.isLast = isLast;
	}
	public int getTotalCount() {
		return totalCount;
	}
	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}
	public List<TransferPosition> getPosition() {
		return position;
	}
	public void setPosition(List<TransferPosition> position) {
		this.position = position;
	}
	public OpUser getOpUser() {
		return opUser;
	}
	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}
	
	
}
