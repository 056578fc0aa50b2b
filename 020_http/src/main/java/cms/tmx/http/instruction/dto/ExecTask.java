/*
 * One execution task under an instruction: its ids, an order id, an argument list and an
 * underlying instrument. update overwrites every field from another task, which lets one task's
 * values be carried onto an existing object.
 */
package cms.tmx.http.instruction.dto;

import cms.tmx.http.api.Instrument;

import java.util.List;

public class ExecTask {
	private  String 	instructionId;		// 指令ID
	
	private  String 	jobId;				// 执行工作ID，由指定生成， 复用原指令的执行工作ID, 重新生成新的执行工作ID
	
	private  String 	taskId;				// 执行任务ID, 同TaskParam 中的ExtTaskId
	
	private  List<TaskArgument>	argument;			// 执行参数
	
	private  String 	clOrdId;
	
	private  Instrument		underlying;		// 标的指数
	
	/**
	 * All six fields are copied in one pass. The argument list and the underlying are shared by
	 * reference, so adding to the list through either task changes both. A null item throws
	 * NullPointerException, and null fields in item are copied as null.
	 */
	public void update(ExecTask item) {
		setInstructionId(item.getInstructionId());
		setJobId(item.getJobId());
		setTaskId(item.getTaskId());
		
		setClOrdId(item.getClOrdId());
		setArgument(item.getArgument());
		setUnderlying(item.getUnderlying());
	}


	public String getInstructionId() {
		return instructionId;
	}	
	public void setInstructionId(String instructionId) {
		this.instructionId = instructionId;
	}	
	public String getJobId() {
		return jobId;
	}
	public void setJobId(String jobId) {
		this.jobId = jobId;
	}
	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}


	public String getClOrdId() {
		return clOrdId;
	}


	public void setClOrdId(String clOrdId) {
		this.clOrdId = clOrdId;
	}


	/**
	 * Returns the stored list itself, not a copy; it is null until setArgument or update gives it
	 * one.
	 */
	public List<TaskArgument> getArgument() {
		return argument;
	}


	public void setArgument(List<TaskArgument> argument) {
		this.argument = argument;
	}


	public Instrument getUnderlying() {
		return underlying;
	}


	public void setUnderlying(Instrument underlying) {
		this.underlying = underlying;
	}	
}
