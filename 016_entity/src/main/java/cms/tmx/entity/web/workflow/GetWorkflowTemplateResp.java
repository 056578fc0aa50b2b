/*
 * Holds the workflow templates of a response in a list that starts empty rather than null.
 */
package cms.tmx.entity.web.workflow;

import java.util.ArrayList;
import java.util.List;

public class GetWorkflowTemplateResp {
	private List<WorkflowTemplate> list = new ArrayList<>();

	public List<WorkflowTemplate> getList() {
		return list;
	}

	public void setList(List<WorkflowTemplate> list) {
		this.list = list;
	}
}
