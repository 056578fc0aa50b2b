/*
 * Groups account, security and hedge settings into one object that serializes together with a type
 * tag.
 */
package cms.tmx.http.api.strategy.dto;

import com.google.gson.annotations.SerializedName;

public class CustomContextSettings {
	@SerializedName("@type")
	private String type = "type.googleapis.com/proto.strategy.xbond.CustomContextSettings";
	AccountSettings account;
	CustomSecuritySettings security;
	HedgeSettings hedge;
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public AccountSettings getAccount() {
		return account;
	}
	public void setAccount(AccountSettings account) {
		this.account = account;
	}
	public CustomSecuritySettings getSecurity() {
		return security;
	}
	public void setSecurity(CustomSecuritySettings security) {
		this.security = security;
	}
	public HedgeSettings getHedge() {
		return hedge;
	}
	public void setHedge(HedgeSettings hedge) {
		this.hedge = hedge;
	}
}
