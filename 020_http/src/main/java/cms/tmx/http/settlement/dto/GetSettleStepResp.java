/*
 * Reply of the settlement step query as gson parses it: a status that the caller checks and the
 * list of steps.
 */
package cms.tmx.http.settlement.dto;

import cms.tmx.http.api.OpStatus;

import java.util.ArrayList;
import java.util.List;

public class GetSettleStepResp {

	OpStatus status;
	
	/**
	 * Starts as an empty list; a parsed reply replaces it with whatever the JSON holds under step.
	 */
	List<SettleStep> step = new ArrayList<>();

	public OpStatus getStatus() {
		return status;
	}

	public void setStatus(OpStatus status) {
		this.status = status;
	}

	public List<SettleStep> getStep() {
		return step;
	}

	public void setStep(List<SettleStep> step) {
		this.step = step;
	}
	
	
	
}
