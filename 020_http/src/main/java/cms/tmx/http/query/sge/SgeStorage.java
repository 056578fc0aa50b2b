/*
 * Holds one storage record for an instrument in a securities account: identity strings, an
 * Instrument, and quantity fields such as balance, available, frozenQty, impawnIn, takeOut,
 * lawFrozen, pledge and transOut. equals and hashCode use only the instrument's securityId, market
 * and securityType plus secAccntId. Records that differ only in tradeDate, ids or quantities
 * therefore compare equal. update(Object) overwrites every field from another SgeStorage, so a
 * held instance can be refreshed in place.
 */
package cms.tmx.http.query.sge;

import cms.tmx.http.api.Instrument;
import cms.tmx.javafx.obj.MxObject;

public class SgeStorage extends MxObject {
	private String tradeDate;
	private String secAccntId;
	private String accntId;
	private String investorId;
	private String investorSecId;
	/**
	 * Must be non-null before hashing or comparing, because three of the four key parts are read
	 * through it without a check.
	 */
	private Instrument instrument;
	private double balance;
	private double available;
	private double frozenQty;
	private double impawnIn;
	private double takeOut;
	private double lawFrozen;
	private double pledge;

	private double transOut;

	/**
	 * Uses the same 31-multiplier scheme over the four equals fields, in order. With all four null
	 * the result is 31^4 = 923521.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((instrument.getSecurityId() == null) ? 0 : instrument.getSecurityId().hashCode());
		result = prime * result + ((instrument.getMarket() == null) ? 0 : instrument.getMarket().hashCode());
		result = prime * result
				+ ((instrument.getSecurityType() == null) ? 0 : instrument.getSecurityType().hashCode());
		result = prime * result + ((secAccntId == null) ? 0 : secAccntId.hashCode());
		return result;
	}

	/**
	 * Checks the exact class first, then compares the four key fields null-safely. tradeDate is
	 * not compared, so the same holding on two trade dates counts as equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SgeStorage other = (SgeStorage) obj;
		if (instrument.getSecurityId() == null) {
			if (other.getInstrument().getSecurityId() != null)
				return false;
		} else if (!instrument.getSecurityId().equals(other.getInstrument().getSecurityId()))
			return false;
		if (instrument.getMarket() == null) {
			if (other.getInstrument().getMarket() != null)
				return false;
		} else if (!instrument.getMarket().equals(other.getInstrument().getMarket()))
			return false;
		if (instrument.getSecurityType() == null) {
			if (other.getInstrument().getSecurityType() != null)
				return false;
		} else if (!instrument.getSecurityType().equals(other.getInstrument().getSecurityType()))
			return false;
		if (secAccntId == null) {
			if (other.secAccntId != null)
				return false;
		} else if (!secAccntId.equals(other.secAccntId))
			return false;
		return true;
	}

	/**
	 * Any argument that is not an SgeStorage, null included, leaves this object unchanged.
	 */
	@Override
	public void update(Object obj) {
		if (obj instanceof SgeStorage) {
			SgeStorage s = SgeStorage.class.cast(obj);
			update(s);
		}
	}

	/**
	 * Copies all fourteen fields, key fields included. Afterwards this object equals p and shares
	 * its Instrument reference.
	 */
	private void update(SgeStorage p) {
		this.setTradeDate(p.getTradeDate());
		this.setInstrument(p.getInstrument());
		this.setSecAccntId(p.getSecAccntId());
		this.setAccntId(p.getAccntId());
		this.setInvestorId(p.getInvestorId());
		this.setInvestorSecId(p.getInvestorSecId());
		this.setBalance(p.getBalance());
		this.setAvailable(p.getAvailable());
		this.setFrozenQty(p.getFrozenQty());
		this.setImpawnIn(p.getImpawnIn());
		// Reads p.transOut directly rather than through getTransOut(). The value is the same,
		// since the getter only returns that field.
		this.setTransOut(p.transOut);
		this.setTakeOut(p.getTakeOut());
		this.setLawFrozen(p.getLawFrozen());
		this.setPledge(p.getPledge());
	}

	public String getTradeDate() {
		return tradeDate;
	}

	public void setTradeDate(String tradeDate) {
		this.tradeDate = tradeDate;
	}

	public String getSecAccntId() {
		return secAccntId;
	}

	public void setSecAccntId(String secAccntId) {
		this.secAccntId = secAccntId;
	}

	public String getAccntId() {
		return accntId;
	}

	public void setAccntId(String accntId) {
		this.accntId = accntId;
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

	public Instrument getInstrument() {
		return instrument;
	}

	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}

	public double getBalance() {
		return balance;
	}

	public void setBalance(double balance) {
		this.balance = balance;
	}

	public double getAvailable() {
		return available;
	}

	public void setAvailable(double available) {
		this.available = available;
	}

	public double getFrozenQty() {
		return frozenQty;
	}

	public void setFrozenQty(double frozenQty) {
		this.frozenQty = frozenQty;
	}

	public double getImpawnIn() {
		return impawnIn;
	}

	public void setImpawnIn(double impawnIn) {
		this.impawnIn = impawnIn;
	}

	public double getTakeOut() {
		return takeOut;
	}

	public void setTakeOut(double takeOut) {
		this.takeOut = takeOut;
	}

	public double getLawFrozen() {
		return lawFrozen;
	}

	public void setLawFrozen(double lawFrozen) {
		this.lawFrozen = lawFrozen;
	}

	public double getPledge() {
		return pledge;
	}

	public void setPledge(double pledge) {
		this.pledge = pledge;
	}

	public double getTransOut() {
		return transOut;
	}

	public void setTransOut(double transOut) {
		this.transOut = transOut;
	}
}
