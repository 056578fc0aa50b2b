/*
 * Holds the WorkflowLog entries of a response in a list that starts empty, not null.
 */
package cms.tmx.entity.web.workflow;

import java.util.ArrayList;
import java.util.List;

public class GetWorkflowLogResp {
	private List<WorkflowLog> list = new ArrayList<>();

	public List<WorkflowLog> getList() {
		return list;
	}

	public void setList(List<WorkflowLog> list) {
		this.list = list;
	}
}
