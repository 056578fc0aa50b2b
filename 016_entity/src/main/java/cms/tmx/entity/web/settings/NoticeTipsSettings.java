/*
 * Stores notification preferences for seventeen event kinds, each held as two String fields: one
 * with a Tips suffix and one without. Every field starts as null, each getter returns its field
 * unchanged, and each setter overwrites it unchecked. The class has no logic of its own: it never
 * reads one field to decide another, so any meaning of the stored text belongs to whatever
 * consumes the bean. The declaration order of fields and accessors follows the same kind-by-kind
 * sequence, which keeps each Tips field beside its partner.
 */
package cms.tmx.entity.web.settings;

public class NoticeTipsSettings extends BaseSettings {
    /**
     * Each pair is declared with the Tips field first and the plain name second, and the accessors
     * below follow that order. A new kind therefore needs both fields and all four accessors added
     * together to keep the layout uniform.
     */
    private String orderApprovalTips;

    /**
     * Nothing links a plain field to its Tips partner, so either one may be null, empty or any
     * text regardless of the other.
     */
    private String orderApproval;

    private String orderExceptionTips;

    /**
     * The exception kinds from here through algorithmException all share the same two-String
     * shape, with no common type or enum behind them.
     */
    private String orderException;

    private String trustExceptionTips;

    private String trustException;

    private String strategyExceptionTips;

    private String strategyException;

    private String systemExceptionTips;

    private String systemException;

    private String networkExceptionTips;

    private String networkException;

    /**
     * Although riskMonitor is not named with an Exception or Status suffix like its neighbours, it
     * is paired with riskMonitorTips in exactly the same way.
     */
    private String riskMonitorTips;

    private String riskMonitor;

    private String algorithmExceptionTips;

    private String algorithmException;

    /**
     * The Placed and Dealed kinds keep the same layout, and their values are stored verbatim with
     * no trimming or change of case.
     */
    private String orderPlacedTips;

    private String orderPlaced;

    private String trustPlacedTips;

    private String trustPlaced;

    private String trustDealedTips;

    private String trustDealed;

    /**
     * The login and market-status kinds follow the same pattern, and unset ones stay null rather
     * than falling back to a default string.
     */
    private String userLoginTips;

    private String userLogin;

    private String marketStatusTips;

    private String marketStatus;

    /**
     * The two permission kinds use plural names, and their accessors keep the plural, so the
     * JavaBeans property names derived from the getters match the field names exactly.
     */
    private String funcPermissionsTips;

    private String funcPermissions;

    private String dataPermissionsTips;

    private String dataPermissions;

    /**
     * The status kinds close the list and differ from the exception kinds only by name; the bean
     * treats every kind identically.
     */
    private String orderStatusTips;

    private String orderStatus;

    private String algorithmStatusTips;

    private String algorithmStatus;

    /**
     * These accessors are plain JavaBeans pairs, so bean-based tools derive the property name from
     * the getter; for example, getOrderApprovalTips maps to orderApprovalTips.
     */
    public String getOrderApprovalTips() {
        return orderApprovalTips;
    }

    /**
     * Setters overwrite the value without validation, so passing null returns a preference to its
     * initial unset state.
     */
    public void setOrderApprovalTips(String orderApprovalTips) {
        this.orderApprovalTips = orderApprovalTips;
    }

    /**
     * The getter returns the stored reference directly, and because String is immutable, callers
     * cannot change this object through it.
     */
    public String getOrderApproval() {
        return orderApproval;
    }

    public void setOrderApproval(String orderApproval) {
        this.orderApproval = orderApproval;
    }

    public String getOrderExceptionTips() {
        return orderExceptionTips;
    }

    public void setOrderExceptionTips(String orderExceptionTips) {
        this.orderExceptionTips = orderExceptionTips;
    }

    public String getOrderException() {
        return orderException;
    }

    public void setOrderException(String orderException) {
        this.orderException = orderException;
    }

    public String getTrustExceptionTips() {
        return trustExceptionTips;
    }

    public void setTrustExceptionTips(String trustExceptionTips) {
        this.trustExceptionTips = trustExceptionTips;
    }

    public String getTrustException() {
        return trustException;
    }

    public void setTrustException(String trustException) {
        this.trustException = trustException;
    }

    public String getStrategyExceptionTips() {
        return strategyExceptionTips;
    }

    public void setStrategyExceptionTips(String strategyExceptionTips) {
        this.strategyExceptionTips = strategyExceptionTips;
    }

    public String getStrategyException() {
        return strategyException;
    }

    public void setStrategyException(String strategyException) {
        this.strategyException = strategyException;
    }

    public String getSystemExceptionTips() {
        return systemExceptionTips;
    }

    public void setSystemExceptionTips(String systemExceptionTips) {
        this.systemExceptionTips = systemExceptionTips;
    }

