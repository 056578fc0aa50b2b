/*
 * One row of the instructions response: an instruction together with its list of execution jobs.
 * Both are null until set, and getJob returns the stored list itself.
 */
package cms.tmx.http.instruction.dto;

import cms.tmx.http.workflow.dto.ExecJob;

import java.util.List;

public class InstructionItem {
	private  Instruction	instruction;

	private  List<ExecJob>	job;					// 执行作业单 	

	public Instruction getInstruction() {
		return instruction;
	}

	public List<ExecJob> getJob() {
		return job;
	}

	public void setInstruction(Instruction instruction) {
		this.instruction = instruction;
	}

	public void setJob(List<ExecJob> job) {
		this.job = job;
	}
	
	
}
