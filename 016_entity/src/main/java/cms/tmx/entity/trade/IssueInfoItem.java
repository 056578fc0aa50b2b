/*
 * Observable JavaFX row for one issue offered for inquiry or subscription, built on MxChgSelObj.
 * update copies only the issue's own data from ObIssueInfoPurchaseNeeq. The account side (accnt,
 * investorId, investorsecId, listSecAccnt, iqueryStatus, accntUpdate) is never touched by it and
 * must be set through its own setters. Each field is exposed the JavaFX way, with xProperty for
 * binding and get or set delegating to it, so both paths notify the same listeners.
 */
package cms.tmx.entity.trade;

import cms.tmx.entity.FundAccount;
import cms.tmx.javafx.obj.MxChgSelObj;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 新三板发行: an issue offered for inquiry or subscription, with the account that takes part.
 */
@Creatable
public class IssueInfoItem extends MxChgSelObj {
	/**
	 * Starts null; update never sets it, so code reading getAccnt must allow for no account.
	 */
	private ObjectProperty<FundAccount> accnt = new SimpleObjectProperty<>();
	/**
	 * The effective price and quantity range stay as the text received, while price and qty are
	 * numbers.
	 */
	private StringProperty effectivePrice = new SimpleStringProperty("");
	private StringProperty investorId = new SimpleStringProperty("");
	private StringProperty investorsecId = new SimpleStringProperty("");
	private StringProperty issueId = new SimpleStringProperty("");
	/**
	 * Holds an empty observable list from the start, so getListSecAccnt does not return null
	 * unless a null list is set.
	 */
	private ObjectProperty<ObservableList<String>> listSecAccnt = new SimpleObjectProperty<>(FXCollections.observableArrayList());
	private DoubleProperty price = new SimpleDoubleProperty();
	private DoubleProperty qty = new SimpleDoubleProperty();
	private StringProperty securityId = new SimpleStringProperty("");
	private StringProperty securityName = new SimpleStringProperty("");
	private StringProperty securityType = new SimpleStringProperty("");
	/**
	 * Keeps the name iqueryStatus as it stands; update does not set it.
	 */
	private StringProperty iqueryStatus = new SimpleStringProperty("");
	/**
	 * False by default, and nothing in this class changes it except setAccntUpdate.
	 */
	private BooleanProperty accntUpdate = new SimpleBooleanProperty();
	/**
	 * Outstanding share is a double copied as received.
	 */
	private DoubleProperty outstandingShare = new SimpleDoubleProperty();
	private StringProperty qtyRange = new SimpleStringProperty("");
	private StringProperty tradeStatus = new SimpleStringProperty("");
	/**
	 * Both date fields are plain strings, and nothing here parses or checks their format.
	 */
	private StringProperty startDate = new SimpleStringProperty("");
	private StringProperty startEndDate = new SimpleStringProperty("");

	/**
	 * Overwrites only issue-derived fields, so reusing a row for another issue keeps the earlier
	 * account, securities accounts and flags.
	 */
	public void update(ObIssueInfoPurchaseNeeq issue) {
		setIssueId(issue.getIssueId());
		setSecurityId(issue.getSecurityId());
		setSecurityName(issue.getSecurityName());
		// The issue's getter is spelled getSecurtiryType, and its value is stored as securityType.
		setSecurityType(issue.getSecurtiryType());
		setEffectivePrice(issue.getEffectivePrice());
		setQtyRange(issue.getQtyRange());
		setOutstandingShare(issue.getOutstandingShare());
		setStartDate(issue.getStartDate());
		setStartEndDate(issue.getStartEndDate());
		setTradeStatus(issue.getTradeStatus());
		// Price and qty start at the issue's maximums: maxPrice 8.5 and maxQty 10000 give price
		// 8.5 and qty 10000 until they are set again.
		setPrice(issue.getMaxPrice());
		setQty(issue.getMaxQty());
	}

	public ObjectProperty<FundAccount> accntProperty() {
		return accnt;
	}

	public FundAccount getAccnt() {
		return accntProperty().get();
	}

	public void setAccnt(FundAccount accnt) {
		accntProperty().set(accnt);
	}

	public StringProperty effectivePriceProperty() {
		return effectivePrice;
	}

	public String getEffectivePrice() {
		return effectivePriceProperty().get();
	}

	public void setEffectivePrice(String effectivePrice) {
		effectivePriceProperty().set(effectivePrice);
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

	public StringProperty issueIdProperty() {
		return issueId;
	}

	public String getIssueId() {
		return issueIdProperty().get();
	}

	public void setIssueId(String issueId) {
		issueIdProperty().set(issueId);
	}

	public ObjectProperty<ObservableList<String>> listSecAccntProperty() {
		return listSecAccnt;
	}

	/**
	 * Returns the live list, so adding an account to it changes this row without firing a change
	 * on the property itself.
	 */
	public ObservableList<String> getListSecAccnt() {
		return listSecAccntProperty().get();
	}

	/**
	 * Replaces the whole list. Listeners on the property see the swap, but listeners registered on
	 * the old list see none of the new list's changes.
	 */
	public void setListSecAccnt(ObservableList<String> listSecAccnt) {
		listSecAccntProperty().set(listSecAccnt);
	}

	public DoubleProperty priceProperty() {
		return price;
	}

	/**
	 * Price defaults to 0 until update or setPrice runs.
	 */
	public double getPrice() {
		return priceProperty().get();
	}

	public void setPrice(double price) {
		priceProperty().set(price);
	}

	public DoubleProperty qtyProperty() {
		return qty;
	}

	public double getQty() {
		return qtyProperty().get();
	}

	public void setQty(double qty) {
		qtyProperty().set(qty);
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

	public StringProperty securityTypeProperty() {
		return securityType;
	}

	public String getSecurityType() {
		return securityTypeProperty().get();
	}

	public void setSecurityType(String securityType) {
		securityTypeProperty().set(securityType);
	}

	public StringProperty iqueryStatusProperty() {
		return iqueryStatus;
	}

	public String getIqueryStatus() {
		return iqueryStatusProperty().get();
	}

	public void setIqueryStatus(String iqueryStatus) {
		iqueryStatusProperty().set(iqueryStatus);
	}

	public BooleanProperty accntUpdateProperty() {
		return accntUpdate;
	}

	public boolean isAccntUpdate() {
		return accntUpdateProperty().get();
	}

	public void setAccntUpdate(boolean accntUpdate) {
		accntUpdateProperty().set(accntUpdate);
	}

	public DoubleProperty outstandingShareProperty() {
		return outstandingShare;
	}

	public double getOutstandingShare() {
		return outstandingShareProperty().get();
	}

	public void setOutstandingShare(double outstandingShare) {
		outstandingShareProperty().set(outstandingShare);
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

	public StringProperty tradeStatusProperty() {
		return tradeStatus;
	}

	public String getTradeStatus() {
		return tradeStatusProperty().get();
	}

	public void setTradeStatus(String tradeStatus) {
		tradeStatusProperty().set(tradeStatus);
	}

	public StringProperty startDateProperty() {
		return startDate;
	}

	public String getStartDate() {
		return startDateProperty().get();
	}

	public void setStartDate(String startDate) {
		startDateProperty().set(startDate);
	}

	public StringProperty startEndDateProperty() {
		return startEndDate;
	}

	public String getStartEndDate() {
		return startEndDateProperty().get();
	}

	public void setStartEndDate(String startEndDate) {
		startEndDateProperty().set(startEndDate);
	}
}
