package cms.tmx.entity.web.workflow;


public class WorkflowAttachment {
	private String fileName;
	private String id;
	private String type;
	/**
	 * Exposed as isNew() and setNew(), so JavaBeans tools see this property as new.
	 */
	private boolean isNew;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}
}
