/*
 * Paged response of leg details, built the same way as the instructions response but holding
 * LegDetail entries.
 */
package cms.tmx.http.instruction.dto;

import cms.tmx.http.api.OpStatus;
import cms.tmx.http.api.Page;

import java.util.List;

public class GetLegDetailsResp {

	private  OpStatus			status;				// 操作状态信息
	private  Page						page;					// 分页条件
	private  List<LegDetail>		leg;					// 成分股 	

	/**
	 * Overwrites all three fields with the source's references, so the leg list becomes shared and
	 * sorting it through one response reorders it for the other.
	 */
	public void update(GetLegDetailsResp item) {
		setStatus(item.getStatus());	
		setPage(item.getPage());	
		setLeg(item.getLeg());		
	}
	
	public OpStatus getStatus() {
		return status;
	}

	public void setStatus(OpStatus status) {
		this.status = status;
	}

	public Page getPage() {
		return page;
	}

	public void setPage(Page page) {
		this.page = page;
	}

	public List<LegDetail> getLeg() {
		return leg;
	}

	public void setLeg(List<LegDetail> leg) {
		this.leg = leg;
	}
}
