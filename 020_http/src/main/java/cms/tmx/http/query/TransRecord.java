/*
 * Represents one transaction record as a selectable row object. It holds mostly string ids,
 * quantities, prices and amounts, plus instrument and status references and a JavaFX cancel flag.
 * Identity is the pair of transSeq and investorId, and both equals and hashCode use it.
 * update(Object) refreshes an existing record in place from a newer one but copies only some of
 * the fields, so the others keep the values the receiver already held. The canCancel flag lives in
 * a BooleanProperty created in the constructor, so views can bind to it and see changes made
 * through setCanCancel or update.
 */
package cms.tmx.http.query;

import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.strategy.dto.TransStatus;
import cms.tmx.javafx.obj.MxSelObj;

import java.util.Arrays;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public class TransRecord extends MxSelObj {
	
	/**
	 * Status codes are compared as strings. The list comes from Arrays.asList, so its size is
	 * fixed: elements can be replaced with set, but add or remove throw
	 * UnsupportedOperationException.
	 */
	public static final List<String> CAN_CANCEL_STATUS = Arrays.asList(new String[]{"1","2","4","6"});

	private String transSeq;
	private String clTransSeq;
	private String extTransSeq;
	private String reportTransSeq;
	private String transDate;
	private String transTime;
	private String subAccntId;
	private String subSecAccntId;
	private String subCashAccntId;
	private String extAccntId;
	private String extSecAccntId;
	private String extCashAccntId;
	private String applId;
	private String transIndicator;
	/**
	 * Package-private, like the two status fields below, so other classes in this package can read
	 * and write it directly without going through the setters.
	 */
	Instrument instrument;
	private String channelId;
	private String userId;
	private String cxlUserId;
	private double transQty;
	private double transPrice;
	private double transAmount;
	private double confirmQty;
	private double confirmPrice;
	private double confirmAmount;
	/**
	 * update does not copy this field, so it keeps its earlier value when a newer record is merged
	 * in.
	 */
	TransStatus preTransStatus;
	TransStatus transStatus;
	
	private int cxlRejReason;
	private String cxlRejMsg;
	private int rejReason;
	private String rejMsg;
	private String attachment;
	private String brokerId;
	private String investorId;
	private String investorSecId;
	private String currencyId;
	private String opMarks;
	private String cxlOpMarks;
	/**
	 * Created once in the constructor and never replaced, so any listener or binding attached to
	 * it stays valid for the life of the record.
	 */
	private BooleanProperty canCancel;
	
	public TransRecord() {
		// Starts false, so a new record reports isCanCancel as false until a setter or update
		// turns it on.
		canCancel = new SimpleBooleanProperty(false);
	}

	@Override
	public int hashCode() {
		// Example: with transSeq and investorId both null the result is 31 * (31 * 1 + 0) + 0 =
		// 961. Records that are equal always hash alike, because both methods use the same two
		// fields.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((transSeq == null) ? 0 : transSeq.hashCode());
		result = prime * result + ((investorId == null) ? 0 : investorId.hashCode());
		return result;
	}
    
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class check: a subclass instance is never equal to a TransRecord with the same
		// keys.
		if (getClass() != obj.getClass())
			return false;
		TransRecord other = (TransRecord) obj;
		if (transSeq == null) {
			if (other.getTransSeq() != null)
				return false;
		} else if (!transSeq.equals(other.getTransSeq()))
			return false;
		// Both keys must match. A null investorId matches only another null.
		if (investorId == null) {
			if (other.getInvestorId() != null)
				return false;
		} else if (!investorId.equals(other.getInvestorId()))
			return false;
		return true;
	}
	
	public void update(Object obj) {
		// A null or other-type argument fails instanceof, and the call leaves this record
		// unchanged.
		if (obj instanceof TransRecord) {
			TransRecord t = TransRecord.class.cast(obj);
			// Because t is typed as TransRecord, this call binds to the private overload rather
			// than recursing.
			update(t);
		}
	}
	
	private void update(TransRecord tr) {
		// Both keys are copied, so afterwards equals and hashCode follow the source. Only the
		// fields set in this method change. Fields such as clTransSeq, extTransSeq, transDate, the
		// account ids, the prices, preTransStatus and rejReason keep the receiver's values.
		setTransSeq(tr.getTransSeq());
		setInvestorId(tr.getInvestorId());
		setInvestorSecId(tr.getInvestorSecId());
		// The Instrument reference is assigned, not cloned, so both records then point at the same
		// object.
		setInstrument(tr.getInstrument());
		setTransIndicator(tr.getTransIndicator());
		setTransStatus(tr.getTransStatus());
		setTransTime(tr.getTransTime());
		setTransQty(tr.getTransQty());
		setTransAmount(tr.getTransAmount());
		setConfirmQty(tr.getConfirmQty());
		setConfirmAmount(tr.getConfirmAmount());
		setUserId(tr.getUserId());
		// Goes through the property setter, so listeners bound to this record's canCancel are
		// notified when the value changes.
		setCanCancel(tr.isCanCancel());
		setRejMsg(tr.getRejMsg());
	}
	
	public String getTransSeq() {
		return transSeq;
	}
	public void setTransSeq(String transSeq) {
		this.transSeq = transSeq;
	}
	public String getClTransSeq() {
		return clTransSeq;
	}
	public void setClTransSeq(String clTransSeq) {
		this.clTransSeq = clTransSeq;
	}
	public String getExtTransSeq() {
		return extTransSeq;
	}
	public void setExtTransSeq(String extTransSeq) {
		this.extTransSeq = extTransSeq;
	}
	public String getReportTransSeq() {
		return reportTransSeq;
	}
	public void setReportTransSeq(String reportTransSeq) {
		this.reportTransSeq = reportTransSeq;
	}
	public String getTransDate() {
		return transDate;
	}
	public void setTransDate(String transDate) {
		this.transDate = transDate;
	}
	public String getTransTime() {
		return transTime;
	}
	public void setTransTime(String transTime) {
		this.transTime = transTime;
	}
	public String getSubAccntId() {
		return subAccntId;
	}
	public void setSubAccntId(String subAccntId) {
		this.subAccntId = subAccntId;
	}
	public String getSubSecAccntId() {
		return subSecAccntId;
	}
	public void setSubSecAccntId(String subSecAccntId) {
		this.subSecAccntId = subSecAccntId;
	}
	public String getSubCashAccntId() {
		return subCashAccntId;
	}
	public void setSubCashAccntId(String subCashAccntId) {
		this.subCashAccntId = subCashAccntId;
	}
	public String getExtAccntId() {
		return extAccntId;
	}
	public void setExtAccntId(String extAccntId) {
		this.extAccntId = extAccntId;
	}
	public String getExtSecAccntId() {
		return extSecAccntId;
	}
	public void setExtSecAccntId(String extSecAccntId) {
		this.extSecAccntId = extSecAccntId;
	}
	public String getExtCashAccntId() {
		return extCashAccntId;
	}
	public void setExtCashAccntId(String extCashAccntId) {
		this.extCashAccntId = extCashAccntId;
	}
	public String getApplId() {
		return applId;
	}
	public void setApplId(String applId) {
		this.applId = applId;
	}
	public String getTransIndicator() {
		return transIndicator;
	}
	public void setTransIndicator(String transIndicator) {
		this.transIndicator = transIndicator;
	}
	public Instrument getInstrument() {
		return instrument;
	}
	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}
	public String getChannelId() {
		return channelId;
	}
	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getCxlUserId() {
		return cxlUserId;
	}
	public void setCxlUserId(String cxlUserId) {
		this.cxlUserId = cxlUserId;
	}
	public double getTransQty() {
		return transQty;
	}
	public void setTransQty(double transQty) {
		this.transQty = transQty;
	}
	public double getTransPrice() {
		return transPrice;
	}
	public void setTransPrice(double transPrice) {
		this.transPrice = transPrice;
	}
	public double getTransAmount() {
		return transAmount;
	}
	public void setTransAmount(double transAmount) {
		this.transAmount = transAmount;
	}
	public double getConfirmQty() {
		return confirmQty;
	}
	public void setConfirmQty(double confirmQty) {
		this.confirmQty = confirmQty;
	}
	public double getConfirmPrice() {
		return confirmPrice;
	}
	public void setConfirmPrice(double confirmPrice) {
		this.confirmPrice = confirmPrice;
	}
	public double getConfirmAmount() {
		return confirmAmount;
	}
	public void setConfirmAmount(double confirmAmount) {
		this.confirmAmount = confirmAmount;
	}
	public TransStatus getPreTransStatus() {
		return preTransStatus;
	}
	public void setPreTransStatus(TransStatus preTransStatus) {
		this.preTransStatus = preTransStatus;
	}
	public TransStatus getTransStatus() {
		return transStatus;
	}
	public void setTransStatus(TransStatus transStatus) {
		this.transStatus = transStatus;
	}
	public int getCxlRejReason() {
		return cxlRejReason;
	}
	public void setCxlRejReason(int cxlRejReason) {
		this.cxlRejReason = cxlRejReason;
	}
	public String getCxlRejMsg() {
		return cxlRejMsg;
	}
	public void setCxlRejMsg(String cxlRejMsg) {
		this.cxlRejMsg = cxlRejMsg;
	}
	public int getRejReason() {
		return rejReason;
	}
	public void setRejReason(int rejReason) {
		this.rejReason = rejReason;
	}
	public String getRejMsg() {
		return rejMsg;
	}
	public void setRejMsg(String rejMsg) {
		this.rejMsg = rejMsg;
	}
	public String getAttachment() {
		return attachment;
	}
	public void setAttachment(String attachment) {
		this.attachment = attachment;
	}
	public String getBrokerId() {
		return brokerId;
	}
	public void setBrokerId(String brokerId) {
		this.brokerId = brokerId;
	}
	public String getInvestorId() {
		return investorId;
	}
	public void setInvestorId(String investorId) {
		this.investorId = investorId;
	}
	public String getInvestorSecId() {
		return investorSecId;
	}
	public void setInvestorSecId(String investorSecId) {
		this.investorSecId = investorSecId;
	}
	public String getCurrencyId() {
		return currencyId;
	}
	public void setCurrencyId(String currencyId) {
		this.currencyId = currencyId;
	}
	public String getOpMarks() {
		return opMarks;
	}
	public void setOpMarks(String opMarks) {
		this.opMarks = opMarks;
	}
	public String getCxlOpMarks() {
		return cxlOpMarks;
	}
	public void setCxlOpMarks(String cxlOpMarks) {
		this.cxlOpMarks = cxlOpMarks;
	}
	
	final public BooleanProperty canCancelProperty() {
		return this.canCancel;
	}
	
	final public boolean isCanCancel() {
		// Reads through canCancelProperty, so the getter and any bound view always see the same
		// value.
		return this.canCancelProperty().get();
	}
	
	final public void setCanCancel(final boolean canCancel) {
		// Setting the property notifies its invalidation and change listeners only when the new
		// value differs from the current one.
		this.canCancelProperty().set(canCancel);
	}
}
