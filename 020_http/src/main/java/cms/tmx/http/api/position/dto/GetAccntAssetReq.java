/*
 * Request for account assets: the operating user, a paging window, a market group and the list of
 * account ids to look up. It only holds values, and update copies all four fields from another
 * request.
 */
package cms.tmx.http.api.position.dto;

import cms.tmx.http.api.OpUser;
import cms.tmx.http.api.Page;

import java.util.List;

public class GetAccntAssetReq {
  private OpUser opUser;
  private Page page;
  private String marketGroup;
  private List<String> accntIds;
  
  /**
   * The accntIds list is assigned by reference, so later changes to the source request's list also
   * show up in this request.
   */
  public void update(GetAccntAssetReq item) {
    setOpUser(item.getOpUser());
    setPage(item.getPage());
    setMarketGroup(item.getMarketGroup());
    setAccntIds(item.getAccntIds());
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



  public String getMarketGroup() {
    return marketGroup;
  }

  public void setMarketGroup(String marketGroup) {
    this.marketGroup = marketGroup;
  }

  public List<String> getAccntIds() {
    return accntIds;
  }



  public void setAccntIds(List<String> accntIds) {
    this.accntIds = accntIds;
  }



  public GetAccntAssetReq() {

  }
}
