/*
 * Request parameters for a security list: source, market, security type and subtype, and the
 * operating user.
 */
package cms.tmx.http.api.pricingit;

import cms.tmx.http.api.OpUser;

import com.google.gson.annotations.SerializedName;

public class GetSecurityListReq {
  @SerializedName("source")
  private String source;
  @SerializedName("market")
  private String market;
  private String securityType;
  private String securitySubType;
  private OpUser opUser;
  public String getSource() {
    return source;
  }
  public void setSource(String source) {
    this.source = source;
  }
  public String getMarket() {
    return market;
  }
  public void setMarket(String market) {
    this.market = market;
  }
  public OpUser getOpUser() {
    return opUser;
  }
  public void setOpUser(OpUser opUser) {
    this.opUser = opUser;
  }
  public String getSecurityType() {
    return securityType;
  }
  public String getSecuritySubType() {
    return securitySubType;
  }
  public void setSecurityType(String securityType) {
    this.securityType = securityType;
  }
  public void setSecuritySubType(String securitySubType) {
    this.securitySubType = securitySubType;
  }

}
