/*
 * Carries the result of one bank-fund report from PMainTenance.BankAccountFundReport as bindable
 * JavaFX properties on an MxChgObj. update(Object) dispatches on the runtime type. A report copies
 * its six fields straight across, another BankTransferRecord goes to the record overload, and
 * anything else is ignored.
 */
package cms.tmx.entity.trade;

import cms.tmx.datatype.message.PMainTenance;
import cms.tmx.javafx.obj.MxChgObj;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class BankTransferRecord extends MxChgObj {

	/**
	 * Numeric status as received from the report; 0 until the first report is applied.
	 */
	private IntegerProperty	status			= new SimpleIntegerProperty(0);
	private StringProperty	errorInfo		= new SimpleStringProperty("");
	private StringProperty	marketGrp		= new SimpleStringProperty("");
	private StringProperty	investorId		= new SimpleStringProperty("");
	/**
	 * Stored as the double received, with no rounding.
	 */
	private DoubleProperty	amount			= new SimpleDoubleProperty(0);
	private IntegerProperty	seq				= new SimpleIntegerProperty(0);

	@Override
	public void update(Object obj) {
		// The record branch is tested first; a null argument matches neither branch and nothing
		// changes.
		if (obj instanceof BankTransferRecord) {
			this.update(BankTransferRecord.class.cast(obj));
		} else if (obj instanceof PMainTenance.BankAccountFundReport) {
			this.update(PMainTenance.BankAccountFundReport.class.cast(obj));
		}
	}
	
	public void update(BankTransferRecord obj) {
		
	}

	/**
	 * Every field is overwritten with no trimming or conversion, so the object mirrors the last
	 * report applied.
	 */
	public void update(PMainTenance.BankAccountFundReport report) {
		setStatus(report.getStatus());
		setErrorInfo(report.getErrorInfo());
		setMarketGrp(report.getMarketGrp());
		setInvestorId(report.getInvestorId());
		setAmount(report.getAmount());
		setSeq(report.getSeq());
	}
	
	public final IntegerProperty statusProperty() {
		return this.status;
	}
	

	public final int getStatus() {
		return this.statusProperty().get();
	}
	

	public final void setStatus(final int status) {
		this.statusProperty().set(status);
	}
	

	public final StringProperty errorInfoProperty() {
		return this.errorInfo;
	}
	

	public final String getErrorInfo() {
		return this.errorInfoProperty().get();
	}
	

	public final void setErrorInfo(final String errorInfo) {
		this.errorInfoProperty().set(errorInfo);
	}
	

	public final StringProperty marketGrpProperty() {
		return this.marketGrp;
	}
	

	public final String getMarketGrp() {
		return this.marketGrpProperty().get();
	}
	

	public final void setMarketGrp(final String marketGrp) {
		this.marketGrpProperty().set(marketGrp);
	}
	

	public final StringProperty investorIdProperty() {
		return this.investorId;
	}
	

	public final String getInvestorId() {
		return this.investorIdProperty().get();
	}
	

	public final void setInvestorId(final String investorId) {
		this.investorIdProperty().set(investorId);
	}

	public final IntegerProperty seqProperty() {
		return this.seq;
	}
	

	public final int getSeq() {
		return this.seqProperty().get();
	}
	

	public final void setSeq(final int seq) {
		this.seqProperty().set(seq);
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

}
