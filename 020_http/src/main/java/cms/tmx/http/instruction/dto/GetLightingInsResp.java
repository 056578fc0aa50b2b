/*
 * Response holding a list of LightingInstruction entries on top of what MxObject provides; the
 * list stays null until set.
 */
package cms.tmx.http.instruction.dto;

import cms.tmx.javafx.obj.MxObject;

import java.util.List;

public class GetLightingInsResp extends MxObject{
	private List<LightingInstruction> items;

	public List<LightingInstruction> getItems() {
		return items;
	}

	public void setItems(List<LightingInstruction> items) {
		this.items = items;
	}	
}
