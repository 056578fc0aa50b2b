/*
 * Holds one subscription row as JavaFX properties so a table can bind to its columns, with price
 * and quantity bounds also kept as plain doubles. The generic update entry point sends an
 * IssueInfo into field-by-field extraction and sends another row of this type into a straight
 * copy. Both paths write through the setters, so bound views see each change as it is made.
 * Extraction reads the instrument part and the params part separately, each only when present, so
 * a partial IssueInfo leaves the other fields at their earlier values.
 */
package cms.tmx.entity.trade;

import cms.tmx.http.data.IssueInfo;
import cms.tmx.javafx.obj.MxSelObj;
import cms.tmx.utils.StringUtils;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/***
 * 待申购标的(可申购)
 *
 */
public class ObIssueInfoPurchaseNeeq extends MxSelObj{
	
	//证券类型
	private StringProperty securtiryType = new SimpleStringProperty("");
	//发行ID
	private StringProperty issueId = new SimpleStringProperty("");
	//证券ID
	private StringProperty securityId = new SimpleStringProperty("");
	//证券名称
	private StringProperty securityName = new SimpleStringProperty("");
	//证券档次
	private StringProperty securityGroup = new SimpleStringProperty("");
	//有效申报价格区间
	private StringProperty effectivePrice = new SimpleStringProperty("");
	//申报价格
	private double minPrice;
	/**
	 * minPrice and maxPrice carry the same limits that effectivePrice shows as text, but as bare
	 * doubles, so nothing listening to this row is notified when they change.
	 */
	private double maxPrice;
	//申报数量区间
	private StringProperty qtyRange = new SimpleStringProperty("");
	/**
	 * minQty and maxQty mirror the bounds in qtyRange as numbers; only update(IssueInfo) writes
	 * them, and update(ObIssueInfoPurchaseNeeq) leaves them untouched.
	 */
	private double minQty;
	private double maxQty;
	//可流通量
	private DoubleProperty outstandingShare = new SimpleDoubleProperty(0);
	//开始日期
	private StringProperty startDate = new SimpleStringProperty("");
	//状态
	private StringProperty tradeStatus = new SimpleStringProperty("");
	//申报类型
	private StringProperty purchaseStatus = new SimpleStringProperty("");
	//申购期
	private StringProperty startEndDate = new SimpleStringProperty("");
	//估值
	private DoubleProperty issuePe = new SimpleDoubleProperty(0);
	
	/**
	 * Dispatches on the runtime type; any other object, including null (instanceof is false for
	 * null), is ignored without error.
	 */
	@Override
	public void update(Object object) {
		if(object instanceof IssueInfo) {
			IssueInfo affectedIssueInfo = (IssueInfo)object;
			// The local is declared as IssueInfo, so overload resolution picks update(IssueInfo)
			// here instead of calling this method again.
			update(affectedIssueInfo);
		}else if (object instanceof ObIssueInfoPurchaseNeeq) {
			ObIssueInfoPurchaseNeeq affectedIssueInfo = 
					(ObIssueInfoPurchaseNeeq)object;
			update(affectedIssueInfo);
		}
	}
	
	public void update(IssueInfo affectedIssueInfo) {
		// issueId is taken from the instrument's securityId, while securityId below is taken from
		// the underlying's securityId, so the two fields can hold different values.
		if(affectedIssueInfo.getSecurity() != null && affectedIssueInfo.getSecurity().getInstrument() != null){
			setIssueId(affectedIssueInfo.getSecurity().getInstrument().getSecurityId());
			setSecurityName(affectedIssueInfo.getSecurity().getInstrument().getSymbol());
			setSecurtiryType(affectedIssueInfo.getSecurity().getInstrument().getSecurityType());
		}
		if(affectedIssueInfo.getParams() != null && affectedIssueInfo.getParams().getUnderlying() != null){
			setSecurityId(affectedIssueInfo.getParams().getUnderlying().getSecurityId());
			// The text joins both limits with "--", each formatted by StringUtils.toStr with a
			// second argument of 2; the numeric copies are stored just after so callers can
			// compare against them.
			setEffectivePrice(StringUtils.toStr(affectedIssueInfo.getParams().getPriceLowerLimit(), 2)
					+"--"+StringUtils.toStr(affectedIssueInfo.getParams().getPriceUpperLimit(), 2));
			setMinPrice(affectedIssueInfo.getParams().getPriceLowerLimit());
			setMaxPrice(affectedIssueInfo.getParams().getPriceUpperLimit());
			// The quantity text uses a second argument of 1 and joins lower and upper with "—", a
			// different separator from the price text.
			String maxQty=StringUtils.toStr(affectedIssueInfo.getParams().getQtyUpperLimit(), 1);
			String minQty=StringUtils.toStr(affectedIssueInfo.getParams().getQtyLowerLimit(), 1);
			setQtyRange(minQty+"—"+maxQty);
			setMinQty(affectedIssueInfo.getParams().getQtyLowerLimit());
			setMaxQty(affectedIssueInfo.getParams().getQtyUpperLimit());
			setOutstandingShare(affectedIssueInfo.getParams().getOutstandingShare());
			setStartDate(affectedIssueInfo.getParams().getStartDate());
			// Plain string concatenation: start S and end E give "S-E", and a null end date
			// becomes the text "null" after the dash.
			setStartEndDate(affectedIssueInfo.getParams().getStartDate()+"-"+affectedIssueInfo.getParams().getEndDate());
			setIssuePe(affectedIssueInfo.getParams().getIssuePe());
		}
		// The group label is assigned on every call, even when params or the instrument is
		// missing.
		setSecurityGroup("精选层");
		// Subtype "F" and subtype "I" each map to their own fixed label. Any other subtype, or a
		// null one, leaves tradeStatus as it was, since neither equals() call matches.
		if(affectedIssueInfo.getParams() != null && affectedIssueInfo.getParams().getUnderlying() != null) {
			if("F".equals(affectedIssueInfo.getParams().getUnderlying().getSecuritySubType())) {
				setTradeStatus("申购");
			}else if("I".equals(affectedIssueInfo.getParams().getUnderlying().getSecuritySubType())) {
				setTradeStatus("询价");
			}
		}
	}
	
