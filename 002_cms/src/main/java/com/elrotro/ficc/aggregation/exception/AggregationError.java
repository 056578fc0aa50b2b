/*
 * Checked exception carrying an ErrorCode plus optional free-text details.
 */
package com.elrotro.ficc.aggregation.exception;

import com.elrotro.ficc.aggregation.errorcode.ErrorCode;

public class AggregationError extends Exception {
    private ErrorCode code;
    private String details;

    public AggregationError(ErrorCode code) {
        super(code.getErrorMessage());
        this.code = code;
    }

    public AggregationError(ErrorCode code, String details) {
        // Message M and details D give the exception message "M,D"; the one-argument constructor
        // leaves details null.
        super(code.getErrorMessage() + "," + details);
        this.code = code;
        this.details = details;
    }

    public ErrorCode getCode() {
        return code;
    }

    public String getDetails() {
        return details;
    }

    /**
     * The code is printed through ErrorCode.toString, i.e. the code followed by its message in
     * parentheses.
     */
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("AggreagtionError:{ code = ").append(code).append(", details = ").append(details == null ? "null" : details).append("}");
        return buffer.toString();
    }
    
 }
