/*
 * Page of executions with its Page cursor and an OpStatus; the status is a plain field, so any
 * check is left to the caller, and execution is null when no list was set.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.OpStatus;
import cms.tmx.http.api.Page;
import java.util.List;

public class GetExecutionsResp {
	private Page page;
	private List<Execution> execution;
	private OpStatus status;

	public Page getPage() {
		return page;
	}

	public void setPage(Page page) {
		this.page = page;
	}

	public List<Execution> getExecution() {
		return execution;
	}

	public void setExecution(List<Execution> execution) {
		this.execution = execution;
	}

	public OpStatus getStatus() {
		return status;
	}

	public void setStatus(OpStatus status) {
		this.status = status;
	}
}
