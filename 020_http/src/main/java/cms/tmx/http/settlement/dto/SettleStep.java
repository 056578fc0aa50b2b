/*
 * Plain holder for one settlement step as received, with every field kept as a String and no
 * parsing or checks.
 */
package cms.tmx.http.settlement.dto;

/**
 * One step of the settlement run: its number, name, the step before it, type, current status,
 * times and a remark.
 */
public class SettleStep {
	private String stepNo;
	private String stepName;
	/**
	 * Names another step only by its number as text; nothing here checks that such a step exists,
	 * so steps form a chain only where the stepNo values match.
	 */
	private String frontStepNo;
	private String stepType;
	private String currStatus;
	/**
	 * Times and status stay as text, so a caller has to parse them before comparing or ordering
	 * steps by time.
	 */
	private String beginTime;
	private String endTime;
	private String attachment;

	public String getStepNo() {
		return stepNo;
	}

	public void setStepNo(String stepNo) {
		this.stepNo = stepNo;
	}

	public String getStepName() {
		return stepName;
	}

	public void setStepName(String stepName) {
		this.stepName = stepName;
	}

	public String getFrontStepNo() {
		return frontStepNo;
	}

	public void setFrontStepNo(String frontStepNo) {
		this.frontStepNo = frontStepNo;
	}

	public String getStepType() {
		return stepType;
	}

	public void setStepType(String stepType) {
		this.stepType = stepType;
	}

	public String getCurrStatus() {
		return currStatus;
	}

	public void setCurrStatus(String currStatus) {
		this.currStatus = currStatus;
	}

	public String getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(String beginTime) {
		this.beginTime = beginTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getAttachment() {
		return attachment;
	}

	public void setAttachment(String attachment) {
		this.attachment = attachment;
	}
}
