/*
 * Holds the reply to an entrust query: the same engine name, algo order id and request id fields
 * as QueryEntrustReq, plus a QueryEntrustRspInfo payload. Fields are package-private and null
 * until set.
 */
package cms.tmx.http.api.strategy.dto;

public class QueryEntrustRep {
    String engineName;
    String algoOrderId;
    String reqId;
    /**
     * Null until setRspInfo assigns it; the getter returns whatever reference was stored.
     */
    QueryEntrustRspInfo rspInfo;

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

    public QueryEntrustRspInfo getRspInfo() {
        return rspInfo;
    }

    public void setRspInfo(QueryEntrustRspInfo rspInfo) {
        this.rspInfo = rspInfo;
    }
}
