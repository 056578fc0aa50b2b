/*
 * Holds the filter and paging parameters of a base algo query, carried inside QueryBaseAlgoReq:
 * operator, account, algo name, business account, a row range list, an algo order id index, and
 * several int flags and dates. The string fields start null and the int fields start at 0. Setters
 * and getters pass values straight through without checks.
 */
package cms.tmx.http.api.strategy.dto;

import java.util.ArrayList;
import java.util.List;

public class QueryReqInfo {
    String operator;
    String account;
    String algoName;
    String bizAcct;
    /**
     * An int, not a boolean, like isStatistics and historyQuery; each reads 0 until set.
     */
    int isSummary;
    /**
     * Starts as an empty list rather than null, so getRowRange can be appended to at once.
     * setRowRange swaps in the caller's list by reference.
     */
    List<Integer> rowRange = new ArrayList<Integer>();
    String algoOrderIdIndex;
    int isStatistics;
    int historyQuery;
    /**
     * Reads 0 when unset.
     */
    int dateType;
    /**
     * startDate and endDate are plain ints with no range check between them; both read 0 when
     * unset.
     */
    int startDate;
    int endDate;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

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

    public String getBizAcct() {
        return bizAcct;
    }

    public void setBizAcct(String bizAcct) {
        this.bizAcct = bizAcct;
    }

    public int getIsSummary() {
        return isSummary;
    }

    public void setIsSummary(int isSummary) {
        this.isSummary = isSummary;
    }

    public List<Integer> getRowRange() {
        return rowRange;
    }

    public void setRowRange(List<Integer> rowRange) {
        this.rowRange = rowRange;
    }

    public String getAlgoOrderIdIndex() {
        return algoOrderIdIndex;
    }

    public void setAlgoOrderIdIndex(String algoOrderIdIndex) {
        this.algoOrderIdIndex = algoOrderIdIndex;
    }

    public int getIsStatistics() {
        return isStatistics;
    }

    public void setIsStatistics(int isStatistics) {
        this.isStatistics = isStatistics;
    }

    public int getHistoryQuery() {
        return historyQuery;
    }

    public void setHistoryQuery(int historyQuery) {
        this.historyQuery = historyQuery;
    }

    public int getDateType() {
        return dateType;
    }

    public void setDateType(int dateType) {
        this.dateType = dateType;
    }

    public int getStartDate() {
        return startDate;
    }

    public void setStartDate(int startDate) {
        this.startDate = startDate;
    }

    public int getEndDate() {
        return endDate;
    }

    public void setEndDate(int endDate) {
        this.endDate = endDate;
    }
}
