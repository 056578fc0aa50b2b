/*
 * Holds the reply to a base algo query: engine name, algo order id and request id, plus a
 * QueryRspInfo payload. Its three identifier fields match those of QueryBaseAlgoReq. Fields are
 * package-private and null until set.
 */
package cms.tmx.http.api.strategy.dto;

public class QueryBaseAlgoRep {
    String engineName;
    String algoOrderId;
    String reqId;
    /**
     * Null until setRspInfo is called; callers must check before reading its contents.
     */
    QueryRspInfo rspInfo;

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

    public QueryRspInfo getRspInfo() {
        return rspInfo;
    }

    public void setRspInfo(QueryRspInfo rspInfo) {
        this.rspInfo = rspInfo;
    }
}
