/*
 * Flat holder for one workflow node's settings: ids tying it to a process and an instance, its
 * name and order, and several values stored as Strings rather than booleans. Every String field is
 * null and seq is 0 until set, and no setter validates its input. The public constant DO holds the
 * String "1"; nothing in this class compares against it, so any meaning it has for the other
 * fields comes from the code that reads it.
 */
package cms.tmx.entity.web.workflow;

public class Node {

    private String distributionType;
    private String fastApprove;
    private String frozenCapital;
    private String frozenVouchers;
    private String instanceId;
    private String nodeId;
    private String nodeName;
    private String orderType;
    /**
     * A single String, not a collection; if it holds several entries, they have to be split apart
     * wherever it is read.
     */
    private String permissibleList;
    private String processId;
    private String sendOa;
    /**
     * The only numeric field; it defaults to 0 and any int, negative included, is accepted.
     */
    private int seq;
    /**
     * Public and static, so it can be read as Node.DO without an instance; being a String, it has
     * to be compared with equals, not ==.
     */
    public static final String DO = "1";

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

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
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
}
