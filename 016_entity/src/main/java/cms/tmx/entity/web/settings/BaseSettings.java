/*
 * Holds two strings, a function panel type and a menu id, both null until set; nothing here
 * validates or links them.
 */
package cms.tmx.entity.web.settings;


public class BaseSettings {
	private String funcPanelType;
	private String menuId;

	public String getFuncPanelType() {
		return funcPanelType;
	}

	public void setFuncPanelType(String funcPanelType) {
		this.funcPanelType = funcPanelType;
	}

	public String getMenuId() {
		return menuId;
	}

	public void setMenuId(String menuId) {
		this.menuId = menuId;
	}
}
