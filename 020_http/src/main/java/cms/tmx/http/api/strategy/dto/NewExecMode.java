/*
 * Pairs an execution-mode type with its name. There is no no-argument constructor, so both values
 * must be passed when it is built.
 */
package cms.tmx.http.api.strategy.dto;

public class NewExecMode {
	String emType;
	String  emName;
	public NewExecMode(String type, String name) {
		super();
		setEmType(type);
		setEmName(name);
	}
	public String getEmType() {
		return emType;
	}
	public void setEmType(String emType) {
		this.emType = emType;
	}
	public String getEmName() {
		return emName;
	}
	public void setEmName(String emName) {
		this.emName = emName;
	}
}
