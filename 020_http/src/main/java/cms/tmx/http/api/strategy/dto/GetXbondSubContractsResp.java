/*
 * Response bean that pairs an operation status with the list of Xbond sub-contract settings that
 * were returned.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.OpStatus;

import java.util.ArrayList;
import java.util.List;

public class GetXbondSubContractsResp {
	OpStatus status;			
	/**
	 * Starts as an empty ArrayList, so an unfilled response gives an empty list rather than null,
	 * unless setSetting(null) is called.
	 */
	List<XbondSubContractSetting> setting = new ArrayList<>();// 权限查询结果
	
	public OpStatus getStatus() {
		return status;
	}
	public void setStatus(OpStatus status) {
		this.status = status;
	}

	public List<XbondSubContractSetting> getSetting() {
		return setting;
	}
	public void setSetting(List<XbondSubContractSetting> setting) {
		this.setting = setting;
	}
	
}
