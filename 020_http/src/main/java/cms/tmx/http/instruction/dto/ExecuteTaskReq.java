/*
 * Request to run tasks for one instruction: the operating user, the instruction id and a list of
 * ExecTask entries.
 */
package cms.tmx.http.instruction.dto;

import cms.tmx.http.api.OpUser;

import java.util.ArrayList;
import java.util.List;

public class ExecuteTaskReq {	
	private  OpUser    			opUser;		// 操作用户信息 required
	private  String 					instructionId;		// 指令ID
	/**
	 * Starts as an empty list so callers can append through getTask without a null check; setTask
	 * or update with a null list replaces it with null.
	 */
	private  List<ExecTask>	task = new ArrayList<ExecTask>();			//  执行任务，一个指令可以有一个ExecTasks
	
	/**
	 * Shares the source's task list rather than copying it.
	 */
	public void update(ExecuteTaskReq item) {
		setOpUser(item.getOpUser());
		setInstructionId(item.getInstructionId());
		setTask(item.getTask());
	}

	public OpUser getOpUser() {
		return opUser;
	}

	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}

	public String getInstructionId() {
		return instructionId;
	}

	public void setInstructionId(String instructionId) {
		this.instructionId = instructionId;
	}

	public List<ExecTask> getTask() {
		return task;
	}

	public void setTask(List<ExecTask> task) {
		this.task = task;
	}
}
