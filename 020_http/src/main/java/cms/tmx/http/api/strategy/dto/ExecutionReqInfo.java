/*
 * Bundles an operator, an algorithm name, a row range and a done-info index string as plain fields
 * with getters and setters, with no validation.
 */
package cms.tmx.http.api.strategy.dto;

import java.util.List;

public class ExecutionReqInfo {
    String operator;
    String algoName;
    /**
     * The list's size and order are not checked here, and getRowRange returns the same list object
     * that was set.
     */
    List<Integer> rowRange;
    String realDoneInfoIdIndex;

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getAlgoName() {
        return algoName;
    }

    public void setAlgoName(String algoName) {
        this.algoName = algoName;
    }

    public List<Integer> getRowRange() {
        return rowRange;
    }

    public void setRowRange(List<Integer> rowRange) {
        this.rowRange = rowRange;
    }

    public String getRealDoneInfoIdIndex() {
        return realDoneInfoIdIndex;
    }

    public void setRealDoneInfoIdIndex(String realDoneInfoIdIndex) {
        this.realDoneInfoIdIndex = realDoneInfoIdIndex;
    }
}
