/*
 * The reply to the YTM settings query, whose status getFutureYmts checks. gson fills the list
 * without the settings' transient fields, which stay null.
 */
package cms.tmx.http.futures.dto;

import cms.tmx.http.api.OpStatus;

import java.util.List;

public class GetFutureYtmCalcSettingResp {
	  private OpStatus status;
	  private List<FutureYtmCalcSetting> futureYtmSetting;
	  public OpStatus getStatus() {
		  return status;
	  }
	  public void setStatus(OpStatus status) {
		  this.status = status; 
	  }
	  public List<FutureYtmCalcSetting> getFutureYtmSetting() {
		  return futureYtmSetting;
	  }
	  public void setFutureYtmSetting(List<FutureYtmCalcSetting> futureYtmSetting) {
		  this.futureYtmSetting = futureYtmSetting;
	  }
	  
}
