/*
 * Holds a base algo query request: engine name, algo order id, request id and a QueryReqInfo
 * carrying the filter and paging values. Its three identifier fields match those of
 * QueryBaseAlgoRep.
 */
package cms.tmx.http.api.strategy.dto;

public class QueryBaseAlgoReq {
    String engineName;
    String algoOrderId;
    String reqId;
    /**
     * Null until setReqInfo is called. Callers build a QueryReqInfo and attach it here.
     */
    QueryReqInfo reqInfo;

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

    public QueryReqInfo getReqInfo() {
        return reqInfo;
    }

    public void setReqInfo(QueryReqInfo reqInfo) {
        this.reqInfo = reqInfo;
    }
}
