/*
 * Response holder for an account-asset query: the operating user, the paging window, an operation
 * status and a list of Assets records.
 */
package cms.tmx.http.api.position.dto;

import cms.tmx.http.api.OpStatus;
import cms.tmx.http.api.OpUser;
import cms.tmx.http.api.Page;

import java.util.List;

public class GetAccntAssetResp {
  private OpUser opUser;
  private Page page;
  private OpStatus status;
  private List<Assets> assets;
  
  /**
   * Replaces all four fields with those of item. The assets list is shared with item rather than
   * copied, so both objects see the same entries.
   */
  public void update(GetAccntAssetResp item) {
    setOpUser(item.getOpUser());
    setPage(item.getPage());
    setStatus(item.getStatus());
    setAssets(item.getAssets());
  }

  
  
  public OpUser getOpUser() {
    return opUser;
  }



  public void setOpUser(OpUser opUser) {
    this.opUser = opUser;
  }



  public Page getPage() {
    return page;
  }



  public void setPage(Page page) {
    this.page = page;
  }



  public OpStatus getStatus() {
    return status;
  }

  public void setStatus(OpStatus status) {
    this.status = status;
  }

  public List<Assets> getAssets() {
    return assets;
  }



  public void setAssets(List<Assets> assets) {
    this.assets = assets;
  }



  public GetAccntAssetResp() {

  }
}
