/*
 * Workflow node settings, held mostly as strings together with an int seq.
 */
package cms.tmx.http.workflow.dto;

public class NodeNew {
    /**
     * Public constant with value "1". The flag-like fields here are strings, so comparisons with
     * it must use equals rather than ==.
     */
    public static final String DO = "1";

    private String distributionType;
    /**
     * fastApprove, frozenCapital, frozenVouchers and sendOa are held as strings, so any flag value
     * is compared as text.
     */
    private String fastApprove;
    private String frozenCapital;   //冻结资金
    private String frozenVouchers;  //冻结凭证
    private String instanceId;
    private String nodeId;
    private String nodeName;
    private String orderType;
    /**
     * A single string rather than a list, stored exactly as received.
     */
    private String permissibleList;
    private String baseProcessId;
    private String sendOa;
    private String operator;

    /**
     * Defaults to 0 when it is not set.
     */
    private int seq;

    public String getDistributionType() {
        return distributionType;
    }

    public void setDistributionType(String distributionType) {
        this.distributionType = distributionType;
    }

    public String getFastApprove() {
        return fastApprove;
    }

    public void setFastApprove(String fastApprove) {
        this.fastApprove = fastApprove;
    }

    public String getFrozenCapital() {
        return frozenCapital;
    }

    public void setFrozenCapital(String frozenCapital) {
        this.frozenCapital = frozenCapital;
    }

    public String getFrozenVouchers() {
        return frozenVouchers;
    }

    public void setFrozenVouchers(String frozenVouchers) {
        this.frozenVouchers = frozenVouchers;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public String getPermissibleList() {
        return permissibleList;
    }

    public void setPermissibleList(String permissibleList) {
        this.permissibleList = permissibleList;
    }

    public String getBaseProcessId() {
        return baseProcessId;
    }

    public void setBaseProcessId(String baseProcessId) {
        this.baseProcessId = baseProcessId;
    }

    public String getSendOa() {
        return sendOa;
    }

    public void setSendOa(String sendOa) {
        this.sendOa = sendOa;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }
	
}
