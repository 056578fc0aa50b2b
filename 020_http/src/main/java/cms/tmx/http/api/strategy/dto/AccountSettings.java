/*
 * Plain carrier of three external account ids (funds, securities and a parent account), read and
 * written through getters and setters; every field starts null and nothing is validated.
 */
package cms.tmx.http.api.strategy.dto;

public class AccountSettings {

	String extFundAccntId;
	String extSecAccntId;
	String parentExtAccntId;
	public String getExtFundAccntId() {
		return extFundAccntId;
	}
	public void setExtFundAccntId(String extFundAccntId) {
		this.extFundAccntId = extFundAccntId;
	}
	public String getExtSecAccntId() {
		return extSecAccntId;
	}
	public void setExtSecAccntId(String extSecAccntId) {
		this.extSecAccntId = extSecAccntId;
	}
	public String getParentExtAccntId() {
		return parentExtAccntId;
	}
	public void setParentExtAccntId(String parentExtAccntId) {
		this.parentExtAccntId = parentExtAccntId;
	}
	
	
}
