/*
 * Request holding the operating user, an execution result and a market group, with update
 * overwriting all three from another request.
 */
package cms.tmx.http.instruction.dto;

import cms.tmx.http.api.OpUser;
import cms.tmx.http.api.strategy.dto.Execution;

public class ConfirmExecutionReq {

	private  OpUser    			opUser;				// 操作用户信息 required
	private  Execution		execution;			// 执行结果	
	
	private  String marketGroup;				// 市场组
	
	/**
	 * Copies references, not contents, so both requests then share the same OpUser and Execution
	 * objects and a change through either shows in both; a null item throws NullPointerException.
	 */
	public void update(ConfirmExecutionReq item) {
		setOpUser(item.getOpUser());
		setExecution(item.getExecution());
		setMarketGroup(item.getMarketGroup());
	}

	public OpUser getOpUser() {
		return opUser;
	}

	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}

	public Execution getExecution() {
		return execution;
	}

	public void setExecution(Execution execution) {
		this.execution = execution;
	}

	public String getMarketGroup() {
		return marketGroup;
	}

	public void setMarketGroup(String marketGroup) {
		this.marketGroup = marketGroup;
	}
	
}
