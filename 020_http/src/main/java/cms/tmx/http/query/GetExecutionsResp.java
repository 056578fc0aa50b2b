/*
 * Holds an execution query's reply: an OpStatus, the list of Execution records and a Page.
 * setExecution stores the list reference itself, so later changes to the caller's list show
 * through getExecution.
 */
package cms.tmx.http.query;

import cms.tmx.http.api.OpStatus;
import cms.tmx.http.api.Page;
import cms.tmx.http.api.strategy.dto.Execution;

import java.util.List;

/**
 * 成交查询响应
 */
public class GetExecutionsResp {
	/**
	 * 操作状态
	 */
	private OpStatus status;
	
	/**
	 * 成交列表
	 */
	private List<Execution> execution;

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

	public List<Execution> getExecution() {
		return execution;
	}

	public void setExecution(List<Execution> execution) {
		this.execution = execution;
	}

	public Page getPage() {
		return page;
	}

	public void setPage(Page page) {
		this.page = page;
	}

}
