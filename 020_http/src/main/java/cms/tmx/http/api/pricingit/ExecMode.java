/*
 * Holds an execution mode as its type, display name and numeric id. The fields are
 * package-private, so classes in this package can also read and write them directly.
 */
package cms.tmx.http.api.pricingit;

import cms.tmx.http.api.strategy.dto.ExecModeType;

public class ExecMode  {
  ExecModeType emType;
  String emName;
  int emId;
  
  public ExecModeType getEmType() {
    return emType;
  }
  public void setEmType(ExecModeType emType) {
    this.emType = emType;
  }
  public String getEmName() {
    return emName;
  }
  public void setEmName(String emName) {
    this.emName = emName;
  }
  public int getEmId() {
    return emId;
  }
  public void setEmId(int emId) {
    this.emId = emId;
  }
  
  
}
