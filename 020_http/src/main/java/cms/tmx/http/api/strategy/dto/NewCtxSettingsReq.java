/*
 * The request to create context settings: it carries the operating user, the settings, a market
 * group and a service type.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.OpUser;

public class NewCtxSettingsReq {

	private OpUser opUser;
	private ContextSettings settings;
	private String marketGroup;
	String serviceType;
	public OpUser getOpUser() {
		return opUser;
	}
	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}
	public ContextSettings getSettings() {
		return settings;
	}
	public void setSettings(ContextSettings settings) {
		this.settings = settings;
	}
	public String getMarketGroup() {
		return marketGroup;
	}
	public void setMarketGroup(String marketGroup) {
		this.marketGroup = marketGroup;
	}
	public String getServiceType() {
		return serviceType;
	}
	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}
}
