/*
 * Holds one account's monetary figures as plain double fields, plus two string ids, and is keyed
 * by the cash account id alone. Equality and hashing look only at cashAccntId, so two instances
 * with the same id compare equal even when every figure differs. The public update(Object)
 * refreshes an existing instance in place from a newer one of the same type by copying every field
 * across. Any other argument is ignored.
 */
package cms.tmx.http.query;

import cms.tmx.javafx.obj.MxObject;

public class Sofp extends MxObject {
	private String investorId;
	/**
	 * The only field used by equals and hashCode. Null is allowed, and a null id is equal only to
	 * another null id.
	 */
	private String cashAccntId;
	/**
	 * Like every numeric field below, this starts at 0.0 until set and has no range check, so
	 * negative or NaN values are stored as given.
	 */
	private double cashIntrrate; 
	private double stkIntrrate;
	private double balance; 
	private double available;
	private double marginAvl; 
	private double fcreditAvl;
	private double dcreditAvl;
	private double ftotalDebts;
	private double dtotalDebts;
	private double totalAsset;
	private double netAsset;
	private double repayCashAvl;
	private double dsaleAmtBal;

	
	@Override
	public int hashCode() {
		// Example: with cashAccntId null the result is 31 * 1 + 0 = 31, so every instance without
		// an id shares that hash.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((cashAccntId == null) ? 0 : cashAccntId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison means a subclass instance is never equal to a plain Sofp, even
		// with the same id.
		if (getClass() != obj.getClass())
			return false;
		Sofp other = (Sofp) obj;
		// The other id is read through its getter. A null id here matches only another null id.
		if (cashAccntId == null) {
			if (other.getCashAccntId() != null)
				return false;
		} else if (!cashAccntId.equals(other.getCashAccntId()))
			return false;
		return true;
	}
	
	public void update(Object obj) {
		// A null or non-Sofp argument fails the instanceof test, so the call does nothing and the
		// receiver keeps its values.
		if (obj instanceof Sofp) {
			Sofp s = Sofp.class.cast(obj);
			// Because s is statically typed Sofp, this call binds to the private overload below
			// rather than recursing.
			update(s);
		}
	}
	
	private void update(Sofp s) {
		// cashAccntId is overwritten here, so after the call the receiver's equals and hashCode
		// follow the source. All fields are copied, including the source's zeros and nulls.
		this.setCashAccntId(s.getCashAccntId());
		this.setCashIntrrate(s.getCashIntrrate());
		this.setStkIntrrate(s.getStkIntrrate());
		this.setBalance(s.getBalance());
		this.setAvailable(s.getAvailable());
		this.setMarginAvl(s.getMarginAvl());
		this.setFcreditAvl(s.getFcreditAvl());
		this.setDcreditAvl(s.getDcreditAvl());
		this.setFtotalDebts(s.getFtotalDebts());
		this.setDtotalDebts(s.getDtotalDebts());
		this.setTotalAsset(s.getTotalAsset());
		this.setNetAsset(s.getNetAsset());
		this.setRepayCashAvl(s.getRepayCashAvl());
		this.setInvestorId(s.getInvestorId());
		this.setDsaleAmtBal(s.getDsaleAmtBal());
	}
	
	public String getInvestorId() {
		return investorId;
	}

	public void setInvestorId(String investorId) {
		this.investorId = investorId;
	}

	public String getCashAccntId() {
		return cashAccntId;
	}

	public void setCashAccntId(String cashAccntId) {
		this.cashAccntId = cashAccntId;
	}

	public double getCashIntrrate() {
		return cashIntrrate;
	}

	public void setCashIntrrate(double cashIntrrate) {
		this.cashIntrrate = cashIntrrate;
	}

	public double getStkIntrrate() {
		return stkIntrrate;
	}

	public void setStkIntrrate(double stkIntrrate) {
		this.stkIntrrate = stkIntrrate;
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

	public double getMarginAvl() {
		return marginAvl;
	}

	public void setMarginAvl(double marginAvl) {
		this.marginAvl = marginAvl;
	}

	public double getFcreditAvl() {
		return fcreditAvl;
	}

	public void setFcreditAvl(double fcreditAvl) {
		this.fcreditAvl = fcreditAvl;
	}

	public double getDcreditAvl() {
		return dcreditAvl;
	}

	public void setDcreditAvl(double dcreditAvl) {
		this.dcreditAvl = dcreditAvl;
	}

	public double getFtotalDebts() {
		return ftotalDebts;
	}

	public void setFtotalDebts(double ftotalDebts) {
		this.ftotalDebts = ftotalDebts;
	}

	public double getDtotalDebts() {
		return dtotalDebts;
	}

	public void setDtotalDebts(double dtotalDebts) {
		this.dtotalDebts = dtotalDebts;
	}

	public double getTotalAsset() {
		return totalAsset;
	}

	public void setTotalAsset(double totalAsset) {
		this.totalAsset = totalAsset;
	}

	public double getNetAsset() {
		return netAsset;
	}

	public void setNetAsset(double netAsset) {
		this.netAsset = netAsset;
	}

	public double getRepayCashAvl() {
		return repayCashAvl;
	}

	public void setRepayCashAvl(double repayCashAvl) {
		this.repayCashAvl = repayCashAvl;
	}

	public double getDsaleAmtBal() {
		return dsaleAmtBal;
	}

	public void setDsaleAmtBal(double dsaleAmtBal) {
		this.dsaleAmtBal = dsaleAmtBal;
	}	
}
