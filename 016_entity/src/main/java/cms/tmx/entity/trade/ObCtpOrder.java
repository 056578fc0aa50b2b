/*
 * Holds an observable order built from a CtpOrder. It adds open/close and speculation flags,
 * cancel data, account, front and session ids and a set of extra status codes on top of ObOrder.
 * update(Object) is the entry point: it acts only on a CtpOrder, hands it to ObOrder.update first,
 * and then copies this class's fields and several inherited ones from the same object. The flags,
 * parentId and execType are JavaFX properties that bound views can observe. The other added fields
 * are plain values with no change events. toString builds a short key from investor, security,
 * price and open quantity.
 */
package cms.tmx.entity.trade;

import cms.tmx.javafx.MxNode;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ObCtpOrder extends ObOrder {

    //开平标志
    private ObjectProperty<MxNode> ocFlag = new SimpleObjectProperty<>();
    //保留投机(bc)成交标志
    private ObjectProperty<MxNode> shFlag = new SimpleObjectProperty<>();

    //投资者子账号
    private String subAccntId = "";

    //可撤数量
    private double wthQty;

    //撤单时间
    private String wthTime = "";

    //账户id（资金帐号id）
    private String portfolioId = "";
    //币种（资金帐号）
    private String currencyId = "";

    /**
     * These are plain strings without change events, so a view bound to this order is not told
     * when update changes them.
     */
    private String frontId = "";
    private String sessionId = "";
    private StringProperty parentId = new SimpleStringProperty("");

    private StringProperty execType = new SimpleStringProperty("");

    @Override
    public void update(Object obj) {
        // Anything that is not a CtpOrder, null included, is ignored, so neither this class nor
        // ObOrder is updated.
        if (obj instanceof CtpOrder) {
            // The parent update runs first. Inherited setters called below, such as setErrCode or
            // setExtAccntId, run after it, so their values are the ones left in place.
            super.update(obj);
            CtpOrder order = CtpOrder.class.cast(obj);
            // Binds to the private overload because order has the static type CtpOrder.
            update(order);
        }
    }

    /**
     * Copies field by field with no null checks. Each property setter fires its listeners at once,
     * so a listener can see a partly updated order until the last setter has run.
     */
    private void update(CtpOrder en) {
        setOcFlag(en.getOcFlag());
        setShFlag(en.getShFlag());
        setExtAccntId(en.getExtAccntId());
        setSubAccntId(en.getSubAccntId());
        setPortfolioId(en.getPortfolioId());
        setCurrencyId(en.getCurrencyId());
        setWthErrCode(en.getWthErrCode());
        setWthErrInfo(en.getWthErrInfo());
        setErrCode(en.getErrCode());
        setErrInfo(en.getErrInfo());
        setFrontId(en.getFrontId());
        setSessionId(en.getSessionId());
        setWthTime(en.getWthTime());
        setWthQty(en.getWthQty());
        setExecType(en.getExecType());
        setExOcFlag(en.getExOcFlag());
        setExShFlag(en.getExShFlag());
        setExOrdStatus(en.getExOrdStatus());
        setInvestorId(en.getInvestorId());
        setParentId(en.getParentId());
        setAttachment(en.getAttachment());
    }

    public ObjectProperty<MxNode> ocFlagProperty() {
        return ocFlag;
    }

    public MxNode getOcFlag() {
        return ocFlagProperty().get();
    }

    public void setOcFlag(MxNode ocFlag) {
        this.ocFlagProperty().set(ocFlag);
    }

    public ObjectProperty<MxNode> shFlagProperty() {
        return shFlag;
    }

    public MxNode getShFlag() {
        return shFlagProperty().get();
    }

    public void setShFlag(MxNode shFlag) {
        this.shFlagProperty().set(shFlag);
    }

    public String getSubAccntId() {
        return subAccntId;
    }

    public void setSubAccntId(String subAccntId) {
        this.subAccntId = subAccntId;
    }

    /**
     * Overrides the inherited accessor, so calls made through an ObOrder reference read and write
     * this class's own field.
     */
    @Override
    public String getPortfolioId() {
        return portfolioId;
    }

    @Override
    public void setPortfolioId(String portfolioId) {
        this.portfolioId = portfolioId;
    }

    public String getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(String currencyId) {
        this.currencyId = currencyId;
    }

    public double getWthQty() {
        return wthQty;
    }

    public void setWthQty(double wthQty) {
        this.wthQty = wthQty;
    }

    @Override
    public String getWthTime() {
        return wthTime;
    }

    @Override
    public void setWthTime(String wthTime) {
        this.wthTime = wthTime;
    }

    public String getFrontId() {
        return frontId;
    }

    public void setFrontId(String frontId) {
        this.frontId = frontId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public final StringProperty parentIdProperty() {
        return parentId;
    }

    public final String getParentId() {
        return parentIdProperty().get();
    }

    public final void setParentId(String parentId) {
        parentIdProperty().set(parentId);
    }

    @Override
    public String toString() {
        // An instrument must be set, or getInstrument().getSecId() throws. The last part is
        // orderQty minus cumQty, so 100 ordered with 30 filled shows 70, and the string changes as
        // fills arrive.
        return new StringBuilder().append(getInvestorId()).append("_").append(getInstrument().getSecId()).append("_")
                .append(getPrice()).append("_").append(getOrderQty() - getCumQty()).toString();
    }

    public StringProperty execTypeProperty() {
        return execType;
    }

    public String getExecType() {
        return execTypeProperty().get();
    }

    public void setExecType(String execType) {
        this.execTypeProperty().set(execType);
    }

    /**
     * Plain strings, empty until the first update copies them from the CtpOrder. getExOrdStatus
     * and setExOrdStatus below override inherited accessors, so ObOrder references also reach this
     * field.
     */
    private String exOcFlag = "";
    private String exShFlag = "";
    private String exOrdStatus = "";

    public String getExOcFlag() {
        return exOcFlag;
    }

    public void setExOcFlag(String exOcFlag) {
        this.exOcFlag = exOcFlag;
    }

    public String getExShFlag() {
        return exShFlag;
    }

    public void setExShFlag(String exShFlag) {
        this.exShFlag = exShFlag;
    }

    @Override
    public String getExOrdStatus() {
        return exOrdStatus;
    }

    @Override
    public void setExOrdStatus(String exOrdStatus) {
        this.exOrdStatus = exOrdStatus;
    }

    private static final Logger logger = LogManager.getLogger(ObCtpOrder.class);

}
