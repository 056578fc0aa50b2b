/*
 * Pairs an operation status with a list of context settings as a plain holder with getters and
 * setters; either may be null until set.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.OpStatus;

import java.util.List;

public class GetCtxSettingsResp {
	private OpStatus status;
	private List<ContextSettings> settings;
	
	public OpStatus getStatus() {
		return status;
	}
	public void setStatus(OpStatus status) {
		this.status = status;
	}
	public List<ContextSettings> getSettings() {
		return settings;
	}
	public void setSettings(List<ContextSettings> settings) {
		this.settings = settings;
	}
	
}
