/*
 * The request body for saving future YTM settings: the list of settings, plus the operator, which
 * setFutureYmts overwrites with the current HTTP user before posting.
 */
package cms.tmx.http.futures.dto;

import cms.tmx.http.api.OpUser;

import java.util.List;

public class DoFutureYtmCalcSettingReq {
	  private OpUser opUser;
	  private List<FutureYtmCalcSetting> futureYtmSetting;
	  public OpUser getOpUser() {
		  return opUser;
	  }
	  public void setOpUser(OpUser opUser) {
		  this.opUser = opUser;
	  }
	  public List<FutureYtmCalcSetting> getFutureYtmSetting() {
		  return futureYtmSetting;
	  }
	  public void setFutureYtmSetting(List<FutureYtmCalcSetting> futureYtmSetting) {
		  this.futureYtmSetting = futureYtmSetting;
	  }

}
