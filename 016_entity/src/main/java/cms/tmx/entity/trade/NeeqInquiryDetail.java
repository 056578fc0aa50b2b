/*
 * Holds one inquiry detail row as JavaFX properties and fills it through update(Object) from one
 * of three sources. An IssueInfo sets only the issue id, security id and name. A SingleOrder also
 * sets the investor ids, order id, price and quantity. An RfqResult takes the issue id and name
 * from its instrument and the security id from its underlying. Each source writes only its own
 * subset and leaves the rest unchanged, so calling update with several sources builds up a single
 * row.
 */
package cms.tmx.entity.trade;

import cms.tmx.http.api.strategy.dto.SingleOrder;
import cms.tmx.http.data.IssueInfo;
import cms.tmx.http.neeq.RfqResult;
import cms.tmx.javafx.obj.MxObject;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class NeeqInquiryDetail extends MxObject {
	private StringProperty issueId = new SimpleStringProperty("");
    private StringProperty securityId = new SimpleStringProperty("");
    private StringProperty securityName = new SimpleStringProperty("");
    private StringProperty investorId = new SimpleStringProperty("");
    private StringProperty investorsecId = new SimpleStringProperty("");
    private StringProperty orderId = new SimpleStringProperty("");
    /**
     * Price and quantity start at 0 and change only through a SingleOrder update or their setters.
     */
    private DoubleProperty price = new SimpleDoubleProperty(0);
    private DoubleProperty qty = new SimpleDoubleProperty(0);
    private StringProperty inquiryStatus = new SimpleStringProperty("");
        
    /**
     * Checks IssueInfo first, then SingleOrder, then RfqResult. Null or any other type matches
     * none and leaves the row unchanged.
     */
    @Override
    public void update(Object data) {
    	if (data instanceof IssueInfo) {
    		IssueInfo v = IssueInfo.class.cast(data);
    		update(v);
    	} else if(data instanceof SingleOrder) {
    		SingleOrder v = SingleOrder.class.cast(data);
    		update(v);
    	} else if(data instanceof RfqResult) {
    		RfqResult v = RfqResult.class.cast(data);
    		update(v);
    	}
    }

	/**
	 * The issue id is the instrument's security id, the security id comes from the underlying, and
	 * the name is the instrument's security group. Order id, price and quantity keep their
	 * previous values.
	 */
	private void update(RfqResult data) {
		setIssueId(data.getInstrument().getSecurityId());
        setSecurityId(data.getUnderlying().getSecurityId());
        setSecurityName(data.getInstrument().getSecurityGroup());
        setInvestorId(data.getInvestorId());
        setInvestorsecId(data.getInvestorSecId());
	}

	/**
	 * The only update path that writes order id, price and quantity. Quantity comes from the order
	 * quantity getter.
	 */
	private void update(SingleOrder data) {
		setIssueId(data.getIssueId());
        setSecurityId(data.getSecurityId());
        setSecurityName(data.getSecurityName());
        setInvestorId(data.getInvestorId());
        setInvestorsecId(data.getInvestorSecId());
        setOrderId(data.getOrderId());
        setPrice(data.getPrice());
        setQty(data.getOrderQty());
	}

	/**
	 * Leaves investor ids and order fields untouched, so values from an earlier SingleOrder
	 * remain.
	 */
	private void update(IssueInfo v) {
		setIssueId(v.getIssueId());
		setSecurityId(v.getSecurityId());
        setSecurityName(v.getSecurityName());
	}

	public final StringProperty issueIdProperty() {
        return this.issueId;
    }
    

	public final String getIssueId() {
        return issueIdProperty().get();
    }
    

	public final void setIssueId(final String issueId) {
        issueIdProperty().set(issueId);
    }
    

	public final StringProperty securityIdProperty() {
        return this.securityId;
    }
    

	public final String getSecurityId() {
        return securityIdProperty().get();
    }
    

	public final void setSecurityId(final String securityId) {
        securityIdProperty().set(securityId);
    }
    

	public final StringProperty securityNameProperty() {
        return this.securityName;
    }
    

	public final String getSecurityName() {
        return securityNameProperty().get();
    }
    

	public final void setSecurityName(final String securityName) {
        securityNameProperty().set(securityName);
    }
    

	public final StringProperty investorIdProperty() {
        return this.investorId;
    }
    

	public final String getInvestorId() {
        return investorIdProperty().get();
    }
    

	public final void setInvestorId(final String investorId) {
        investorIdProperty().set(investorId);
    }
    

	public final StringProperty investorsecIdProperty() {
        return this.investorsecId;
    }
    

	public final String getInvestorsecId() {
        return investorsecIdProperty().get();
    }
    

	public final void setInvestorsecId(final String investorsecId) {
        investorsecIdProperty().set(investorsecId);
    }
    

	public final StringProperty orderIdProperty() {
        return this.orderId;
    }
    

	public final String getOrderId() {
        return orderIdProperty().get();
    }
    

	public final void setOrderId(final String orderId) {
        orderIdProperty().set(orderId);
    }
    

	public final DoubleProperty priceProperty() {
        return this.price;
    }
    

	public final double getPrice() {
        return priceProperty().get();
    }
    

	public final void setPrice(final double price) {
        priceProperty().set(price);
    }
    

	public final DoubleProperty qtyProperty() {
        return this.qty;
    }
    

	public final double getQty() {
        return qtyProperty().get();
    }
    

	public final void setQty(final double qty) {
        qtyProperty().set(qty);
    }
    

	/**
	 * Starts empty and stays empty until set directly, because none of the update paths writes it.
	 */
	public final StringProperty inquiryStatusProperty() {
        return this.inquiryStatus;
    }
    

	public final String getInquiryStatus() {
        return inquiryStatusProperty().get();
    }
    

	public final void setInquiryStatus(final String inquiryStatus) {
        inquiryStatusProperty().set(inquiryStatus);
    }
    
}