	/**
	 * Copies field by field through the setters, so listeners on this row fire once per changed
	 * property. purchaseStatus is copied here, but the IssueInfo path never sets it.
	 */
	public void update(ObIssueInfoPurchaseNeeq order) {
		setSecurtiryType(order.getSecurtiryType());
		setIssueId(order.getIssueId());
		setSecurityId(order.getSecurityId());
		setSecurityName(order.getSecurityName());
		setSecurityGroup(order.getSecurityGroup());
		setEffectivePrice(order.getEffectivePrice());
		setQtyRange(order.getQtyRange());
		setOutstandingShare(order.getOutstandingShare());
		setStartDate(order.getStartDate());
		setTradeStatus(order.getTradeStatus());
		setPurchaseStatus(order.getPurchaseStatus());
		setMinPrice(order.getMinPrice());
		setMaxPrice(order.getMaxPrice());
		setStartEndDate(order.getStartEndDate());
		setIssuePe(order.getIssuePe());
	}
	

	public double getMinPrice() {
		return minPrice;
	}

	public void setMinPrice(double minPrice) {
		this.minPrice = minPrice;
	}

	public double getMaxPrice() {
		return maxPrice;
	}

	public void setMaxPrice(double maxPrice) {
		this.maxPrice = maxPrice;
	}
	
	/**
	 * Each accessor returns the same property object for the life of the row, so a binding made
	 * once keeps tracking later updates; the methods are final so subclasses cannot swap the
	 * instance.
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
	

	public final StringProperty effectivePriceProperty() {
		return this.effectivePrice;
	}
	

	public final java.lang.String getEffectivePrice() {
		return this.effectivePriceProperty().get();
	}
	

	public final void setEffectivePrice(final java.lang.String effectivePrice) {
		this.effectivePriceProperty().set(effectivePrice);
	}
	

	public final StringProperty qtyRangeProperty() {
		return this.qtyRange;
	}
	

	public final java.lang.String getQtyRange() {
		return this.qtyRangeProperty().get();
	}
	

	public final void setQtyRange(final java.lang.String qtyRange) {
		this.qtyRangeProperty().set(qtyRange);
	}
	

	/**
	 * outstandingShare is a DoubleProperty starting at 0, so a row never filled from params reads
	 * 0, not null.
	 */
	public final DoubleProperty outstandingShareProperty() {
		return this.outstandingShare;
	}
	

	public final double getOutstandingShare() {
		return this.outstandingShareProperty().get();
	}
	

	public final void setOutstandingShare(final double outstandingShare) {
		this.outstandingShareProperty().set(outstandingShare);
	}
	

	public final StringProperty startDateProperty() {
		return this.startDate;
	}
	

	public final java.lang.String getStartDate() {
		return this.startDateProperty().get();
	}
	

	public final void setStartDate(final java.lang.String startDate) {
		this.startDateProperty().set(startDate);
	}

	public final StringProperty issueIdProperty() {
		return this.issueId;
	}
	

	public final java.lang.String getIssueId() {
		return this.issueIdProperty().get();
	}
	

	public final void setIssueId(final java.lang.String issueId) {
		this.issueIdProperty().set(issueId);
	}

	public final StringProperty tradeStatusProperty() {
		return this.tradeStatus;
	}
	

	public final java.lang.String getTradeStatus() {
		return this.tradeStatusProperty().get();
	}
	

	public final void setTradeStatus(final java.lang.String tradeStatus) {
		this.tradeStatusProperty().set(tradeStatus);
	}

	public final StringProperty purchaseStatusProperty() {
		return this.purchaseStatus;
	}
	

	public final java.lang.String getPurchaseStatus() {
		return this.purchaseStatusProperty().get();
	}
	

	public final void setPurchaseStatus(final java.lang.String purchaseStatus) {
		this.purchaseStatusProperty().set(purchaseStatus);
	}
	/**
	 * Plain field access with no property behind it, unlike the bound fields above.
	 */
	public double getMinQty() {
		return minQty;
	}

	public void setMinQty(double minQty) {
		this.minQty = minQty;
	}

	public double getMaxQty() {
		return maxQty;
	}

	public void setMaxQty(double maxQty) {
		this.maxQty = maxQty;
	}

	public final StringProperty startEndDateProperty() {
		return this.startEndDate;
	}
	

	public final java.lang.String getStartEndDate() {
		return this.startEndDateProperty().get();
	}
	

	public final void setStartEndDate(final java.lang.String startEndDate) {
		this.startEndDateProperty().set(startEndDate);
	}

	public final StringProperty securtiryTypeProperty() {
		return this.securtiryType;
	}
	

	public final java.lang.String getSecurtiryType() {
		return this.securtiryTypeProperty().get();
	}
	

	public final void setSecurtiryType(final java.lang.String securtiryType) {
		this.securtiryTypeProperty().set(securtiryType);
	}

	/**
	 * issuePe also defaults to 0 until params supply it.
	 */
	public final DoubleProperty issuePeProperty() {
		return this.issuePe;
	}
	

	public final double getIssuePe() {
		return this.issuePeProperty().get();
	}
	

	public final void setIssuePe(final double issuePe) {
		this.issuePeProperty().set(issuePe);
	}
	
	

}
