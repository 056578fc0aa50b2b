/*
 * Failed RuleResult that carries an optional error code and description.
 */
package com.elrotro.ficc.aggregation;

import com.elrotro.ficc.aggregation.errorcode.ErrorCode;

public class FalseRuleResult extends RuleResult {
	private ErrorCode code;
	private String desc;
	
	/**
	 * The no-arg and one-arg forms leave the missing fields null.
	 */
	public FalseRuleResult() {
		this(null);
	}
	
	public FalseRuleResult(ErrorCode code) {
		this(code, null);
	}
	
	/**
	 * Always passes false as the base flag.
	 */
	public FalseRuleResult(ErrorCode code, String description) {
		super(false);
		this.code = code;
		this.desc = description;
	}

	public ErrorCode getCode() {
		return code;
	}

	public String getDesc() {
		return desc;
	}
	
	/**
	 * Null fields are omitted; with neither set, the text is FalseRuleResult:{}.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("FalseRuleResult:{");
		if(code != null) {
			sb.append("code = ").append(code.toString());
		}
		if(desc != null) {
			sb.append(", desc = ").append(desc);
		}
		sb.append("}");
		return sb.toString();
	}
}
