/*
 * Holds the parameters of an entrust query: account, algo name, a list of integer row bounds and
 * an entrust id index string. The string fields are null until set.
 */
package cms.tmx.http.api.strategy.dto;

import java.util.ArrayList;
import java.util.List;

public class QueryEntrustReqInfo {
    String account;
    String algoName;
    /**
     * Starts as an empty list, so getRowRange returns a list that callers can add to until
     * setRowRange replaces it. setRowRange stores the caller's list itself, so later changes to
     * that list show here.
     */
    List<Integer> rowRange = new ArrayList<Integer>();
    String entrustIdIndex;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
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

    public String getEntrustIdIndex() {
        return entrustIdIndex;
    }

    public void setEntrustIdIndex(String entrustIdIndex) {
        this.entrustIdIndex = entrustIdIndex;
    }
}
