/*
 * Holds an entrust query request: engine name, algo order id and request id, plus a
 * QueryEntrustReqInfo holding the account, algo name, row range and entrust id index. It has the
 * same identifier fields as QueryEntrustRep.
 */
package cms.tmx.http.api.strategy.dto;

public class QueryEntrustReq {
    String engineName;
    String algoOrderId;
    String reqId;
    /**
     * Null until setReqInfo is called.
     */
    QueryEntrustReqInfo reqInfo;

    public String getEngineName() {
        return engineName;
    }

    public void setEngineName(String engineName) {
        this.engineName = engineName;
    }

    public String getAlgoOrderId() {
        return algoOrderId;
    }

    public void setAlgoOrderId(String algoOrderId) {
        this.algoOrderId = algoOrderId;
    }

    public String getReqId() {
        return reqId;
    }

    public void setReqId(String reqId) {
        this.reqId = reqId;
    }

    public QueryEntrustReqInfo getReqInfo() {
        return reqInfo;
    }

    public void setReqInfo(QueryEntrustReqInfo reqInfo) {
        this.reqInfo = reqInfo;
    }
}
