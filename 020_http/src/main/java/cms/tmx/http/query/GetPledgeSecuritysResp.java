/*
 * Holds the reply to a collateral-security query: an OpStatus, a list of PledgeSecurity items and
 * a Page. setPledgeSecurity stores the list reference as given, so the getter returns that same
 * list, or null if the list was never set.
 */
package cms.tmx.http.query;

import cms.tmx.http.api.OpStatus;
import cms.tmx.http.api.Page;

import java.util.List;

/**
 * 获取可充抵保证金证券信息返回
 */
public class GetPledgeSecuritysResp {
	/**
	 * 操作状态
	 */
	private OpStatus status;
	
	/**
	 * 可充抵保证金证券信息
	 */
	private List<PledgeSecurity> pledgeSecurity;

	/**
	 * 分页信息
	 */
	private Page page;
	
	
	public OpStatus getStatus() {
		return status;
	}

	public void setStatus(OpStatus status) {
		this.status = status;
	}

	public List<PledgeSecurity> getPledgeSecurity() {
		return pledgeSecurity;
	}

	public void setPledgeSecurity(List<PledgeSecurity> pledgeSecurity) {
		this.pledgeSecurity = pledgeSecurity;
	}

	public Page getPage() {
		return page;
	}

	public void setPage(Page page) {
		this.page = page;
	}

}
