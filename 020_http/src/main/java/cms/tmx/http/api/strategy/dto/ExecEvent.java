/*
 * Event payload wrapping a list of Execution objects; null until set, and the setter keeps the
 * caller's list.
 */
package cms.tmx.http.api.strategy.dto;

import java.util.List;

public class ExecEvent {
	private List<Execution> execution;

	public List<Execution> getExecution() {
		return execution;
	}

	public void setExecution(List<Execution> execution) {
		this.execution = execution;
	}
}
