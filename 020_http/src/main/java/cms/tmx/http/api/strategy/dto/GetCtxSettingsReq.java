/*
 * Request parameters for a context settings query, filtered by operating user, service type,
 * market or market group, an integer exec mode type and a template flag, with paging through Page.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.OpUser;
import cms.tmx.http.api.Page;

public class GetCtxSettingsReq {
	private OpUser opUser;
	private String serviceType;
	private Page page;
	private String market;
	private String marketGroup;
	private int execModeType;
	/**
	 * template is a primitive with a get-prefixed getter rather than is; it defaults to false, and
	 * execModeType to 0, so neither can be left absent.
	 */
	private boolean template;

	public OpUser getOpUser() {
		return opUser;
	}

	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}

	public String getServiceType() {
		return serviceType;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

	public Page getPage() {
		return page;
	}

	public void setPage(Page page) {
		this.page = page;
	}

	public String getMarket() {
		return market;
	}

	public void setMarket(String market) {
		this.market = market;
	}

	public String getMarketGroup() {
		return marketGroup;
	}

	public void setMarketGroup(String marketGroup) {
		this.marketGroup = marketGroup;
	}

	public int getExecModeType() {
		return execModeType;
	}

	public void setExecModeType(int execModeType) {
		this.execModeType = execModeType;
	}

	public boolean getTemplate() {
		return template;
	}

	public void setTemplate(boolean template) {
		this.template = template;
	}
}
