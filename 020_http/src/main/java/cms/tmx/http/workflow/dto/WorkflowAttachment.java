/*
 * One attachment of a workflow, with its file name, a type string and an id, all plain text with
 * no checks.
 */
package cms.tmx.http.workflow.dto;

public class WorkflowAttachment {
	private String fileName;
	private String type;
	private String id;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
