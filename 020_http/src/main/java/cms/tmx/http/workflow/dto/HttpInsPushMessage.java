/*
 * Bundles an instruction with its execution jobs, legs, a sequence number, a timestamp and a
 * market group.
 */
package cms.tmx.http.workflow.dto;

import cms.tmx.http.instruction.dto.Instruction;
import cms.tmx.http.instruction.dto.LegDetail;

import java.util.List;

public class HttpInsPushMessage {
	/**
	 * Wildcard-typed, so the instruction's type parameter is unknown at this point.
	 */
	private Instruction<?> instruction = null;
	/**
	 * The job and leg lists are null when absent.
	 */
	private List<ExecJob> job;
	private List<LegDetail> leg;
	/**
	 * Both longs default to 0 when they are missing from the JSON.
	 */
	private long sequence;
    private long timestamp;
    private String marketGroup;
	
	public List<ExecJob> getJob() {
		return job;
	}

	public void setJob(List<ExecJob> job) {
		this.job = job;
	}

	public Instruction<?> getInstruction() {
		return instruction;
	}

	public void setInstruction(Instruction<?> instruction) {
		this.instruction = instruction;
	}

	public List<LegDetail> getLeg() {
		return leg;
	}

	public void setLeg(List<LegDetail> leg) {
		this.leg = leg;
	}

	public long getSequence() {
		return sequence;
	}

	public void setSequence(long sequence) {
		this.sequence = sequence;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getMarketGroup() {
		return marketGroup;
	}

	public void setMarketGroup(String marketGroup) {
		this.marketGroup = marketGroup;
	}
	
}
