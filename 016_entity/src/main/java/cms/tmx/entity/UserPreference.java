/*
 * Keeps one user's settings for a menu or function panel in a Gson JsonObject, with lookups that
 * turn a missing or unusable value into an empty string or a caller-given default.
 */
package cms.tmx.entity;

import cms.tmx.javafx.obj.MxObject;
import cms.tmx.utils.StringUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class UserPreference extends MxObject {

	public String userId;
	public String funcPanelId;
	public String menuId;
	public JsonObject jsonObj = new JsonObject();

	public JsonObject getJsonObj() {
		return jsonObj;
	}

	public void setJsonObj(JsonObject jsonObj) {
		this.jsonObj = jsonObj;
	}

	/**
	 * 用户编号
	 * 
	 * @return
	 */
	public String getUserId() {
		return userId;
	}
	

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getFuncPanelId() {
		return funcPanelId;
	}

	public void setFuncPanelId(String funcPanelId) {
		this.funcPanelId = funcPanelId;
	}

	public String getMenuId() {
		return menuId;
	}

	public void setMenuId(String menuId) {
		this.menuId = menuId;
	}

	/**
	 * An absent key gives an empty string rather than null; a present value is converted with
	 * getAsString.
	 */
	public String get(String key) {
		if (jsonObj.get(key) == null) {
			return "";
		}
		return jsonObj.get(key).getAsString();
	}
	

	/**
	 * Falls back to def when the key is absent or its string form fails StringUtils.isNum; for
	 * example "12" gives 12 and a missing key gives def.
	 */
	public Integer getInt(String key,int def) {
		JsonElement ele = jsonObj.get(key);
		if(ele == null) {
			return def;
		}
		String value = ele.getAsString();
		if(!StringUtils.isNum(value)) {
			return def;
		}
		return ele.getAsInt();
	}
	
	/**
	 * Same fallback rule as getInt, checked with StringUtils.isDouble.
	 */
	public Double getDouble(String key,double def) {
		JsonElement ele = jsonObj.get(key);
		if(ele == null) {
			return def;
		}
		String value = ele.getAsString();
		if(!StringUtils.isDouble(value)) {
			return def;
		}
		return ele.getAsDouble();
	}

}
