/*
 * Names the AGGREGATION category, so its codes read CMS-AGGREGATION-nnnn.
 */
package com.elrotro.ficc.aggregation.errorcode;

public class AggregationErrorCode extends ErrorCode{
	public AggregationErrorCode(int error_code, String error_message) {
        super("AGGREGATION", error_code, error_message);
    }

}
