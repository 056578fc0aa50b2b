/*
 * Holds account and security settings for a repo strategy context, tagged with a fixed type string
 * under the JSON key @type. account and security are null until set.
 */
package cms.tmx.http.api.strategy.dto;

import com.google.gson.annotations.SerializedName;

public class RepoContextSettings {
    @SerializedName("@type")
    private String type = "type.googleapis.com/proto.strategy.repo.RepoContextSettings";
    AccountSettings account;
    SecuritySettings security;

    public AccountSettings getAccount() {
        return account;
    }

    public void setAccount(AccountSettings account) {
        this.account = account;
    }

    public SecuritySettings getSecurity() {
        return security;
    }

    public void setSecurity(SecuritySettings security) {
        this.security = security;
    }

}
