/*
 * Holds the reply to an execution query: engine name, algo order id and request id, plus an
 * ExecutionRspInfo payload. These are the same identifier fields as QueryExecutionReq, and all
 * four fields are null until set.
 */
package cms.tmx.http.api.strategy.dto;

public class QueryExecutionRep {
    String engineName;
    String algoOrderId;
    String reqId;
    /**
     * Null until setRspInfo is called; the getter hands back the stored reference.
     */
    ExecutionRspInfo rspInfo;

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

    public ExecutionRspInfo getRspInfo() {
        return rspInfo;
    }

    public void setRspInfo(ExecutionRspInfo rspInfo) {
        this.rspInfo = rspInfo;
    }
}