    /**
     * Like every accessor here, the getter and setter for systemException neither touch the
     * matching Tips field nor depend on call order.
     */
    public String getSystemException() {
        return systemException;
    }

    public void setSystemException(String systemException) {
        this.systemException = systemException;
    }

    public String getNetworkExceptionTips() {
        return networkExceptionTips;
    }

    public void setNetworkExceptionTips(String networkExceptionTips) {
        this.networkExceptionTips = networkExceptionTips;
    }

    public String getNetworkException() {
        return networkException;
    }

    public void setNetworkException(String networkException) {
        this.networkException = networkException;
    }

    public String getRiskMonitorTips() {
        return riskMonitorTips;
    }

    public void setRiskMonitorTips(String riskMonitorTips) {
        this.riskMonitorTips = riskMonitorTips;
    }

    public String getRiskMonitor() {
        return riskMonitor;
    }

    public void setRiskMonitor(String riskMonitor) {
        this.riskMonitor = riskMonitor;
    }

    public String getAlgorithmExceptionTips() {
        return algorithmExceptionTips;
    }

    public void setAlgorithmExceptionTips(String algorithmExceptionTips) {
        this.algorithmExceptionTips = algorithmExceptionTips;
    }

    public String getAlgorithmException() {
        return algorithmException;
    }

    public void setAlgorithmException(String algorithmException) {
        this.algorithmException = algorithmException;
    }

    public String getOrderPlacedTips() {
        return orderPlacedTips;
    }

    public void setOrderPlacedTips(String orderPlacedTips) {
        this.orderPlacedTips = orderPlacedTips;
    }

    public String getOrderPlaced() {
        return orderPlaced;
    }

    public void setOrderPlaced(String orderPlaced) {
        this.orderPlaced = orderPlaced;
    }

    public String getTrustPlacedTips() {
        return trustPlacedTips;
    }

    public void setTrustPlacedTips(String trustPlacedTips) {
        this.trustPlacedTips = trustPlacedTips;
    }

    public String getTrustPlaced() {
        return trustPlaced;
    }

    public void setTrustPlaced(String trustPlaced) {
        this.trustPlaced = trustPlaced;
    }

    public String getTrustDealedTips() {
        return trustDealedTips;
    }

    public void setTrustDealedTips(String trustDealedTips) {
        this.trustDealedTips = trustDealedTips;
    }

    /**
     * The getter name keeps the field's spelling, so any property name derived from it stays
     * trustDealed.
     */
    public String getTrustDealed() {
        return trustDealed;
    }

    public void setTrustDealed(String trustDealed) {
        this.trustDealed = trustDealed;
    }

    public String getUserLoginTips() {
        return userLoginTips;
    }

    public void setUserLoginTips(String userLoginTips) {
        this.userLoginTips = userLoginTips;
    }

    public String getUserLogin() {
        return userLogin;
    }

    public void setUserLogin(String userLogin) {
        this.userLogin = userLogin;
    }

    public String getMarketStatusTips() {
        return marketStatusTips;
    }

    public void setMarketStatusTips(String marketStatusTips) {
        this.marketStatusTips = marketStatusTips;
    }

    public String getMarketStatus() {
        return marketStatus;
    }

    public void setMarketStatus(String marketStatus) {
        this.marketStatus = marketStatus;
    }

    public String getFuncPermissionsTips() {
        return funcPermissionsTips;
    }

    public void setFuncPermissionsTips(String funcPermissionsTips) {
        this.funcPermissionsTips = funcPermissionsTips;
    }

    public String getFuncPermissions() {
        return funcPermissions;
    }

    public void setFuncPermissions(String funcPermissions) {
        this.funcPermissions = funcPermissions;
    }

    public String getDataPermissionsTips() {
        return dataPermissionsTips;
    }

    public void setDataPermissionsTips(String dataPermissionsTips) {
        this.dataPermissionsTips = dataPermissionsTips;
    }

    public String getDataPermissions() {
        return dataPermissions;
    }

    public void setDataPermissions(String dataPermissions) {
        this.dataPermissions = dataPermissions;
    }

    public String getOrderStatusTips() {
        return orderStatusTips;
    }

    public void setOrderStatusTips(String orderStatusTips) {
        this.orderStatusTips = orderStatusTips;
    }

    public String getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(String orderStatus) {
        this.orderStatus = orderStatus;
    }

    public String getAlgorithmStatusTips() {
        return algorithmStatusTips;
    }

    public void setAlgorithmStatusTips(String algorithmStatusTips) {
        this.algorithmStatusTips = algorithmStatusTips;
    }

    public String getAlgorithmStatus() {
        return algorithmStatus;
    }

    /**
     * This is the last accessor, and a kind appended after it should add both its Tips and plain
     * fields in the same order.
     */
    public void setAlgorithmStatus(String algorithmStatus) {
        this.algorithmStatus = algorithmStatus;
    }


}
