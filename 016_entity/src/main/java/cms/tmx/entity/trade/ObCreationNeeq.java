/*
 * Keeps one NEEQ creation request as JavaFX observable properties for a selectable row, on top of
 * MxSelObj. update(Object) dispatches on the runtime type. A Creation from the HTTP layer is
 * mapped field by field into display values, while another ObCreationNeeq is copied property for
 * property; anything else is ignored. The Creation path rewrites the security group, name and id
 * on every call, so a row never keeps those from an earlier record.
 */
package cms.tmx.entity.trade;

import cms.tmx.http.neeq.Creation;
import cms.tmx.javafx.obj.MxSelObj;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ObCreationNeeq extends MxSelObj {

	private StringProperty securityId = new SimpleStringProperty(""); // 证券Id
	private StringProperty securityName = new SimpleStringProperty(""); // 证券名称
	private StringProperty securityGroup = new SimpleStringProperty(""); // 证券分组
    private DoubleProperty avgPx = new SimpleDoubleProperty(); // 委托价格
	private DoubleProperty cumQty = new SimpleDoubleProperty(); // 委托数量
	private StringProperty tradeDate = new SimpleStringProperty(""); // 委托日期/成交日期
	private StringProperty tradeTime = new SimpleStringProperty(""); // 委托时间/成交时间
	private StringProperty execId = new SimpleStringProperty(""); // 申请编号
	private StringProperty investorId = new SimpleStringProperty(""); // 投资者账号
	private StringProperty inverstorSecId = new SimpleStringProperty(""); // 投资者订单号
	private StringProperty errInfo = new SimpleStringProperty(""); // 错误信息
	private StringProperty status = new SimpleStringProperty(""); // 委托状态

	public void update(Object obj) {
        // Creation is tested first; null and unrelated types match neither branch and change
        // nothing.
        if (obj instanceof Creation) {
            Creation creation = (Creation) obj;
			this.update(creation);
        } else if (obj instanceof ObCreationNeeq) {
            ObCreationNeeq creation = (ObCreationNeeq) obj;
            this.update(creation);
		}
	}

    public void update(Creation creation) {
        // The group is always set to this fixed label, whatever the Creation holds.
        this.setSecurityGroup("精选层");
        // Name and id are cleared before the instrument check, so a Creation without an instrument
        // leaves them empty rather than keeping the previous row's values. For example, after a
        // record for one security, updating from a record with no instrument shows a blank name
        // and id.
        this.setSecurityName("");
        this.setSecurityId("");
        if (creation.getInstrument() != null) {
			this.setSecurityName(creation.getInstrument().getSymbol());
			this.setSecurityId(creation.getInstrument().getSecurityId());
		}
        this.setAvgPx(creation.getPrice());
        // cumQty is filled from the creation's minimum quantity, and avgPx from its price.
        this.setCumQty(creation.getMinQty());
        this.setTradeTime(creation.getTradeTime());
        this.setTradeDate(creation.getTradeDate());
        this.setExecId(creation.getExecId());
        // Status is stored as the description text of the status object. A null status throws
        // NullPointerException here, so the investor ids and error text keep the values from the
        // previous update.
        this.setStatus(creation.getStatus().getDes());
        this.setInvestorId(creation.getInvestorId());
        this.setInverstorSecId(creation.getInverstorSecId());
        // The creation's text becomes the error message.
        this.setErrInfo(creation.getText());
	}

	/**
	 * Copies each of the twelve properties declared in this class from the given row; state held
	 * by MxSelObj is not copied. Passing this row itself changes nothing, and a null argument
	 * throws NullPointerException on the first getter.
	 */
	public void update(ObCreationNeeq order) {
		this.setSecurityId(order.getSecurityId());
		this.setSecurityName(order.getSecurityName());
        this.setSecurityGroup(order.getSecurityGroup());
        this.setAvgPx(order.getAvgPx());
		this.setCumQty(order.getCumQty());
		this.setTradeDate(order.getTradeDate());
		this.setTradeTime(order.getTradeTime());
		this.setStatus(order.getStatus());
		this.setExecId(order.getExecId());
		this.setInverstorSecId(order.getInverstorSecId());
		this.setInvestorId(order.getInvestorId());
		this.setErrInfo(order.getErrInfo());
	}

	/**
	 * Each property is exposed so views can bind to it. Setting a property that has been bound
	 * one-way throws RuntimeException, and setting an equal value fires no change event.
	 */
	public final StringProperty securityIdProperty() {
		return this.securityId;
	}

	public final java.lang.String getSecurityId() {
		return this.securityIdProperty().get();
	}

	public final void setSecurityId(final java.lang.String securityId) {
		this.securityIdProperty().set(securityId);
	}

	public final StringProperty securityNameProperty() {
		return this.securityName;
	}

	public final java.lang.String getSecurityName() {
		return this.securityNameProperty().get();
	}

	public final void setSecurityName(final java.lang.String securityName) {
		this.securityNameProperty().set(securityName);
	}

	public final StringProperty securityGroupProperty() {
		return this.securityGroup;
	}

	public final java.lang.String getSecurityGroup() {
		return this.securityGroupProperty().get();
	}

	public final void setSecurityGroup(final java.lang.String securityGroup) {
		this.securityGroupProperty().set(securityGroup);
	}

	public final DoubleProperty avgPxProperty() {
		return this.avgPx;
	}

	public final double getAvgPx() {
		return this.avgPxProperty().get();
	}

	public final void setAvgPx(final double avgPx) {
		this.avgPxProperty().set(avgPx);
	}

	public final DoubleProperty cumQtyProperty() {
		return this.cumQty;
	}

	public final double getCumQty() {
		return this.cumQtyProperty().get();
	}

	public final void setCumQty(final double cumQty) {
		this.cumQtyProperty().set(cumQty);
	}

	public final StringProperty tradeDateProperty() {
		return this.tradeDate;
	}

	public final java.lang.String getTradeDate() {
		return this.tradeDateProperty().get();
	}

	public final void setTradeDate(final java.lang.String tradeDate) {
		this.tradeDateProperty().set(tradeDate);
	}

	public final StringProperty tradeTimeProperty() {
		return this.tradeTime;
	}

	public final java.lang.String getTradeTime() {
		return this.tradeTimeProperty().get();
	}

	public final void setTradeTime(final java.lang.String tradeTime) {
		this.tradeTimeProperty().set(tradeTime);
	}

	public final StringProperty execIdProperty() {
		return this.execId;
	}

	public final java.lang.String getExecId() {
		return this.execIdProperty().get();
	}

	public final void setExecId(final java.lang.String execId) {
		this.execIdProperty().set(execId);
	}

	public final StringProperty investorIdProperty() {
		return this.investorId;
	}

	public final java.lang.String getInvestorId() {
		return this.investorIdProperty().get();
	}

	public final void setInvestorId(final java.lang.String investorId) {
		this.investorIdProperty().set(investorId);
	}

	public final StringProperty inverstorSecIdProperty() {
		return this.inverstorSecId;
	}

	public final java.lang.String getInverstorSecId() {
		return this.inverstorSecIdProperty().get();
	}

	public final void setInverstorSecId(final java.lang.String inverstorSecId) {
		this.inverstorSecIdProperty().set(inverstorSecId);
	}

	public final StringProperty errInfoProperty() {
		return this.errInfo;
	}

	public final java.lang.String getErrInfo() {
		return this.errInfoProperty().get();
	}

	public final void setErrInfo(final java.lang.String errInfo) {
		this.errInfoProperty().set(errInfo);
	}

	/**
	 * Holds the status description text, not the status object.
	 */
	public final StringProperty statusProperty() {
		return this.status;
	}

	public final java.lang.String getStatus() {
		return this.statusProperty().get();
	}

	public final void setStatus(final java.lang.String status) {
		this.statusProperty().set(status);
	}
}
