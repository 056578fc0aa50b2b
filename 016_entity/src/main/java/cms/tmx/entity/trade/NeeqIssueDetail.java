/*
 * Observable JavaFX row with one issue's inquiry result for one account, filled from two
 * independent sources. Issue fields come from ObIssueInfoPurchaseNeeq and the investor ids from
 * RfqResult, and the two may run in either order. A row given only one source shows "" for the
 * other's fields.
 */
package cms.tmx.entity.trade;

import cms.tmx.http.neeq.RfqResult;
import cms.tmx.javafx.obj.MxObject;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 新三板发行明细: the inquiry result of an issue for one account.
 */
@Creatable
public class NeeqIssueDetail extends MxObject {
	private StringProperty effectivePrice = new SimpleStringProperty("");
	private StringProperty issueId = new SimpleStringProperty("");
	/**
	 * Neither update sets inquiryStatus or status, so they stay "" until their setters run.
	 */
	private StringProperty inquiryStatus = new SimpleStringProperty("");
	private StringProperty investorId = new SimpleStringProperty("");
	private StringProperty investorsecId = new SimpleStringProperty("");
	private StringProperty qtyRange = new SimpleStringProperty("");
	private StringProperty securityId = new SimpleStringProperty("");
	private StringProperty securityName = new SimpleStringProperty("");
	private StringProperty status = new SimpleStringProperty("");

	/**
	 * Copies five issue fields only; unlike IssueInfoItem's update, it takes no type, prices,
	 * quantities or dates.
	 */
	public void update(ObIssueInfoPurchaseNeeq issue) {
		setIssueId(issue.getIssueId());
		setSecurityId(issue.getSecurityId());
		setSecurityName(issue.getSecurityName());
		setEffectivePrice(issue.getEffectivePrice());
		setQtyRange(issue.getQtyRange());
	}

	/**
	 * Touches only the two investor ids and leaves the issue fields as they were.
	 */
	public void update(RfqResult result) {
		setInvestorId(result.getInvestorId());
		// RfqResult's getInvestorSecId feeds the field named investorsecId, with a lowercase s.
		setInvestorsecId(result.getInvestorSecId());
	}

	/**
	 * Each field follows the JavaFX pattern, so setting through the property or the setter
	 * notifies the same listeners.
	 */
	public StringProperty effectivePriceProperty() {
		return effectivePrice;
	}

	public String getEffectivePrice() {
		return effectivePriceProperty().get();
	}

	public void setEffectivePrice(String effectivePrice) {
		effectivePriceProperty().set(effectivePrice);
	}

	public StringProperty issueIdProperty() {
		return issueId;
	}

	public String getIssueId() {
		return issueIdProperty().get();
	}

	public void setIssueId(String issueId) {
		issueIdProperty().set(issueId);
	}

	public StringProperty inquiryStatusProperty() {
		return inquiryStatus;
	}

	public String getInquiryStatus() {
		return inquiryStatusProperty().get();
	}

	public void setInquiryStatus(String inquiryStatus) {
		inquiryStatusProperty().set(inquiryStatus);
	}

	public StringProperty investorIdProperty() {
		return investorId;
	}

	public String getInvestorId() {
		return investorIdProperty().get();
	}

	public void setInvestorId(String investorId) {
		investorIdProperty().set(investorId);
	}

	public StringProperty investorsecIdProperty() {
		return investorsecId;
	}

	public String getInvestorsecId() {
		return investorsecIdProperty().get();
	}

	public void setInvestorsecId(String investorsecId) {
		investorsecIdProperty().set(investorsecId);
	}

	public StringProperty qtyRangeProperty() {
		return qtyRange;
	}

	public String getQtyRange() {
		return qtyRangeProperty().get();
	}

	public void setQtyRange(String qtyRange) {
		qtyRangeProperty().set(qtyRange);
	}

	public StringProperty securityIdProperty() {
		return securityId;
	}

	public String getSecurityId() {
		return securityIdProperty().get();
	}

	public void setSecurityId(String securityId) {
		securityIdProperty().set(securityId);
	}

	public StringProperty securityNameProperty() {
		return securityName;
	}

	public String getSecurityName() {
		return securityNameProperty().get();
	}

	public void setSecurityName(String securityName) {
		securityNameProperty().set(securityName);
	}

	public StringProperty statusProperty() {
		return status;
	}

	public String getStatus() {
		return statusProperty().get();
	}

	public void setStatus(String status) {
		statusProperty().set(status);
	}
}
