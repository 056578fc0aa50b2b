/*
 * Plain bean for one search suggestion: a name and parent name, the strings partId, type and
 * controlId, and a func flag. It has no behaviour beyond its getters and setters; strings start
 * null and func starts false, so readers must allow for unset fields.
 */
package cms.tmx.entity;


public class SearchSuggest {
	private String name;
	private String partId;
	private String type;
	private String controlId;
	private boolean func;
	private String parentName;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPartId() {
		return partId;
	}

	public void setPartId(String partId) {
		this.partId = partId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getControlId() {
		return controlId;
	}

	public void setControlId(String controlId) {
		this.controlId = controlId;
	}

	public boolean isFunc() {
		return func;
	}

	public void setFunc(boolean func) {
		this.func = func;
	}

	public String getParentName() {
		return parentName;
	}

	public void setParentName(String parentName) {
		this.parentName = parentName;
	}
}
