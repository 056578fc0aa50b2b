/*
 * Holds two ints, method and selected, both 0 until set, and a list of strings that starts empty
 * but can be replaced by any reference.
 */
package cms.tmx.entity.web.settings;

import java.util.ArrayList;
import java.util.List;

public class ExportMethod {
	private int method;
	private int selected;
	private List<String> value = new ArrayList<>();

	public int getMethod() {
		return method;
	}

	public void setMethod(int method) {
		this.method = method;
	}

	public int getSelected() {
		return selected;
	}

	public void setSelected(int selected) {
		this.selected = selected;
	}

	public List<String> getValue() {
		return value;
	}

	public void setValue(List<String> value) {
		this.value = value;
	}
}
