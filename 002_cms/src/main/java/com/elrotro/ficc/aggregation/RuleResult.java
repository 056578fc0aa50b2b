/*
 * Pass/fail outcome of validation; FalseRuleResult adds a code and a description.
 */
package com.elrotro.ficc.aggregation;

public class RuleResult {
	private boolean flag;
	
	public RuleResult(boolean flag) {
		this.flag = flag;
	}

	public boolean getResult() {
		return flag;
	}
}
