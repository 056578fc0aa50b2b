/*
 * The query request for future YTM settings; getFutureYmts fills in the operator before posting.
 */
package cms.tmx.http.futures.dto;

import cms.tmx.http.api.OpUser;

public class GetFutureYtmCalcSettingReq {
	  private OpUser opUser;

	  public OpUser getOpUser() {
		  return opUser;
	  }
	  public void setOpUser(OpUser opUser) {
		  this.opUser = opUser;
	  }
}
