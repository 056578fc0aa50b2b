/*
 * A RuleResult fixed to the passing state by handing true to the superclass.
 */
package com.elrotro.ficc.aggregation;

/**
 * Successful validation result.
 */
public class TrueRuleResult extends RuleResult {

	public TrueRuleResult() {
		super(true);
	}
}
