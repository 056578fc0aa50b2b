/*
 * Plain result of cancelling instructions: a code, an error message and the Instruction kept as
 * lastOne, with no checks or defaults.
 */
package cms.tmx.entity.trade.instruction;


public class InstructionCancelResult {
	private String code;
	private String errMsg;
	private Instruction lastOne;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}

	public Instruction getLastOne() {
		return lastOne;
	}

	public void setLastOne(Instruction lastOne) {
		this.lastOne = lastOne;
	}
}
