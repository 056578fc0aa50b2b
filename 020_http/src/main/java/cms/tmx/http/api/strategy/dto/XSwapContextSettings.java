/*
 * Strategy context settings for Gson, grouping account, security and hedge settings under an
 * "@type" key that carries a protobuf Any type URL.
 */
package cms.tmx.http.api.strategy.dto;

import com.google.gson.annotations.SerializedName;

public class XSwapContextSettings {
	@SerializedName("@type")
	private String type = "type.googleapis.com/proto.strategy.sbf.ContextSettings";

	AccountSettings account;
	SecuritySettings security;
	HedgeSettings hedge;

	public AccountSettings getAccount() {
		return account;
	}

	public void setAccount(AccountSettings enableAccount) {
		this.account = enableAccount;
	}

	public SecuritySettings getSecurity() {
		return security;
	}

	public void setSecurity(SecuritySettings security) {
		this.security = security;
	}

	public HedgeSettings getHedge() {
		return hedge;
	}

	public void setHedge(HedgeSettings hedge) {
		this.hedge = hedge;
	}

}
