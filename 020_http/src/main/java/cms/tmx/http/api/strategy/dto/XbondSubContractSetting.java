/*
 * Plain holder for one sub-contract setting: an instrument and its settlement type, plus who
 * created and last updated the setting and when.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.OpUser;

public class XbondSubContractSetting {
	Instrument instrument;
	SettlType settlType;
	/**
	 * Creator and last updater are separate OpUser references, so setting one leaves the other
	 * unchanged.
	 */
	OpUser createUser;
	OpUser updateUser;
	/**
	 * Times are plain strings; nothing here parses or checks them, so sorting or comparing them
	 * depends only on their text.
	 */
	String createTime;
	String updateTime;

	public Instrument getInstrument() {
		return instrument;
	}

	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}

	public SettlType getSettlType() {
		return settlType;
	}

	public void setSettlType(SettlType settlType) {
		this.settlType = settlType;
	}

	public OpUser getCreateUser() {
		return createUser;
	}

	public void setCreateUser(OpUser createUser) {
		this.createUser = createUser;
	}

	public OpUser getUpdateUser() {
		return updateUser;
	}

	public void setUpdateUser(OpUser updateUser) {
		this.updateUser = updateUser;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

}
