/*
 * Context settings with only account and security parts, tagged through "@type" with a type URL of
 * their own.
 */
package cms.tmx.http.api.strategy.dto;

import com.google.gson.annotations.SerializedName;

public class XbondContextSettings {
	/**
	 * No accessor is declared, so every new instance carries this preset tag when Gson writes it.
	 */
	@SerializedName("@type")
	private String type = "type.googleapis.com/proto.strategy.xbond.XbondContextSettings";

	AccountSettings account;
	SecuritySettings security;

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

}
