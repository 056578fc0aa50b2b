/*
 * Wraps one bank-transfer history record from a PMainTenance.TransferBankAccountFundRecord as
 * bindable JavaFX properties. Properties start empty or zero and are all overwritten by
 * update(record). The generic update(Object) routes only that message type and ignores anything
 * else. On the way in, the transfer type code becomes a display label and two text fields are
 * trimmed.
 */
package cms.tmx.entity.trade;

import cms.tmx.datatype.message.PMainTenance;
import cms.tmx.javafx.obj.MxObject;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class BankQueryParam extends MxObject {

	private StringProperty	transferDate	= new SimpleStringProperty("");
	private StringProperty	transferTime	= new SimpleStringProperty("");
	/**
	 * Stored as the double received, with no rounding.
	 */
	private DoubleProperty 	amount			= new SimpleDoubleProperty(0);
	/**
	 * Holds the display label produced in update, not the raw code from the record.
	 */
	private StringProperty	transferType	= new SimpleStringProperty("");
	private StringProperty	transferSeq		= new SimpleStringProperty("");
	private StringProperty	transferStatus	= new SimpleStringProperty("");
	private StringProperty	summary			= new SimpleStringProperty("");

	@Override
	public void update(Object obj) {
		// instanceof is false for null and for other types, so those calls change nothing.
		if (obj instanceof PMainTenance.TransferBankAccountFundRecord) {
			this.update(PMainTenance.TransferBankAccountFundRecord.class.cast(obj));
		}
	}
	
	public void update(PMainTenance.TransferBankAccountFundRecord bank) {
		setTransferDate(bank.getTransferDate());
		setTransferTime(bank.getTransferTime());
		setAmount(bank.getAmount());
		// Only the exact code "01" maps to 转入 (in); every other value, including an empty string,
		// becomes 转出 (out). Calling equals on the literal also keeps a null code from throwing.
		setTransferType("01".equals(bank.getTransferType()) ? "转入" : "转出");
		// Sequence and summary are trimmed; date, time and status are stored exactly as received.
		setTransferSeq(bank.getTransferSeq().trim());
		setTransferStatus(bank.getTransferStatus());
		// Summary is the last field set, so a trim failure here leaves the earlier fields already
		// updated.
		setSummary(bank.getSummary().trim());
	}
	
	public final StringProperty transferDateProperty() {
		return this.transferDate;
	}
	

	public final String getTransferDate() {
		return this.transferDateProperty().get();
	}
	

	public final void setTransferDate(final String transferDate) {
		this.transferDateProperty().set(transferDate);
	}
	

	public final StringProperty transferTimeProperty() {
		return this.transferTime;
	}
	

	public final String getTransferTime() {
		return this.transferTimeProperty().get();
	}
	

	public final void setTransferTime(final String transferTime) {
		this.transferTimeProperty().set(transferTime);
	}
	

	public final DoubleProperty amountProperty() {
		return this.amount;
	}
	

	public final double getAmount() {
		return this.amountProperty().get();
	}
	

	public final void setAmount(final double amount) {
		this.amountProperty().set(amount);
	}

	public final StringProperty transferTypeProperty() {
		return this.transferType;
	}

	public final String getTransferType() {
		return this.transferTypeProperty().get();
	}

	public final void setTransferType(final String transferType) {
		this.transferTypeProperty().set(transferType);
	}

	public final StringProperty transferStatusProperty() {
		return this.transferStatus;
	}
	

	public final String getTransferStatus() {
		return this.transferStatusProperty().get();
	}
	

	public final void setTransferStatus(final String transferStatus) {
		this.transferStatusProperty().set(transferStatus);
	}

	public final StringProperty summaryProperty() {
		return this.summary;
	}
	

	public final String getSummary() {
		return this.summaryProperty().get();
	}
	

	public final void setSummary(final String summary) {
		this.summaryProperty().set(summary);
	}

	public final StringProperty transferSeqProperty() {
		return this.transferSeq;
	}
	

	public final String getTransferSeq() {
		return this.transferSeqProperty().get();
	}
	

	public final void setTransferSeq(final String transferSeq) {
		this.transferSeqProperty().set(transferSeq);
	}

}
