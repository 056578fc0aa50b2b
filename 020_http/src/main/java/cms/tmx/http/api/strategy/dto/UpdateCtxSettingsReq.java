/*
 * Request carrying an OpUser, a ContextSettings object, a market group and a service type, each
 * with a plain getter and setter.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.OpUser;

public class UpdateCtxSettingsReq {
	private OpUser	opUser;
	private ContextSettings settings;
	/**
	 * Unlike opUser and settings, these two fields are package-private, so code in this package
	 * can set them directly without the setters.
	 */
	String	marketGroup;
	String  serviceType;
	
	public String getServiceType() {
		return serviceType;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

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
}
