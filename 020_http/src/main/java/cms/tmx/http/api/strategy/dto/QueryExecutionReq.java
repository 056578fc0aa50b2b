/*
 * Holds an execution query request: engine name, algo order id and request id, plus an
 * ExecutionReqInfo payload. These are the same identifier fields as QueryExecutionRep, and all
 * four fields are package-private and null until set.
 */
package cms.tmx.http.api.strategy.dto;

public class QueryExecutionReq {
    String engineName;
    String algoOrderId;
    String reqId;
    /**
     * Null until setReqInfo attaches an ExecutionReqInfo.
     */
    ExecutionReqInfo reqInfo;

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

    public ExecutionReqInfo getReqInfo() {
        return reqInfo;
    }

    public void setReqInfo(ExecutionReqInfo reqInfo) {
        this.reqInfo = reqInfo;
    }

}
