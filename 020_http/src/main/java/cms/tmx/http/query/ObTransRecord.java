/*
 * Holds one transaction record as observable JavaFX properties for display: sequence, time,
 * indicator, instrument, quantities, amounts, status, rejection message, investor ids and a cancel
 * flag. update(Object) refreshes the record from either another ObTransRecord, copied as it is, or
 * a TransRecord, whose indicator is turned into a description and whose amounts are rounded. The
 * instrument is one object that lives as long as the record and is refreshed in place. Two records
 * are the same when they share a transaction sequence and an investor id.
 */
package cms.tmx.http.query;

import cms.tmx.http.api.ObInstrument;
import cms.tmx.http.api.strategy.dto.MarketIndicator;
import cms.tmx.http.api.strategy.dto.TransStatus;
import cms.tmx.javafx.obj.MxSelObj;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ObTransRecord extends MxSelObj {
	private StringProperty transSeq = new SimpleStringProperty("");
	
	private StringProperty transTime = new SimpleStringProperty("");

	private StringProperty transIndicator = new SimpleStringProperty("");
	
	/**
	 * Created in the constructor and refreshed in place by update, so the record keeps the same
	 * ObInstrument reference across updates unless setInstrument replaces it.
	 */
	private ObInstrument instrument;
	
	private StringProperty userId = new SimpleStringProperty("");
	
	private DoubleProperty transQty = new SimpleDoubleProperty(0.0d);
	
	private DoubleProperty transAmount = new SimpleDoubleProperty(0.0d);

	private DoubleProperty confirmQty = new SimpleDoubleProperty(0.0d);

	private DoubleProperty confirmAmount = new SimpleDoubleProperty(0.0d);

	/**
	 * Starts as null until an update or setTransStatus supplies a status.
	 */
	private ObjectProperty<TransStatus> transStatus = new SimpleObjectProperty<TransStatus>();
	
	private StringProperty rejMsg = new SimpleStringProperty("");
	
	private StringProperty investorId = new SimpleStringProperty("");	// 投资者账号
	
	private StringProperty investorSecId = new SimpleStringProperty("");	// 投资者证券账号
	
	private BooleanProperty canCancel = new SimpleBooleanProperty(false);
	
	/**
	 * The two external account ids are plain Strings, not observable properties, and take no part
	 * in equality.
	 */
	private String extSecAccntId;
	
	private String extCashAccntId;
	
	/**
	 * Creating the instrument here lets both update overloads call instrument.update without a
	 * null check; an instrument set to null through setInstrument makes the next update throw
	 * NullPointerException.
	 */
	public ObTransRecord() {
		instrument = new ObInstrument();
	}
	
	/**
	 * Combines transSeq and then investorId with the multiplier 31; on a new record both are
	 * empty, so the result is 31*(31*1+0)+0 = 961.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result +
				((transSeq.get() == null) ? 0 : transSeq.get().hashCode());
		result = prime * result +
				((investorId.get() == null) ? 0 : investorId.get().hashCode());
		
		return result;
	}

	/**
	 * Identity is the pair of sequence and investor id taken together, and a null on both sides
	 * counts as a match. Status, amounts and every other field are ignored, and getClass excludes
	 * subclasses.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ObTransRecord other = (ObTransRecord) obj;
		
		if (this.transSeq.get() == null) {
			if (other.transSeq.get() != null)
				return false;
		} else if (!this.transSeq.get().equals(other.transSeq.get()))
			return false;
		
		if (this.investorId.get() == null) {
			if (other.investorId.get() != null)
				return false;
		} else if (!this.investorId.get().equals(other.investorId.get()))
			return false;
		
		return true;
	}
	
	/**
	 * Any type other than the two handled ones, and null, is ignored without error.
	 */
	public void update(Object obj) {
		if (obj instanceof ObTransRecord) {
			ObTransRecord t = ObTransRecord.class.cast(obj);
			update(t);
		} else if (obj instanceof TransRecord) {
			TransRecord t = TransRecord.class.cast(obj);
			update(t);
		}
	}
	
	/**
	 * Copies every field unchanged, including the indicator string and the amounts without
	 * rounding.
	 */
	private void update(ObTransRecord tr) {
		setTransSeq(tr.getTransSeq());
		setInvestorId(tr.getInvestorId());
		setInvestorSecId(tr.getInvestorSecId());
		instrument.update(tr.getInstrument());
		setTransIndicator(tr.getTransIndicator());
		setTransStatus(tr.getTransStatus());
		setTransTime(tr.getTransTime());
		setTransQty(tr.getTransQty());
		setTransAmount(tr.getTransAmount());
		setConfirmQty(tr.getConfirmQty());
		setConfirmAmount(tr.getConfirmAmount());
		setUserId(tr.getUserId());
		setCanCancel(tr.isCanCancel());
		setRejMsg(tr.getRejMsg());
		setExtCashAccntId(tr.getExtCashAccntId());
		setExtSecAccntId(tr.getExtSecAccntId());
	}
	
	/**
	 * Same field order as the copy path, but the indicator holds what MarketIndicator.getDesc
	 * returns for the source value, and the amounts are rounded.
	 */
	private void update(TransRecord tr) {
		setTransSeq(tr.getTransSeq());
		setInvestorId(tr.getInvestorId());
		setInvestorSecId(tr.getInvestorSecId());
		instrument.update(tr.getInstrument());
		setTransIndicator(MarketIndicator.getDesc(tr.getTransIndicator()));
		setTransStatus(tr.getTransStatus());
		setTransTime(tr.getTransTime());
		setTransQty(tr.getTransQty());
		// Amounts keep three decimals: 1234.56789 becomes 1234567.89, rounds to 1234568, then
		// 1234.568. Quantities are copied without rounding.
		setTransAmount((double)Math.round(tr.getTransAmount()*1000)/1000);
		setConfirmQty(tr.getConfirmQty());
		setConfirmAmount((double)Math.round(tr.getConfirmAmount()*1000)/1000);
		setUserId(tr.getUserId());
		setCanCancel(tr.isCanCancel());
		setRejMsg(tr.getRejMsg());
		setExtCashAccntId(tr.getExtCashAccntId());
		setExtSecAccntId(tr.getExtSecAccntId());
	}

	public final BooleanProperty canCancelProperty() {
		return canCancel;
	}
	
	public final boolean isCanCancel() {
		return canCancelProperty().get();
	}
	
	public final void setCanCancel(boolean canCancel) {
		canCancelProperty().set(canCancel);
	}

	public final StringProperty transSeqProperty() {
		return transSeq;
	}
	
	public final String getTransSeq() {
		return transSeqProperty().get();
	}
	
	public final void setTransSeq(String transSeq) {
		transSeqProperty().set(transSeq);
	}
	
	public final StringProperty transTimeProperty() {
		return transTime;
	}
	
	public final String getTransTime() {
		return transTimeProperty().get();
	}
	
	public final void setTransTime(String transTime) {
		transTimeProperty().set(transTime);
	}
	
	public final StringProperty transIndicatorProperty() {
		return transIndicator;
	}
	
	public final String getTransIndicator() {
		return transIndicatorProperty().get();
	}
	
	public final void setTransIndicator(String transIndicator) {
		transIndicatorProperty().set(transIndicator);
	}
	
	public final StringProperty userIdProperty() {
		return userId;
	}
	
	public final String getUserId() {
		return userIdProperty().get();
	}
	
	public final void setUserId(String userId) {
		userIdProperty().set(userId);
	}

	public final DoubleProperty transQtyProperty() {
		return transQty;
	}
	
	public final double getTransQty() {
		return transQtyProperty().get();
	}
	
	public final void setTransQty(double transQty) {
		transQtyProperty().set(transQty);
	}
	
	public final DoubleProperty transAmountProperty() {
		return transAmount;
	}
	
	public final double getTransAmount() {
		return transAmountProperty().get();
	}
	
	public final void setTransAmount(double transAmount) {
		transAmountProperty().set(transAmount);
	}
	
	public final DoubleProperty confirmQtyProperty() {
		return confirmQty;
	}
	
	public final double getConfirmQty() {
		return confirmQtyProperty().get();
	}
	
	public final void setConfirmQty(double confirmQty) {
		confirmQtyProperty().set(confirmQty);
	}
	
	public final DoubleProperty confirmAmountProperty() {
		return confirmAmount;
	}
	
	public final double getConfirmAmount() {
		return confirmAmountProperty().get();
	}
	
	public final void setConfirmAmount(double confirmAmount) {
		confirmAmountProperty().set(confirmAmount);
	}

	public final ObjectProperty<TransStatus> transStatusProperty() {
		return transStatus;
	}
	
	public final TransStatus getTransStatus() {
		return transStatusProperty().get();
	}
	
	public final void setTransStatus(TransStatus transStatus) {
		transStatusProperty().set(transStatus);
	}

	public final StringProperty rejMsgProperty() {
		return rejMsg;
	}
	
	public final String getRejMsg() {
		return rejMsgProperty().get();
	}
	
	public final void setRejMsg(String rejMsg) {
		rejMsgProperty().set(rejMsg);
	}

	public final StringProperty investorIdProperty() {
		return investorId;
	}
	
	public final String getInvestorId() {
		return investorIdProperty().get();
	}
	
	public final void setInvestorId(String investorId) {
		investorIdProperty().set(investorId);
	}
	
	public final StringProperty investorSecIdProperty() {
		return investorSecId;
	}
	
	public final String getInvestorSecId() {
		return investorSecIdProperty().get();
	}
	
	public final void setInvestorSecId(String investorSecId) {
		investorSecIdProperty().set(investorSecId);
	}

	public ObInstrument getInstrument() {
		return instrument;
	}

	/**
	 * Replaces the instrument object; later updates write into whatever object is set here.
	 */
	public void setInstrument(ObInstrument instrument) {
		this.instrument = instrument;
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

}
