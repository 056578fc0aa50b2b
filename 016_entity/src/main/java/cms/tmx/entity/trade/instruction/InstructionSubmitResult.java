/*
 * Holds two plain strings, an instruction id and a reason, with no checks; both stay null until
 * set.
 */
package cms.tmx.entity.trade.instruction;


public class InstructionSubmitResult {
	private String instructionId;
	private String reason;

	public String getInstructionId() {
		return instructionId;
	}

	public void setInstructionId(String instructionId) {
		this.instructionId = instructionId;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}
}
