/*
 * Request to submit the instruction named by instructionId on behalf of the user in opUser; both
 * fields stay null until set.
 */
package cms.tmx.http.instruction.dto;

import cms.tmx.http.api.OpUser;

public class SubmitInstructionReq {
	private OpUser opUser;
	private String instructionId;

	public OpUser getOpUser() {
		return opUser;
	}

	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}

	public String getInstructionId() {
		return instructionId;
	}

	public void setInstructionId(String instructionId) {
		this.instructionId = instructionId;
	}
}
